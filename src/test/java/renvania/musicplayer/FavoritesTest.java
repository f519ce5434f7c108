/*
 * Tests the favourites screen against the file that stores the favourites. Before each test, three
 * songs are added and their ids are written to the favourites file in the order Charlie, Alpha,
 * Bravo. The main screen then opens ActivityFavoriteSongs through its Favorites view. Each test
 * acts on the list and checks three things: the titles shown, the file's lines, and the ids a
 * freshly created MainService reads back after the old one is destroyed.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static renvania.musicplayer.PlaylistsTest.answerDialog;
import static renvania.musicplayer.PlaylistsTest.described;
import static renvania.musicplayer.PlaylistsTest.ids;
import static renvania.musicplayer.PlaylistsTest.menu;
import static renvania.musicplayer.PlaylistsTest.rowWithTitle;
import static renvania.musicplayer.PlaylistsTest.titles;
import static renvania.musicplayer.PlaylistsTest.touch;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The favourites screen opened from the main screen's heart button. Each change must be in
// files/music_player/favorites and come back after the service restarts.
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * A new Host for each test, since JUnit creates a fresh instance per test method.
     */
    Host host = new Host();
    /**
     * Ids returned by addSong; they are the lines written to the favourites file.
     */
    long alpha, bravo, charlie;
    Intent opened;
    ActivityFavoriteSongs screen;

    @Before
    public void openFavoritesFromTheMainScreen() throws Exception {
        alpha = host.addSong("Alpha", "Ann", "One", "Pop", 1, 180000, "/music/alpha.mp3");
        bravo = host.addSong("Bravo", "Bob", "One", "Pop", 2, 180000, "/music/bravo.mp3");
        charlie = host.addSong("Charlie", "Cy", "One", "Pop", 3, 180000, "/music/charlie.mp3");
        // The directory may not exist yet, and FileWriter does not create it.
        file().getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file())) {
            // One id per line, deliberately out of title order, so the screen must follow the file
            // and not sort.
            out.write(charlie + "\n" + alpha + "\n" + bravo + "\n");
        }
        ActivityMain main = (ActivityMain) host.start();
        // Page 0 is selected first so the Favorites view is on the shown page before it is
        // clicked.
        main.viewPager.setCurrentItem(0);
        Host.idle();
        described(main, "Favorites").performClick();
        opened = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(ActivityFavoriteSongs.class, opened).setup().get();
        Host.idle();
    }

    @Test
    public void openFavoritesShowsThemInTheFileOrder() {
        assertEquals(ActivityFavoriteSongs.class.getName(), opened.getComponent().getClassName());
        assertEquals(screen.getString(R.string.favorites), screen.headerText.getText().toString());
        // File order Charlie, Alpha, Bravo, not alphabetical order.
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), titles(screen.listView));
    }

    @Test
    public void reorderFavoritesByDragging() throws Exception {
        // Dragging from the first row's handle to the third row moves Charlie from the top to the
        // bottom.
        touch(screen.listView, screen.listView.getChildAt(0).findViewById(R.id.img1), screen.listView.getChildAt(2));
        Host.idle();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(screen.listView));
        // The new order must be written back to the file at once, not only shown.
        assertEquals(ids(alpha, bravo, charlie), lines());
        assertEquals(ids(alpha, bravo, charlie), restartedFavorites());
    }

    @Test
    public void removeFavoriteByItsRemoveButtonAndByItsMenu() throws Exception {
        View remove = rowWithTitle(screen.listView, "Alpha").findViewById(R.id.remove);
        // Starting and ending the touch on the same remove button acts as a tap on it.
        touch(screen.listView, remove, remove);
        Host.idle();
        assertEquals(screen.getString(R.string.removed_from_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Charlie", "Bravo"), titles(screen.listView));
        assertEquals(ids(charlie, bravo), lines());

        // The second removal goes through the row's popup menu, so both ways of removing are
        // covered.
        menu(rowWithTitle(screen.listView, "Charlie").findViewById(R.id.menu_button), R.id.remove_from_favorites);
        Host.idle();
        assertEquals(Arrays.asList("Bravo"), titles(screen.listView));
        assertEquals(ids(bravo), lines());
        // Only the restart check at the end shows both removals survived in storage.
        assertEquals(ids(bravo), restartedFavorites());
    }

    @Test
    public void clearTheFavoritesList() throws Exception {
        menu(described(screen, "Menu"), R.id.delete);
        // Both checks below run only after the dialog is answered.
        answerDialog(null);
        assertEquals(screen.getString(R.string.removed_from_favorites), ShadowToast.getTextOfLatestToast());
        // Files.readAllLines throws if the file is missing, so an empty list shows the file was
        // emptied, not deleted.
        assertEquals(ids(), lines());
        assertEquals(ids(), restartedFavorites());
    }

    private static File file() {
        // Files under the app's internal files directory, in the music_player subfolder.
        return new File(Host.app().getFilesDir(), "music_player/favorites");
    }

    private static List<String> lines() throws Exception {
        return Files.readAllLines(file().toPath());
    }

    private List<String> restartedFavorites() {
        // The old service is destroyed first, so the new one must build its favourites from
        // storage.
        host.service.onDestroy();
        List<String> ids = new ArrayList<>();
        // The ids are turned into strings so they compare directly with the file's lines.
        for (long id : Robolectric.buildService(MainService.class).create().get().getFavorites()) ids.add(Long.toString(id));
        return ids;
    }
}
