/*
 * Checks that a theme picked in ActivityThemes becomes the main screen's window background when
 * the main screen comes back to the front. Main starts with the first wallpaper and is paused and
 * stopped. Settings opens the themes grid, and clicking its fourth item finishes the themes
 * screen. Restarting main must then show the fourth wallpaper.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import renvania.musicplayer.standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ActivityThemesTest {

    @Test
    public void chosenThemeIsTheWallpaperOfMainOnReturn() {
        // MediaStoreProvider answers the "media" authority, so the main screen's media store
        // queries resolve inside the test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Read permission is granted up front, so main can load the library without asking.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        assertEquals(R.drawable.z_bk_1, wallpaperOf(main.get()));

        ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class).setup();
        // Main is stopped as it would be under another screen, so the restart below runs its start
        // and resume again.
        main.pause().stop();
        settings.get().onThemesClicked(null);
        Intent intent = Shadows.shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(ActivityThemes.class.getName(), intent.getComponent().getClassName());
        ActivityThemes themes = Robolectric.buildActivity(ActivityThemes.class, intent).setup().get();

        GridView grid = (GridView) themes.findViewById(R.id.themes_grid);
        assertEquals(8, grid.getAdapter().getCount());
        // Position 3 is the fourth theme; the assert at the end expects z_bk_4, so position p maps
        // to z_bk_(p + 1).
        grid.performItemClick(grid.getChildAt(3), 3, grid.getAdapter().getItemId(3));
        assertTrue(themes.isFinishing());

        main.restart().start().resume();
        assertEquals(R.drawable.z_bk_4, wallpaperOf(main.get()));
    }

    private static int wallpaperOf(ActivityMain activity) {
        // Reads back the resource id the decor view's background drawable was created from.
        return Shadows.shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId();
    }
}
