/*
 * Thread object carrying song ids, content URIs and file paths, each copied into its own list,
 * together with a title and a context.
 */
package renvania.musicplayer.task;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

public class FilesDeleteTask extends Thread {
    public Context context;
    public ArrayList<Uri> uris;
    public ArrayList<String> paths;
    public String title;
    public ArrayList<Long> songIds;

    public FilesDeleteTask(Context context, ArrayList<Long> songIds, ArrayList<Uri> uris, ArrayList<String> paths, String title) {
        this.title = title;
        this.context = context;
        // The three lists are copied, so the caller's lists can change or be cleared after this
        // task is built without affecting it.
        this.paths = new ArrayList<String>();
        this.paths.addAll(paths);
        this.uris = new ArrayList<Uri>();
        this.uris.addAll(uris);
        this.songIds = new ArrayList<Long>();
        this.songIds.addAll(songIds);
    }

    @Override
    public void run() {
    }
}
