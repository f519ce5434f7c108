/*
 * Drives each row of the settings screen through the real UI under Robolectric and checks what it
 * leaves behind: the titles in the main screen's song list, the ignore-folders file, shared
 * preferences, the playback service, a scheduled relaunch alarm and the activities started. Before
 * each test, three songs are registered through Host and the main activity is started.
 * openSettings follows the menu path a user takes and moves main to the background. backToMain
 * finishes settings and brings main back through restart, start and resume, which is when main
 * shows the changed setting. Most steps end with Host.idle so that posted UI work runs before
 * anything is asserted.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

// Each row of ActivitySettings, opened from the main screen's menu as a user opens it.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Fresh for each test; its main controller moves the activity through lifecycle steps, and its
     * service is the playback service that the tests inspect.
     */
    Host host;
    ActivityMain main;
    /**
     * A real, empty file behind the "Long" song; the other two songs point at paths that are never
     * created.
     */
    File known;

    @Before
    public void startWithThreeSongs() throws Exception {
        host = new Host();
        known = new File(Environment.getExternalStorageDirectory(), "Music/long.mp3");
        // createNewFile does not create missing folders, so the Music folder is made first.
        known.getParentFile().mkdirs();
        known.createNewFile();
        // Durations are in milliseconds: Long is 200 s, Clip is 45 s and Mid is 75 s, and these
        // lengths decide which songs the short-clip filter hides.
        host.addSong("Long", "Ann", "One", "Pop", 1, 200000, known.getPath());
        host.addSong("Clip", "Ann", "One", "Pop", 2, 45000, "/music/a/clip.mp3");
        host.addSong("Mid", "Bob", "Two", "Rock", 1, 75000, "/music/b/mid.mp3");
        main = (ActivityMain) host.start();
    }

    /**
     * At the start only Clip (45 s) is hidden. After six slider steps Mid (75 s) is hidden as
     * well, so the limit is then above 75 s. After one step Clip shows again, so that limit is at
     * or below 45 s. Titles are listed in alphabetical order.
     */
    @Test
    public void hideShortClipsHidesSongsShorterThanTheChosenSecondsUntilLowered() {
        assertEquals("Long, Mid", songsShown()); // 60 s at first
        ActivitySettings settings = openSettings();
        // The second argument is the slider's progress, not a number of seconds.
        chooseShortClipSeconds(settings, 6);
        backToMain(settings);
        assertEquals("Long", songsShown());

        settings = openSettings();
        chooseShortClipSeconds(settings, 1);
        backToMain(settings);
        assertEquals("Clip, Long, Mid", songsShown());
    }

    @Test
    public void ignoredFolderLeavesTheListsAndIsKeptInTheIgnoreFile() throws Exception {
        ActivitySettings settings = openSettings();
        click(settings, "Choose folders");
        ActivityChooseFolders chooser = Robolectric.buildActivity(ActivityChooseFolders.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Lets the chooser fill its folder list before the rows are read.
        Host.idle();
        ListView folders = chooser.listView;
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            View row = folders.getAdapter().getView(i, null, folders);
            // txt2 shows the folder path without the leading slash, so "music/b" is the folder
            // that holds Mid.
            if (((TextView) row.findViewById(R.id.txt2)).getText().toString().equals("music/b")) row.performClick();
        }
        click(chooser, "OK");
        // Gives the delayed work after OK (saving the choice and finishing) 200 ms of looper time
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(chooser.isFinishing());
        backToMain(settings);

        // Clip is still hidden by the default 60 s limit and Mid sits in the ignored folder, so
        // only Long is left.
        assertEquals("Long", songsShown());
        File ignoreFile = new File(Host.app().getFilesDir(), "music_player/ignore_folders");
        // The file holds one ignored folder per line.
        assertEquals(Collections.singletonList("music/b"), Files.readAllLines(ignoreFile.toPath()));
    }

    @Test
    public void scanSendsOnlyTheNewMediaFilesToTheMediaStoreAndReportsTheirCount() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        // One media file and one non-media file are added; only the .mp3 is expected to reach the
        // scanner.
        new File(download, "new.mp3").createNewFile();
        new File(download, "notes.txt").createNewFile();
        ActivitySettings settings = openSettings();
        click(settings, "Scan media files");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The scan runs off the main thread while a progress dialog shows. Each pass sleeps so the
        // worker can move on, then runs 50 ms of main-looper time for anything it posted. After
        // 100 passes the loop gives up, and the next assertion fails.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        assertFalse(dialog.isShowing());
        // getSavedPaths holds every path sent to the scanner, so this set shows that the text file
        // and the song already known were both left out.
        assertEquals(Collections.singleton(new File(download, "new.mp3").getPath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals("Media scan completed: 1 new media files found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainOpensOnTheChosenStartScreenNextTime() {
        ActivitySettings settings = openSettings();
        click(settings, "Start screen");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.albums).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A new main activity reads the saved start screen when it is created.
        ActivityMain next = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Host.idle();
        // The albums tab is page 4 of the view pager.
        assertEquals(4, next.viewPager.getCurrentItem());
    }

    @Test
    public void pauseOnHeadphonesIsSavedAndDecidesWhetherUnpluggingPauses() {
        // Starts playback so that unplugging can be seen to pause it or not.
        host.service.playSong(host.service.getCurrentSongId());
        ActivitySettings settings = openSettings();
        click(settings, "Pause when headphones are unplugged");
        // The default used here is true, so false proves that the first click switched the option
        // off and saved it.
        assertFalse(prefs().getBoolean("pause_on_headphones", true));
        unplugHeadphones();
        // With the option off, playback goes on after unplugging.
        assertTrue(host.service.isPlaying());

        // A second click switches the option back on.
        click(settings, "Pause when headphones are unplugged");
        assertTrue(prefs().getBoolean("pause_on_headphones", false));
        unplugHeadphones();
        assertFalse(host.service.isPlaying());
    }

    @Test
    public void useEnglishIsSavedAndTheAppRestartsInEnglish() {
        // Starts from French so that the switch to English can be seen.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        ActivitySettings settings = openSettings();
        // Kept so that the finally block can restore it.
        SecurityManager system = System.getSecurityManager();
        // A one-element array, because the anonymous class can only write through a final
        // reference.
        final int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() { // the process ends: System.exit is refused and noted
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing stops System.exit, so the test JVM keeps running after the recorded
                // exit.
                throw new SecurityException("exit");
            }
        });
        try {
            click(settings, "Use English");
        } finally {
            System.setSecurityManager(system);
        }
        // Exit status 0 was requested, and it stays 0 only if that request was made.
        assertEquals(0, exitStatus[0]);
        assertTrue(prefs().getBoolean("use_english", false));

        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Before exiting, the app sets an alarm whose PendingIntent relaunches the main activity.
        ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf(alarms).getNextScheduledAlarm();
        Intent intent = shadowOf(relaunch.operation).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
        ActivityMain restarted = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        // The new main activity uses English even though the qualifiers are still French, so the
        // language comes from the saved preference.
        assertEquals("en", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void fixNotificationIsSavedAndSwitchesToThePlainLayout() {
        host.service.playSong(host.service.getCurrentSongId());
        // At first the foreground notification has no custom content view.
        assertEquals(null, shadowOf(host.service).getLastForegroundNotification().contentView);
        ActivitySettings settings = openSettings();
        click(settings, "Fix notification");

        assertTrue(prefs().getBoolean("fix_notify_issue", false));
        // Once the option is on, the service posts a notification built from layout_notify.
        assertEquals(R.layout.layout_notify, shadowOf(host.service).getLastForegroundNotification().contentView.getLayoutId());
    }

    @Test
    public void themesAndAboutRowsOpenTheirScreens() {
        ActivitySettings settings = openSettings();
        click(settings, "Themes");
        assertEquals(ActivityThemes.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "About");
        assertEquals(ActivityAbout.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackAndTranslateWriteAnEmailToSupport() {
        ActivitySettings settings = openSettings();
        click(settings, "Send feedback");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject is sent twice: in the mailto query and in EXTRA_SUBJECT.
        assertEquals("mailto:support@app.example?subject=Feedback Music Player 1.0", mail.getData().toString());
        assertEquals("Feedback Music Player 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A toast asks the user to type the message in the mail app.
        assertEquals("Please type your message", ShadowToast.getTextOfLatestToast());

        click(settings, "Help translate");
        mail = shadowOf(settings).getNextStartedActivity();
        assertEquals("mailto:support@app.example?subject=Translate Music Player 1.0", mail.getData().toString());
        assertEquals("Translate Music Player 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // main menu -> settings; main goes to the background as on a phone
    private ActivitySettings openSettings() {
        ArrayList<View> menuButton = new ArrayList<>();
        // The menu button is found by its content description, not by its text.
        main.getWindow().getDecorView().findViewsWithText(menuButton, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        menuButton.get(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow popup never shows a menu to tap, so its listener is called directly with the
        // settings item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Pauses and stops main as it would be when settings covers it; backToMain depends on main
        // being stopped.
        host.main.pause().stop();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
        Host.idle();
        return settings;
    }

    private void backToMain(ActivitySettings settings) {
        settings.finish();
        // Main must pass through restart, start and resume before it shows the changed settings.
        host.main.restart().start().resume();
        Host.idle();
    }

    private static void chooseShortClipSeconds(ActivitySettings settings, int steps) {
        click(settings, "Hide short clips");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.hide_short_clips_seekbar)).setProgress(steps);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the dialog's delayed work after OK 200 ms of looper time to apply the new limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case, and
        // the first match is clicked; this fails with IndexOutOfBoundsException if nothing
        // matches.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        Host.idle();
    }

    private String songsShown() {
        ListAdapter songs = main.songsList.getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < songs.getCount(); i++) {
            // A new row view is built for each position; txt1 holds the title.
            TextView title = songs.getView(i, null, main.songsList).findViewById(R.id.txt1);
            titles.append(i > 0 ? ", " : "").append(title.getText());
        }
        return titles.toString();
    }

    // the system's broadcast when headphones are unplugged; what the app starts reaches MainService
    private void unplugHeadphones() {
        // Clears earlier service starts so the loop below sees only the intents this broadcast
        // causes.
        shadowOf(Host.app()).clearStartedServices();
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        // Robolectric records startService intents without delivering them, so each one is passed
        // to the running service's onStartCommand.
        for (Intent i = shadowOf(Host.app()).getNextStartedService(); i != null; i = shadowOf(Host.app()).getNextStartedService()) {
            host.service.onStartCommand(i, 0, 1);
        }
    }

    private static SharedPreferences prefs() {
        // The preferences file name must match the one the app writes to.
        return Host.app().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
    }
}
