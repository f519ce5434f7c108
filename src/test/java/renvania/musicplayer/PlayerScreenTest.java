package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The player screen opened from the bottom bar of the main screen, and lyrics.
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    Host host = new Host();
    long alpha, bravo, charlie;
    MainService service;
    ActivityPlayer player;

    // three songs of 200 s (Alpha and Charlie share an artist, album and folder); the user taps Alpha on the songs tab
    // and opens the player from the bottom bar
    private void openPlayer() throws Exception {
        // Alpha and Charlie share the artist Ann, album One and folder /music/a, so the album,
        // artist and folder screens list both and leave Bravo out.
        alpha = host.addSong("Alpha", "Ann", "One", "Pop", 1, 200000, "/music/a/alpha.mp3");
        bravo = host.addSong("Bravo", "Bob", "Two", "Rock", 1, 200000, "/music/b/bravo.mp3");
        charlie = host.addSong("Charlie", "Ann", "One", "Pop", 2, 200000, "/music/a/charlie.mp3");
        ActivityMain main = (ActivityMain) host.start();
        service = host.service;
        // Row 0 is Alpha. No settle is needed here; open settles after building the player.
        main.songsList.getChildAt(0).performClick();
        // Clears earlier intents so the next started activity is the player this click opens.
        shadowOf(Host.app()).clearNextStartedActivities();
        main.findViewById(R.id.bottom).performClick();
        player = (ActivityPlayer) open(main);
    }

    /**
     * Builds whichever screen the last started intent names, passing that intent so its extras
     * reach the screen, then waits one refresh. Fails if nothing was started.
     */
    private static Activity open(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        PlaybackTest.settle();
        return activity;
    }


    /**
     * findViewsWithText matches substrings and ignores case, so this keeps only an exact match of
     * the description or the shown text, so "Next" does not hit a longer label.
     */
    private static View button(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (label.equals(String.valueOf(v.getContentDescription()))) return v;
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        }
        throw new AssertionError("no button " + label);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // a finger moving across a view from one fraction of its width to another, through the window
    private static void drag(Activity activity, View view, float from, float to) {
        // Down at one fraction of the width, a move at the midpoint, up at the other, 20 ms apart,
        // at half the view's height. The window coordinates suit dispatching to the activity.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() * from, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, at[0] + view.getWidth() * (from + to) / 2, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at[0] + view.getWidth() * to, y, 0));
    }

    @Test
    public void playerShowsThePlayingSongAndSeeks() throws Exception {
        openPlayer();
        assertEquals("Alpha", text(player, R.id.song_name));
        // Artist and album are joined by two spaces, a bullet and two spaces.
        assertEquals("Ann  •  One", text(player, R.id.artist_name));
        assertEquals("1 / 3", text(player, R.id.playing_index));
        // 200000 ms shows as 03:20.
        assertEquals("03:20", text(player, R.id.total_time));

        // Equal start and end make a tap at the middle: half of 200 s is 100000 ms, shown as
        // 01:40.
        drag(player, player.findViewById(R.id.seek_bar), 0.5f, 0.5f);
        Host.idle();
        assertEquals(100000, service.getPlaybackPosition(), 100);
        PlaybackTest.settle();
        assertEquals("01:40", text(player, R.id.elapsed_time));
    }

    @Test
    public void swipingTheArtSkipsToTheNextOrPreviousSong() throws Exception {
        openPlayer();
        // Right to left (0.9 to 0.1) goes to the next song; left to right goes back.
        drag(player, player.findViewById(R.id.album_art), 0.9f, 0.1f);
        PlaybackTest.settle();
        assertEquals(bravo, service.getCurrentSongId());
        assertEquals("Bravo", text(player, R.id.song_name));
        assertEquals("2 / 3", text(player, R.id.playing_index));
        drag(player, player.findViewById(R.id.album_art), 0.1f, 0.9f);
        PlaybackTest.settle();
        assertEquals(alpha, service.getCurrentSongId());
    }

    @Test
    public void repeatButtonCyclesTheModesWithToasts() throws Exception {
        openPlayer();
        String[] toasts = {"Repeating this list", "Repeating this song", "Shuffling this list", "Playing in order"};
        // Each tap moves to the next mode, 0 to 1 to 2 to 3 and back to 0, with its own toast;
        // four taps end where they started.
        int[] modes = {1, 2, 3, 0};
        for (int i = 0; i < 4; i++) {
            player.findViewById(R.id.repeat).performClick();
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            PlaybackTest.settle();
        }
        assertEquals("Now playing... All songs", text(player, R.id.now_playing));
    }

    @Test
    public void heartAddsAndRemovesTheSongFromFavourites() throws Exception {
        openPlayer();
        // One song id per line; removing the only favourite leaves the file empty after trimming.
        File favorites = new File(Host.app().getFilesDir(), "music_player/favorites");
        player.findViewById(R.id.fav_button).performClick();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(Long.toString(alpha), new String(Files.readAllBytes(favorites.toPath())).trim());
        player.findViewById(R.id.fav_button).performClick();
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals("", new String(Files.readAllBytes(favorites.toPath())).trim());
    }

    @Test
    public void addsTheSongToANewPlaylistThenToThatPlaylist() throws Exception {
        openPlayer();
        button(player, "Add").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Creates the playlist with the playing song, Alpha, as its only line.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.make_playlist));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Road");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        File road = new File(Host.app().getFilesDir(), "music_player/playlists/Road");
        assertEquals(Arrays.asList(Long.toString(alpha)), Files.readAllLines(road.toPath()));

        // Moves to Bravo first, so the second add appends Bravo after Alpha.
        button(player, "Next").performClick();
        PlaybackTest.settle();
        button(player, "Add").performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 is the existing playlist Road; choosing it appends the playing song.
        assertEquals("Add to  :  Road", menu.getMenu().getItem(1).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Long.toString(alpha), Long.toString(bravo)), Files.readAllLines(road.toPath()));
    }

    @Test
    public void shareSendsTheSongFile() throws Exception {
        openPlayer();
        button(player, "Share").performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The stream is the song's media store content uri, not its file path.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, alpha), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Reads titles through the adapter, so rows not laid out on screen count too.
     */
    private List<String> listedTitles(Activity screen) {
        ListView list = (ListView) firstShownList(screen.getWindow().getDecorView());
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt1)).getText().toString());
        }
        return titles;
    }

    /**
     * Depth-first search for the first ListView that is shown, skipping hidden lists; null when
     * none is shown.
     */
    private static View firstShownList(View v) {
        if (v instanceof ListView && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstShownList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void goesToTheSongsAlbumArtistAndFolder() throws Exception {
        openPlayer();
        button(player, "Album").performClick();
        Activity album = open(player);
        assertTrue(album instanceof ActivityAlbumSongs);
        assertEquals(Arrays.asList("Alpha", "Charlie"), listedTitles(album));

        button(player, "Artist").performClick();
        Activity artist = open(player);
        assertTrue(artist instanceof ActivityArtistSongs);
        assertEquals(Arrays.asList("Alpha", "Charlie"), listedTitles(artist));

        button(player, "Folder").performClick();
        Activity folder = open(player);
        assertTrue(folder instanceof ActivityFolderSongs);
        assertEquals(Arrays.asList("Alpha", "Charlie"), listedTitles(folder));
    }

    @Test
    public void lyricsSearchForThePlayingSongAndHaveTheirOwnTransport() throws Exception {
        openPlayer();
        button(player, "Lyrics").performClick();
        Activity lyrics = open(player);
        WebView page = (WebView) lyrics.findViewById(R.id.lyrics_web_view);
        // The search words are the artist then the title, joined by "+".
        assertEquals("https://www.songlyrics.com/index.php?section=search&searchW=Ann+Alpha&submit=Search", shadowOf(page).getLastLoadedUrl());
        assertEquals("Alpha", text(lyrics, R.id.song_name));

        button(lyrics, "Next").performClick();
        PlaybackTest.settle();
        assertEquals(bravo, service.getCurrentSongId());
        // The page follows the playing song: skipping to Bravo loads a search for Bob Bravo.
        assertEquals("https://www.songlyrics.com/index.php?section=search&searchW=Bob+Bravo&submit=Search", shadowOf(page).getLastLoadedUrl());
        button(lyrics, "Previous").performClick();
        PlaybackTest.settle();
        assertEquals(alpha, service.getCurrentSongId());
        button(lyrics, "Play/Pause").performClick();
        assertFalse(service.isPlaying());
        button(lyrics, "Play/Pause").performClick();
        assertTrue(service.isPlaying());
    }

    @Test
    public void sleepTimerFromThePlayerShowsTheTimeLeftAndCanBeTurnedOff() throws Exception {
        openPlayer();
        button(player, "Sleep timer").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.sleep_timer_seekbar)).setProgress(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Music will stop after 2 minutes", ShadowToast.getTextOfLatestToast());

        // set again: the dialog shows the minutes left; Off cancels the timer
        button(player, "Sleep timer").performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reopened right after setting, the dialog shows the minutes left rather than 0.
        assertEquals("2 minutes", text(dialog.findViewById(R.id.sleep_timer_txt)));
        ((SeekBar) dialog.findViewById(R.id.sleep_timer_seekbar)).setProgress(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNull(service.sleepTimer);
        // 150 s is past the 2 minutes that were set, yet playback goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertTrue(service.isPlaying());
    }

    /**
     * Overload for a view found in a dialog rather than by id on an activity.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
