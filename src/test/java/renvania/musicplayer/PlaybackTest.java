/*
 * Drives the app's playback through Robolectric: setup adds three songs through Host and opens the
 * main screen, then each test taps views or fires system callbacks and checks MainService's state,
 * the bottom bar, toasts and notifications. Time mostly moves by idling the main looper for a set
 * number of seconds, so playback positions, the sleep timer and track ends pass without real
 * waiting. Every test calls start first, since that is where the song ids, main and service fields
 * get their values.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

// Playing from the songs tab, the bottom bar, the sleep timer, the end of a
// track, and calls / audio focus.
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Shared fixture: addSong returns the id each assertion compares with, and start opens the
     * main screen and exposes the service.
     */
    Host host = new Host();
    /**
     * Media ids of the three songs, set in start and compared with the ids the service reports.
     */
    long alpha, bravo, charlie;
    ActivityMain main;
    MainService service;

    // three songs of 200 s; the songs tab lists them by title: Alpha, Bravo, Charlie
    private void start() throws Exception {
        // Songs are added out of title order, Charlie first, so a queue of Alpha, Bravo, Charlie
        // shows the list sorts by title rather than by insertion. Each lasts 200000 ms, which is
        // why finishTrack advances 201 s.
        charlie = host.addSong("Charlie", "Cat", "Three", "Jazz", 1, 200000, "/music/c/charlie.mp3");
        alpha = host.addSong("Alpha", "Ann", "One", "Pop", 1, 200000, "/music/a/alpha.mp3");
        bravo = host.addSong("Bravo", "Bob", "Two", "Rock", 1, 200000, "/music/b/bravo.mp3");
        main = (ActivityMain) host.start();
        // Captured once; after a restart the tests read host.service instead of this field.
        service = host.service;
    }

    // the screens refresh what they show from the service every 200 ms
    static void settle() throws Exception {
        // Sleeping 300 ms, longer than the 200 ms refresh period, leaves at least one refresh due;
        // Host.idle then runs the queued main-thread work.
        Thread.sleep(300);
        Host.idle();
    }

    private void tapSong(int row) throws Exception {
        // Row is the index among the list's visible children, so with title order row 0 is Alpha
        // and row 1 is Bravo.
        main.songsList.getChildAt(row).performClick();
        settle();
    }

    private static View bottomBarButton(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Searching only under R.id.bottom keeps a same-described view elsewhere in the window
        // from matching; get(0) throws when nothing matches.
        activity.findViewById(R.id.bottom).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private String bottomBar() {
        // Joins title and artist as the bar shows them, e.g. "Bravo / Bob".
        return ((TextView) main.findViewById(R.id.song_name)).getText() + " / " + ((TextView) main.findViewById(R.id.artist_name)).getText();
    }

    private static void advance(int seconds) {
        // Moves the main looper's clock and runs what falls due, instead of sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void tappingASongPlaysItWithAllSongsAsTheQueue() throws Exception {
        start();
        // Tapping Bravo queues the whole list in title order, not a queue starting at the tapped
        // song.
        tapSong(1);
        assertEquals(bravo, service.getCurrentSongId());
        assertTrue(service.isPlaying());
        assertArrayEquals(new long[]{alpha, bravo, charlie}, service.getUnshuffledQueueIds());
        assertEquals("All songs", service.getQueueType());
        assertEquals("Bravo / Bob", bottomBar());
    }

    @Test
    public void playAllPlaysTheFirstSongInOrder() throws Exception {
        start();
        // Set to 3 beforehand so the test can see Play all put the repeat mode back to 0.
        service.setRepeatMode(3);
        main.findViewById(R.id.play_button).performClick();
        settle();
        assertEquals(alpha, service.getCurrentSongId());
        assertTrue(service.isPlaying());
        assertEquals(0, service.getRepeatMode());
        assertArrayEquals(new long[]{alpha, bravo, charlie}, service.getUnshuffledQueueIds());
        assertEquals("Playing this list", ShadowToast.getTextOfLatestToast());
        assertEquals("Alpha / Ann", bottomBar());
    }

    @Test
    public void shuffleAllPlaysARandomSongFirstInShuffleMode() throws Exception {
        start();
        main.findViewById(R.id.shuffle_button).performClick();
        settle();
        assertTrue(service.isPlaying());
        // Shuffle all sets the same mode 3 that Play all clears.
        assertEquals(3, service.getRepeatMode());
        assertEquals("Shuffling this list", ShadowToast.getTextOfLatestToast());
        // The current song must head the shuffled queue; sorting both arrays then compares them as
        // sets, so any order passes as long as each song appears once.
        long[] shuffled = service.getQueueIds();
        assertEquals(service.getCurrentSongId(), shuffled[0]);
        Arrays.sort(shuffled);
        long[] all = {alpha, bravo, charlie};
        Arrays.sort(all);
        assertArrayEquals(all, shuffled);
        // The first song is random, so the bar's title is compared with the service's title
        // instead of a fixed name.
        assertEquals(service.getTitle(), ((TextView) main.findViewById(R.id.song_name)).getText().toString());
    }

    @Test
    public void bottomBarPausesAndResumesWhereItWas() throws Exception {
        start();
        tapSong(0);
        // 30 s of looper time moves the position to at least 30000 ms, checked right after the
        // pause.
        advance(30);
        // The wake lock is held while playing and released on pause, then held again on resume.
        assertTrue(service.wakeLock.isHeld());
        bottomBarButton(main, "Play/Pause").performClick();
        assertFalse(service.isPlaying());
        assertFalse(service.wakeLock.isHeld());
        int pausedAt = service.getPlaybackPosition();
        assertTrue(pausedAt >= 30000);
        // Lets the screen pick up the paused state before the second tap on the same button.
        settle();
        bottomBarButton(main, "Play/Pause").performClick();
        Host.idle();
        assertTrue(service.isPlaying());
        assertEquals(alpha, service.getCurrentSongId());
        // Within 100 ms of pausedAt: resuming continues where playback stopped rather than from 0.
        assertEquals(pausedAt, service.getPlaybackPosition(), 100);
        assertTrue(service.wakeLock.isHeld());
    }

    @Test
    public void aSavedSongDeletedBeforeTheNextStartGivesWayToTheFirstSong() throws Exception {
        start();
        tapSong(1);
        // Removes Bravo, the current song, from the media store; after the restart the saved song
        // no longer exists and Alpha, first in title order, takes its place.
        main.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, bravo), null, null);
        main = LibraryTest.restart(host);
        // Read through host.service, not the field captured before the restart.
        assertEquals(alpha, host.service.getCurrentSongId());
    }

    @Test
    public void bottomBarSkipsToTheNextAndPreviousSong() throws Exception {
        start();
        tapSong(0);
        bottomBarButton(main, "Next").performClick();
        settle();
        assertEquals(bravo, service.getCurrentSongId());
        assertEquals("Bravo / Bob", bottomBar());
        bottomBarButton(main, "Previous").performClick();
        settle();
        assertEquals(alpha, service.getCurrentSongId());
        assertEquals("Alpha / Ann", bottomBar());
    }

    @Test
    public void tappingTheBottomBarOfEachListScreenOpensThePlayer() throws Exception {
        start();
        tapSong(0);
        // Every list screen that carries the bottom bar; each must open ActivityPlayer when the
        // bar is tapped.
        ArrayList<Class<? extends Activity>> screens = new ArrayList<>(Arrays.asList(ActivityMain.class, ActivityAddToPlaylist.class,
                ActivityAlbumSongs.class, ActivityArtistSongs.class, ActivityFavoriteSongs.class, ActivityFolderSongs.class,
                ActivityGenreSongs.class, ActivityPlayingQueue.class, ActivityPlayingQueue2.class, ActivityPlaylistSongs.class,
                ActivitySearch.class, ActivityMultiSelect.class, ActivityMultiSelectAlbumSongs.class, ActivityMultiSelectAlbums.class,
                ActivityMultiSelectArtistAlbums.class, ActivityMultiSelectArtistSongs.class, ActivityMultiSelectArtists.class,
                ActivityMultiSelectFavoriteSongs.class, ActivityMultiSelectFolderSongs.class, ActivityMultiSelectFolders.class,
                ActivityMultiSelectGenreAlbums.class, ActivityMultiSelectGenreSongs.class, ActivityMultiSelectGenres.class,
                ActivityMultiSelectPlayingQueue.class, ActivityMultiSelectPlayingQueue2.class, ActivityMultiSelectPlaylistSongs.class,
                ActivityMultiSelectPlaylists.class, ActivityMultiSelectSearchAlbums.class, ActivityMultiSelectSearchArtists.class,
                ActivityMultiSelectSearchSongs.class));
        for (Class<? extends Activity> screen : screens) {
            // The main screen already open is reused; each other screen is built and set up with
            // no intent extras.
            Activity activity = screen == ActivityMain.class ? main : Robolectric.buildActivity(screen).setup().get();
            // Clears earlier starts so getNextStartedActivity returns only what this click
            // started.
            shadowOf(Host.app()).clearNextStartedActivities();
            activity.findViewById(R.id.bottom).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The screen's simple name is the failure message, naming which screen broke.
            assertNotNull(screen.getSimpleName(), started);
            assertEquals(screen.getSimpleName(), ActivityPlayer.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void sleepTimerFromTheMainMenuPausesAndSaysSo() throws Exception {
        start();
        tapSong(0);
        ArrayList<View> menuButton = new ArrayList<>();
        // The menu button is found by its content description anywhere in the window.
        main.getWindow().getDecorView().findViewsWithText(menuButton, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        menuButton.get(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the sleep_timer item, as a tap on that
        // item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.sleep_timer));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.sleep_timer_seekbar)).setProgress(1);
        // Seek bar progress 1 shows as "1 minutes" and sets a one-minute timer.
        assertEquals("1 minutes", ((TextView) dialog.findViewById(R.id.sleep_timer_txt)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Music will stop after 1 minutes", ShadowToast.getTextOfLatestToast());

        // After 50 s of the 60 s timer music still plays; 11 s more makes 61 s, past the timer, so
        // playback has stopped.
        advance(50);
        assertTrue(service.isPlaying());
        advance(11);
        assertFalse(service.isPlaying());
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The sleep timer's notice is looked up under notification id 0.
        Notification paused = shadowOf(notifications).getNotification(0);
        assertEquals("Playback paused by the sleep timer", paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    // MediaPlayer's completion asks the system to start MainService with the next song: delivered here as the system does
    private void finishTrack() {
        // Cleared first so getNextStartedService returns only the request made when the track
        // completes.
        shadowOf(Host.app()).clearStartedServices();
        // 201 s passes the 200 s track end.
        advance(201);
        Intent request = shadowOf(Host.app()).getNextStartedService();
        // When no start was requested nothing is delivered and the state stays as completion left
        // it; flags 0 and start id 2 are passed as the system would.
        if (request != null) service.onStartCommand(request, 0, 2);
    }

    @Test
    public void atTheEndOfATrackTheNextOneOrTheSameOnePlays() throws Exception {
        start();
        tapSong(0);
        finishTrack();
        assertEquals(bravo, service.getCurrentSongId());
        assertTrue(service.isPlaying());

        // With mode 2 the finished track, Bravo, plays again from position 0, within 100 ms.
        service.setRepeatMode(2);
        finishTrack();
        assertEquals(bravo, service.getCurrentSongId());
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaybackPosition(), 100);

        // With mode 0 playback moves on to Charlie, the last song; the next finish stops playback
        // and shows the last-song toast.
        service.setRepeatMode(0);
        finishTrack();
        assertEquals(charlie, service.getCurrentSongId());
        finishTrack();
        assertFalse(service.isPlaying());
        assertEquals("This is the last song in the queue", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCallOrLostAudioFocusPausesAndRegainedFocusResumes() throws Exception {
        start();
        tapSong(0);
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the last focus request, the one made when the tapped song
        // started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A transient loss pauses; a later gain resumes the same song.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(alpha, service.getCurrentSongId());

        TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback once idle delivers the state change; a focus gain
        // afterwards resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        Host.idle();
        assertFalse(service.isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // paused by the user: regained focus leaves it paused
        settle();
        bottomBarButton(main, "Play/Pause").performClick();
        settle();
        assertFalse(service.isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }
}
