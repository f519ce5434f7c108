/*
 * Tests that start the app the way a phone would and check what its lists show. Each test builds a
 * media store through Host, using song() when it needs a fixed add date. It then starts
 * ActivityMain and reads the rows back through column(), which draws every row from the adapter.
 * The other helpers tap a tab, answer the sort dialog, or stop and restart the app with its
 * service.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Start and media permission, the six library tabs, refresh, double back press.
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    // A song of 200 s whose media store row was added at the given time (seconds).
    static long song(Host host, String title, String artist, String album, String genre, int track, String path, long dateAdded) {
        // addSong also registers the decoder's knowledge of the 200000 ms duration; the add date
        // can only be set afterwards, by a second update on the row it returned.
        long id = host.addSong(title, artist, album, genre, track, 200000, path);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        // withAppendedId builds the row's own URI from the id, so the update with a null selection
        // changes only that row.
        Host.app().getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), v, null, null);
        return id;
    }

    // The text that each row of a list shows in the view viewId.
    static List<String> column(AdapterView<?> list, int viewId) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convertView inflates a new row for each position, so rows that
            // are off screen are read too. The cast fails if viewId is not a TextView, and a row
            // without that view throws a NullPointerException.
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    static void showTab(ActivityMain main, int tab) {
        ((ViewGroup) main.tabLayout.getChildAt(0)).getChildAt(tab).performClick();
        Host.idle();
    }

    // In the sort dialog on screen: tap a choice, then OK.
    static void chooseSort(int choiceId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // choiceId must be a view inside the dialog, such as a radio button; the choice takes
        // effect only when OK is pressed.
        dialog.findViewById(choiceId).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    // The user leaves the app, the service stops, and the app is started again.
    static ActivityMain restart(Host host) throws Exception {
        // The activity is taken through pause, stop and destroy in that order; the service is
        // destroyed by hand because it was built by Robolectric and not by the activity.
        // host.start() then builds and binds a new service and replaces host.service.
        host.main.pause().stop().destroy();
        host.service.onDestroy();
        return (ActivityMain) host.start();
    }

    @Test
    public void refusedPermissionShowsTheDialogThatLeadsToSettingsAndAllowedThereFillsTheLists() throws Exception {
        // The app is built by hand rather than through host.start(), which would grant the
        // permission at once; this test needs the refusal path.
        Host host = new Host();
        song(host, "Apple Tree", "Ann", "One", "Pop", 1, "/music/a/apple.mp3", 100);
        Application app = Host.app();
        Intent serviceIntent = new Intent(app, MainService.class);
        MainService service = Robolectric.buildService(MainService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, MainService.class), service.onBind(serviceIntent));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // setup() alone is enough to make the activity ask for the permission.
        assertEquals(permission[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // The test answers with a refusal; the request code matches the one Host uses.
        main.onRequestPermissionsResult(1234, permission, new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle();
        // While the permission is refused, no service start is recorded.
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings screen is opened on this app's details page, through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        shadowOf(app).grantPermissions(permission);
        // The permission is granted in settings, and the user returns with RESULT_CANCELED, as
        // Back gives. The test expects the activity to check the permission again rather than
        // trust the result code.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList("Apple Tree"), column(main.songsList, R.id.txt1));
    }

    @Test
    public void sixTabsShowTheLibraryGroupedAndCountedAndOpenOnTheSavedTab() throws Exception {
        // commit() writes the saved tab before the app starts; 4 is the index of Albums in the tab
        // order checked below.
        Host.app().getSharedPreferences("my_settings", Context.MODE_PRIVATE).edit().putInt("start_screen", 4).commit();
        Host host = new Host();
        long blue = song(host, "Blue Sky", "Ann", "One", "Pop", 1, "/music/a/blue.mp3", 100);
        song(host, "Zebra Walk", "Ann", "One", "Pop", 2, "/music/a/zebra.mp3", 100);
        song(host, "Dust", "Ann", "Four", "Jazz", 1, "/music/c/dust.mp3", 100);
        long moon = song(host, "Moon River", "Bob", "Three", "Pop", 1, "/music/b/moon.mp3", 100);
        // A 30 s clip added without a date; it appears in no list below, so the test expects short
        // songs to be left out of every count.
        host.addSong("Short Clip", "Ann", "One", "Pop", 3, 30000, "/music/a/short.mp3");
        File playlists = new File(Host.app().getFilesDir(), "music_player/playlists");
        playlists.mkdirs();
        // A playlist file holds one song id per line; Road lists Blue Sky and Moon River, hence "2
        // songs".
        try (FileWriter w = new FileWriter(new File(playlists, "Road"))) {
            w.write(blue + "\n" + moon + "\n");
        }
        ActivityMain main = (ActivityMain) host.start();

        assertEquals(4, main.viewPager.getCurrentItem());
        List<String> tabs = new ArrayList<>();
        ViewGroup strip = (ViewGroup) main.tabLayout.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) tabs.add(((TextView) strip.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Playlists", "Songs", "Artists", "Folders", "Albums", "Genres"), tabs);
        assertEquals(Arrays.asList("Road"), column(main.playlistsList, R.id.txt1));
        assertEquals(Arrays.asList("2 songs"), column(main.playlistsList, R.id.txt2));
        assertEquals(Arrays.asList("Blue Sky", "Dust", "Moon River", "Zebra Walk"), column(main.songsList, R.id.txt1));
        assertEquals(Arrays.asList("Ann", "Bob"), column(main.artistsList, R.id.txt1));
        // Ann has Blue Sky, Zebra Walk and Dust in albums One and Four; Short Clip is not counted.
        assertEquals(Arrays.asList("3 songs \u2022 2 albums", "1 song \u2022 1 album"), column(main.artistsList, R.id.txt2));
        // Folders are named by the last directory of the path. Folder a counts 2 songs because the
        // clip in it is left out.
        assertEquals(Arrays.asList("a", "b", "c"), column(main.foldersList, R.id.txt1));
        assertEquals(Arrays.asList("2 songs", "1 song", "1 song"), column(main.foldersList, R.id.txt4));
        assertEquals(Arrays.asList("Four", "One", "Three"), column(main.albumsGrid, R.id.txt1));
        assertEquals(Arrays.asList("Ann", "Ann", "Bob"), column(main.albumsGrid, R.id.txt2));
        assertEquals(Arrays.asList("Jazz", "Pop"), column(main.genresList, R.id.txt1));
        // Pop has Blue Sky, Zebra Walk and Moon River across albums One and Three, so it shows "3
        // songs • 2 albums".
        assertEquals(Arrays.asList("1 song \u2022 1 album", "3 songs \u2022 2 albums"), column(main.genresList, R.id.txt2));
    }

    @Test
    public void refreshShowsASongAddedAfterTheStart() throws Exception {
        Host host = new Host();
        song(host, "Moon River", "Bob", "Three", "Pop", 1, "/music/b/moon.mp3", 100);
        ActivityMain main = (ActivityMain) host.start();
        // This song is added to the media store after the lists were filled, with a later add
        // date.
        song(host, "Apple Tree", "Ann", "One", "Rock", 1, "/music/a/apple.mp3", 200);

        main.findViewById(R.id.refresh_button).performClick();
        // idleFor moves the clock on 200 ms, so delayed tasks run as well as due ones, unlike
        // idle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(main.getString(R.string.refresh_done), ShadowToast.getTextOfLatestToast());
        // The new song now shows, sorted by title ahead of the older one.
        assertEquals(Arrays.asList("Apple Tree", "Moon River"), column(main.songsList, R.id.txt1));
    }

    @Test
    public void secondBackPressWithinTwoSecondsLeaves() throws Exception {
        ActivityMain main = (ActivityMain) new Host().start();
        String pressAgain = main.getString(R.string.press_again_to_exit);

        main.onBackPressed();
        assertEquals(pressAgain, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Moving 2.1 s on takes the clock past the two-second window; reset() clears the toast, so
        // the next assertion sees a fresh one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals(pressAgain, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // This third press comes within the window of the second, so the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
