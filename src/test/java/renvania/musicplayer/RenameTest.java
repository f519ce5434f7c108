/*
 * Checks that renaming a group from the main screen, or an album from the artist and genre
 * screens, writes the new name into the tags of real MP3 files and refreshes the group lists.
 * Setup copies the silence.mp3 test resource three times, writes artist, album and genre tags with
 * JAudioTagger, and registers matching songs with host, so the media rows and file tags agree.
 * rename walks the group's row menu into the editor, and save types a name, taps OK, grants the
 * write request and brings the main screen back before the tags and lists are read.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Renaming an album, an artist or a genre writes the new name into each of its songs' files.
@RunWith(RobolectricTestRunner.class)
public class RenameTest {
    /**
     * Created fresh for each test in the setup method, before any song is added to it.
     */
    Host host;
    ActivityMain main;
    /**
     * One and Two share artist Ann, album Xalbum and genre Rock, and Three shares none of these,
     * so each rename must change exactly two files.
     */
    File one, two, three;

    @Before
    public void startWithThreeRealFiles() throws Exception {
        host = new Host();
        File dir = Host.app().getExternalFilesDir(null);
        one = copyOfSilence(new File(dir, "one.mp3"), "Ann", "Xalbum", "Rock");
        two = copyOfSilence(new File(dir, "two.mp3"), "Ann", "Xalbum", "Rock");
        three = copyOfSilence(new File(dir, "three.mp3"), "Bob", "Yalbum", "Pop");
        host.addSong("One", "Ann", "Xalbum", "Rock", 1, 180000, one.getPath());
        host.addSong("Two", "Ann", "Xalbum", "Rock", 2, 180000, two.getPath());
        host.addSong("Three", "Bob", "Yalbum", "Pop", 1, 180000, three.getPath());
        main = (ActivityMain) host.start();
    }

    // a real file that holds the tags its media-store row holds
    File copyOfSilence(File file, String artist, String album, String genre) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/silence.mp3")) {
            // REPLACE_EXISTING lets the copy succeed even when the target file already exists.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AudioFile audio = AudioFileIO.read(file);
        // Gives a tag to write into even if the resource has none; commit then writes the fields
        // back into the file.
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.GENRE, genre);
        audio.commit();
        return file;
    }

    // the user opens the group's menu on the main screen and picks "rename"; the main screen goes to the background
    ActivityEditTags2 rename(AbsListView list, String group) {
        // The row's menu button opens its popup, and rename is then picked from it.
        GroupsTest.tap(GroupsTest.row(list, group).findViewById(R.id.menu_button));
        GroupsTest.choose(R.id.rename);
        // The main screen is paused and stopped here so that the restart in save matches coming
        // back from the editor.
        host.main.pause().stop();
        return GroupsTest.opened(main, ActivityEditTags2.class);
    }

    // types the name, taps OK, allows the write request as a phone does, and comes back to the main screen
    void save(ActivityEditTags2 editor, int field, String name) throws Exception {
        ((EditText) editor.findViewById(field)).setText(name);
        ArrayList<View> ok = new ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        GroupsTest.tap(ok.get(0));
        Host.confirmLastRequest(editor);
        // waitFor keeps checking until the editor is finishing, the sign that the write has
        // returned, before the toast is read.
        ActivityEditTags3Test.waitFor(editor::isFinishing);
        assertEquals(main.getString(R.string.edited_tags_successfully), ShadowToast.getTextOfLatestToast());
        // The lists are read only after the main screen is back in the foreground and Host.idle
        // has run.
        host.main.restart().start().resume();
        Host.idle();
    }

    static String tag(File file, FieldKey key) throws Exception {
        // Reads the file from disk again, so the assertion sees what was committed.
        return AudioFileIO.read(file).getTag().getFirst(key);
    }

    @Test
    public void renamingAnAlbumWritesTheNameIntoItsFiles() throws Exception {
        ActivityEditTags2 editor = rename(main.albumsGrid, "Xalbum");
        assertEquals("Xalbum", ((EditText) editor.findViewById(R.id.song_album)).getText().toString());
        // For an album the editor hides the genre field.
        assertEquals(View.GONE, editor.findViewById(R.id.song_genre).getVisibility());
        save(editor, R.id.song_album, "New Album");

        assertEquals("New Album", tag(one, FieldKey.ALBUM));
        assertEquals("New Album", tag(two, FieldKey.ALBUM));
        // Three is in another album and keeps its tag.
        assertEquals("Yalbum", tag(three, FieldKey.ALBUM));
        // The titles come back in alphabetical order, with New Album in place of Xalbum.
        assertEquals(Arrays.asList("New Album", "Yalbum"), GroupsTest.titles(main.albumsGrid));
        assertEquals(Arrays.asList("Ann", "Bob"), GroupsTest.titles(main.artistsList));
    }

    @Test
    public void renamingAnArtistWritesTheNameIntoItsFiles() throws Exception {
        ActivityEditTags2 editor = rename(main.artistsList, "Ann");
        assertEquals(View.GONE, editor.findViewById(R.id.song_album).getVisibility());
        save(editor, R.id.song_artist, "New Artist");

        assertEquals("New Artist", tag(one, FieldKey.ARTIST));
        assertEquals("New Artist", tag(two, FieldKey.ARTIST));
        assertEquals("Bob", tag(three, FieldKey.ARTIST));
        // Bob now sorts before New Artist.
        assertEquals(Arrays.asList("Bob", "New Artist"), GroupsTest.titles(main.artistsList));
        assertEquals(Arrays.asList("Xalbum", "Yalbum"), GroupsTest.titles(main.albumsGrid));
    }

    @Test
    public void renamingAGenreWritesTheNameIntoItsFiles() throws Exception {
        ActivityEditTags2 editor = rename(main.genresList, "Rock");
        assertEquals("Rock", ((EditText) editor.findViewById(R.id.song_genre)).getText().toString());
        save(editor, R.id.song_genre, "New Genre");

        assertEquals("New Genre", tag(one, FieldKey.GENRE));
        assertEquals("New Genre", tag(two, FieldKey.GENRE));
        assertEquals("Pop", tag(three, FieldKey.GENRE));
        assertEquals(Arrays.asList("New Genre", "Pop"), GroupsTest.titles(main.genresList));
        // A genre rename leaves both the album and the artist lists as they were.
        assertEquals(Arrays.asList("Xalbum", "Yalbum"), GroupsTest.titles(main.albumsGrid));
        assertEquals(Arrays.asList("Ann", "Bob"), GroupsTest.titles(main.artistsList));
    }

    @Test
    public void anEmptyNameIsRefused() {
        ActivityEditTags2 editor = rename(main.albumsGrid, "Xalbum");
        ((EditText) editor.findViewById(R.id.song_album)).setText("  ");
        ArrayList<View> ok = new ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        GroupsTest.tap(ok.get(0));
        assertEquals(main.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        // No write request was made, so no file could be changed.
        assertNull(shadowOf(editor).getLastIntentSenderRequest());
    }

    // the album menus of the artist and genre screens open the same editor for the album's songs
    @Test
    public void theAlbumMenusOfTheArtistAndGenreScreensRenameTheAlbum() {
        GroupsTest.tap(GroupsTest.row(main.artistsList, "Ann"));
        // Both screens are opened from the main screen and kept together, each built from the
        // intent main started.
        ActivityArtistSongs artist = GroupsTest.opened(main, ActivityArtistSongs.class);
        GroupsTest.tap(GroupsTest.row(main.genresList, "Rock"));
        ActivityGenreSongs genre = GroupsTest.opened(main, ActivityGenreSongs.class);
        for (Activity screen : Arrays.asList(artist, genre)) {
            // The two screens name their album grid fields differently, so the grid is picked per
            // screen.
            AbsListView albums = screen == artist ? artist.albumGrid : genre.albumGridView;
            GroupsTest.tap(GroupsTest.row(albums, "Xalbum").findViewById(R.id.menu_button));
            GroupsTest.choose(R.id.rename);
            ActivityEditTags2 editor = GroupsTest.opened(screen, ActivityEditTags2.class);
            assertEquals("Xalbum", ((EditText) editor.findViewById(R.id.song_album)).getText().toString());
            List<String> songs = new ArrayList<>();
            // editor.songs holds the songs the rename will touch: One and Two, because Three is in
            // another album.
            for (renvania.musicplayer.model.Song song : editor.songs) songs.add(song.getTitle());
            assertEquals(Arrays.asList("One", "Two"), songs);
        }
    }
}
