/*
 * Thread object holding an input stream, a path string and a context, all given at construction.
 * The stream reference is stored as passed.
 */
package renvania.musicplayer.task;

import android.content.Context;

import java.io.InputStream;

public class StreamReadTask extends Thread {
    public Context context;
    public InputStream stream;
    public String path;

    public StreamReadTask(Context context, InputStream stream, String path) {
        this.stream = stream;
        this.path = path;
        this.context = context;
    }

    @Override
    public void run() {
    }
}
