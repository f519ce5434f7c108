/*
 * Exercises the search screen. Songs, albums and artists are seeded, the screen is opened from the
 * main screen's Search button, and queries typed into its SearchView filter three tabbed lists.
 * Tests then tap results, use their row menus, open each tab's multi-select screen by a long
 * press, and delete a song, checking the service's queue and what the lists show. Helpers from
 * GroupsTest and PlaylistsTest find views and drive menus, while type and settle move the main
 * looper past the screen's timers.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static renvania.musicplayer.GroupsTest.titles;
import static renvania.musicplayer.PlaylistsTest.described;
import static renvania.musicplayer.PlaylistsTest.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    Host host = new Host();
    /**
     * Song ids filled in by startAndOpenSearch, named after their titles.
     */
    long zebra, apple, another;

    // Ann: "Zebra Walk" (album One), "Another Day" (album Three); Bob: "Apple Tree" (album Two)
    ActivitySearch startAndOpenSearch() throws Exception {
        // The paths point into the external files directory; no file is created here, and only the
        // deletion test makes one.
        File dir = Host.app().getExternalFilesDir(null);
        zebra = host.addSong("Zebra Walk", "Ann", "One", "Pop", 1, 200000, new File(dir, "zebra.mp3").getPath());
        apple = host.addSong("Apple Tree", "Bob", "Two", "Rock", 1, 180000, new File(dir, "apple.mp3").getPath());
        another = host.addSong("Another Day", "Ann", "Three", "Pop", 2, 190000, new File(dir, "another.mp3").getPath());
        Activity main = host.start();
        described(main, "Search").performClick();
        // The search screen is built from the intent the main screen started.
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle(); // the screen binds the service and opens its search box (100 ms)
        return search;
    }

    @Test
    public void typingFiltersTheTabsAndATapPlaysOrOpensTheResult() throws Exception {
        ActivitySearch search = startAndOpenSearch();
        type(search, "ann");
        // Zebra Walk matches through its artist Ann, and Another Day through its title and artist;
        // Apple Tree matches neither, and results are listed alphabetically.
        assertEquals(Arrays.asList("Another Day", "Zebra Walk"), titles(search.songListView));
        assertEquals(Arrays.asList("One", "Three"), titles(search.albumGridView));
        assertEquals(Arrays.asList("Ann"), titles(search.artistListView));

        // a song plays, with the results as the queue
        search.songListView.getChildAt(0).performClick();
        // Row 0 is Another Day, so it plays, and the queue is exactly the two filtered songs in
        // list order.
        assertEquals(another, host.service.getCurrentSongId());
        assertArrayEquals(new long[]{another, zebra}, host.service.getUnshuffledQueueIds());

        tab(search, 1);
        // Album row 1 is Three, after One, and its intent carries both the album and the artist
        // name.
        search.albumGridView.getChildAt(1).performClick();
        Intent album = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityAlbumSongs.class.getName(), album.getComponent().getClassName());
        assertEquals("Three", album.getStringExtra("album_name"));
        assertEquals("Ann", album.getStringExtra("artist_name"));
        tab(search, 2);
        search.artistListView.getChildAt(0).performClick();
        Intent artist = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityArtistSongs.class.getName(), artist.getComponent().getClassName());
        assertEquals("Ann", artist.getStringExtra("artist_name"));

        // With no match, each list shows a single no-match row instead of being empty.
        type(search, "xyz");
        List<String> noMatch = Arrays.asList(search.getString(R.string.no_match_found));
        assertEquals(noMatch, titles(search.songListView));
        assertEquals(noMatch, titles(search.albumGridView));
        assertEquals(noMatch, titles(search.artistListView));
    }

    @Test
    public void eachResultMenuActsOnItsResult() throws Exception {
        ActivitySearch search = startAndOpenSearch();
        type(search, "apple");
        // Playing Apple Tree first leaves a one-song queue, against which the later menu actions
        // can be traced.
        search.songListView.getChildAt(0).performClick();
        type(search, "ann");

        // Play next puts Another Day, row 0 of the ann results, right after the playing Apple
        // Tree.
        menu(search.songListView.getChildAt(0).findViewById(R.id.menu_button), R.id.play_next);
        assertArrayEquals(new long[]{apple, another}, host.service.getUnshuffledQueueIds());
        tab(search, 1);
        // Adding album One appends its only song, Zebra Walk, at the end.
        menu(search.albumGridView.getChildAt(0).findViewById(R.id.menu_button), R.id.add_to_queue);
        assertArrayEquals(new long[]{apple, another, zebra}, host.service.getUnshuffledQueueIds());
        tab(search, 2);
        // Playing the artist replaces the queue with Ann's songs; their order is not checked, so
        // the ids are compared as sets.
        menu(search.artistListView.getChildAt(0).findViewById(R.id.menu_button), R.id.play);
        assertEquals(search.getString(R.string.playing_this_artist), ShadowToast.getTextOfLatestToast());
        assertEquals(new HashSet<>(Arrays.asList(zebra, another)), ids(host.service.getUnshuffledQueueIds()));
        assertEquals("Ann", host.service.getArtist());
    }

    @Test
    public void longPressOpensTheMultiSelectScreenOfItsTab() throws Exception {
        ActivitySearch search = startAndOpenSearch();
        type(search, "ann");

        // songs: the pressed one is selected; a tap selects another; "play selected" plays both and returns
        search.songListView.getChildAt(1).performLongClick();
        ActivityMultiSelectSearchSongs songs = Robolectric.buildActivity(ActivityMultiSelectSearchSongs.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        Host.idle();
        assertEquals("1 selected", songs.headerText.getText().toString());
        // Tapping row 0 adds Another Day, and play selected queues both in list order, then
        // returns to the search screen.
        songs.listView.getChildAt(0).performClick();
        menu(described(songs, "Menu"), R.id.play_selected);
        assertArrayEquals(new long[]{another, zebra}, host.service.getUnshuffledQueueIds());
        assertEquals(ActivitySearch.class.getName(), shadowOf(songs).getNextStartedActivity().getComponent().getClassName());

        tab(search, 1);
        // Long-pressing album Three selects only it, so playing the selection queues only Another
        // Day.
        search.albumGridView.getChildAt(1).performLongClick();
        Activity albums = Robolectric.buildActivity(ActivityMultiSelectSearchAlbums.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        Host.idle();
        menu(described(albums, "Menu"), R.id.play_selected);
        assertArrayEquals(new long[]{another}, host.service.getUnshuffledQueueIds());

        tab(search, 2);
        search.artistListView.getChildAt(0).performLongClick();
        Activity artists = Robolectric.buildActivity(ActivityMultiSelectSearchArtists.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        Host.idle();
        menu(described(artists, "Menu"), R.id.play_selected);
        assertEquals(new HashSet<>(Arrays.asList(zebra, another)), ids(host.service.getUnshuffledQueueIds()));
    }

    @Test
    public void deletingASongResultRemovesItsFileAndRow() throws Exception {
        ActivitySearch search = startAndOpenSearch();
        // The media row's path names a file that does not exist yet, so it is created to show that
        // the delete removes it.
        File file = new File(host.service.findSong(another).getPath());
        file.createNewFile();
        type(search, "ann");
        search.songListView.getChildAt(1).performClick(); // "Zebra Walk" plays; "Another Day" is deleted

        // After the tap on row 1, row 0 is still Another Day, and the delete item targets it.
        menu(search.songListView.getChildAt(0).findViewById(R.id.menu_button), R.id.delete);
        Host.confirmLastRequest(search);
        assertEquals(search.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertNull(host.service.findSong(another));
        // The deleted song leaves the queue too, so only the playing Zebra Walk remains.
        assertArrayEquals(new long[]{zebra}, host.service.getUnshuffledQueueIds());
        assertEquals(Arrays.asList("Zebra Walk"), titles(search.songListView));
    }

    // types into the search box, then lets the screen's 300 ms timer pick the query up
    static void type(ActivitySearch search, String text) throws Exception {
        ((SearchView) search.findViewById(R.id.searchbox)).setQuery(text, false);
        // The sleep is real time, 150 ms past the 300 ms timer, and the second settle gives work
        // posted during the first one a frame of its own.
        Thread.sleep(450);
        settle();
        settle();
    }

    // runs the main looper for a frame: posted work, then the layout of the lists
    static void settle() {
        // idleFor moves the main looper's clock forward 100 ms and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void tab(ActivitySearch search, int index) {
        ((ViewGroup) search.tabLayout.getChildAt(0)).getChildAt(index).performClick();
        settle();
    }

    /**
     * Turns a queue into a set so contents can be compared regardless of order; any duplicate ids
     * collapse into one.
     */
    static HashSet<Long> ids(long[] array) {
        HashSet<Long> set = new HashSet<>();
        for (long id : array) set.add(id);
        return set;
    }
}
