package renvania.musicplayer.task;

public class RepeatTask implements Runnable {
    public boolean enabled;

    public RepeatTask(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
    }
}
