/*
 * Builds a random level as 17 rows of 11 cells in grid, indexed y*11+x, with a parallel colors
 * array. generate picks a shape mode and stores its weights and centres in static fields, fills
 * each cell with 0 or 1 through modeCheck and scoreAt, may mark row ends, places tiles of value 9
 * with placeTiles, spreads decor values over neighbouring 1 cells with decorate, and stamps
 * three-cell runs with placeSpecials. The random source, weights, centres and placedSpecial are
 * static, so every instance shares them and generate calls must not overlap. The arrays hold 289
 * entries, but the fill writes only the first 187.
 */
import java.util.Random;

public class LevelGenerator {
    static boolean generated = false;
    public int[] grid;
    /**
     * Each row is {id, weight}; pickWeighted walks the rows in order, so the order sets which id
     * owns which range of rolls.
     */
    private int[][] weightTable;
    public int[] decorIds;
    public int[] colors;
    /**
     * Reseeded from the clock at the start of each generate, which also reaches every randomInt
     * call made by any instance.
     */
    static Random random = new Random();
    /**
     * Lowest threshold for scoreAt; generate sets it per mode, and scoreAt adds 0..49 to it per
     * cell.
     */
    static int thresholdBase;
    static int mode;
    static int rowWeight;
    static int colWeight;
    static int thresholdWeight;
    /**
     * Three shape centres, set only in mode 6 and read by modeCheck.
     */
    static int x1;
    static int y1;
    static int x2;
    static int y2;
    static int x3;
    static int y3;
    /**
     * Set when placeSpecials stamps a 12..15 run; generate reads it to decide whether to force one
     * extra tile.
     */
    static boolean placedSpecial = false;

    /**
     * True when cells x..x+2 of row y are all nonzero and below 9, and the three cells under them
     * are at most 9. The x+2<11 test keeps the run inside the row.
     */
    private boolean fitsBlock(int y, int x) {
        if (x + 2 < 11 &&
            this.grid[(y * 11) + x] != 0 &&
            this.grid[(y * 11) + x + 1] != 0 &&
            this.grid[(y * 11) + x + 2] != 0 &&
            this.grid[(y * 11) + x] < 9 &&
            this.grid[(y * 11) + x + 1] < 9 &&
            this.grid[(y * 11) + x + 2] < 9 &&
            ((y + 1 >= 17) || this.grid[((y + 1) * 11) + x] <= 9) &&
            this.grid[((y + 1) * 11) + x + 1] <= 9 &&
            this.grid[((y + 1) * 11) + x + 2] <= 9) {
            return true;
        }
        return false;
    }

    /**
     * Checks a column run from row y up to row y-2: the three cells must be nonzero and below 9.
     * The neighbours one column to the right must be at most 9, unless x is the last column.
     */
    private boolean fitsVertical(int y, int x) {
        if (this.grid[(y * 11) + x] != 0 &&
            this.grid[((y - 1) * 11) + x] != 0 &&
            this.grid[((y - 2) * 11) + x] != 0 &&
            this.grid[(y * 11) + x] < 9 &&
            this.grid[((y - 1) * 11) + x] < 9 &&
            this.grid[((y - 2) * 11) + x] < 9 &&
            ((x + 1 >= 11) || (this.grid[(y * 11) + x + 1] <= 9 &&
            this.grid[((y - 1) * 11) + x + 1] <= 9 &&
            this.grid[((y - 2) * 11) + x + 1] <= 9))) {
            return true;
        }
        return false;
    }

    /**
     * Writes upward from y, so the caller must have y >= 2.
     */
    private void fillVertical(int y, int x, int val) {
        this.grid[(y * 11) + x] = val;
        this.grid[((y - 1) * 11) + x] = val;
        this.grid[((y - 2) * 11) + x] = val;
    }

    private void fillHorizontal(int y, int x, int val) {
        this.grid[(y * 11) + x] = val;
        this.grid[(y * 11) + x + 1] = val;
        this.grid[(y * 11) + x + 2] = val;
    }

    /**
     * Tries up to 100 random positions to stamp three-cell runs. A run is either a filler of 3 or
     * 18, or a directional value 12..15. The loop ends when either count reaches the target of
     * 2..6, so at most that many of either kind are stamped.
     */
    private void placeSpecials() {
        int placed = 0;
        int target = randomInt(2, 6);
        int maxElbows = 0;
        int attempts = 0;
        while (placed < target && maxElbows < target && attempts < 100) {
            attempts++;
            int y = randomInt(2, 16);
            int x = randomInt(2, 10);
            // Skips anchors that already hold 3, so a filler run is not restarted on its own first
            // cell.
            if (this.grid[(y * 11) + x] != 3) {
                if (randomInt(0, 1) == 0) {
                    if (fitsBlock(y, x)) {
                        // Horizontal runs get 12 in the lower half (y > 8) and 13 in the upper
                        // half.
                        int val = y > 8 ? 12 : 13;
                        if (randomInt(0, 1) == 0) {
                            fillHorizontal(y, x, randomInt(0, 1) == 0 ? 3 : 18);
                            placed++;
                        } else {
                            fillHorizontal(y, x, val);
                            placedSpecial = true;
                            maxElbows++;
                        }
                    }
                } else if (fitsVertical(y, x)) {
                    // Vertical runs get 15 in the left half (x <= 5) and 14 otherwise.
                    int val = x <= 5 ? 15 : 14;
                    if (randomInt(0, 1) == 0) {
                        fillVertical(y, x, randomInt(0, 1) == 0 ? 3 : 18);
                        placed++;
                    } else {
                        fillVertical(y, x, val);
                        placedSpecial = true;
                        maxElbows++;
                    }
                }
            }
        }
    }

    /**
     * Returns 1 when the cell falls inside a noisy ellipse around the centre, and 0 if it lies
     * more than 5 rows or 8 columns away. The offsets are mapped so that they peak at the centre:
     * a row offset of -5 gives dy=2, 0 gives 12, which folds to 10, and +5 gives 22, which folds
     * to 0. Example for mode 0 with centre (5,8): cell (5,8) gives dy=10 and dx=18, folded to 16,
     * so 100+256=356, above any threshold up to 183, so the cell scores 1. Cell (0,0) gives 4+4=8,
     * so it scores 0.
     */
    private int scoreAt(int y, int x, int centerY, int centerX) {
        if (Math.abs(y - centerY) > 5) {
            return 0;
        }
        if (Math.abs(x - centerX) > 8) {
            return 0;
        }

        // The random part is redrawn for every cell, which roughens the edge of the shape.
        int threshold = thresholdBase + randomInt(0, 49);
        int dy = 2 + 2 * ((y - centerY) + 5);
        int dx = 2 + 2 * ((x - centerX) + 8);
        if (dy > 11) {
            dy = 22 - dy;
        }
        if (dx > 17) {
            dx = 34 - dx;
        }

        // Per-mode weights stretch the ellipse; modes 1 to 3 use 3*dy² + 2*dx² against
        // 2*threshold.
        if (rowWeight * dy * dy + colWeight * dx * dx > thresholdWeight * threshold) {
            return 1;
        }
        return 0;
    }

    /**
     * Picks the shape layout for the current mode. Two- and three-centre layouts are OR'd
     * together, so a cell is 1 if any centre covers it.
     */
    private int modeCheck(int y, int x) {
        switch (mode) {
        case 0:
            return scoreAt(y, x, 5, 8);
        case 1:
            // Row 5 is forced to 0 in modes 1 and 2, which keeps a gap between the top and bottom
            // shapes.
            if (y == 5) {
                return 0;
            }
            return scoreAt(y, x, 0, 8) | scoreAt(y, x, 11, 8);
        case 2:
            if (y == 5) {
                return 0;
            }
            return scoreAt(y, x, 0, 12) | scoreAt(y, x, 11, 12);
        case 3:
            return scoreAt(y, x, 2, 12);
        case 4:
            return scoreAt(y, x, 5, 13) | scoreAt(y, x, 5, 0);
        case 5:
            // Mode 5 inverts the single central shape, which leaves a hole in the middle.
            return 1 - scoreAt(y, x, 5, 8);
        case 6:
            return scoreAt(y, x, x1, y1) | scoreAt(y, x, x2, y2) | scoreAt(y, x, x3, y3);
        default:
            return 0;
        }
    }

    /**
     * A cell may take a tile only if it is nonzero and no tile (9) lies within two cells of it
     * along its row or its column. Diagonal neighbours are not checked.
     */
    private boolean isPlaceable(int y, int x) {
        if (this.grid[(y * 11) + x] == 0) {
            return false;
        }
        if ((x + 1 < 11 && this.grid[(y * 11) + x + 1] == 9) ||
            (x + 2 < 11 && this.grid[(y * 11) + x + 2] == 9) ||
            (x - 2 >= 0 && this.grid[(y * 11) + x - 2] == 9) ||
            (x - 1 >= 0 && this.grid[(y * 11) + x - 1] == 9) ||
            (y + 1 < 17 && this.grid[((y + 1) * 11) + x] == 9) ||
            (y + 2 < 17 && this.grid[((y + 2) * 11) + x] == 9) ||
            (y - 2 >= 0 && this.grid[((y - 2) * 11) + x] == 9) ||
            (y - 1 >= 0 && this.grid[((y - 1) * 11) + x] == 9)) {
            return false;
        }
        return true;
    }

    /**
     * Places 15 to 22 tiles. Each one starts at a random slot, searches downward and then upward
     * for a usable cell, and stops early if no cell in the whole array qualifies.
     */
    private void placeTiles() {
        int target = randomInt(0, 7) + 15;
        int maxPickups = 0;
        int count = 0;
        while (count < target) {
            int slot = randomInt(0, 288);
            int i = slot;
            // A usable cell is nonzero, not already a tile, and passes isPlaceable; the index is
            // split back into row i/11 and column i%11.
            while (i >= 0 && (this.grid[i] == 9 || this.grid[i] == 0 || !isPlaceable(i / 11, i - (i / 11) * 11))) {
                i--;
            }
            if (i < 0) {
                i = slot;
                while (i < 289 && (this.grid[i] == 9 || this.grid[i] == 0 || !isPlaceable(i / 11, i - (i / 11) * 11))) {
                    i++;
                }
                if (i >= 289) {
                    return;
                }
            }
            count++;
            while (true) {
                int id = pickWeighted();
                // Id 20 is rerolled once four have been placed; maxPickups counts 0 to 3 before
                // each accepted id, so a fifth id 20 is rejected.
                if (id != 20 || maxPickups <= 3) {
                    if (id == 20) {
                        maxPickups++;
                    }
                    this.grid[i] = 9;
                    // The stored colour is id+1, so a colour of 0 marks a cell with no tile.
                    this.colors[i] = id + 1;
                    break;
                }
            }
        }
    }

    /**
     * Both bounds are inclusive: randomInt(2, 6) yields one of 2, 3, 4, 5, 6.
     */
    private static final int randomInt(int min, int max) {
        return min + (Math.abs(random.nextInt()) % (max - min + 1));
    }

    /**
     * The weights add up to 101, so every roll from 0 to 100 lands in one row. For example, r=50
     * passes the cumulative total of 47 and falls within row 5's range of 47 to 51, so it returns
     * id 5.
     */
    private int pickWeighted() {
        int r = randomInt(0, 100);
        int acc = 0;
        for (int i = 0; i < this.weightTable.length; i++) {
            if (r >= acc && r < acc + this.weightTable[i][1]) {
                return this.weightTable[i][0];
            }
            acc += this.weightTable[i][1];
        }
        return -1;
    }

    /**
     * Paints the cell and any of its four direct neighbours that still hold 1, so other terrain
     * and tiles are left untouched.
     */
    private void spreadTile(int y, int x, int val) {
        this.grid[(y * 11) + x] = val;
        if (y - 1 >= 0 && this.grid[((y - 1) * 11) + x] == 1) {
            this.grid[((y - 1) * 11) + x] = val;
        }
        if (y + 1 < 17 && this.grid[((y + 1) * 11) + x] == 1) {
            this.grid[((y + 1) * 11) + x] = val;
        }
        if (x - 1 >= 0 && this.grid[(y * 11) + x - 1] == 1) {
            this.grid[(y * 11) + x - 1] = val;
        }
        if (x + 1 < 11 && this.grid[(y * 11) + x + 1] == 1) {
            this.grid[(y * 11) + x + 1] = val;
        }
    }

    /**
     * Paints the cell, the cell above, and the two cells diagonally below, again only where they
     * still hold 1.
     */
    private void spreadDiagonal(int y, int x, int val) {
        this.grid[(y * 11) + x] = val;
        if (y - 1 >= 0 && this.grid[((y - 1) * 11) + x] == 1) {
            this.grid[((y - 1) * 11) + x] = val;
        }
        if (y + 1 < 17) {
            if (x - 1 >= 0 && this.grid[((y + 1) * 11) + x - 1] == 1) {
                this.grid[((y + 1) * 11) + x - 1] = val;
            }
            if (x + 1 < 11 && this.grid[((y + 1) * 11) + x + 1] == 1) {
                this.grid[((y + 1) * 11) + x + 1] = val;
            }
        }
    }

    /**
     * Gives each cell holding 1 a one-in-four chance to seed a decor patch. A later seed can
     * overwrite an earlier patch only where that patch left cells at 1.
     */
    private void decorate() {
        for (int y = 0; y < 17; y++) {
            for (int x = 0; x < 11; x++) {
                if (randomInt(0, 3) == 0 && this.grid[(y * 11) + x] == 1) {
                    int val = this.decorIds[randomInt(0, this.decorIds.length - 1)];
                    if (val == 6 && randomInt(0, 2) == 0) {
                        val = randomInt(0, this.decorIds.length - 1);
                    }
                    if (randomInt(0, 1) == 0) {
                        spreadDiagonal(y, x, val);
                    } else {
                        spreadTile(y, x, val);
                    }
                }
            }
        }
    }

    /**
     * Turns the rightmost nonzero cell of each row into 2 and clears its colour; rows that are all
     * zero are left as they are.
     */
    public final void clearRowEnds() {
        for (int y = 0; y < 17; y++) {
            for (int x = 10; x >= 0; x--) {
                if (this.grid[(y * 11) + x] != 0) {
                    this.grid[(y * 11) + x] = 2;
                    this.colors[(y * 11) + x] = 0;
                    break;
                }
            }
        }
    }

    /**
     * The fill must come before placeTiles and decorate, because both read the 0/1 layout, and
     * placeSpecials needs the tiles and decor already present.
     */
    public final void generate() {
        random.setSeed(System.currentTimeMillis());
        placedSpecial = false;
        // The mode chooses the shape in modeCheck together with its weights and threshold range
        // below.
        mode = randomInt(0, 6);
        switch (mode) {
        case 0:
            rowWeight = 1;
            colWeight = 1;
            thresholdWeight = 1;
            thresholdBase = randomInt(80, 134);
            break;
        case 1:
            rowWeight = 3;
            colWeight = 2;
            thresholdWeight = 2;
            thresholdBase = randomInt(85, 134);
            break;
        case 2:
            rowWeight = 3;
            colWeight = 2;
            thresholdWeight = 2;
            thresholdBase = randomInt(65, 134);
            break;
        case 3:
            rowWeight = 3;
            colWeight = 2;
            thresholdWeight = 2;
            thresholdBase = randomInt(55, 109);
            break;
        case 4:
            rowWeight = 1;
            colWeight = 1;
            thresholdWeight = 1;
            thresholdBase = randomInt(65, 114);
            break;
        case 5:
            rowWeight = 1;
            colWeight = 1;
            thresholdWeight = 1;
            thresholdBase = randomInt(95, 149);
            break;
        case 6: {
            rowWeight = 1;
            colWeight = 1;
            thresholdWeight = 1;
            thresholdBase = randomInt(100, 119);
            boolean failed = true;
            while (failed) {
                x1 = randomInt(0, 10);
                y1 = randomInt(0, 16);
                x2 = randomInt(0, 10);
                y2 = randomInt(0, 16);
                x3 = randomInt(0, 10);
                y3 = randomInt(0, 16);
                int dmax = 14;
                // With dmax 14, integer division gives maxDist 117 and minDist 78, so each pair of
                // centres must lie between about 8.9 and 10.8 cells apart.
                int maxDist = 3 * (dmax * dmax) / 5;
                int minDist = 2 * (dmax * dmax) / 5;
                int d12 = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
                int d13 = (x3 - x1) * (x3 - x1) + (y3 - y1) * (y3 - y1);
                int d23 = (x3 - x2) * (x3 - x2) + (y3 - y2) * (y3 - y2);
                // Random triples are redrawn until all three pairwise squared distances fall
                // strictly between minDist and maxDist.
                if (d12 > minDist && d13 > minDist && d23 > minDist &&
                    d12 < maxDist && d13 < maxDist && d23 < maxDist) {
                    failed = false;
                }
            }
            break;
        }
        default:
            break;
        }
        for (int y = 0; y < 17; y++) {
            for (int x = 0; x < 11; x++) {
                this.grid[(y * 11) + x] = modeCheck(y, x);
            }
        }
        // Modes 2, 3 and 5 mark row ends in about half of their runs (rolls 5 to 9 out of 0 to 9).
        if ((mode == 2 || mode == 3 || mode == 5) && randomInt(0, 9) > 4) {
            clearRowEnds();
        }
        placeTiles();
        decorate();
        placeSpecials();
        int fillX = 28;
        // mode is reused as the attempt counter from here on
        mode = 0;
        // If no special was placed, random cells 0..186 are probed, starting at index 28, for up
        // to 254 tries to find one still holding 1.
        while (!placedSpecial && this.grid[fillX] != 1 && mode < 254) {
            fillX = randomInt(0, 186);
            mode++;
        }
        // If that search found such a cell, it becomes a tile with colour 8 or 13, so the level
        // ends with a special.
        if (!placedSpecial && this.grid[fillX] == 1) {
            this.grid[fillX] = 9;
            this.colors[fillX] = randomInt(0, 1) == 0 ? 8 : 13;
            placedSpecial = true;
        }
    }

    public LevelGenerator() {
        // Weights are percentages of the 101-roll range; id 5 owns the largest share, 25 rolls.
        this.weightTable = new int[][] {
            {  0,  2},
            {  1,  4},
            {  2,  4},
            {  3,  8},
            {  4,  4},
            {  5, 25},
            {  6,  5},
            {  7, 10},
            {  8,  5},
            {  9,  1},
            { 10,  5},
            { 11,  2},
            { 12,  3},
            { 13, 13},
            { 20, 10}
        };
        this.decorIds = new int[] {2, 2, 2, 23, 23, 23, 16, 25};
        // 289 entries cover the 17×11 layout with room left over; the cells past 186 stay 0.
        this.grid = new int[289];
        this.colors = new int[289];
    }
}
