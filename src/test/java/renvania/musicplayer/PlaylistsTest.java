/*
 * Checks playlist editing end to end: setup writes two playlist files directly, one song id per
 * line, and opens the main screen on its first page. Each test then drives taps, popup menus,
 * dialogs and drag gestures through static helpers and checks the playlist file and the songs a
 * newly created MainService returns. Most helpers idle the main looper after acting so later
 * assertions see the result; playlistRow idles before it looks. restartService destroys the
 * running service before building a new one.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renvania.musicplayer.model.Song;

// Playlists, from the main screen's playlists tab, the playlist screen, the song picker and the
// queue screens. Each change must be in the playlist's file (files/music_player/playlists/<name>) and come back
// after the service restarts.
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Shared fixture: addSong gives the song ids written into the playlist files, and start opens
     * the main screen.
     */
    Host host = new Host();
    long alpha, bravo, charlie;
    ActivityMain main;

    @Before
    public void startWithTwoPlaylists() throws Exception {
        // Three songs of 180 s on one album, tracks 1 to 3; their ids are what the playlist files
        // hold.
        alpha = host.addSong("Alpha", "Ann", "One", "Pop", 1, 180000, "/music/alpha.mp3");
        bravo = host.addSong("Bravo", "Bob", "One", "Pop", 2, 180000, "/music/bravo.mp3");
        charlie = host.addSong("Charlie", "Cy", "One", "Pop", 3, 180000, "/music/charlie.mp3");
        // Mix is written Charlie, Alpha, Bravo, out of title order, so tests can tell file order
        // from a sort.
        writePlaylist("Mix", charlie, alpha, bravo);
        writePlaylist("Quiet", bravo);
        main = (ActivityMain) host.start();
        // Page 0 holds playlistsList, the list that playlistRow searches.
        main.viewPager.setCurrentItem(0);
        Host.idle();
    }

    @Test
    public void createEmptyPlaylistFromTheMainScreen() throws Exception {
        main.findViewById(R.id.create_playlist_button).performClick();
        // A new playlist gets an empty file, so lines returns no entries, and its row appears in
        // the list.
        answerDialog("Road Trip");
        assertEquals(main.getString(R.string.playlist_created), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), lines("Road Trip"));
        assertNotNull(playlistRow("Road Trip"));

        main.findViewById(R.id.create_playlist_button).performClick();
        // A second "Mix" is refused with the exists toast and the existing file keeps its three
        // ids.
        answerDialog("Mix");
        assertEquals(main.getString(R.string.playlist_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(ids(charlie, alpha, bravo), lines("Mix"));
        main.findViewById(R.id.create_playlist_button).performClick();
        // A name of only spaces is refused with the empty-name toast.
        answerDialog("   ");
        assertEquals(main.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());

        MainService restarted = restartService();
        // 3 is Mix, Quiet and Road Trip; neither refused name added a playlist.
        assertEquals(3, restarted.getPlaylists().size());
        assertEquals(0, restarted.getPlaylistSongs("Road Trip").size());
    }

    @Test
    public void renamePlaylistFromItsMenu() throws Exception {
        menu(playlistRow("Mix").findViewById(R.id.menu_button), R.id.rename);
        // The rename dialog starts filled with the current name.
        assertEquals("Mix", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_text)).getText().toString());
        answerDialog("Morning");
        assertEquals(main.getString(R.string.renamed_successfully), ShadowToast.getTextOfLatestToast());
        // Renaming leaves no file under the old name and moves the same ids, in the same order, to
        // the new one.
        assertFalse(file("Mix").exists());
        assertEquals(ids(charlie, alpha, bravo), lines("Morning"));
        assertNull(playlistRow("Mix"));
        assertNotNull(playlistRow("Morning"));
        assertEquals(ids(charlie, alpha, bravo), songIds(restartService().getPlaylistSongs("Morning")));
    }

    @Test
    public void deletePlaylistFromTheListAndFromItsScreen() throws Exception {
        menu(playlistRow("Quiet").findViewById(R.id.menu_button), R.id.delete);
        // Null only confirms the dialog, with no text typed.
        answerDialog(null);
        assertEquals(main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        assertFalse(file("Quiet").exists());
        assertNull(playlistRow("Quiet"));

        ActivityPlaylistSongs screen = openPlaylist("Mix");
        // Deleting from the playlist's own screen also finishes that screen.
        menu(described(screen, "Menu"), R.id.delete_playlist);
        answerDialog(null);
        assertTrue(screen.isFinishing());
        assertFalse(file("Mix").exists());
        // Both playlists are gone, so the new service lists none.
        assertEquals(0, restartService().getPlaylists().size());
    }

    @Test
    public void openPlaylistShowsItsSongsInTheFileOrder() throws Exception {
        ActivityPlaylistSongs screen = openPlaylist("Mix");
        // The header reads the playlist string, " : " and the name.
        assertEquals(screen.getString(R.string.playlist) + " : Mix", screen.headerText.getText().toString());
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), titles(screen.listView));
    }

    @Test
    public void addSongsThroughThePicker() throws Exception {
        ActivityPlaylistSongs screen = openPlaylist("Quiet");
        clickDescribed(screen, "Add");
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityAddToPlaylist.class.getName(), intent.getComponent().getClassName());
        ActivityAddToPlaylist picker = Robolectric.buildActivity(ActivityAddToPlaylist.class, intent).setup().get();
        Host.idle();
        // Charlie is tapped before Alpha, yet the file ends bravo, alpha, charlie: the picked
        // songs follow Bravo, not in tap order.
        rowWithTitle(picker.songList, "Charlie").performClick();
        rowWithTitle(picker.songList, "Alpha").performClick();
        // The OK button is found by its visible text rather than a description.
        click(picker, "OK", View.FIND_VIEWS_WITH_TEXT);

        assertTrue(picker.isFinishing());
        assertEquals(picker.getString(R.string.added_to_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(ids(bravo, alpha, charlie), lines("Quiet"));
        assertEquals(ids(bravo, alpha, charlie), songIds(restartService().getPlaylistSongs("Quiet")));
    }

    @Test
    public void reorderPlaylistByDragging() throws Exception {
        ActivityPlaylistSongs screen = openPlaylist("Mix");
        // Dragging from row 0's img1 handle, Charlie, to the middle of row 2 moves Charlie to the
        // end: Charlie, Alpha, Bravo becomes Alpha, Bravo, Charlie.
        touch(screen.listView, screen.listView.getChildAt(0).findViewById(R.id.img1), screen.listView.getChildAt(2));
        Host.idle();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(screen.listView));
        assertEquals(ids(alpha, bravo, charlie), lines("Mix"));
        assertEquals(ids(alpha, bravo, charlie), songIds(restartService().getPlaylistSongs("Mix")));
    }

    @Test
    public void removeSongByItsRemoveButtonAndByItsMenu() throws Exception {
        ActivityPlaylistSongs screen = openPlaylist("Mix");
        View remove = rowWithTitle(screen.listView, "Charlie").findViewById(R.id.remove);
        // Down and up on the same view act as a tap on the remove button, sent through the list's
        // own touch handling.
        touch(screen.listView, remove, remove);
        Host.idle();
        assertEquals(screen.getString(R.string.removed_from_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(ids(alpha, bravo), lines("Mix"));
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(screen.listView));

        menu(rowWithTitle(screen.listView, "Bravo").findViewById(R.id.menu_button), R.id.remove_from_playlist);
        Host.idle();
        assertEquals(ids(alpha), lines("Mix"));
        assertEquals(Arrays.asList("Alpha"), titles(screen.listView));
        assertEquals(ids(alpha), songIds(restartService().getPlaylistSongs("Mix")));
    }

    @Test
    public void saveThePlayingQueueAndTheShuffledQueueAsPlaylists() throws Exception {
        // Page 1 carries the Play all, Shuffle and Queue buttons.
        main.viewPager.setCurrentItem(1);
        Host.idle();
        clickDescribed(main, "Play all");
        clickDescribed(main, "Queue");
        // The queue screen is built from the intent the main screen started.
        Activity queue = Robolectric.buildActivity(ActivityPlayingQueue.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle();
        clickDescribed(queue, "Save as playlist");
        // A name of only spaces is refused here too, so nothing is saved until "Queue".
        answerDialog("   ");
        assertEquals(queue.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        clickDescribed(queue, "Save as playlist");
        answerDialog("Queue");
        // The Play all queue is in title order.
        assertEquals(ids(alpha, bravo, charlie), lines("Queue"));

        clickDescribed(main, "Shuffle");
        clickDescribed(main, "Queue");
        queue = Robolectric.buildActivity(ActivityPlayingQueue.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle();
        // "Show shuffled queue" starts ActivityPlayingQueue2, which is built from the intent
        // recorded for the queue screen.
        click(queue, "Show shuffled queue", View.FIND_VIEWS_WITH_TEXT);
        Activity shuffled = Robolectric.buildActivity(ActivityPlayingQueue2.class, shadowOf(queue).getNextStartedActivity()).setup().get();
        Host.idle();
        clickDescribed(shuffled, "Save as playlist");
        answerDialog("Shuffled");
        List<String> order = new ArrayList<>();
        // The shuffle is random, so the expected file comes from the service's queue order.
        for (long id : host.service.getQueueIds()) order.add(Long.toString(id));
        assertEquals(order, lines("Shuffled"));

        MainService restarted = restartService();
        assertEquals(ids(alpha, bravo, charlie), songIds(restarted.getPlaylistSongs("Queue")));
        assertEquals(order, songIds(restarted.getPlaylistSongs("Shuffled")));
    }

    // --- the user's taps ---

    private ActivityPlaylistSongs openPlaylist(String name) {
        playlistRow(name).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPlaylistSongs.class.getName(), intent.getComponent().getClassName());
        ActivityPlaylistSongs screen = Robolectric.buildActivity(ActivityPlaylistSongs.class, intent).setup().get();
        Host.idle();
        return screen;
    }

    private View playlistRow(String name) {
        Host.idle();
        return rowWithTitle(main.playlistsList, name);
    }

    /**
     * Matches a row by its txt1 text among the visible children only; returns null when none
     * matches, which tests use to check a row is gone.
     */
    static View rowWithTitle(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txt1);
            if (text != null && title.equals(text.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads each visible row's txt1 in display order.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txt1)).getText().toString());
        return titles;
    }

    static void clickDescribed(Activity activity, String description) {
        click(activity, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    }

    static void click(Activity activity, String text, int where) {
        ArrayList<View> views = new ArrayList<>();
        // Searches the whole window, clicks the first match, then idles so the click's effects
        // have run.
        activity.getWindow().getDecorView().findViewsWithText(views, text, where);
        views.get(0).performClick();
        Host.idle();
    }

    static View described(Activity activity, String description) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.get(0);
    }

    static void menu(View button, int itemId) {
        // The click opens the popup; its listener is then called directly with the chosen item.
        button.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        Host.idle();
    }

    // types the text (if any) into the dialog's edit_text and taps OK
    static void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null leaves the field untouched, for confirm dialogs without text.
        if (text != null) ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    // a finger put down on the middle of one view of the list, moved to the middle of another and lifted
    static void touch(ListView list, View from, View to) {
        // a and b hold x and y in the list's own coordinates.
        float[] a = middle(list, from), b = middle(list, to);
        // Down at t, move at t + 100 ms and up at t + 200 ms, all with meta state 0.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, b[0], b[1], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, b[0], b[1], 0));
    }

    private static float[] middle(ListView list, View view) {
        // The view's own bounds, moved into the list's coordinates, give its centre.
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        list.offsetDescendantRectToMyCoords(view, rect);
        return new float[]{rect.exactCenterX(), rect.exactCenterY()};
    }

    // --- the files and the restarted service ---

    private MainService restartService() {
        // The running service is destroyed first; the assertions read the instance that the new
        // create() returns.
        host.service.onDestroy();
        return Robolectric.buildService(MainService.class).create().get();
    }

    private static File file(String name) {
        // Playlists live under the app's files directory at music_player/playlists/<name>.
        return new File(Host.app().getFilesDir(), "music_player/playlists/" + name);
    }

    private static void writePlaylist(String name, long... songIds) throws Exception {
        // Creates the playlists directory before the first file is written.
        file(name).getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file(name))) {
            // One id per line, each ending with a newline, e.g. Mix reads back as charlie, alpha,
            // bravo.
            for (long id : songIds) out.write(id + "\n");
        }
    }

    private static List<String> lines(String name) throws Exception {
        // Fails with a message naming the playlist whose file is missing.
        assertTrue(name + " has no file", file(name).exists());
        return Files.readAllLines(file(name).toPath());
    }

    /**
     * Ids as strings, the same form lines returns, so the two lists compare directly.
     */
    static List<String> ids(long... songIds) {
        List<String> ids = new ArrayList<>();
        for (long id : songIds) ids.add(Long.toString(id));
        return ids;
    }

    /**
     * The same string form for a service's songs, so they compare with ids and lines.
     */
    static List<String> songIds(List<Song> songs) {
        List<String> ids = new ArrayList<>();
        for (Song song : songs) ids.add(Long.toString(song.getId()));
        return ids;
    }
}
