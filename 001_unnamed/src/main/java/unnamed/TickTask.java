/*
 * Calls onUpdate on the given high score screen at every timer run.
 */
package unnamed;

import java.util.TimerTask;

public class TickTask extends TimerTask {
    private HighScoreScreen target;
    public TickTask(HighScoreScreen target) {this.target = target;}
    public void run() {
        target.onUpdate();
    }
}
