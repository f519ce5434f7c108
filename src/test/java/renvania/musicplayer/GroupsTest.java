/*
 * Tests the album, artist, genre and folder screens and every menu that acts on a group of songs.
 * Setup adds six songs across four albums, four artists, three genres and three folders, plus a
 * playlist Mix holding Echo and Alpha. Helpers tap real views and run the main looper. Each Place
 * pairs a way to open a group's menu with the songs that group must yield. Menu tests loop over
 * every place, preparing the queue or playlists, opening the menu, choosing an item and comparing
 * the service's state with the expected titles.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

// The album, artist, genre and folder screens and the menus of a group of songs.
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * The three Xalbum songs in title order. This is the order the group menus must use under the
     * default sort settings, although their track numbers run Charlie 1, Bravo 2, Alpha 3.
     */
    static final List<String> XALBUM = Arrays.asList("Alpha", "Bravo", "Charlie");

    Host host;
    ActivityMain main;

    /**
     * Folder x holds Alpha, Bravo and Charlie; folder y holds Delta and Echo; folder z holds
     * Foxtrot. Ann has four songs on two albums. The lists are refreshed so the new playlist shows
     * on the main screen.
     */
    @Before
    public void startWithSixSongsAndAPlaylist() throws Exception {
        host = new Host();
        host.addSong("Alpha", "Ann", "Xalbum", "Rock", 3, 200000, "/music/x/alpha.mp3");
        host.addSong("Bravo", "Ann", "Xalbum", "Pop", 2, 200000, "/music/x/bravo.mp3");
        host.addSong("Charlie", "Ann", "Xalbum", "Rock", 1, 200000, "/music/x/charlie.mp3");
        host.addSong("Delta", "Abe", "Yalbum", "Rock", 1, 200000, "/music/y/delta.mp3");
        host.addSong("Echo", "Ann", "Walbum", "Rock", 1, 200000, "/music/y/echo.mp3");
        host.addSong("Foxtrot", "Fay", "Valbum", "Jazz", 1, 200000, "/music/z/foxtrot.mp3");
        main = (ActivityMain) host.start();
        host.service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(id("Echo"), id("Alpha"))), "Mix");
        main.refreshLists();
    }

    // ---- what the user does ----

    static List<String> titles(AbsListView list) {
        // Each row is built from the adapter with no recycled view, so rows that are off screen
        // are counted too and no layout pass is needed.
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.txt1)).getText().toString());
        }
        return titles;
    }

    static View row(AbsListView list, String title) {
        int i = titles(list).indexOf(title);
        // The failure message lists every title, so a missing row is easy to trace.
        assertTrue(title + " is not in " + titles(list), i >= 0);
        return list.getAdapter().getView(i, null, list);
    }

    static void tap(View view) {
        // A hidden button fails here rather than being clicked where a user could not click it.
        // Idling afterwards runs the work the click posted.
        assertEquals("the button is not shown", View.VISIBLE, view.getVisibility());
        view.performClick();
        Host.idle();
    }

    static View button(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views by content description and returns the first match; with no match, get(0)
        // throws.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    // the screen that the last tap started, started as the system does
    static <T extends Activity> T opened(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the intent and gives null when nothing was started,
        // which fails on the next line.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Host.idle();
        return activity;
    }

    <T extends Activity> T open(AbsListView mainList, String title, Class<T> screen) {
        // Opening always starts from the main screen's list, so the new screen's intent is read
        // from main.
        tap(row(mainList, title));
        return opened(main, screen);
    }

    static void choose(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's listener is called directly with the item, the same call a tap on the item
        // makes.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Host.idle();
    }

    static void chooseTitled(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            // Matching is by suffix and the first match wins. Each test's playlist names end
            // differently, so each picks one item.
            if (menu.getMenu().getItem(i).getTitle().toString().endsWith(title)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                Host.idle();
                return;
            }
        }
        throw new AssertionError(title + " is not in the menu");
    }

    static Activity rowMenu(Activity activity, AbsListView list, String title) {
        // The activity is returned so a Place caller can read the intents that activity starts
        // afterwards.
        tap(row(list, title).findViewById(R.id.menu_button));
        return activity;
    }

    // ---- what the program holds ----

    long id(String title) {
        // Returns the first song with that title in the service's filtered list; an unknown title
        // fails the test.
        for (renvania.musicplayer.model.Song song : host.service.getFilteredSongs()) {
            if (song.getTitle().equals(title)) return song.getId();
        }
        throw new AssertionError(title);
    }

    List<String> titlesOf(long[] ids) {
        List<String> titles = new ArrayList<>();
        for (long id : ids) titles.add(host.service.findSongById(id).getTitle());
        return titles;
    }

    List<String> queue() {
        // The unshuffled order is compared, so shuffling does not change what the tests see as the
        // queue.
        return titlesOf(host.service.getUnshuffledQueueIds());
    }

    void playQueue(String... titles) {
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) ids[i] = id(titles[i]);
        // The queue is replaced before playing, so the first title is both current and first in
        // the queue.
        host.service.replaceQueue(ids);
        host.service.playSong(ids[0]);
    }

    List<String> playlist(String name) {
        List<String> titles = new ArrayList<>();
        for (long id : host.service.getPlaylist(name).getSongIds()) titles.add(host.service.findSongById(id).getTitle());
        return titles;
    }

    // ---- the places that offer a group's menu ----

    static final class Place {
        final String name;
        final List<String> songs;
        final Callable<Activity> openMenu;

        Place(String name, List<String> songs, Callable<Activity> openMenu) {
            this.name = name;
            this.songs = songs;
            this.openMenu = openMenu;
        }
    }

    /**
     * Ten places, plus the main screen's playlist Mix when withPlaylist is true. Each call of
     * openMenu opens its screens again, so every loop pass starts a new activity.
     */
    List<Place> places(boolean withPlaylist) {
        List<Place> places = new ArrayList<>(Arrays.asList(
                new Place("main album", XALBUM, () -> rowMenu(main, main.albumsGrid, "Xalbum")),
                new Place("main artist", Arrays.asList("Delta"), () -> rowMenu(main, main.artistsList, "Abe")),
                new Place("main folder", XALBUM, () -> rowMenu(main, main.foldersList, "x")),
                new Place("main genre", Arrays.asList("Bravo"), () -> rowMenu(main, main.genresList, "Pop")),
                new Place("artist screen album", XALBUM, () -> {
                    ActivityArtistSongs artist = open(main.artistsList, "Ann", ActivityArtistSongs.class);
                    return rowMenu(artist, artist.albumGrid, "Xalbum");
                }),
                new Place("genre screen album", Arrays.asList("Delta"), () -> {
                    ActivityGenreSongs genre = open(main.genresList, "Rock", ActivityGenreSongs.class);
                    return rowMenu(genre, genre.albumGridView, "Yalbum");
                }),
                new Place("album screen", XALBUM, () -> headerMenu(open(main.albumsGrid, "Xalbum", ActivityAlbumSongs.class))),
                new Place("artist screen", Arrays.asList("Alpha", "Bravo", "Charlie", "Echo"),
                        () -> headerMenu(open(main.artistsList, "Ann", ActivityArtistSongs.class))),
                new Place("genre screen", Arrays.asList("Bravo"), () -> headerMenu(open(main.genresList, "Pop", ActivityGenreSongs.class))),
                new Place("folder screen", Arrays.asList("Delta", "Echo"), () -> headerMenu(open(main.foldersList, "y", ActivityFolderSongs.class)))));
        if (withPlaylist) {
            places.add(new Place("main playlist", Arrays.asList("Echo", "Alpha"), () -> rowMenu(main, main.playlistsList, "Mix")));
        }
        return places;
    }

    static Activity headerMenu(Activity screen) {
        tap(button(screen, "Menu"));
        return screen;
    }

    // two songs outside the group, to make a queue the group is added to
    List<String> others(List<String> group) {
        // Example: for XALBUM the list left is Delta, Echo, Foxtrot, and the first two are kept.
        // The largest group, Ann's four songs, still leaves two.
        List<String> others = new ArrayList<>(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot"));
        others.removeAll(group);
        return others.subList(0, 2);
    }

    // ---- opening a group lists its songs in the group's sort order ----

    @Test
    public void openingAGroupListsItsSongsInTheGroupsSortOrder() {
        // Example: track order gives Charlie, Bravo, Alpha. Ann's songs by album put Walbum's Echo
        // first. Rock by artist puts Abe's Delta first. Folder y by album gives Echo before Delta.
        host.service.setAlbumTrackSortOrder("track_number");
        host.service.setArtistSongSortOrder("album");
        host.service.setGenreSongSortOrder("artist");
        host.service.setFolderSongSortOrder("album");
        List<String> byTrack = Arrays.asList("Charlie", "Bravo", "Alpha");

        ActivityAlbumSongs album = open(main.albumsGrid, "Xalbum", ActivityAlbumSongs.class);
        assertEquals(byTrack, titles(album.songListView));

        ActivityArtistSongs artist = open(main.artistsList, "Ann", ActivityArtistSongs.class);
        assertEquals(Arrays.asList("Echo", "Alpha", "Bravo", "Charlie"), titles(artist.songList));
        assertEquals(Arrays.asList("Walbum", "Xalbum"), titles(artist.albumGrid));
        tap(row(artist.albumGrid, "Xalbum"));
        // An album opened from the artist screen still follows the album sort order, not the
        // artist order.
        assertEquals(byTrack, titles(opened(artist, ActivityAlbumSongs.class).songListView));

        ActivityGenreSongs genre = open(main.genresList, "Rock", ActivityGenreSongs.class);
        assertEquals(Arrays.asList("Delta", "Alpha", "Charlie", "Echo"), titles(genre.songListView));
        assertEquals(Arrays.asList("Walbum", "Xalbum", "Yalbum"), titles(genre.albumGridView));
        tap(row(genre.albumGridView, "Xalbum"));
        assertEquals(byTrack, titles(opened(genre, ActivityAlbumSongs.class).songListView));

        ActivityFolderSongs folder = open(main.foldersList, "y", ActivityFolderSongs.class);
        assertEquals(Arrays.asList("Echo", "Delta"), titles(folder.listView));
    }

    // ---- a song tapped in a screen plays with the screen's list as the queue; shuffle ----

    List<AbsListView> songLists() {
        // Opens the album, artist, genre and folder screens. Each list is picked for a group with
        // at least two songs, so a second row exists.
        return Arrays.asList(
                open(main.albumsGrid, "Xalbum", ActivityAlbumSongs.class).songListView,
                open(main.artistsList, "Ann", ActivityArtistSongs.class).songList,
                open(main.genresList, "Rock", ActivityGenreSongs.class).songListView,
                open(main.foldersList, "y", ActivityFolderSongs.class).listView);
    }

    @Test
    public void aSongTappedInAGroupScreenPlaysWithTheListAsQueue() throws Exception {
        for (AbsListView list : songLists()) {
            List<String> shown = titles(list);
            // The second row is tapped so the check can tell the tapped song apart from simply
            // playing the first one.
            tap(row(list, shown.get(1)));
            assertEquals(shown.get(1), host.service.getTitle());
            assertEquals(shown, queue());
            PlaybackTest.settle(); // the screen's refresh learns the playing song, and its row is drawn in the playing colour
            // Rows are rebuilt from the adapter, so this reads the colour the refreshed screen now
            // gives the playing song.
            assertEquals(main.getColor(R.color.playingSongColor1), ((TextView) row(list, shown.get(1)).findViewById(R.id.txt1)).getCurrentTextColor());
        }
    }

    @Test
    public void shuffleInAGroupScreenShufflesItsList() {
        for (AbsListView list : songLists()) {
            List<String> shown = titles(list);
            // A queue unlike any group list, so matching the shown list afterwards proves the
            // shuffle button replaced it.
            playQueue("Bravo", "Delta");
            host.service.setRepeatMode(0);
            // The shuffle button is looked up on the screen that owns the list.
            tap(button((Activity) list.getContext(), "Shuffle"));
            assertEquals(3, host.service.getRepeatMode());
            assertTrue(shown.contains(host.service.getTitle()));
            // The unshuffled queue must be the list exactly as shown, while the song playing can
            // be any of its songs.
            assertEquals(shown, queue());
            assertEquals(main.getString(R.string.shuffling_this_list), ShadowToast.getTextOfLatestToast());
        }
    }

    // ---- a group's menu, from every place that offers it ----

    @Test
    public void playPlaysTheGroup() throws Exception {
        for (Place place : places(true)) {
            // Each pass starts from the same two-song queue.
            playQueue("Delta", "Echo");
            place.openMenu.call();
            choose(R.id.play);
            assertEquals(place.name, place.songs.get(0), host.service.getTitle());
            assertEquals(place.name, place.songs, queue());
        }
    }

    @Test
    public void playNextPutsTheGroupAfterTheCurrentSong() throws Exception {
        for (Place place : places(true)) {
            List<String> others = others(place.songs);
            playQueue(others.get(0), others.get(1));
            place.openMenu.call();
            choose(R.id.play_next);
            // Example for main album with others Delta, Echo: Delta, Alpha, Bravo, Charlie, Echo.
            List<String> expected = new ArrayList<>(others.subList(0, 1));
            expected.addAll(place.songs);
            expected.add(others.get(1));
            assertEquals(place.name, expected, queue());
        }
    }

    @Test
    public void addToQueuePutsTheGroupAtTheEnd() throws Exception {
        for (Place place : places(true)) {
            List<String> others = others(place.songs);
            playQueue(others.get(0), others.get(1));
            place.openMenu.call();
            choose(R.id.add_to_queue);
            // Example for main album: Delta, Echo, Alpha, Bravo, Charlie.
            List<String> expected = new ArrayList<>(others);
            expected.addAll(place.songs);
            assertEquals(place.name, expected, queue());
        }
    }

    @Test
    public void addToPlaylistAddsTheGroupToAPlaylistOrANewOne() throws Exception {
        List<Place> places = places(false);
        // One playlist Old<i> per place, created before the main lists are refreshed, so every
        // menu offers them. Index i ties each place to its own playlist, which starts empty.
        for (int i = 0; i < places.size(); i++) host.service.createPlaylist("Old" + i);
        main.refreshLists();
        for (int i = 0; i < places.size(); i++) {
            Place place = places.get(i);
            place.openMenu.call();
            // The first menu pick opens a second popup, from which the target playlist is then
            // chosen.
            choose(R.id.add_to_playlist);
            chooseTitled("Old" + i);
            assertEquals(place.name, place.songs, playlist("Old" + i));

            place.openMenu.call();
            choose(R.id.add_to_playlist);
            choose(R.id.make_playlist);
            // Choosing make_playlist shows a dialog whose text field names the new playlist
            // New<i>.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text)).setText("New" + i);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
            assertEquals(place.name, place.songs, playlist("New" + i));
        }
    }

    @Test
    public void shareSendsTheGroupsSongs() throws Exception {
        for (Place place : places(true)) {
            Activity activity = place.openMenu.call();
            choose(R.id.share);
            // The share item starts a chooser that wraps an ACTION_SEND_MULTIPLE intent.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(place.name, Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
            List<Uri> expected = new ArrayList<>();
            for (String title : place.songs) {
                // Each song is expected as a media store content URI built from its id, in the
                // group's order.
                expected.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id(title)));
            }
            assertEquals(place.name, expected, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
    }

    // ---- "delete" deletes all the group's songs through the media store's delete request ----

    @Test
    public void deleteDeletesAllTheGroupsSongs() throws Exception {
        // ten more groups of two songs: album Al<i>, artist Ar<i>, genre G<i>, folder f<i>
        for (int i = 0; i < 10; i++) {
            for (String part : new String[]{"a", "b"}) {
                // Group i holds S<i>a and S<i>b in album Al<i>, by artist Ar<i>, in genre G<i>, in
                // folder f<i>. Each place deletes a different group, so earlier deletions never
                // touch later places.
                host.addSong("S" + i + part, "Ar" + i, "Al" + i, "G" + i, 1, 200000, "/music/f" + i + "/" + part + ".mp3");
            }
        }
        // The library is reloaded so the service sees the added songs, and then the main lists are
        // refreshed.
        host.service.loadLibrary();
        main.refreshLists();
        // The expected songs are left null because this test checks the count and titles left, not
        // a list.
        List<Place> places = Arrays.asList(
                new Place("main album", null, () -> rowMenu(main, main.albumsGrid, "Al0")),
                new Place("main artist", null, () -> rowMenu(main, main.artistsList, "Ar1")),
                new Place("main folder", null, () -> rowMenu(main, main.foldersList, "f2")),
                new Place("main genre", null, () -> rowMenu(main, main.genresList, "G3")),
                new Place("artist screen album", null, () -> {
                    ActivityArtistSongs artist = open(main.artistsList, "Ar4", ActivityArtistSongs.class);
                    return rowMenu(artist, artist.albumGrid, "Al4");
                }),
                new Place("genre screen album", null, () -> {
                    ActivityGenreSongs genre = open(main.genresList, "G5", ActivityGenreSongs.class);
                    return rowMenu(genre, genre.albumGridView, "Al5");
                }),
                new Place("album screen", null, () -> headerMenu(open(main.albumsGrid, "Al6", ActivityAlbumSongs.class))),
                new Place("artist screen", null, () -> headerMenu(open(main.artistsList, "Ar7", ActivityArtistSongs.class))),
                new Place("genre screen", null, () -> headerMenu(open(main.genresList, "G8", ActivityGenreSongs.class))),
                new Place("folder screen", null, () -> headerMenu(open(main.foldersList, "f9", ActivityFolderSongs.class))));
        for (int i = 0; i < places.size(); i++) {
            Activity activity = places.get(i).openMenu.call();
            choose(R.id.delete);
            // The media store's delete request is confirmed on the activity that made it.
            Host.confirmLastRequest(activity);
            assertEquals(places.get(i).name, main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
            List<String> left = new ArrayList<>();
            for (renvania.musicplayer.model.Song song : host.service.getFilteredSongs()) left.add(song.getTitle());
            // 6 + 20 songs at the start, and each pass removes one group. After place i, 9 - i
            // groups remain: for example, i = 0 leaves 24 songs and i = 9 leaves 6.
            assertEquals(places.get(i).name, 6 + 2 * (9 - i), left.size());
            assertTrue(places.get(i).name, !left.contains("S" + i + "a") && !left.contains("S" + i + "b"));
            // On the main screen the deleted album must also be gone from the album grid.
            if (activity == main) assertTrue(places.get(i).name, !titles(main.albumsGrid).contains("Al" + i));
            // Places whose names end in "screen" must finish once their own group is gone.
            if (places.get(i).name.endsWith("screen")) assertTrue(places.get(i).name, activity.isFinishing());
        }
    }

    // ---- "change cover" of every album menu opens ActivityEditTags3 for that album's songs ----

    @Test
    public void changeCoverOpensTheCoverEditorForTheAlbum() throws Exception {
        // The first six places hold three whose names end in "album": main album, artist screen
        // album and genre screen album. Only these are used.
        for (Place place : places(false).subList(0, 6)) {
            if (!place.name.endsWith("album")) continue;
            Activity activity = place.openMenu.call();
            choose(R.id.change_cover);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(place.name, ActivityEditTags3.class.getName(), intent.getComponent().getClassName());
            List<String> queued = new ArrayList<>();
            // The queue must already hold the album's songs in group order when the editor is
            // started.
            for (renvania.musicplayer.model.Song song : host.service.getQueueSongs()) queued.add(song.getTitle());
            assertEquals(place.name, place.songs, queued);
        }
    }
}
