/*
 * Holds one song's media details, set once by the constructor and read through getters; there are
 * no setters, so a changed song needs a new instance.
 */
package renvania.musicplayer.model;

public class Song {
    long id, albumId, duration, dateAdded, artistId, genreId;
    String title, artist, album, path, genre;
    int track;

    /**
     * The argument order differs from the field declarations: albumId comes right after album, and
     * the genre name comes last, after genreId. Swapping two arguments of the same type still
     * compiles, so callers must keep this order.
     */
    public Song(long id, String title, String artist, String album, long albumId, long duration, String path, long dateAdded, int track, long artistId, long genreId, String genre) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.duration = duration;
        this.path = path;
        this.dateAdded = dateAdded;
        this.track = track;
        this.artistId = artistId;
        this.genreId = genreId;
        this.genre = genre;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public int getTrack() {
        return track;
    }

    public long getArtistId() {
        return artistId;
    }

    public long getGenreId() {
        return genreId;
    }

    public String getGenre() {
        return genre;
    }
}
