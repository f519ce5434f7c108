/*
 * Tests of the multi-select screens of every list. Each test starts from four songs copied from
 * silence.mp3 into the app's external files directory. It opens a screen by long-pressing a row
 * and selects more rows by tapping them, found by the text in txt1. It then acts through the
 * screen's Menu popup. Results are read from MainService (queue, current song, playlists), from
 * playlist and favorites files, and from the tags jaudiotagger reads from the files. A merge goes
 * through the ActivityEditTags2 screen and a media store write request that Host confirms.
 * assertReturnedTo checks that the screen finished and started the list it came from.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvania.musicplayer.PlaylistsTest.answerDialog;
import static renvania.musicplayer.PlaylistsTest.click;
import static renvania.musicplayer.PlaylistsTest.clickDescribed;
import static renvania.musicplayer.PlaylistsTest.described;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// A long press on a row opens the list's multi-select screen with that row selected; the user
// selects more and acts on the selection; the screen then returns to the list it came from.
// Songs: Apple, Berry (Ann, album One, Pop, folder Music), Cherry (Bob, Two, Rock) and Date (Cy, Three, Jazz) in Music/b;
// the files are copies of silence.mp3.
@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest {
    Host host = new Host();
    ActivityMain main;
    File dir;
    long apple, berry, cherry, date;

    @Before
    public void library() throws Exception {
        // The songs are real files under the app's external files directory, so tags can be
        // written to them and read back; the b subdirectory must exist before copy() writes into
        // it.
        dir = new File(Host.app().getExternalFilesDir(null), "Music");
        new File(dir, "b").mkdirs();
        // copy() runs first, so the media store row records the absolute path of the copied file.
        apple = host.addSong("Apple", "Ann", "One", "Pop", 1, 200000, copy("apple.mp3"));
        berry = host.addSong("Berry", "Ann", "One", "Pop", 2, 200000, copy("berry.mp3"));
        cherry = host.addSong("Cherry", "Bob", "Two", "Rock", 1, 200000, copy("b/cherry.mp3"));
        date = host.addSong("Date", "Cy", "Three", "Jazz", 1, 200000, copy("b/date.mp3"));
    }

    @Test
    public void selectSongsThenPlayThemPlayThemNextQueueThemOrShuffleThem() throws Exception {
        // Tab 1 is Songs.
        start(1);
        Activity screen = longPress(main, "Berry");
        assertEquals(ActivityMultiSelect.class, screen.getClass());
        assertEquals("1 selected", header(screen));
        assertTrue(selected(screen, "Berry"));
        assertFalse(selected(screen, "Apple"));
        tap(screen, "Date");
        assertEquals("2 selected", header(screen));
        assertTrue(selected(screen, "Date"));
        // Berry and Date are queued in the list's title order, and the first one plays.
        menu(screen, R.id.play_selected);
        assertArrayEquals(new long[]{berry, date}, host.service.getUnshuffledQueueIds());
        assertEquals(berry, host.service.getCurrentSongId());
        assertTrue(host.service.isPlaying());
        assertEquals(main.getString(R.string.playing_selected_songs), ShadowToast.getTextOfLatestToast());
        assertReturnedTo(screen, ActivityMain.class);

        screen = longPress(main, "Apple");
        tap(screen, "Cherry");
        menu(screen, R.id.play_selected_next);
        // Play next inserts Apple and Cherry right after the current song: [berry, date] becomes
        // [berry, apple, cherry, date].
        assertArrayEquals(new long[]{berry, apple, cherry, date}, host.service.getUnshuffledQueueIds());
        screen = longPress(main, "Apple");
        menu(screen, R.id.add_selected_to_queue);
        // Apple was already queued; adding it again moves it to the end instead of adding it
        // twice, and Berry keeps playing.
        assertArrayEquals(new long[]{berry, cherry, date, apple}, host.service.getUnshuffledQueueIds());
        assertEquals(berry, host.service.getCurrentSongId());

        // select all, then shuffle-play all of them
        screen = longPress(main, "Apple");
        menu(screen, R.id.select_all);
        assertEquals("4 selected", header(screen));
        for (String title : new String[]{"Apple", "Berry", "Cherry", "Date"}) assertTrue(title, selected(screen, title));
        clickDescribed(screen, "Shuffle");
        assertArrayEquals(new long[]{apple, berry, cherry, date}, host.service.getUnshuffledQueueIds());
        // The unshuffled queue keeps the list's order; the test expects the repeat mode value 3
        // after Shuffle.
        assertEquals(3, host.service.getRepeatMode());
        assertTrue(host.service.isPlaying());
        assertReturnedTo(screen, ActivityMain.class);

        // a tap on the only selected row deselects it and goes back
        screen = longPress(main, "Apple");
        // Tapping the only selected row leaves nothing selected, so the screen closes on its own.
        tap(screen, "Apple");
        assertReturnedTo(screen, ActivityMain.class);
    }

    @Test
    public void selectSongsThenAddThemToAPlaylistOrANewOneOrShareThem() throws Exception {
        start(1);
        // Mix already holds Date, so the check below shows that new songs are appended.
        host.service.createPlaylist("Mix");
        host.service.addToPlaylist("Mix", date);
        Activity screen = longPress(main, "Apple");
        tap(screen, "Cherry");
        menu(screen, R.id.add_selected_to_playlist);
        // Index 0 of the popup makes a new playlist; the existing playlists follow it.
        popup(1); // "Add to : Mix"
        // Apple and Cherry are appended after Date in the list's order.
        assertEquals(date + "\n" + apple + "\n" + cherry + "\n", read(new File(host.service.playlistsDir, "Mix")));
        assertEquals(main.getString(R.string.added_to_playlist), ShadowToast.getTextOfLatestToast());
        assertReturnedTo(screen, ActivityMain.class);

        screen = longPress(main, "Berry");
        tap(screen, "Date");
        menu(screen, R.id.add_selected_to_playlist);
        popup(0); // make_playlist
        answerDialog("Road");
        assertEquals(berry + "\n" + date + "\n", read(new File(host.service.playlistsDir, "Road")));

        screen = longPress(main, "Berry");
        tap(screen, "Cherry");
        menu(screen, R.id.share_selected);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("audio/*", send.getType());
        // The shared streams are content URIs built from the song ids, in list order.
        assertEquals(Arrays.asList(uri(berry), uri(cherry)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertReturnedTo(screen, ActivityMain.class);
    }

    @Test
    public void selectSongsThenDeleteThemThroughTheMediaStore() throws Exception {
        start(1);
        // Date is playing and is not deleted, so the queue keeps its place.
        host.service.replaceQueue(new long[]{date, apple, berry, cherry});
        host.service.playSong(date);
        Activity screen = longPress(main, "Apple");
        tap(screen, "Cherry");
        menu(screen, R.id.delete_selected);
        // 1236 is the request code of the media store's delete confirmation; until it is answered,
        // no file is touched.
        assertEquals(1236, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        assertTrue(new File(dir, "apple.mp3").exists()); // nothing goes before the user allows it
        // confirmLastRequest deletes the rows and their files, then delivers RESULT_OK.
        Host.confirmLastRequest(screen);
        assertFalse(new File(dir, "apple.mp3").exists());
        assertFalse(new File(dir, "b/cherry.mp3").exists());
        // Apple and Cherry are removed from the queue [date, apple, berry, cherry], leaving [date,
        // berry].
        assertArrayEquals(new long[]{date, berry}, host.service.getUnshuffledQueueIds());
        // titles() sorts the names, so the check does not depend on the service's order.
        assertEquals(Arrays.asList("Berry", "Date"), titles(host.service.getFilteredSongs()));
        assertEquals(main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        assertReturnedTo(screen, ActivityMain.class);
    }

    @Test
    public void actionWithNothingSelectedSaysSo() throws Exception {
        start(1);
        // The screen is started with no long press behind it, so no row is selected.
        ActivityController<ActivityMultiSelect> screen = Robolectric.buildActivity(ActivityMultiSelect.class,
                new Intent(main, ActivityMultiSelect.class)).setup();
        Host.idle();
        assertEquals("0 selected", header(screen.get()));
        menu(screen.get(), R.id.play_selected);
        assertEquals(main.getString(R.string.no_song_selected), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        menu(screen.get(), R.id.delete_selected);
        assertEquals(main.getString(R.string.no_song_selected), ShadowToast.getTextOfLatestToast());
        // Neither action goes ahead: the screen stays open and the queue set up at the start stays
        // as it was.
        assertFalse(screen.get().isFinishing());
        assertArrayEquals(new long[]{apple, berry, cherry, date}, host.service.getUnshuffledQueueIds());
    }

    @Test
    public void mergeTheAlbumsOfSelectedSongsWritesTheirFiles() throws Exception {
        start(1);
        Activity screen = longPress(main, "Apple");
        tap(screen, "Cherry");
        menu(screen, R.id.merge_albums_of_selected);
        editTags(screen, R.id.song_album, "Best");
        assertEquals("Best", tag("apple.mp3", FieldKey.ALBUM));
        assertEquals("Best", tag("b/cherry.mp3", FieldKey.ALBUM));
        // Cherry takes Ann as its artist, the artist of the album it joins.
        assertEquals("Ann", tag("b/cherry.mp3", FieldKey.ARTIST)); // the album's artist comes with it, as in a rename
        // silence.mp3 carries no tag, so a null tag shows that Berry's file was never written.
        assertTrue(AudioFileIO.read(new File(dir, "berry.mp3")).getTag() == null);
    }

    @Test
    public void backReturnsToTheSamePlaceInTheSongsAndArtistsLists() throws Exception {
        // the user's finger is on the screen: the window is in touch mode, as after a long press on a phone
        android.app.Instrumentation instrumentation = (android.app.Instrumentation) Class.forName(
                "androidx.test.platform.app.InstrumentationRegistry").getMethod("getInstrumentation").invoke(null);
        instrumentation.setInTouchMode(true);
        try {
            scrollLongPressAndGoBack();
        } finally {
            // finally takes the window out of touch mode even if an assertion fails, so later
            // tests do not run in touch mode.
            instrumentation.setInTouchMode(false);
        }
    }

    private void scrollLongPressAndGoBack() throws Exception {
        // Thirty extra songs with distinct artists make both lists long enough to scroll to
        // position 12; their paths are not real files, which these checks do not need.
        for (int i = 10; i < 40; i++) host.addSong("Song " + i, "Artist " + i, "Album", "Pop", 1, 200000, "/music/" + i + ".mp3");
        start(1);
        for (AbsListView list : new AbsListView[]{main.songsList, main.artistsList}) {
            // Page 1 is Songs and page 2 is Artists.
            main.viewPager.setCurrentItem(list == main.songsList ? 1 : 2);
            Host.idle();
            ((android.widget.ListView) list).setSelectionFromTop(12, 0);
            Host.idle();
            TextView first = list.getChildAt(0).findViewById(R.id.txt1);
            Activity screen = longPress(main, first.getText().toString());
            // The multi-select list's first child shows the same text, so that screen opened at
            // the same scroll place.
            assertEquals(first.getText().toString(), ((TextView) ((AbsListView) row(screen, first.getText().toString()).getParent())
                    .getChildAt(0).findViewById(R.id.txt1)).getText().toString()); // the same place on the multi-select screen
            // The main list is scrolled back to the top, so position 12 after Back can only come
            // from the return intent.
            list.setSelection(0);
            Host.idle();
            screen.onBackPressed();
            Intent back = shadowOf(screen).getNextStartedActivity();
            assertEquals(ActivityMain.class.getName(), back.getComponent().getClassName());
            // The back intent reaches the existing main activity through newIntent, with the
            // lifecycle steps of an activity brought back to the front.
            host.main.pause().stop().newIntent(back).restart().resume();
            Host.idle();
            assertEquals(12, list.getFirstVisiblePosition());
        }
    }

    @Test
    public void selectAlbumsPlaysTheirSongsAndMergesThem() throws Exception {
        // Tab 4 is Albums.
        start(4);
        Activity screen = longPress(main, "One");
        assertEquals(ActivityMultiSelectAlbums.class, screen.getClass());
        tap(screen, "Two");
        menu(screen, R.id.play_selected);
        // Album One gives Apple and Berry, and album Two gives Cherry.
        assertArrayEquals(new long[]{apple, berry, cherry}, host.service.getUnshuffledQueueIds());
        assertReturnedTo(screen, ActivityMain.class);

        screen = longPress(main, "One");
        tap(screen, "Three");
        // Albums One and Three cover Apple, Berry and Date; the file check below reads all three.
        menu(screen, R.id.merge_selected);
        editTags(screen, R.id.song_album, "Best");
        for (String file : new String[]{"apple.mp3", "berry.mp3", "b/date.mp3"}) assertEquals("Best", tag(file, FieldKey.ALBUM));
    }

    @Test
    public void selectArtistsQueuesTheirSongsAndMergesThem() throws Exception {
        start(2);
        // The queue holds only Apple, so the artists' songs must be appended after it.
        host.service.replaceQueue(new long[]{apple});
        Activity screen = longPress(main, "Bob");
        assertEquals(ActivityMultiSelectArtists.class, screen.getClass());
        tap(screen, "Cy");
        menu(screen, R.id.add_selected_to_queue);
        assertArrayEquals(new long[]{apple, cherry, date}, host.service.getUnshuffledQueueIds());

        screen = longPress(main, "Ann");
        tap(screen, "Bob");
        menu(screen, R.id.merge_selected);
        editTags(screen, R.id.song_artist, "Duo");
        for (String file : new String[]{"apple.mp3", "berry.mp3", "b/cherry.mp3"}) assertEquals("Duo", tag(file, FieldKey.ARTIST));
        // Cy was not selected, so Date's file keeps no tag.
        assertTrue(AudioFileIO.read(new File(dir, "b/date.mp3")).getTag() == null);
    }

    @Test
    public void selectGenresAddsTheirSongsToANewPlaylistAndMergesThem() throws Exception {
        // Tab 5 is Genres.
        start(5);
        Activity screen = longPress(main, "Rock");
        assertEquals(ActivityMultiSelectGenres.class, screen.getClass());
        tap(screen, "Jazz");
        menu(screen, R.id.add_selected_to_playlist);
        popup(0);
        answerDialog("Evening");
        // Jazz's song Date comes before Rock's Cherry, although Rock was pressed first.
        assertEquals(date + "\n" + cherry + "\n", read(new File(host.service.playlistsDir, "Evening"))); // in the list's order

        screen = longPress(main, "Pop");
        tap(screen, "Jazz");
        menu(screen, R.id.merge_selected);
        editTags(screen, R.id.song_genre, "Mixed");
        for (String file : new String[]{"apple.mp3", "berry.mp3", "b/date.mp3"}) assertEquals("Mixed", tag(file, FieldKey.GENRE));
    }

    @Test
    public void selectFoldersPlaysAndDeletesTheirSongs() throws Exception {
        // Tab 3 is Folders; folder b holds Cherry and Date.
        start(3);
        Activity screen = longPress(main, "b");
        assertEquals(ActivityMultiSelectFolders.class, screen.getClass());
        menu(screen, R.id.play_selected);
        assertArrayEquals(new long[]{cherry, date}, host.service.getUnshuffledQueueIds());
        assertReturnedTo(screen, ActivityMain.class);

        // Apple is playing and sits outside folder b, so it must survive the delete below.
        host.service.replaceQueue(new long[]{apple, cherry});
        host.service.playSong(apple);
        screen = longPress(main, "b");
        menu(screen, R.id.delete_selected);
        Host.confirmLastRequest(screen);
        assertFalse(new File(dir, "b/cherry.mp3").exists());
        assertFalse(new File(dir, "b/date.mp3").exists());
        assertTrue(new File(dir, "apple.mp3").exists());
        assertArrayEquals(new long[]{apple}, host.service.getUnshuffledQueueIds());
        assertEquals(main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectPlaylistsPlaysThemAndDeletesThem() throws Exception {
        // Egg is in no playlist, so the queue check below shows that only the playlists' songs are
        // queued.
        host.addSong("Egg", "Cy", "Three", "Jazz", 2, 200000, copy("egg.mp3"));
        start(0);
        host.service.createPlaylist("Mix");
        host.service.addAllToPlaylist("Mix", new ArrayList<>(Arrays.asList(date, apple)));
        host.service.createPlaylist("Zed");
        host.service.addToPlaylist("Zed", cherry);
        // The playlists were made through the service after the start, so the lists are refreshed
        // before the rows are looked for.
        main.refreshLists();
        Host.idle();
        Activity screen = longPress(main, "Mix");
        assertEquals(ActivityMultiSelectPlaylists.class, screen.getClass());
        tap(screen, "Zed");
        menu(screen, R.id.play_selected);
        // Mix's songs come first, in file order, then Zed's, and the first one plays.
        assertArrayEquals(new long[]{date, apple, cherry}, host.service.getUnshuffledQueueIds());
        assertEquals(date, host.service.getCurrentSongId());

        screen = longPress(main, "Zed");
        menu(screen, R.id.delete_selected);
        // Deleting playlists asks in an AlertDialog, not through the media store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(new File(host.service.playlistsDir, "Zed").exists());
        assertTrue(new File(host.service.playlistsDir, "Mix").exists());
        assertEquals(1, host.service.getPlaylists().size());
        assertTrue(new File(dir, "b/cherry.mp3").exists()); // the songs stay
        assertEquals(main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectSongsOfAnAlbumArtistGenreOrFolderAndPlayThem() throws Exception {
        // Egg shares Ann's artist and the Pop genre but is in album Five and folder b. Within each
        // group, only Apple and Berry are selected.
        host.addSong("Egg", "Ann", "Five", "Pop", 1, 200000, copy("b/egg.mp3"));
        start(4);
        Object[][] screens = {
                {"One", main.albumsGrid, ActivityMultiSelectAlbumSongs.class, ActivityAlbumSongs.class},
                {"Ann", main.artistsList, ActivityMultiSelectArtistSongs.class, ActivityArtistSongs.class},
                {"Pop", main.genresList, ActivityMultiSelectGenreSongs.class, ActivityGenreSongs.class},
                {"Music", main.foldersList, ActivityMultiSelectFolderSongs.class, ActivityFolderSongs.class}};
        for (Object[] s : screens) {
            // The tab index is chosen by the list: albums 4, artists 2, genres 5, folders 3.
            main.viewPager.setCurrentItem(((AbsListView) s[1]) == main.albumsGrid ? 4 : ((AbsListView) s[1]) == main.artistsList ? 2
                    : ((AbsListView) s[1]) == main.genresList ? 5 : 3);
            Activity list = open((String) s[0]);
            Activity screen = longPress(list, "Berry");
            assertEquals(s[2], screen.getClass());
            assertTrue(s[0] + "", selected(screen, "Berry"));
            tap(screen, "Apple");
            menu(screen, R.id.play_selected);
            assertArrayEquals(s[0] + "", new long[]{apple, berry}, host.service.getUnshuffledQueueIds()); // in the list's order
            // The screen returns to the detail screen it was opened from, not to the main screen.
            assertReturnedTo(screen, (Class<?>) s[3]);
            // The queue is reset so the next round's check cannot pass on what this round left.
            host.service.replaceQueue(new long[]{date});
        }
    }

    @Test
    public void selectAlbumsOfAnArtistOrGenreAndMergeOrShuffleThem() throws Exception {
        // Egg is Ann's second album, Five, so the artist's albums page shows both One and Five.
        long egg = host.addSong("Egg", "Ann", "Five", "Pop", 1, 200000, copy("b/egg.mp3"));
        start(2);
        Activity artist = open("Ann");
        ((ViewPager) artist.findViewById(R.id.viewpager)).setCurrentItem(1);
        Host.idle();
        Activity screen = longPress(artist, "Five");
        assertEquals(ActivityMultiSelectArtistAlbums.class, screen.getClass());
        tap(screen, "One");
        menu(screen, R.id.merge_selected);
        editTags(screen, R.id.song_album, "Best");
        for (String file : new String[]{"apple.mp3", "berry.mp3", "b/egg.mp3"}) assertEquals("Best", tag(file, FieldKey.ALBUM));

        main.viewPager.setCurrentItem(5);
        Host.idle();
        Activity genre = open("Pop");
        ((ViewPager) genre.findViewById(R.id.viewpager)).setCurrentItem(1);
        Host.idle();
        // After the merge, genre Pop shows the album Best, which holds Apple, Berry and Egg.
        screen = longPress(genre, "Best");
        assertEquals(ActivityMultiSelectGenreAlbums.class, screen.getClass());
        clickDescribed(screen, "Shuffle");
        long[] queue = host.service.getUnshuffledQueueIds();
        // The shuffled order is random, so the ids are sorted and compared as a set.
        Arrays.sort(queue);
        assertArrayEquals(new long[]{apple, berry, egg}, queue);
        assertEquals(3, host.service.getRepeatMode());
        assertTrue(host.service.isPlaying());
        assertReturnedTo(screen, ActivityGenreSongs.class);
    }

    @Test
    public void removeSelectedFromFavoritesOrFromAPlaylist() throws Exception {
        start(0);
        host.service.addFavorite(apple);
        host.service.addFavorite(berry);
        host.service.addFavorite(cherry);
        main.findViewById(R.id.fav_button).performClick();
        // The favorites screen that the star button started is built and shown.
        Activity favorites = SongMenuTest.build(shadowOf(main).getNextStartedActivity());
        Activity screen = longPress(favorites, "Apple");
        assertEquals(ActivityMultiSelectFavoriteSongs.class, screen.getClass());
        assertTrue(selected(screen, "Apple"));
        tap(screen, "Cherry");
        menu(screen, R.id.remove_selected_from_favorites);
        // Apple and Cherry are removed from the favorites file, leaving only Berry.
        assertEquals(berry + "\n", read(new File(Host.app().getFilesDir(), "music_player/favorites")));
        assertReturnedTo(screen, ActivityFavoriteSongs.class);

        host.service.createPlaylist("Mix");
        host.service.addAllToPlaylist("Mix", new ArrayList<>(Arrays.asList(apple, berry, cherry)));
        main.refreshLists();
        Activity playlist = open("Mix");
        screen = longPress(playlist, "Berry");
        assertEquals(ActivityMultiSelectPlaylistSongs.class, screen.getClass());
        assertTrue(selected(screen, "Berry"));
        tap(screen, "Apple");
        menu(screen, R.id.remove_selected_from_playlist);
        // Berry and Apple are removed, leaving only Cherry in Mix.
        assertEquals(cherry + "\n", read(new File(host.service.playlistsDir, "Mix")));
        assertReturnedTo(screen, ActivityPlaylistSongs.class);
    }

    // --- the user's taps ---

    private void start(int tab) throws Exception {
        main = (ActivityMain) host.start();
        main.viewPager.setCurrentItem(tab);
        Host.idle();
    }

    private String copy(String name) throws Exception {
        File file = new File(dir, name);
        // silence.mp3 comes from the test resources; Files.copy fails if the target already
        // exists.
        try (InputStream in = getClass().getResourceAsStream("/silence.mp3")) {
            Files.copy(in, file.toPath());
        }
        return file.getPath();
    }

    // a long press on the row showing the title, in any list of the screen; opens the screen it starts
    private static Activity longPress(Activity from, String title) throws Exception {
        // Pending layout and posted work run first, so the rows exist.
        Host.idle();
        View row = row(from, title);
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        // The list's long-press listener is called directly, with the position also passed as the
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        // The activity that the long press started is built and shown.
        return SongMenuTest.build(shadowOf(from).getNextStartedActivity());
    }

    private static void tap(Activity screen, String title) {
        row(screen, title).performClick();
        Host.idle();
    }

    private Activity open(String title) throws Exception {
        Host.idle();
        row(main, title).performClick();
        return SongMenuTest.build(shadowOf(main).getNextStartedActivity());
    }

    private static View row(Activity screen, String title) {
        List<View> rows = new ArrayList<>();
        rows(screen.getWindow().getDecorView(), rows);
        for (View row : rows) {
            TextView text = row.findViewById(R.id.txt1);
            // isShown() skips rows on pages or screens that are hidden; the first match in view
            // order wins.
            if (text != null && text.isShown() && title.equals(text.getText().toString())) return row;
        }
        throw new AssertionError("no row " + title + " on " + screen);
    }

    private static void rows(View view, List<View> rows) {
        // The children of a list are taken as rows and not searched further; other view groups are
        // searched down to their leaves.
        if (view instanceof AbsListView) {
            for (int i = 0; i < ((AbsListView) view).getChildCount(); i++) rows.add(((AbsListView) view).getChildAt(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows(((ViewGroup) view).getChildAt(i), rows);
        }
    }

    // the row shows the selected colour
    private static boolean selected(Activity screen, String title) {
        Host.idle();
        android.graphics.drawable.Drawable background = row(screen, title).findViewById(R.id.root).getBackground();
        // A row counts as selected only when its root has a plain colour background equal to
        // multiSelectedColor.
        return background instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) background).getColor() == screen.getColor(R.color.multiSelectedColor);
    }

    private static void menu(Activity screen, int item) {
        // The Menu button is found by its content description, then the item's listener is called
        // directly.
        described(screen, "Menu").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Host.idle();
    }

    private static void popup(int index) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Items are picked by position, because the popup built for adding to a playlist is looked
        // up by index.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
        Host.idle();
    }

    // the merge screen that the multi-select screen started: the user types the name, taps OK and allows the write
    private static void editTags(Activity screen, int field, String value) throws Exception {
        Intent intent;
        // Other activities the screen started are skipped until the editor is found; if there is
        // none, intent becomes null and the loop throws.
        do {
            intent = shadowOf(screen).getNextStartedActivity();
        } while (!ActivityEditTags2.class.getName().equals(intent.getComponent().getClassName()));
        Activity editor = SongMenuTest.build(intent);
        ((EditText) editor.findViewById(field)).setText(value);
        click(editor, "OK", View.FIND_VIEWS_WITH_TEXT);
        // 1240 is the request code of the media store's write confirmation.
        assertEquals(1240, shadowOf(editor).getLastIntentSenderRequest().requestCode);
        Host.confirmLastRequest(editor);
        // The tags are written off the main thread, so the test waits until the editor finishes
        // before it checks the toast.
        ActivityEditTags3Test.waitFor(editor::isFinishing);
        assertEquals(editor.getString(R.string.edited_tags_successfully), ShadowToast.getTextOfLatestToast());
    }

    // the screen closed and started the list it came from, with the list's scroll place
    private static void assertReturnedTo(Activity screen, Class<?> list) {
        assertTrue(screen.isFinishing());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(list.getName(), back.getComponent().getClassName());
        // The return intent must carry the tmp1 extra.
        assertTrue(back.hasExtra("tmp1"));
    }

    private static String header(Activity screen) {
        return ((TextView) screen.findViewById(R.id.header_txt)).getText().toString();
    }

    private String tag(String file, FieldKey key) throws Exception {
        // getFirst throws a NullPointerException when the file has no tag at all.
        return AudioFileIO.read(new File(dir, file)).getTag().getFirst(key);
    }

    private static List<String> titles(List<renvania.musicplayer.model.Song> songs) {
        List<String> titles = new ArrayList<>();
        for (renvania.musicplayer.model.Song song : songs) titles.add(song.getTitle());
        // The titles are sorted so the comparison ignores the order of the service's list.
        java.util.Collections.sort(titles);
        return titles;
    }

    private static Uri uri(long id) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    private static String read(File file) throws Exception {
        // The bytes are decoded with the platform's default charset; playlist files hold only
        // digits and newlines.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
