package renvania.musicplayer.task;

public class ToggleTask implements Runnable {
    public boolean enabled;

    public ToggleTask(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
    }
}
