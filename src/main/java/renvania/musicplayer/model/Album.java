/*
 * Holds one album's id, title and artist with an ordered list of songs. Callers append songs with
 * addSong, then read them back by position or count them.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Album {
    long albumId;
    String name, artist;
    ArrayList<Song> songs;

    public Album(long albumId, String name, String artist) {
        this.albumId = albumId;
        this.name = name;
        this.artist = artist;
        songs = new ArrayList<Song>();
    }

    public long getAlbumId() {
        return albumId;
    }

    /**
     * For a position outside 0..count-1 this returns null instead of throwing. For example,
     * position 3 on a three-song album gives null.
     */
    public Song getSong(int position) {
        if (position >= 0 && position < songs.size()) {
            return songs.get(position);
        }

        return null;
    }

    public void addSong(Song song) {
        songs.add(song);
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public int getSongCount() {
        return songs.size();
    }
}
