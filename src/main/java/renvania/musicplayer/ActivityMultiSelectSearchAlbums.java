/*
 * Shows the albums that match a search query in a grid, where the user taps albums to build a
 * multi-selection and then acts on every song of the chosen albums: play, shuffle, queue, add to a
 * playlist, merge tags, share or delete. Data comes from the bound MainService. Once it connects,
 * loadAlbums groups the service's filtered songs into albums, filters them against the query,
 * prunes the selection and rebuilds the grid adapter. selectedAlbums and selectedSongIds change
 * together, and reselectVisibleAlbums rebuilds both in grid order. A timer polls the service five
 * times a second for the now-playing bar, and most actions end in returnToSearch, which reopens
 * ActivitySearch at the grid's scroll position and finishes this screen.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongGroup;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

/**
 * Every service call is wrapped in try/catch, so a call made before the service is bound fails
 * silently instead of crashing the screen.
 */
public class ActivityMultiSelectSearchAlbums extends ThemedActivity {
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    TextView headerText;
    GridView gridView;
    /**
     * Scroll state captured at the start of loadAlbums and restored once the new adapter is set,
     * so rebuilding the list keeps the user's place.
     */
    Parcelable gridState;
    AlbumAdapter adapter;
    ImageView playPauseButton;
    ImageView albumArt;
    TextView songNameText;
    TextView artistNameText;
    MainService service;
    Intent serviceIntent;
    boolean serviceBound = false;
    /**
     * The service's filtered songs, sorted by upper-cased title; grouping walks this order, so
     * each album's songs are added alphabetically.
     */
    ArrayList<Song> songs;
    /**
     * One Album per case-insensitive album name and artist pair, built from songs and sorted by
     * upper-cased name.
     */
    ArrayList<Album> allAlbums;
    /**
     * Subset of allAlbums whose name or artist matches searchQuery; it backs the grid, and
     * selections are only kept for albums in it.
     */
    ArrayList<Album> filteredAlbums;
    /**
     * Album objects taken from filteredAlbums; after reselectVisibleAlbums they follow grid order
     * rather than tap order.
     */
    ArrayList<Album> selectedAlbums;
    /**
     * Song IDs of all selected albums, appended per album by selectAlbum; its order becomes the
     * queue order for the play and queue actions.
     */
    ArrayList<Long> selectedSongIds;
    /**
     * Copy of the IDs handed to the system delete request, kept so onActivityResult can still
     * remove them from the queue once the user confirms.
     */
    ArrayList<Long> pendingDeleteIds;
    /**
     * Set only by toggleSelectAll; single taps do not change it, so the menu title can disagree
     * with the real selection after manual taps.
     */
    boolean allSelected = false;
    /**
     * Cached copies of the service's play state and current song ID; the timer task updates the UI
     * only when the service's values differ from these.
     */
    boolean playing = false;
    long currentSongId = -1;
    int themeIndex = 0;
    /**
     * Theme index in force when this activity was created; refreshTheme compares against it to
     * decide whether to recreate.
     */
    int lastTheme13 = 0;
    SharedPreferences prefs;
    /**
     * Query text from the launching intent's "search_query" extra; it is replaced each time the
     * service connects.
     */
    String searchQuery = "";
    LayoutInflater inflater;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    /**
     * Background drawables indexed by the saved theme value, so theme 0 selects z_bk_1 and theme 7
     * selects z_bk_8.
     */
    int[] wallpapers = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8};

    /**
     * Binding callback. The album list is built here, not in onCreate, because loading needs the
     * service's song data.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            MainService.LocalBinder localBinder;
            try {
                // If the binder is not a MainService.LocalBinder, the cast throws, the exception
                // is swallowed and serviceBound stays false.
                localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
            } catch (Exception e) {
            }
            try {
                // getIntent returns the latest intent thanks to onNewIntent, so a search reopened
                // through REORDER_TO_FRONT brings its new query here.
                searchQuery = getIntent().getStringExtra("search_query");
            }catch (Exception e){}
            loadAlbums();
            try {
                // tmp1 to tmp4 are one-shot extras. Removing them stops a later rebind (onStop
                // unbinds, onStart binds again) from restoring the position twice or adding the
                // same album to the selection a second time.
                int one = getIntent().getIntExtra("tmp1", -1);
                int two = getIntent().getIntExtra("tmp2", -1);
                String three = getIntent().getStringExtra("tmp3");
                String four = getIntent().getStringExtra("tmp4");
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");
                getIntent().removeExtra("tmp4");
                // Only the first visible position from tmp1 is applied; tmp2 is just checked
                // against -1.
                if (one != -1 && two != -1){
                    gridView.setSelection(one);
                }
                // Preselects the album whose name and artist arrived in tmp3 and tmp4, so the
                // screen opens with that album already chosen.
                if (three != null && four != null){
                    selectAlbum(three,four);
                    adapter.notifyDataSetChanged();
                    headerText.setText(String.format(Locale.getDefault(),
                            getString(R.string.this_many_selected), selectedAlbums.size()));
                }
            } catch (Exception e) {}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called only when the service process dies unexpectedly; the stale service reference
            // is kept, and later calls on it are caught.
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The grid is inflated on its own and shown as the single page of the ViewPager, titled
        // with the albums string.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_search_albums);
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);
        gridView = (GridView) inflater.inflate(R.layout.gridview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.albums)},
                new View[]{gridView});
        viewPager.setAdapter(pagerAdapter);
        try {
            // Theme is read once here to seed lastTheme13; refreshTheme reads it again on every
            // resume.
            prefs = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            themeIndex = prefs.getInt("theme", 0);
            lastTheme13 = themeIndex;
        } catch (Exception e) {}
        try {
            // Selection lists are created once per activity instance, so selections survive the
            // service rebinding between onStop and onStart.
            selectedSongIds = new ArrayList<Long>();
            selectedAlbums = new ArrayList<Album>();
        } catch (Exception e) {
        }
        albumArt = (ImageView) findViewById(R.id.album_art);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        timer = new Timer();
        handler = new Handler();
        // TimerTask runs on the timer's background thread, so all view work is posted to the
        // Handler made here on the UI thread.
        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Before the service is bound, service is null and this throws; the
                            // catch makes each tick a no-op until the binding completes.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // Title, artist and artwork are refreshed only when the song ID
                            // changes, so the artwork is not decoded again on every 200 ms tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameText.setText(service.getTitle());
                                artistNameText.setText(service.getArtist());
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                Bitmap artwork = null;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 2 decodes at half width and half height, so a
                                // 1000x1000 cover loads as 500x500 with a quarter of the pixels.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    artwork = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                }
                                if (artwork == null) {
                                    // A missing or unreadable artwork entry leaves artwork null
                                    // and shows the bundled placeholder instead.
                                    albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArt.setImageDrawable(BitmapUtils.toRoundedDrawable(artwork, getApplicationContext()));
                                }
                                // Asks the grid to rebind its item views after a song change.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms, which is five polls a second until onDestroy
        // cancels the timer.
        timer.schedule(updateTask, 100L, 200L);
    }

    /**
     * The service is started as well as bound, so it keeps running after this activity unbinds in
     * onStop; on API 26 and up it must be started as a foreground service.
     */
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // Skips a second bind when the connection from an earlier onStart is still active.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replacing the stored intent lets the next onServiceConnected read the extras of an intent
     * that reused this instance.
     */
    protected void onNewIntent (Intent intent){
        try {
            setIntent(intent);
        }catch (Exception e){}
        super.onNewIntent(intent);
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        // Unbinding here while the timer keeps running is harmless, since the timer's service
        // calls are all inside try/catch.
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

    public void onResume() {
        // Theme is reapplied before super.onResume so a theme changed on another screen shows, or
        // triggers recreate, as soon as this screen returns.
        refreshTheme();
        super.onResume();
    }

    public void onDestroy() {
        try {
            // Stops the polling timer; without this it would keep posting UI updates to a
            // destroyed activity.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Normalizes text for fuzzy matching by applying the replacements one after another, so order
     * matters. Example: "shaadi" becomes "shadi" through "aa" to "a", then "sadi" through "sh" to
     * "s". Also, "aai" turns into "ai" and then into "e". A null input makes the first replace
     * throw, and null is returned.
     */
    public String normalizeSearchText(String str) {
        try {
            str = str.replace("-", " ");
            str = str.replace("_", " ");
            str = str.replace(".", " ");
            // Later rules see the output of earlier ones, so a pair created by one rule can be
            // rewritten by a following rule.
            str = str.replace("au", "o");
            str = str.replace("aa", "a");
            str = str.replace("ee", "i");
            str = str.replace("oo", "u");
            str = str.replace("ai", "e");
            str = str.replace("sh", "s");
            str = str.replace("q", "k");
            str = str.replace("gh", "g");
            str = str.replace("z", "j");
            str = str.replace("ph", "f");
            str = str.replace("chh", "ch");
            str = str.replace("kkh", "kh");
            str = str.replace("in'", "ing");
            str = str.trim();
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Rebuilds everything the grid shows from the service: grouping, sorting, filtering, pruning
     * the selection and then installing a new adapter. Each stage has its own try block, so a
     * stage that fails leaves its list empty or partial while the later stages still run.
     */
    public void loadAlbums() {
        try {
            gridState = gridView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            songs = new ArrayList<Song>();
            // If the service is still null this throws after songs was already reset, so songs
            // stays empty and the grid shows no albums.
            songs.addAll(service.getFilteredSongs());
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song one, Song two) {
                    return one.getTitle().toUpperCase().compareTo(two.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {
        }
        try {
            allAlbums = new ArrayList<Album>();
            for (int i = 0; i < songs.size(); i++) {
                // findAllAlbum matches name and artist ignoring case, so "Abbey Road" by "Beatles"
                // and "abbey road" by "beatles" end up in one Album, which keeps the ID and
                // spelling of the first song seen.
                if (findAllAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist()) != null) {
                    findAllAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist()).addSong(songs.get(i));
                } else {
                    Album a = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
                    a.addSong(songs.get(i));
                    allAlbums.add(a);
                }
            }
            Collections.sort(allAlbums, new Comparator<Album>() {
                @Override
                public int compare(Album one, Album two) {
                    return one.getName().toUpperCase().compareTo(two.getName().toUpperCase());
                }
            });
        } catch (Exception e) {
        }
        try {
            filteredAlbums = new ArrayList<Album>();
            for (int a = 0; a < allAlbums.size(); a++) {
                // An empty query is contained in every string, so every album passes. If the
                // "search_query" extra was absent, searchQuery is null, the first comparison
                // throws and filteredAlbums stays empty.
                if (allAlbums.get(a).getName().toLowerCase().contains(searchQuery.toLowerCase()) ||
                        normalizeSearchText(allAlbums.get(a).getName().toLowerCase()).contains(
                                normalizeSearchText(searchQuery.toLowerCase()))) {
                    filteredAlbums.add(allAlbums.get(a));
                } else if (allAlbums.get(a).getArtist().toLowerCase().contains(searchQuery.toLowerCase()) ||
                        normalizeSearchText(allAlbums.get(a).getArtist().toLowerCase()).contains(
                                normalizeSearchText(searchQuery.toLowerCase()))) {
                    if (!containsFilteredAlbum(allAlbums.get(a).getName(), allAlbums.get(a).getArtist())) {
                        filteredAlbums.add(allAlbums.get(a));
                    }
                }
            }
        } catch (Exception e) {
        }
        // Pruning has to run after filteredAlbums is rebuilt, because it drops selections that are
        // no longer in the filtered list.
        pruneSelection();
        try {
            adapter = new AlbumAdapter(this, filteredAlbums);
            gridView.setAdapter(adapter);
        } catch (Exception e) {
        }
        try {
            gridView.onRestoreInstanceState(gridState);
        } catch (Exception e) {
        }
    }

    /**
     * Exact, case-sensitive match on album name and artist against filteredAlbums.
     */
    public boolean containsFilteredAlbum(String albumName, String artistName) {
        for (int a = 0; a < filteredAlbums.size(); a++) {
            if (filteredAlbums.get(a).getName().equals(albumName) &&
                    filteredAlbums.get(a).getArtist().equals(artistName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan with case-insensitive matching; returns null when there is no album yet, which
     * tells loadAlbums to create one.
     */
    public Album findAllAlbum(String albumName, String artistName) {
        for (int a = 0; a < allAlbums.size(); a++) {
            if (albumName.equalsIgnoreCase(allAlbums.get(a).getName()) &&
                    artistName.equalsIgnoreCase(allAlbums.get(a).getArtist())) {
                return allAlbums.get(a);
            }
        }
        return null;
    }

    /**
     * Toggles the tapped album. The album's name and artist come from the ViewHolder stored as the
     * item view's tag. The selector background is set right away, without waiting for the adapter
     * to rebind.
     */
    public void albumClicked(View v) {
        try {
            String albumName = ((ViewHolder) v.getTag()).title;
            String artistName = ((ViewHolder) v.getTag()).artist;
            if (isAlbumSelected(albumName, artistName)) {
                deselectAlbum(albumName, artistName);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectAlbum(albumName, artistName);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor2);
            }
            // Rebuilding puts the selection back into grid order and removes duplicate song IDs
            // before the header count is shown.
            reselectVisibleAlbums();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            // Removing the last selected album leaves multi-select and goes back to the search
            // screen.
            if (selectedAlbums.size() == 0) {
                returnToSearch();
            }
        } catch (Exception e) {
        }
    }

    public void menuButtonClicked(View v) {
        try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_multi_select_albums, popup.getMenu());
            // The first menu item is the select-all toggle, and its title follows allSelected.
            if (allSelected) {
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
            } else {
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelected();
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedNext();
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedToQueue();
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedItems(v);
                        } else if (item.getItemId() == R.id.merge_selected) {
                            mergeSelected();
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelected();
                        } else if (item.getItemId() == R.id.delete_selected) {
                            deleteSelected();
                        }
                    } catch (Exception e) {
                    }
                    // Returning false lets the popup close normally after any item is chosen.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void backClicked(View v) {
        returnToSearch();
    }

    /**
     * Either clears the whole selection and returns to search, or selects every album in the
     * filtered list. Both lists are cleared first, so no song ID is added twice.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedAlbums.clear();
                selectedSongIds.clear();
                allSelected = false;
                // returnToSearch finishes the activity, but the method continues, so the header is
                // still updated below.
                returnToSearch();
            } else {
                selectedAlbums.clear();
                selectedSongIds.clear();
                for (int a = 0; a < filteredAlbums.size(); a++) {
                    selectAlbum(filteredAlbums.get(a).getName(), filteredAlbums.get(a).getArtist());
                }
                reselectVisibleAlbums();
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception e) {
        }
    }

    /**
     * Case-insensitive membership test against filteredAlbums; any exception counts as not found.
     */
    public boolean isInFilteredList(String name, String artist) {
        try {
            for (int i = 0; i < filteredAlbums.size(); i++) {
                if (filteredAlbums.get(i).getName().equalsIgnoreCase(name) &&
                        filteredAlbums.get(i).getArtist().equalsIgnoreCase(artist)) {
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Adds the filtered-list instance of the album, or null if it is absent, and appends all of
     * the album's song IDs as the service reports them. Calling it twice for the same album adds
     * the album and its song IDs a second time.
     */
    public void selectAlbum(String name, String artist) {
        selectedAlbums.add(findFilteredAlbum(name, artist));
        selectedSongIds.addAll(service.getSongIdList(service.getAlbumSongs(name, artist)));
    }

    public void deselectAlbum(String name, String artist) {
        selectedAlbums.remove(findSelectedAlbum(name, artist));
        // removeAll drops every copy of each song ID, so duplicates left by double selection are
        // removed as well.
        selectedSongIds.removeAll(service.getSongIdList(service.getAlbumSongs(name, artist)));
    }

    /**
     * Deselects every album no longer in filteredAlbums. The index moves on only when an album is
     * kept, because deselectAlbum shrinks the list. Example: with [A, B] where A is filtered out,
     * a stays 0 while A is removed, then B is kept and a becomes 1, ending the loop.
     */
    public void pruneSelection() {
        try {
            int a = 0;
            while (a < selectedAlbums.size()) {
                if (!isInFilteredList(selectedAlbums.get(a).getName(), selectedAlbums.get(a).getArtist())) {
                    deselectAlbum(selectedAlbums.get(a).getName(), selectedAlbums.get(a).getArtist());
                } else {
                    a++;
                }
            }
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception e) {
        }
    }

    /**
     * Case-insensitive lookup in filteredAlbums; null when nothing matches.
     */
    public Album findFilteredAlbum(String albumName, String artistName) {
        for (int a = 0; a < filteredAlbums.size(); a++) {
            if (filteredAlbums.get(a).getName().equalsIgnoreCase(albumName) &&
                    filteredAlbums.get(a).getArtist().equalsIgnoreCase(artistName)) {
                return filteredAlbums.get(a);
            }
        }
        return null;
    }

    /**
     * Case-insensitive lookup in selectedAlbums; isAlbumSelected is built on it.
     */
    public Album findSelectedAlbum(String albumName, String artistName) {
        for (int a = 0; a < selectedAlbums.size(); a++) {
            if (selectedAlbums.get(a).getName().equalsIgnoreCase(albumName) &&
                    selectedAlbums.get(a).getArtist().equalsIgnoreCase(artistName)) {
                return selectedAlbums.get(a);
            }
        }
        return null;
    }

    public boolean isAlbumSelected(String albumName, String artistName) {
        return findSelectedAlbum(albumName, artistName) != null;
    }

    /**
     * Reopens ActivitySearch, passing the grid's first visible position in tmp1 and that row's top
     * offset in tmp2, plus a tag naming this screen. With an empty grid, getChildAt(0) is null, so
     * no intent is started, but finish still runs in every case.
     */
    public void returnToSearch() {
        try {
            int a = gridView.getFirstVisiblePosition();
            int b = gridView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.putExtra("tmp1", a);
                intent.putExtra("tmp2", b);
                intent.putExtra("intent_extra", "multiselect_search_albums");
                // REORDER_TO_FRONT brings an existing search activity forward instead of stacking
                // a new one, and that activity receives the extras through onNewIntent.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * Collects, in filteredAlbums order, the albums that are currently selected, then clears both
     * lists and selects them again. This leaves one entry per album and song IDs grouped in grid
     * order, whatever order the taps came in.
     */
    public void reselectVisibleAlbums() {
        try {
            ArrayList<Album> a = new ArrayList<Album>();
            for (int b = 0; b < filteredAlbums.size(); b++) {
                if (findSelectedAlbum(filteredAlbums.get(b).getName(), filteredAlbums.get(b).getArtist()) != null) {
                    a.add(filteredAlbums.get(b));
                }
            }
            selectedAlbums.clear();
            selectedSongIds.clear();
            for (int c = 0; c < a.size(); c++) {
                selectAlbum(a.get(c).getName(), a.get(c).getArtist());
            }
        } catch (Exception e) {}
    }

    public void openAlbumMenu(View v) {
        // The menu button sits three levels below the item's root view, which carries the
        // ViewHolder tag and the selector, so tapping it acts like tapping the album.
        View p = (View) v.getParent().getParent().getParent();
        albumClicked(p);
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {}
    }

    public void prevButtonClicked(View v) {
        try {
            service.skipPrevious();
        }catch (Exception e){}
    }
    public void nextButtonClicked(View v) {
        try {
            service.playNextSong();
        }catch (Exception e){}
    }

    /**
     * Tapping the now-playing bar opens the full player screen.
     */
    public void bottomClicked(View v) {
        openPlayer();
    }

    public void queueClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {}
    }

    public void playPauseButtonClicked(View v) {
        try {
            // The icon and flag are flipped before the service call so the button responds at
            // once; the next timer tick then syncs them with the service.
            if (playing) {
                playing = false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();
            } else {
                playing = true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        }catch (Exception e){}
    }

    /**
     * Starts a random song from the selection and makes the selection the queue, with repeat mode
     * set to 3. With 10 selected IDs, nextInt(10) picks an index from 0 to 9.
     */
    public void shuffleButtonClicked(View v){
        try {
            if (selectedAlbums.size() > 0) {
                // The service takes a primitive array, so the boxed IDs are copied one by one.
                long[] songIds = new long[selectedSongIds.size()];
                for (int a = 0; a < selectedSongIds.size(); a++) {
                    songIds[a] = selectedSongIds.get(a);
                }
                Random random = new Random();
                long idToPlay = selectedSongIds.get(
                        random.nextInt(selectedSongIds.size()));
                // The song is started before the queue is replaced, the same order playSelected
                // uses.
                service.playSong(idToPlay);
                service.replaceQueue(songIds);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){}
    }

    /**
     * Plays the selection in grid order from its first song, which is the first song of the first
     * selected album, and replaces the queue with it. The toast uses the application context, so
     * it still shows after returnToSearch finishes this activity.
     */
    public void playSelected() {
        try {
            if (selectedAlbums.size() > 0) {
                long[] songIds = new long[selectedSongIds.size()];
                for (int a = 0; a < selectedSongIds.size(); a++) {
                    songIds[a] = selectedSongIds.get(a);
                }
                service.playSong(songIds[0]);
                service.replaceQueue(songIds);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToSearch();
                Toast.makeText(getApplicationContext(), getResources().getString(
                        R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inserts the selected songs to play right after the current one and leaves the rest of the
     * queue alone.
     */
    public void playSelectedNext() {
        try {
            if (selectedAlbums.size() > 0) {
                long[] songIds = new long[selectedSongIds.size()];
                for (int a = 0; a < selectedSongIds.size(); a++) {
                    songIds[a] = selectedSongIds.get(a);
                }
                service.addToQueueNext(songIds);
                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends the selected songs to the end of the current queue.
     */
    public void addSelectedToQueue() {
        try {
            if (selectedAlbums.size() > 0) {
                long[] songIds = new long[selectedSongIds.size()];
                for (int a = 0; a < selectedSongIds.size(); a++) {
                    songIds[a] = selectedSongIds.get(a);
                }
                service.addToQueueLast(songIds);
                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a popup from the add-to-playlist menu and adds one item per playlist from the
     * service. Each playlist's index in getPlaylists serves as its item ID, so the click handler
     * can use the ID directly as an index.
     */
    public void openPlaylistChooserSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                PopupMenu popup = new PopupMenu(this, v);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try {
                    for (int a = 0; a < service.getPlaylists().size(); a++) {
                        popup.getMenu().add(1, a, a + 1, getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(a).getPath());
                    }
                } catch (Exception e) {
                }
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                // Any item other than make_playlist is a playlist entry, whose ID
                                // is its position in service.getPlaylists().
                                addSelectedToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds every selected song ID to the playlist at pos, by that playlist's path; an index out of
     * range throws and is swallowed, and the screen stays open.
     */
    public void addSelectedToPlaylist(int pos) {
        try {
            SongGroup playlist = service.getPlaylists().get(pos);
            service.addAllToPlaylist(playlist.getPath(), selectedSongIds);
            returnToSearch();
        } catch (Exception e) {
        }
    }

    public void showCreatePlaylistDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);
            AlertDialog.Builder alerBuilder = new AlertDialog.Builder(this);
            alerBuilder.setView(dialogView);
            alerBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The name is trimmed, so a name of only spaces counts as empty and is
                    // rejected with a toast. The dialog closes in both cases.
                    String text = editText.getText().toString().trim();
                    if (!text.isEmpty()) {
                        service.createPlaylistWithSongs(selectedSongIds, text);
                        returnToSearch();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alerBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alerBuilder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Checks the song IDs rather than the album list. It hands the IDs to the service through
     * setQueueSongs and opens the tag editor in merge_albums mode. finish only takes effect after
     * this method returns, so both startActivity calls go through and the editor opens above the
     * search screen.
     */
    public void mergeSelected() {
        try {
            if (selectedSongIds.size() > 0) {
                returnToSearch();
                service.setQueueSongs(selectedSongIds);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "merge_albums");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void shareSelected() {
        try {
            if (selectedAlbums.size() > 0) {
                returnToSearch();
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int a = 0; a < selectedSongIds.size(); a++) {
                    uris.add(ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(a)));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void deleteSelected() {
        try {
            if (selectedAlbums.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
                return;
            }
            // From Android 11 (API R) on, deletion goes through the system's own consent dialog;
            // older versions use this app's confirmation dialog and delete task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestDeleteSongs();
            } else {
                showDeleteConfirm();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds MediaStore URIs for every selected song and launches the system delete request. The
     * outcome arrives in onActivityResult under request code 1236.
     */
    private void requestDeleteSongs() {
        pendingDeleteIds = new ArrayList<Long>();
        pendingDeleteIds.addAll(selectedSongIds);
        ArrayList<Uri> tempList = new ArrayList<Uri>();
        for (int a = 0; a < selectedSongIds.size(); a++) {
            tempList.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(a)));
        }
        // subList over the full range yields a List view of every URI, the type
        // createDeleteRequest takes.
        List<Uri> uriList = tempList.subList(0, tempList.size());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uriList);
            try {
                startIntentSenderForResult(pi.getIntentSender(), 1236,
                        null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    public void showDeleteConfirm() {
        try {
            if (selectedSongIds.size() > 0) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.delete_songs));
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Passes the live selectedSongIds list itself rather than a copy.
                        deleteSongs(selectedSongIds);
                    }
                });
                alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a waiting dialog the user cannot cancel. It gathers each song's file path through
     * service.findSong along with its MediaStore URI, and hands the IDs, URIs, paths, a UI-thread
     * Handler and the dialog to ActivityMultiSelectSearchAlbumsDeleteTask, started with start().
     * This method does not dismiss the dialog itself.
     */
    public void deleteSongs(final ArrayList<Long> songIds) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout deleteItem = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(deleteItem);
        builder.setCancelable(false);
        final AlertDialog deleteDialog = builder.show();
        final ArrayList<String> filePaths = new ArrayList<String>();
        final ArrayList<Uri> tempDeleteUris = new ArrayList<Uri>();
        for (int a = 0; a < songIds.size(); a++) {
            // findSong must return a song for every ID; a null result would throw here after the
            // dialog is already showing.
            filePaths.add(service.findSong(songIds.get(a)).getPath());
            tempDeleteUris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(a)));
        }
        final Handler handler = new Handler();
        new ActivityMultiSelectSearchAlbumsDeleteTask(this, this, songIds, tempDeleteUris, filePaths, "null",
                filePaths, handler, deleteDialog).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a confirmed result for the delete request is handled. On cancel, pendingDeleteIds
        // and the selection stay as they were and the screen stays open.
        if (requestCode == 1236 && resultCode == RESULT_OK) {
            try {
                // The library is reloaded first so the removed files disappear from the service's
                // song lists; then the deleted IDs are removed from the play queue.
                service.loadLibrary();
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                returnToSearch();
                Toast.makeText(getApplicationContext(),
                        getString(R.string.deleted_successfully),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    // Refresh with current theme
    public void refreshTheme() {
        // If prefs is null because reading it failed in onCreate, this throws and no theme change
        // is applied.
        try {
            themeIndex = prefs.getInt("theme", 0);
            applyTheme(this);
            // Theme 3 sets night mode off and every other value sets it on.
            if (themeIndex == 3) {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES);
            }
            // Recreate only when the theme really changed. The new instance sets lastTheme13 from
            // the same preference in onCreate, so its own onResume does not recreate again.
            if (lastTheme13 != themeIndex) {
                lastTheme13 = themeIndex;
                recreate();
            }
        } catch (Exception e) {
        }
    }

    // Applies current theme settings
    public void applyTheme(Activity activity) {
        // Colors the status and navigation bars, then picks the window background from the theme
        // index. Example: theme 3 uses wallpapers[3], which is z_bk_4.
        try {
            final Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Indexes 0 to 7 pick a bundled wallpaper, -1 means a custom image and any other value
            // falls back to the first wallpaper.
            if ((themeIndex >= 0) && (themeIndex < wallpapers.length)) {
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            } else if (themeIndex == -1) {
                // The custom wallpaper is read from a fixed file in the app's private files
                // directory. If the file is missing, the previous background is left in place.
                File imgFile = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                if (imgFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    Drawable d = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(d);
                }
            } else {
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Back leaves through returnToSearch, so the search screen gets the scroll position instead of
     * the default back behaviour.
     */
    public void onBackPressed() {
        returnToSearch();
    }
}
