/*
 * Holds one track's tag text, cover bitmap, album id, file path and content URI as public fields,
 * each set once by the constructor in argument order.
 */
package renvania.musicplayer.model;

import android.graphics.Bitmap;
import android.net.Uri;

public class Library {
    /**
     * Track number and year are held as text, not numbers.
     */
    public String title, album, artist, trackNo, year, genre, lyrics, path;
    public Bitmap bitmap;
    public long albumId;
    public Uri uri;

    public Library(String title, String album, String artist, String trackNo, String year, String genre, String lyrics, Bitmap bitmap, long albumId, String path, Uri uri) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.trackNo = trackNo;
        this.year = year;
        this.genre = genre;
        this.lyrics = lyrics;
        this.bitmap = bitmap;
        this.albumId = albumId;
        this.path = path;
        this.uri = uri;
    }
}
