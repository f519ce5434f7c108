/*
 * Collects an artist's songs and, beside them, a list of distinct album names taken from those
 * songs. Song and album counts can then be read without scanning the songs again.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Artist {
    long artistId;
    String name;
    ArrayList<Song> songs;
    ArrayList<String> albums;

    public Artist(long artistId, String name) {
        this.artistId = artistId;
        this.name = name;
        songs = new ArrayList<Song>();
        albums = new ArrayList<String>();
    }

    public long getArtistId() {
        return artistId;
    }

    /**
     * The song's album name is added only when no stored name matches it ignoring case. So songs
     * tagged "Live" and "LIVE" count as one album.
     */
    public void addSong(Song song) {
        songs.add(song);
        if (!hasAlbum(song.getAlbum())) {
            albums.add(song.getAlbum());
        }
    }

    /**
     * Linear case-insensitive scan that returns false on an empty list. A null albumName throws
     * NullPointerException once there is at least one stored name to compare.
     */
    public boolean hasAlbum(String albumName) {
        for (int i = 0; i < albums.size(); i++) {
            if (albumName.equalsIgnoreCase(albums.get(i))) {
                return true;
            }
        }

        return false;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songs.size();
    }

    public int getAlbumCount() {
        return albums.size();
    }
}
