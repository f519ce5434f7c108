/*
 * Groups songs under a path and a name. It copies the given songs and records their ids in the
 * same order, so getSongIds returns a ready list without walking the songs.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class SongGroup {
    String path, name;
    ArrayList<Song> songs;
    ArrayList<Long> songIds;

    public SongGroup(String path, String name, ArrayList<Song> songs) {
        this.path = path;
        this.name = name;
        this.songs = new ArrayList<Song>();
        this.songs.addAll(songs);
        songIds = new ArrayList<Long>();
        // At construction, songIds.get(i) is the id of songs.get(i).
        for (int i = 0; i < songs.size(); i++) {
            songIds.add(songs.get(i).getId());
        }
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public ArrayList<Long> getSongIds() {
        return songIds;
    }

    public int getSongCount() {
        return songs.size();
    }

    /**
     * The album id comes from the first song only, and an empty group yields -1.
     */
    public long getAlbumId() {
        if (songs.size() == 0) {
            return -1;
        } else {
            return songs.get(0).getAlbumId();
        }
    }
}
