/*
 * A Runnable that holds a deleted flag; its own run does nothing.
 */
package renvania.musicplayer.task;

public class FileDeletedTask implements Runnable {
    public boolean deleted;

    public FileDeletedTask(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public void run() {
    }
}
