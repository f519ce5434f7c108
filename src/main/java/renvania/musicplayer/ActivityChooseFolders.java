/*
 * Lets the user mark which music folders the bound playback service should ignore. Once the
 * service connects, loadFolders derives one SelectableItem per distinct song directory and
 * updateAdapter shows them in a single-page pager list. Tapping a row toggles that item's selected
 * flag. The OK button or back saves every selected label through the service and closes the
 * screen. The window background and night mode come from the "theme" preference, which is re-read
 * on each resume.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import renvania.musicplayer.model.SelectableItem;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityChooseFolders extends ThemedActivity {

    FolderChooserAdapter adapter;

    Intent serviceIntent;
    LinearLayout rootLayout;
    ListView listView;
    /**
     * Holds every song from the service, sorted by artist; it is only used as the source of folder
     * paths.
     */
    ArrayList<Song> artists;
    /**
     * Each item's label is a folder path without its leading character, and its selected flag
     * means the folder is ignored.
     */
    ArrayList<SelectableItem> folders;

    LayoutInflater inflater;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    SharedPreferences preferences;

    /**
     * 0 to 7 picks an entry of wallpaperIds, -1 picks the custom wallpaper file, and any other
     * value falls back to the first wallpaper.
     */
    int themeIndex = 0;
    /**
     * Theme that was in force when the activity was built; applyTheme compares it with themeIndex
     * to decide whether to recreate.
     */
    int currentTheme = 0;

    Parcelable listViewState = null;

    int[] wallpaperIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8};

    /**
     * Needs mService to be bound. If getAllSongs throws, artists stays an empty list, so folders
     * ends up empty rather than null.
     */
    public void loadFolders() {

        try {
            artists = new ArrayList<>();
            artists.addAll(mService.getAllSongs());
            Collections.sort(artists, new Comparator<Song>() {

                @Override
                public int compare(Song song, Song currentSong) {
                    String bT1 = song.getArtist().toUpperCase();
                    String bT2 = currentSong.getArtist().toUpperCase();
                    return bT1.compareTo(bT2);
                }
            });

        } catch (Exception e) {
        }


        try {
            folders = new ArrayList<>();
            String folderPath = "";
            String folderName = "";

            // Each song adds its directory only once. containsFolder scans the whole list per
            // song, comparing case-insensitively, so "Music" and "music" count as one folder. The
            // first one seen wins.
            for (int i = 0; i < artists.size(); i++) {
                folderPath = getFolderPath(artists.get(i).getPath());
                folderName = getFolderName(folderPath);
                if (!containsFolder(folderPath)) {
                    // The initial selected flag is the service's current ignore state, so earlier
                    // choices show up pre-ticked.
                    folders.add(new SelectableItem(folderPath, folderName, mService.isIgnoredFolder(folderPath)));
                }
            }

            // Final display order is case-insensitive by getValue, whatever order the songs were
            // scanned in.
            Collections.sort(folders, new Comparator<SelectableItem>() {
                @Override
                public int compare(SelectableItem lhs, SelectableItem rhs) {
                    String left = lhs.getValue().toLowerCase();
                    String right = rhs.getValue().toLowerCase();
                    return left.compareTo(right);
                }
            });

        } catch (Exception e) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // For example, a stored theme of 2 shows z_bk_3, and 8 or -5 fall through to z_bk_1.
            if (themeIndex >= 0 && themeIndex < wallpaperIds.length) {
                window.setBackgroundDrawableResource(wallpaperIds[themeIndex]);
            } else if (themeIndex == -1) {
                // Custom wallpaper lives under the app's private files dir. If the file is
                // missing, the window keeps whatever background it already had.
                File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");

                if (file.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bm));
                }

            } else {
                window.setBackgroundDrawableResource(wallpaperIds[0]);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Matches against labels, which hold paths, not display names.
     */
    boolean containsFolder(String query) {
        try {
            for (int i = 0; i < folders.size(); i++) {
                if (folders.get(i).getLabel().equalsIgnoreCase(query)) {
                    return true;
                }
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns false both for an unselected folder and for a path with no item, since findFolder's
     * null makes isSelected throw.
     */
    public boolean isFolderChecked(String folderPath) {
        try {
            return findFolder(folderPath).isSelected();
        } catch (Exception ex) {
            return false;
        }
    }

    public void backClicked(View v) {
        finish();
    }

    /**
     * Returns the first item whose label equals q ignoring case, or null when none matches or
     * folders is still null.
     */
    public SelectableItem findFolder(String q) {
        try {
            for (int i = 0; i < folders.size(); i++) {
                if (folders.get(i).getLabel().equalsIgnoreCase(q)) {
                    return folders.get(i);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Shows a non-cancelable waiting dialog, then does the save in a main-thread Runnable posted
     * 100 ms later, so the dialog is shown before the work starts. If anything throws before
     * posting, nothing is saved and the activity stays open.
     */
    public void confirmSelection() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout customView = (LinearLayout) inflater.inflate(R.layout.layout_choose_folders_waiting, null);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(customView);
            dialog.setCancelable(false);

            AlertDialog dlg = dialog.show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The whole ignore list is rebuilt from the selected flags and replaces what
                    // the service held. An empty list therefore clears every ignored folder.
                    ArrayList<String> ignoredFolders = new ArrayList<>();


                    for (int i = 0; i < folders.size(); i++) {
                        if (folders.get(i).isSelected()) {
                            ignoredFolders.add(folders.get(i).getLabel());
                        }
                    }

                    mService.saveIgnoredFolders(ignoredFolders);
                    dlg.cancel();
                    finish();
                }
            }, 100);
        } catch (Exception e) {
        }
    }

    /**
     * Row views carry a ViewHolder tag whose path must equal an item label. The checkbox is driven
     * as the inverse of the flag: after a toggle it is ticked when the folder is not ignored.
     */
    public void chooseFolderClicked(View v) {
        try {
            ViewHolder holder = (ViewHolder) v.getTag();
            String folderPath = holder.path;

            boolean selected = false;
            selected = isFolderChecked(folderPath);

            if (selected) {
                findFolder(folderPath).setSelected(false);
                CheckBox cbx = v.findViewById(R.id.checkbox);
                cbx.setChecked(true);
            } else {
                findFolder(folderPath).setSelected(true);
                CheckBox cbx = v.findViewById(R.id.checkbox);
                cbx.setChecked(false);
            }

            // Rebuilds the whole adapter so every row reflects the new flags. updateAdapter keeps
            // the scroll position.
            updateAdapter();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the first character and the file name, e.g. "/sdcard/Music/a.mp3" becomes
     * "sdcard/Music". A path with no slash makes substring throw and yields "".
     */
    public String getFolderPath(String currentPath) {
        try {
            return currentPath.substring(1, currentPath.lastIndexOf("/"));
        } catch (Exception e) {
        }
        return "";
    }

    public void updateAdapter() {

        try {
            // Scroll state is captured before the adapter is replaced and restored afterwards,
            // otherwise setAdapter would jump back to the top.
            listViewState = listView.onSaveInstanceState();
        } catch (Exception ex) {
        }

        try {
            adapter = new FolderChooserAdapter(this, folders);
            listView.setAdapter(adapter);

        } catch (Exception e) {
        }

        try {
            listView.onRestoreInstanceState(listViewState);
        } catch (Exception ex) {
        }
    }

    public void applyTheme() {
        try {
            // Re-read on every resume so a theme changed elsewhere takes effect here too.
            themeIndex = preferences.getInt("theme", 0);

            applyWindowTheme(this);

            // Only theme 3 runs in light mode; every other value forces night mode.
            if (themeIndex == 3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // Recreating only on a change avoids a recreate loop, because onResume calls this
            // again on the new instance, where the values then match.
            if (currentTheme != themeIndex) {
                currentTheme = themeIndex;
                recreate();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the text after the last slash, e.g. "sdcard/Music" gives "Music". With no slash,
     * lastIndexOf is -1, so the whole string is returned.
     */
    public String getFolderName(String currentPath) {
        try {
            return currentPath.substring(currentPath.lastIndexOf("/") + 1);
        } catch (Exception e) {
        }
        return "";
    }

    public void okClicked(View v) {
        confirmSelection();
    }

    /**
     * Back does not call super; it goes through the same save-and-finish path as OK, so leaving
     * always stores the selection.
     */
    @Override
    public void onBackPressed() {
        confirmSelection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_folders);

        rootLayout = findViewById(R.id.root);

        inflater = LayoutInflater.from(this);
        // The list is inflated without a parent and handed to the pager as its only page, so it is
        // not found through findViewById.
        listView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = findViewById(R.id.viewpager);


        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.folders)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        try {
            // Mode 0 is MODE_PRIVATE. Setting currentTheme to the stored value here stops the
            // first onResume from recreating.
            preferences = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = preferences.getInt("theme", 0);
            currentTheme = themeIndex;

        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the activity's intent so later getIntent calls see the newest one.
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyTheme();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    boolean serviceBound = false;
    MainService mService;

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From Android O on, a started background service has to be launched through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // Binding happens on each start while unbound. Folder loading waits for
            // onServiceConnected, because mService is null until then.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        } catch (Exception e) {
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceI) {

            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) serviceI;
                mService = binder.getService();
                serviceBound = true;
            } catch (Exception e) {
            }

            // Runs even if the cast failed, in which case mService is null and the list comes out
            // empty.
            loadFolders();
            updateAdapter();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps the old reference.
            serviceBound = false;
        }
    };

    @Override
    public void onStop() {
        try {
            // Unbinds on stop to balance the bind in onStart. Clearing the flag lets the next
            // onStart bind again.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }
}
