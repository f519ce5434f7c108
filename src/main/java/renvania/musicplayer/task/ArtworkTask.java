/*
 * Thread object that holds a bitmap, title, artist and album strings, and its own copy of a song
 * list, together with a context, as inputs for artwork work on a background thread.
 */
package renvania.musicplayer.task;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import renvania.musicplayer.model.Song;

public class ArtworkTask extends Thread {
    public String title, artist, album;
    public Bitmap bitmap;
    public ArrayList<Song> songs;
    public Context context;

    public ArtworkTask(Context context, Bitmap bitmap, String title, String artist, String album, ArrayList<Song> songs) {
        this.context = context;
        this.bitmap = bitmap;
        this.title = title;
        this.artist = artist;
        this.album = album;
        // Because the list is copied, later changes to the caller's list do not reach this task.
        this.songs = new ArrayList<Song>();
        this.songs.addAll(songs);
    }

    @Override
    public void run() {
    }
}
