/*
 * Holds one high score entry: a name, a score and a six-character right-aligned score text, which
 * the constructor, set and reset keep in step with the score. compareTo orders entries on three
 * levels.
 */
package unnamed;

/**
 * Wrapper class for a game record.
 *
 */
public class ScoreRecord {
    public int score;
    public String name;
    public int bestScore = -1;
    public int rank = -1;
    public String scoreText;

    public ScoreRecord()
    {
        score = 0;
        name = " -";
        scoreText = pad(score,6);
    }
    
    public void set(String name, int score)
    {
        this.name = name;
        this.score = score;
        this.scoreText = pad(score,6);
    }
    /**
     * Left-pads with spaces to length l. For example, 42 becomes four spaces followed by 42, and
     * longer numbers are not cut.
     */
    private String pad(int i, int l) {
        StringBuffer s = new StringBuffer(l);
        String t = Integer.toString(i);
        int p = l-t.length();
        for (int a=0;a<p;a++) s.append(" ");
        s.append(t);
        return s.toString();
    }

    public void reset() 
    {
        name = " -";
        this.score = 0;
        scoreText = pad(score,6);
    }
    public int compareTo(ScoreRecord record)
    {
        // Returns 1 when this record ranks higher, 2 when lower and 0 when equal. Higher score
        // wins first, then higher bestScore, then lower rank.
        return this.score > record.score ? 1 : this.score < record.score ? 2 :
                this.bestScore > record.bestScore ? 1 : this.bestScore < record.bestScore ? 2 :
                        this.rank < record.rank ? 1 : this.rank > record.rank ? 2 : 0;
    }

}
