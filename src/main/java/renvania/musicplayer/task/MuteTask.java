package renvania.musicplayer.task;

public class MuteTask implements Runnable {
    public boolean enabled;

    public MuteTask(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
    }
}
