/*
 * Holds one folder's id, name and path plus the songs added to it; the list starts empty, grows
 * through addSong, and is read back only as a count.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Folder {
    long folderId;
    String name, path;
    ArrayList<Song> songs;

    public Folder(long folderId, String name, String path) {
        this.folderId = folderId;
        this.name = name;
        this.path = path;
        songs = new ArrayList<Song>();
    }

    public long getFolderId() {
        return folderId;
    }

    public void addSong(Song song) {
        songs.add(song);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getSongCount() {
        return songs.size();
    }
}
