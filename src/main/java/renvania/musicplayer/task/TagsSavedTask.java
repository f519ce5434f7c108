package renvania.musicplayer.task;

/**
 * A Runnable that holds a saved flag; its own run does nothing.
 */
public class TagsSavedTask implements Runnable {
    public boolean saved;

    public TagsSavedTask(boolean saved) {
        this.saved = saved;
    }

    @Override
    public void run() {
    }
}
