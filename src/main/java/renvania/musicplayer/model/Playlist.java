/*
 * Keeps a playlist's own copy of its songs plus a case-insensitively deduplicated list of the
 * album names those songs come from. The constructor, addSong and addSongs each update both lists
 * together, and the album list backs getAlbumCount.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Playlist {
    long playlistId;
    String name;
    ArrayList<Song> songs;
    ArrayList<String> albums;

    public Playlist(long playlistId, String name, ArrayList<Song> songs) {
        this.playlistId = playlistId;
        this.name = name;
        // The caller's list is copied, so later changes to it do not alter the playlist. The album
        // loop below reads the parameter, which holds the same songs.
        this.songs = new ArrayList<Song>();
        this.songs.addAll(songs);
        albums = new ArrayList<String>();
        for (int i = 0; i < songs.size(); i++) {
            if (!hasAlbum(songs.get(i).getAlbum())) {
                albums.add(songs.get(i).getAlbum());
            }
        }
    }

    public long getPlaylistId() {
        return playlistId;
    }

    /**
     * Goes through addSong for each song so the album list is updated too. A song already present
     * is appended again, because addSong does not check hasSong.
     */
    public void addSongs(ArrayList<Song> songs) {
        for (int i = 0; i < songs.size(); i++) {
            addSong(songs.get(i));
        }
    }

    public void addSong(Song song) {
        songs.add(song);
        if (!hasAlbum(song.getAlbum())) {
            albums.add(song.getAlbum());
        }
    }

    /**
     * Matches by song id with a linear scan and returns false for an empty playlist.
     */
    public boolean hasSong(long songId) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == songId) {
                return true;
            }
        }

        return false;
    }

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

    /**
     * Returns the internal list itself. Songs added or removed through it are not reflected in the
     * album list or getAlbumCount.
     */
    public ArrayList<Song> getSongs() {
        return songs;
    }

    public int getAlbumCount() {
        return albums.size();
    }
}
