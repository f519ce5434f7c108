/*
 * A thread that carries a context, a content URI, a file path and a title as public fields, each
 * set by the constructor.
 */
package renvania.musicplayer.task;

import android.content.Context;
import android.net.Uri;

public class FileDeleteTask extends Thread {
    public Context context;
    public Uri uri;
    public String path, title;

    public FileDeleteTask(Context context, Uri uri, String path, String title) {
        this.context = context;
        this.uri = uri;
        this.path = path;
        this.title = title;
    }

    @Override
    public void run() {
    }
}
