/*
 * Fires each entry of a song's popup menu from the screens that list songs, including the main
 * songs tab, the album, artist, genre, folder, playlist, search and favorites screens, and checks
 * the effect: the service's queue, playlist files, the default ringtone, share intents, the media
 * store and the tags in the audio file. Before each test, Apple gets a real MP3 so that its tags
 * can be rewritten, Berry a 1.5 MB file and Cherry an empty one. All three are registered with
 * Host, and main is started. tap finds a song's row in any list that the screen holds in a field,
 * opens its menu and fires one item. open taps a row of a main tab and builds the screen it
 * starts. Steps that need the user's consent through the media store are confirmed with
 * Host.confirmLastRequest.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import renvania.musicplayer.model.ViewHolder;

// The song menu (the row's ⋮) of the list screens. Songs: Apple and Berry (Ann, album One, Pop), Cherry (Bob, Two, Rock).
@RunWith(RobolectricTestRunner.class)
public class SongMenuTest {
    Host host;
    ActivityMain main;
    File appleFile;
    /**
     * The IDs returned by addSong; rows, queues and playlist files are matched against them.
     */
    long apple, berry, cherry;

    @Before
    public void library() throws Exception {
        host = new Host();
        File dir = new File(Host.app().getExternalFilesDir(null), "Music");
        dir.mkdirs();
        appleFile = new File(dir, "apple.mp3");
        // A real MP3 resource, because writing tags later needs a file the tag library can parse.
        try (InputStream in = getClass().getResourceAsStream("/silence.mp3")) {
            Files.copy(in, appleFile.toPath());
        }
        // 1572864 bytes is 1.5 × 1024 × 1024, which the details dialog shows as 1.5 MB.
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "berry.mp3"), "rw")) {
            f.setLength(1572864); // 1.5 MB
        }
        new File(dir, "cherry.mp3").createNewFile();
        // Every song lasts 200000 ms, which is 3 min 20 s.
        apple = host.addSong("Apple", "Ann", "One", "Pop", 1, 200000, appleFile.getPath());
        berry = host.addSong("Berry", "Ann", "One", "Pop", 2, 200000, new File(dir, "berry.mp3").getPath());
        cherry = host.addSong("Cherry", "Bob", "Two", "Rock", 1, 200000, new File(dir, "cherry.mp3").getPath());
        main = (ActivityMain) host.start();
    }

    @Test
    public void playFromAnAlbumQueuesTheAlbum() throws Exception {
        // Album One holds Apple and Berry.
        Activity album = open(main.albumsGrid, "One");
        tap(album, berry, R.id.play);
        assertEquals(berry, host.service.getCurrentSongId());
        assertTrue(host.service.isPlaying());
        // Playing Berry queues the whole album in track order, with Berry as the current song.
        assertArrayEquals(new long[]{apple, berry}, host.service.getUnshuffledQueueIds());
    }

    @Test
    public void playNextPutsTheSongAfterTheCurrentOne() throws Exception {
        tap(main, apple, R.id.play);
        tap(main, cherry, R.id.play_next);
        // Playing Apple from the songs tab queues all three songs; "play next" then moves Cherry
        // to just after Apple.
        assertArrayEquals(new long[]{apple, cherry, berry}, host.service.getUnshuffledQueueIds());
        assertEquals(main.getString(R.string.added_to_queue_next), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToQueueFromSearchPutsTheSongLast() throws Exception {
        // Search is found by content description and opens a new activity.
        click(main, "Search", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Activity search = build(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the search box opens, then the user types
        ((SearchView) search.findViewById(R.id.searchbox)).setQuery("e", false);
        // "e" matches all three titles, so the test waits until all three results are shown.
        ActivityEditTags3Test.waitFor(() -> ((ActivitySearch) search).songListView.getAdapter().getCount() == 3);
        tap(search, apple, R.id.play);
        tap(search, berry, R.id.add_to_queue);
        // Whatever order playing Apple from search gives, "add to queue" puts Berry at the end.
        assertArrayEquals(new long[]{apple, cherry, berry}, host.service.getUnshuffledQueueIds());
        assertEquals(main.getString(R.string.added_to_queue_last), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToAnExistingPlaylistFromAFolderWritesItsFile() throws Exception {
        host.service.createPlaylist("Mix");
        host.service.addToPlaylist("Mix", cherry);
        // A null name opens the first folder row, which holds every song because all three files
        // share one folder.
        Activity folder = open(main.foldersList, null);
        tap(folder, berry, R.id.add_to_playlist);
        PopupMenu playlists = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 is the existing playlist, titled with the "add to" label plus "  :  " and the
        // playlist name.
        assertEquals(main.getString(R.string.add_to) + "  :  Mix", playlists.getMenu().getItem(1).getTitle().toString());
        shadowOf(playlists).getOnMenuItemClickListener().onMenuItemClick(playlists.getMenu().getItem(1));
        // A playlist file holds one song ID per line in the order songs were added, so Cherry
        // comes before Berry.
        assertEquals(cherry + "\n" + berry + "\n", read(new File(host.service.playlistsDir, "Mix")));
        assertEquals(main.getString(R.string.added_to_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newPlaylistFromAnArtistHoldsTheSong() throws Exception {
        Activity artist = open(main.artistsList, "Ann");
        tap(artist, berry, R.id.add_to_playlist);
        PopupMenu playlists = ShadowPopupMenu.getLatestPopupMenu();
        // The make_playlist item opens a dialog that asks for the playlist name.
        shadowOf(playlists).getOnMenuItemClickListener().onMenuItemClick(playlists.getMenu().findItem(R.id.make_playlist));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Road");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(berry + "\n", read(new File(host.service.playlistsDir, "Road")));
    }

    @Test
    public void setAsRingtoneFromAGenreAsksForThePermissionThenSetsIt() throws Exception {
        Activity genre = open(main.genresList, "Pop");
        AppOpsManager appOps = genre.getSystemService(AppOpsManager.class);
        // Marks permission to change system settings as refused.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), genre.getPackageName(), AppOpsManager.MODE_ERRORED);
        tap(genre, berry, R.id.set_ringtone);
        assertEquals(main.getString(R.string.write_settings_permission_required), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(genre).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + genre.getPackageName(), settings.getDataString());
        // While the permission is refused, the app sends the user to the settings screen for this
        // package and sets no ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(genre, RingtoneManager.TYPE_RINGTONE));

        // the user allows "modify system settings" there, and comes back
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), genre.getPackageName(), AppOpsManager.MODE_ALLOWED);
        tap(genre, berry, R.id.set_ringtone);
        // Once the permission is allowed, the ringtone is Berry's media-store content URI.
        assertEquals(songUri(berry), RingtoneManager.getActualDefaultRingtoneUri(genre, RingtoneManager.TYPE_RINGTONE));
        assertEquals(main.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromFavoritesSendsTheSongsContentUri() throws Exception {
        host.service.addFavorite(berry);
        // The favorites button starts the favorites screen as a new activity.
        main.findViewById(R.id.fav_button).performClick();
        Activity favorites = build(shadowOf(main).getNextStartedActivity());
        tap(favorites, berry, R.id.share);
        Intent chooser = shadowOf(favorites).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent as an extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(songUri(berry), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void detailsFromAPlaylistShowTheSong() throws Exception {
        host.service.createPlaylist("Mix");
        host.service.addToPlaylist("Mix", berry);
        // The playlist is created behind the UI's back, so the lists are refreshed before its row
        // can be tapped.
        main.refreshLists();
        Activity playlist = open(main.playlistsList, "Mix");
        tap(playlist, berry, R.id.details);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Berry", text(dialog, R.id.name));
        assertEquals("One", text(dialog, R.id.album));
        assertEquals("Ann", text(dialog, R.id.artist));
        // 200000 ms is shown as hours:minutes:seconds, 00:03:20.
        assertEquals("00:03:20", text(dialog, R.id.dur));
        assertEquals(host.service.findSongById(berry).getPath(), text(dialog, R.id.file_path));
        assertEquals("1.5 " + main.getString(R.string.megabytes_short), text(dialog, R.id.size));
    }

    @Test
    public void deleteAsksTheMediaStoreAndTheSongLeavesFileListsAndQueue() throws Exception {
        // Berry is played first so that a queue exists to check after the delete.
        tap(main, berry, R.id.play);
        tap(main, apple, R.id.delete);
        // The delete is a media-store request sent through an IntentSender with request code 1236.
        assertEquals(1236, shadowOf(main).getLastIntentSenderRequest().requestCode);
        assertTrue(appleFile.exists()); // nothing is deleted before the user confirms

        // Acting as the user's confirmation makes the deletion go through.
        Host.confirmLastRequest(main);
        assertFalse(appleFile.exists());
        try (Cursor c = main.getContentResolver().query(songUri(apple), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // Apple is gone from the songs tab, and the remaining rows keep their order.
        assertEquals(List.of(berry, cherry), rows(main.songsList));
        assertArrayEquals(new long[]{berry, cherry}, host.service.getUnshuffledQueueIds());
        assertEquals(main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editTagsWritesTheTagsAndCoverIntoTheFile() throws Exception {
        tap(main, apple, R.id.edit_tags);
        // Main is paused before the editor is built and stopped afterwards, which is the order a
        // covering activity gives.
        host.main.pause();
        Activity editor = build(shadowOf(main).getNextStartedActivity());
        host.main.stop();
        assertEquals("Apple", ((EditText) editor.findViewById(R.id.song_title)).getText().toString());
        ((EditText) editor.findViewById(R.id.song_title)).setText("Avocado");
        ((EditText) editor.findViewById(R.id.song_artist)).setText("Zed");
        ((EditText) editor.findViewById(R.id.song_album)).setText("Green");
        ((EditText) editor.findViewById(R.id.song_track_no)).setText("7");
        ((EditText) editor.findViewById(R.id.song_year)).setText("1999");
        ((EditText) editor.findViewById(R.id.song_genre)).setText("Jazz");
        ((EditText) editor.findViewById(R.id.song_lyrics)).setText("Green leaves fall");

        // a 4x2 green cover from the system picker
        File image = new File(Host.app().getExternalFilesDir(null), "cover.png");
        BufferedImage green = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) for (int y = 0; y < 2; y++) green.setRGB(x, y, 0x00FF00);
        ImageIO.write(green, "png", image);
        click(editor, "Change cover", View.FIND_VIEWS_WITH_TEXT);
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        // Answers the picker's request as if the user had picked the PNG file.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // hasNewArt is set once the picked image has been loaded, which happens off the main
        // thread.
        ActivityEditTags3Test.waitFor(() -> ((ActivityEditTags) editor).hasNewArt);

        click(editor, "OK", View.FIND_VIEWS_WITH_TEXT);
        // Saving the tags needs write consent from the media store, requested with code 1240.
        assertEquals(1240, shadowOf(editor).getLastIntentSenderRequest().requestCode);
        Host.confirmLastRequest(editor);
        // The editor finishes once the tags have been written.
        ActivityEditTags3Test.waitFor(editor::isFinishing);
        assertEquals(main.getString(R.string.edited_tags_successfully), ShadowToast.getTextOfLatestToast());

        Tag tag = AudioFileIO.read(appleFile).getTag();
        assertEquals("Avocado", tag.getFirst(FieldKey.TITLE));
        assertEquals("Zed", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Green", tag.getFirst(FieldKey.ALBUM));
        assertEquals("7", tag.getFirst(FieldKey.TRACK));
        assertEquals("1999", tag.getFirst(FieldKey.YEAR));
        assertEquals("Jazz", tag.getFirst(FieldKey.GENRE));
        assertEquals("Green leaves fall", tag.getFirst(FieldKey.LYRICS));
        BufferedImage art = ImageIO.read(new ByteArrayInputStream(tag.getFirstArtwork().getBinaryData()));
        // Pixel (3, 1) is the bottom-right one; the mask drops the alpha byte before the colour is
        // compared.
        assertEquals(0x00FF00, art.getRGB(3, 1) & 0xFFFFFF);

        // back on the main screen, the songs tab shows the new tags
        host.main.restart().resume();
        Host.idle();
        // Avocado still sorts first, ahead of Berry and Cherry.
        View row = main.songsList.getAdapter().getView(0, null, main.songsList);
        assertEquals("Avocado", ((TextView) row.findViewById(R.id.txt1)).getText().toString());
        assertEquals("Zed", ((TextView) row.findViewById(R.id.txt2)).getText().toString());
    }

    // taps the ⋮ of the song's row on the screen, then the menu entry
    private void tap(Activity screen, long songId, int item) throws Exception {
        for (AbsListView list : lists(screen)) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                View menuButton = row.findViewById(R.id.menu_button);
                // Only song rows count: they have a menu button and a ViewHolder tag whose songId
                // matches.
                if (menuButton != null && row.getTag() instanceof ViewHolder && ((ViewHolder) row.getTag()).songId == songId) {
                    menuButton.performClick();
                    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
                    // Runs the work the menu item posted before the caller checks anything.
                    Host.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row of song " + songId + " on " + screen);
    }

    // the screen's song lists (the fields of the activity)
    private static List<AbsListView> lists(Activity screen) throws IllegalAccessException {
        List<AbsListView> lists = new ArrayList<>();
        // Walks the class chain up to, but not into, Activity, so list fields declared in the
        // app's own base classes are found too.
        for (Class<?> k = screen.getClass(); k != Activity.class; k = k.getSuperclass()) {
            for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                if (AbsListView.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    AbsListView list = (AbsListView) f.get(screen);
                    // Lists that are null or have no adapter yet are skipped.
                    if (list != null && list.getAdapter() != null) lists.add(list);
                }
            }
        }
        return lists;
    }

    private static List<Long> rows(AbsListView list) {
        List<Long> ids = new ArrayList<>();
        // Expects every row's tag to be a ViewHolder; any other row would throw
        // ClassCastException.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((ViewHolder) list.getAdapter().getView(i, null, list).getTag()).songId);
        return ids;
    }

    // taps the row of a main tab (an album, artist, genre, folder or playlist) and opens the screen it starts
    private Activity open(AbsListView tab, String name) throws Exception {
        for (int i = 0; i < tab.getAdapter().getCount(); i++) {
            View row = tab.getAdapter().getView(i, null, tab);
            ViewHolder vh = (ViewHolder) row.getTag();
            // Each tab fills a different ViewHolder field, so a name may match the album, artist,
            // genre or title; a null name takes the first row.
            if (name == null || name.equals(vh.album) || name.equals(vh.artist) || name.equals(vh.genre) || name.equals(vh.title)) {
                row.performClick();
                return build(shadowOf(main).getNextStartedActivity());
            }
        }
        throw new AssertionError("no row " + name);
    }

    @SuppressWarnings("unchecked")
    static Activity build(Intent intent) throws Exception {
        // Builds whichever activity class the intent names, with that intent, and takes it through
        // setup.
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
        Host.idle();
        return screen;
    }

    private static void click(Activity screen, String text, int flags) {
        ArrayList<View> views = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(views, text, flags);
        // Unlike the tap helper, this does not idle the looper afterwards.
        views.get(0).performClick();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Uri songUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    private static String read(File file) throws Exception {
        // Line separators are turned into "\n" so that expected strings do not depend on the
        // platform.
        return new String(Files.readAllBytes(file.toPath())).replace(System.lineSeparator(), "\n");
    }
}
