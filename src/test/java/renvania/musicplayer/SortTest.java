/*
 * Drives the real main, album, artist, genre and folder screens under Robolectric. Each test fills
 * a Host with songs through LibraryTest.song, picks sort choices through the sort dialog, and
 * compares the first text column of the shown rows with the expected titles. Each test then calls
 * restart(host) and reads the same list again, so the last choice must survive a new main screen.
 * The sub-screen tests reach their screen through open, which taps row 0 and builds the activity
 * that the tap asked for.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static renvania.musicplayer.LibraryTest.chooseSort;
import static renvania.musicplayer.LibraryTest.column;
import static renvania.musicplayer.LibraryTest.restart;
import static renvania.musicplayer.LibraryTest.showTab;
import static renvania.musicplayer.LibraryTest.song;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

// Each sort dialog orders its list as chosen, and the choice outlives a restart of the service.
@RunWith(RobolectricTestRunner.class)
public class SortTest {
    /**
     * Gives a fixed-size list of the expected titles. assertEquals can compare it with what column
     * returns because List.equals compares elements in order, whatever the List class.
     */
    static List<String> list(String... titles) {
        return Arrays.asList(titles);
    }

    // On the tab, the sort button, then a choice and OK.
    static void sortTab(ActivityMain main, int tab, int choiceId) {
        // Tab numbers as these tests use them: 1 songs, 2 artists, 3 folders, 4 albums, 5 genres.
        showTab(main, tab);
        // There is one sort button on the main screen, and which list it sorts follows the tab
        // shown just before.
        main.findViewById(R.id.sort_button).performClick();
        chooseSort(choiceId);
    }

    // Taps a row of a main-screen list and starts the screen that the tap asks for.
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(ActivityMain main, AdapterView<?> list, int row) throws Exception {
        ((ListAdapter) list.getAdapter()).getView(row, null, list).performClick();
        // getView(row, null, list) builds a fresh row view, so the click reaches only a listener
        // that the adapter sets on its rows, not the AdapterView's item-click listener. The start
        // is only recorded, so the intent is read back from the shadow of the main activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The class comes from the intent's component. Because the cast is unchecked, a caller
        // that expects the wrong screen fails with ClassCastException at its own assignment, not
        // here.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume, with the tapped intent
        // as its getIntent().
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Lets work that the screen queued while starting run before the caller reads its list.
        Host.idle();
        return activity;
    }

    @Test
    public void songsTabSortsByNameDateAlbumArtist() throws Exception {
        Host host = new Host();
        // The last argument of song is what the date sort orders by, largest first: Berry 400,
        // Date 300, Apple 200, Cherry 100, as the first assertion expects.
        song(host, "Apple", "Cole", "Mango", "Rock", 1, "/m/x/apple.mp3", 200);
        song(host, "Berry", "Abel", "Zest", "Rock", 1, "/m/x/berry.mp3", 400);
        song(host, "Cherry", "Bree", "Kiwi", "Rock", 1, "/m/x/cherry.mp3", 100);
        song(host, "Date", "Dora", "Lime", "Rock", 1, "/m/x/date.mp3", 300);
        ActivityMain main = (ActivityMain) host.start();

        sortTab(main, 1, R.id.date);
        assertEquals(list("Berry", "Date", "Apple", "Cherry"), column(main.songsList, R.id.txt1));
        sortTab(main, 1, R.id.album);
        // Album order: Kiwi (Cherry), Lime (Date), Mango (Apple), Zest (Berry).
        assertEquals(list("Cherry", "Date", "Apple", "Berry"), column(main.songsList, R.id.txt1));
        sortTab(main, 1, R.id.name);
        assertEquals(list("Apple", "Berry", "Cherry", "Date"), column(main.songsList, R.id.txt1));
        sortTab(main, 1, R.id.artist);
        // Artist order: Abel (Berry), Bree (Cherry), Cole (Apple), Dora (Date).
        assertEquals(list("Berry", "Cherry", "Apple", "Date"), column(main.songsList, R.id.txt1));
        // restart gives a new main screen, and artist, the last choice made, must still order the
        // songs.
        assertEquals(list("Berry", "Cherry", "Apple", "Date"), column(restart(host).songsList, R.id.txt1));
    }

    @Test
    public void artistsTabSortsByNameSongsAlbums() throws Exception {
        Host host = new Host();
        // Abel has three songs on one album, Bree has one song, and Cole has two songs on two
        // albums (Three, Four).
        song(host, "A1", "Abel", "One", "Rock", 1, "/m/x/a1.mp3", 100);
        song(host, "A2", "Abel", "One", "Rock", 2, "/m/x/a2.mp3", 100);
        song(host, "A3", "Abel", "One", "Rock", 3, "/m/x/a3.mp3", 100);
        song(host, "B1", "Bree", "Two", "Rock", 1, "/m/x/b1.mp3", 100);
        song(host, "C1", "Cole", "Three", "Rock", 1, "/m/x/c1.mp3", 100);
        song(host, "C2", "Cole", "Four", "Rock", 1, "/m/x/c2.mp3", 100);
        ActivityMain main = (ActivityMain) host.start();

        sortTab(main, 2, R.id.songs_count);
        // Most songs first: Abel 3, Cole 2, Bree 1.
        assertEquals(list("Abel", "Cole", "Bree"), column(main.artistsList, R.id.txt1));
        sortTab(main, 2, R.id.name);
        assertEquals(list("Abel", "Bree", "Cole"), column(main.artistsList, R.id.txt1));
        sortTab(main, 2, R.id.albums_count);
        // Most albums first: Cole 2, then Abel and Bree tied at 1, with the tie coming out Abel
        // before Bree.
        assertEquals(list("Cole", "Abel", "Bree"), column(main.artistsList, R.id.txt1));
        assertEquals(list("Cole", "Abel", "Bree"), column(restart(host).artistsList, R.id.txt1));
    }

    @Test
    public void foldersTabSortsByNameSongs() throws Exception {
        Host host = new Host();
        // Folder rows show the last path segment: a holds one song and b holds two.
        song(host, "A1", "Abel", "One", "Rock", 1, "/m/a/a1.mp3", 100);
        song(host, "B1", "Abel", "One", "Rock", 1, "/m/b/b1.mp3", 100);
        song(host, "B2", "Abel", "One", "Rock", 1, "/m/b/b2.mp3", 100);
        ActivityMain main = (ActivityMain) host.start();

        sortTab(main, 3, R.id.songs_count);
        // Most songs first: b (2), then a (1).
        assertEquals(list("b", "a"), column(main.foldersList, R.id.txt1));
        sortTab(main, 3, R.id.name);
        assertEquals(list("a", "b"), column(main.foldersList, R.id.txt1));
        // Songs count is chosen again before the restart, so the stored choice differs from the
        // name order just shown and the restart check can tell the two apart.
        sortTab(main, 3, R.id.songs_count);
        assertEquals(list("b", "a"), column(restart(host).foldersList, R.id.txt1));
    }

    @Test
    public void albumsTabSortsByNameDateArtistSongs() throws Exception {
        Host host = new Host();
        song(host, "A1", "Zed", "Alpha", "Rock", 1, "/m/x/a1.mp3", 100);
        // Beta's two songs have 50 and 60 as date values, both below Alpha's 100, so Beta is last
        // by date however the album's date is taken from its songs.
        song(host, "B1", "Amy", "Beta", "Rock", 1, "/m/x/b1.mp3", 50);
        song(host, "B2", "Amy", "Beta", "Rock", 2, "/m/x/b2.mp3", 60);
        song(host, "G1", "Max", "Gamma", "Rock", 1, "/m/x/g1.mp3", 300);
        ActivityMain main = (ActivityMain) host.start();

        sortTab(main, 4, R.id.date);
        assertEquals(list("Gamma", "Alpha", "Beta"), column(main.albumsGrid, R.id.txt1));
        sortTab(main, 4, R.id.artist);
        // Artist order: Amy (Beta), Max (Gamma), Zed (Alpha).
        assertEquals(list("Beta", "Gamma", "Alpha"), column(main.albumsGrid, R.id.txt1));
        sortTab(main, 4, R.id.name);
        assertEquals(list("Alpha", "Beta", "Gamma"), column(main.albumsGrid, R.id.txt1));
        sortTab(main, 4, R.id.songs_count);
        // Beta has 2 songs; Alpha and Gamma tie at 1 and come out Alpha first.
        assertEquals(list("Beta", "Alpha", "Gamma"), column(main.albumsGrid, R.id.txt1));
        assertEquals(list("Beta", "Alpha", "Gamma"), column(restart(host).albumsGrid, R.id.txt1));
    }

    @Test
    public void genresTabSortsByNameSongsAlbums() throws Exception {
        Host host = new Host();
        // Blues has 1 song on album One, Funk has 3 songs on album Two, and Soul has 2 songs on
        // albums Three and Four.
        song(host, "B1", "Amy", "One", "Blues", 1, "/m/x/b1.mp3", 100);
        song(host, "F1", "Amy", "Two", "Funk", 1, "/m/x/f1.mp3", 100);
        song(host, "F2", "Amy", "Two", "Funk", 2, "/m/x/f2.mp3", 100);
        song(host, "F3", "Amy", "Two", "Funk", 3, "/m/x/f3.mp3", 100);
        song(host, "S1", "Amy", "Three", "Soul", 1, "/m/x/s1.mp3", 100);
        song(host, "S2", "Amy", "Four", "Soul", 1, "/m/x/s2.mp3", 100);
        ActivityMain main = (ActivityMain) host.start();

        sortTab(main, 5, R.id.songs_count);
        // Most songs first: Funk 3, Soul 2, Blues 1.
        assertEquals(list("Funk", "Soul", "Blues"), column(main.genresList, R.id.txt1));
        sortTab(main, 5, R.id.name);
        assertEquals(list("Blues", "Funk", "Soul"), column(main.genresList, R.id.txt1));
        sortTab(main, 5, R.id.albums_count);
        // Most albums first: Soul 2, then Blues and Funk tied at 1.
        assertEquals(list("Soul", "Blues", "Funk"), column(main.genresList, R.id.txt1));
        assertEquals(list("Soul", "Blues", "Funk"), column(restart(host).genresList, R.id.txt1));
    }

    @Test
    public void albumTracksSortByNameTrackNumber() throws Exception {
        Host host = new Host();
        song(host, "Alpha", "Amy", "One", "Rock", 3, "/m/x/alpha.mp3", 100);
        song(host, "Beta", "Amy", "One", "Rock", 1, "/m/x/beta.mp3", 100);
        song(host, "Gamma", "Amy", "One", "Rock", 2, "/m/x/gamma.mp3", 100);
        ActivityMain main = (ActivityMain) host.start();
        // Row 0 of the albums grid is One, the only album.
        ActivityAlbumSongs album = open(main, main.albumsGrid, 0);

        // Called directly with a null view instead of a button tap, so the test passes only if the
        // method does not use its argument.
        album.sortButtonClicked(null);
        chooseSort(R.id.track_no);
        // Track numbers: Beta 1, Gamma 2, Alpha 3.
        assertEquals(list("Beta", "Gamma", "Alpha"), column(album.songListView, R.id.txt1));
        album.sortButtonClicked(null);
        chooseSort(R.id.name);
        assertEquals(list("Alpha", "Beta", "Gamma"), column(album.songListView, R.id.txt1));
        album.sortButtonClicked(null);
        chooseSort(R.id.track_no);
        // Track number was chosen last, and the album is reopened from the new main screen, so the
        // check reads the stored order rather than the old activity's state.
        main = restart(host);
        album = open(main, main.albumsGrid, 0);
        assertEquals(list("Beta", "Gamma", "Alpha"), column(album.songListView, R.id.txt1));
    }

    @Test
    public void artistSongsSortByNameDateAlbum() throws Exception {
        Host host = new Host();
        song(host, "A1", "Ann", "Zoo", "Rock", 1, "/m/x/a1.mp3", 100);
        song(host, "B1", "Ann", "Art", "Rock", 1, "/m/x/b1.mp3", 300);
        song(host, "C1", "Ann", "Mid", "Rock", 1, "/m/x/c1.mp3", 50);
        ActivityMain main = (ActivityMain) host.start();
        // Row 0 is Ann, the only artist.
        ActivityArtistSongs artist = open(main, main.artistsList, 0);

        artist.findViewById(R.id.sort_button).performClick();
        chooseSort(R.id.date);
        // Date values: B1 300, A1 100, C1 50.
        assertEquals(list("B1", "A1", "C1"), column(artist.songList, R.id.txt1));
        artist.findViewById(R.id.sort_button).performClick();
        chooseSort(R.id.name);
        assertEquals(list("A1", "B1", "C1"), column(artist.songList, R.id.txt1));
        artist.findViewById(R.id.sort_button).performClick();
        chooseSort(R.id.album);
        // Album order: Art (B1), Mid (C1), Zoo (A1).
        assertEquals(list("B1", "C1", "A1"), column(artist.songList, R.id.txt1));
        main = restart(host);
        artist = open(main, main.artistsList, 0);
        assertEquals(list("B1", "C1", "A1"), column(artist.songList, R.id.txt1));
    }

    // The genre's and the folder's songs: A (Zed, Mid, 100), B (Max, Zoo, 300), C (Amy, Art, 200).
    static Host genreFolderSongs() {
        Host host = new Host();
        song(host, "A", "Zed", "Mid", "Pop", 1, "/m/f/a.mp3", 100);
        song(host, "B", "Max", "Zoo", "Pop", 1, "/m/f/b.mp3", 300);
        song(host, "C", "Amy", "Art", "Pop", 1, "/m/f/c.mp3", 200);
        return host;
    }

    @Test
    public void genreSongsSortByNameDateAlbumArtist() throws Exception {
        Host host = genreFolderSongs();
        ActivityMain main = (ActivityMain) host.start();
        // Row 0 is Pop, the only genre.
        ActivityGenreSongs genre = open(main, main.genresList, 0);

        int[] choices = {R.id.date, R.id.album, R.id.name, R.id.artist};
        // Expected orders, one for each choice: date B 300, C 200, A 100; album Art, Mid, Zoo;
        // name; artist Amy, Max, Zed.
        List<?>[] orders = {list("B", "C", "A"), list("C", "A", "B"), list("A", "B", "C"), list("C", "B", "A")};
        for (int i = 0; i < choices.length; i++) {
            // Here the genre screen's own sort button is tapped, while the folder test below calls
            // sortButtonClicked directly.
            genre.findViewById(R.id.sort_button).performClick();
            chooseSort(choices[i]);
            assertEquals(orders[i], column(genre.songListView, R.id.txt1));
        }
        // Artist is the last choice made in the loop, so C, B, A must come back after the restart.
        main = restart(host);
        genre = open(main, main.genresList, 0);
        assertEquals(list("C", "B", "A"), column(genre.songListView, R.id.txt1));
    }

    @Test
    public void folderSongsSortByNameDateAlbumArtist() throws Exception {
        Host host = genreFolderSongs();
        ActivityMain main = (ActivityMain) host.start();
        // Row 0 is folder f, which holds all three songs.
        ActivityFolderSongs folder = open(main, main.foldersList, 0);

        int[] choices = {R.id.date, R.id.album, R.id.name, R.id.artist};
        List<?>[] orders = {list("B", "C", "A"), list("C", "A", "B"), list("A", "B", "C"), list("C", "B", "A")};
        for (int i = 0; i < choices.length; i++) {
            // A direct call with a null view, as in the album test.
            folder.sortButtonClicked(null);
            chooseSort(choices[i]);
            assertEquals(orders[i], column(folder.listView, R.id.txt1));
        }
        main = restart(host);
        folder = open(main, main.foldersList, 0);
        assertEquals(list("C", "B", "A"), column(folder.listView, R.id.txt1));
    }
}
