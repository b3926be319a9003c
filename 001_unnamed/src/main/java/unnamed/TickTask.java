package unnamed;

import java.util.TimerTask;

public class TickTask extends TimerTask {
    private GameScreen2 target;
    public TickTask(GameScreen2 target) {this.target = target;}
    public void run() {
        target.onUpdate();
    }
}
