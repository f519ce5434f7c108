/*
 * Shows a grid of the eight wallpaper drawables and saves the tapped item's id under the theme
 * preference, then closes. The theme index inherited from ThemedActivity also sets this screen's
 * window background when it is in range.
 */
package renvania.musicplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import renvania.musicplayer.model.Theme;

public class ActivityThemes extends ThemedActivity {
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4,
            R.drawable.z_bk_5, R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        // An index outside 0 to 7 leaves the window's default background.
        if (theme >= 0 && theme < wallpapers.length) {
            getWindow().setBackgroundDrawableResource(wallpapers[theme]);
        }

        ArrayList<Theme> themes = new ArrayList<>();
        for (int i = 0; i < wallpapers.length; i++) {
            // Each Theme gets its index as both position and column.
            themes.add(new Theme(i, i, wallpapers[i]));
        }

        GridView grid = (GridView) findViewById(R.id.themes_grid);
        grid.setAdapter(new ThemeListAdapter(this, themes));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit writes the preference synchronously before the activity finishes.
                prefs.edit().putInt("theme", (int) id).commit();
                finish();
            }
        });
    }

    public void backClicked(View view) {
        finish();
    }
}
