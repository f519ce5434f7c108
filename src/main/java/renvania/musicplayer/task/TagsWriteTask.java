/*
 * Thread object bundling a context, a library and its own copy of a song list for tag writing on a
 * background thread.
 */
package renvania.musicplayer.task;

import android.content.Context;

import java.util.ArrayList;

import renvania.musicplayer.model.Library;
import renvania.musicplayer.model.Song;

public class TagsWriteTask extends Thread {
    public ArrayList<Song> songs;
    public Library library;
    public Context context;

    public TagsWriteTask(Context context, Library library, ArrayList<Song> songs) {
        this.context = context;
        this.library = library;
        // Copied so that changes to the caller's list after construction do not change the songs
        // this task holds.
        this.songs = new ArrayList<Song>();
        this.songs.addAll(songs);
    }

    @Override
    public void run() {
    }
}
