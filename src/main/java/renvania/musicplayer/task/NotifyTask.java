/*
 * Runnable carrying a visibility flag, an integer code and a message, each set once by the
 * constructor.
 */
package renvania.musicplayer.task;

public class NotifyTask implements Runnable {
    public int code;
    public String message;
    public boolean visible;

    public NotifyTask(boolean visible, int code, String message) {
        this.visible = visible;
        this.message = message;
        this.code = code;
    }

    @Override
    public void run() {
    }
}
