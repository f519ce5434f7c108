/*
 * Lets the user pick songs and add them to a named playlist, while a small now-playing bar stays
 * on screen. onStart starts and binds MainService. Once connected, the playlist name comes from
 * the launching intent, and reloadSongs fills the single-tab pager's list with the service's
 * filtered songs sorted by title. Row taps toggle ids in selectedIds, which is kept in list order
 * and pruned whenever the list is rebuilt; the OK button hands those ids to the service. A Timer
 * polls the service every 200 ms and, on the main thread, refreshes the play/pause icon and song
 * details, while the window background and night mode follow the "theme" preference on each
 * resume.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityAddToPlaylist extends ThemedActivity {
    /**
     * True between onServiceConnected and unbinding; onStart checks it to avoid binding twice.
     */
    boolean serviceBound = false;
    boolean pendingFlag = false;
    /**
     * Last play state shown on the button; the timer only changes the icon when the service's
     * state differs from this value.
     */
    boolean playing = false;
    /**
     * Holds -1 until the first timer tick copies the service's current id; any later change of id
     * triggers a refresh of title, artist and art.
     */
    long currentSongId = -1;
    int themeIndex = 0;
    /**
     * Theme read in onCreate; applyTheme compares the stored preference against it to decide
     * whether to recreate.
     */
    int lastTheme2 = 0;
    SharedPreferences prefs;
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    ImageView albumArtView;
    ImageView playPauseButton;
    TextView headerText;
    TextView songNameView;
    TextView artistNameView;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    LayoutInflater inflater;
    ListView songList;
    SongListAdapter2 adapter;
    MainService service;
    Intent serviceIntent;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    /**
     * Filled from the "playlist_name" intent extra once the service connects.
     */
    String playlistName = "";
    /**
     * Scroll position of the list, saved before the adapter is replaced and restored afterwards.
     */
    Parcelable listState;
    ArrayList<Song> songs;
    /**
     * Ids of the songs picked for the playlist; after each toggle it is rebuilt to follow the
     * order of songs.
     */
    ArrayList<Long> selectedIds;

    /**
     * Rebuilds the list from the service while keeping the scroll position and the still-valid
     * selection. If service is not bound yet, the call throws after songs was already replaced, so
     * the list becomes empty and pruneSelection then drops every selection.
     */
    public void reloadSongs() {
        try {
            listState = songList.onSaveInstanceState();
        } catch (Exception ignored) {

        }
        try {
            songs = new ArrayList<Song>();
            songs.addAll(service.getFilteredSongs());
            // Compares upper-cased titles so letter case does not split the order: "apple" and
            // "Banana" become "APPLE" and "BANANA" and sort in that order.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song sp1, Song sp2) {
                    return sp1.getTitle().toUpperCase().compareTo(sp2.getTitle().toUpperCase());
                }
            });
        } catch (Exception ignored) {

        }
        // Runs after songs is replaced so ids of songs no longer listed are dropped and the header
        // count matches.
        pruneSelection();
        try {
            adapter = new SongListAdapter2(ActivityAddToPlaylist.this, songs);
            songList.setAdapter(adapter);
        } catch (Exception ignored) {

        }
        try {
            // Restored after setAdapter so the new adapter opens at the same scroll position as
            // the old one.
            songList.onRestoreInstanceState(listState);
        } catch (Exception ignored) {

        }
    }

    /**
     * Built-in backgrounds, indexed by the "theme" preference values 0 to 7.
     */
    int[] backgrounds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8
    };

    /**
     * Colours the status and navigation bars and picks the window background from themeIndex: 0 to
     * 7 use backgrounds, -1 loads the saved image file, and any other value falls back to the
     * first background.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (themeIndex >= 0 && themeIndex < backgrounds.length) {
                window.setBackgroundDrawableResource(backgrounds[themeIndex]);
            } else if (themeIndex == -1) {
                // -1 selects the user's own wallpaper image
                File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                // When the file is missing, the window keeps whatever background it already had.
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else {
                window.setBackgroundDrawableResource(backgrounds[0]);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Bound in onStart; once connected, the activity reads songs and controls playback through
     * service.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
            } catch (Exception ignored) {

            }
            try {
                // Read at connect time, so a name delivered through onNewIntent is picked up on
                // the next connection.
                playlistName = getIntent().getStringExtra("playlist_name");
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
            } catch (Exception ignored) {

            }
            // reloadSongs needs service, so the list is only filled once the connection exists.
            reloadSongs();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Called from onResume. Only theme 3 selects MODE_NIGHT_NO; every other value selects night
     * mode. When the stored theme differs from lastTheme2, e.g. 2 read at creation and 5 now
     * stored, the activity is recreated so the new mode and background take effect.
     */
    public void applyTheme() {
        try {
            themeIndex = prefs.getInt("theme", 0);
            applyWindowTheme(this);
            if (themeIndex == 3)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            if (lastTheme2 != themeIndex) {
                lastTheme2 = themeIndex;
                recreate();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_playlist);
        rootLayout = findViewById(R.id.root);
        headerLayout = findViewById(R.id.header);
        bottomLayout = findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // Inflated without a parent and handed to the pager as its only page, titled with the
        // songs string.
        songList = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{songList});
        viewPager.setAdapter(pagerAdapter);
        try {
            prefs = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            themeIndex = prefs.getInt("theme", 0);
            lastTheme2 = themeIndex;
        } catch (Exception ignored) {

        }
        try {
            // Must exist before onServiceConnected reads its size for the header.
            selectedIds = new ArrayList<Long>();
        } catch (Exception ignored) {

        }
        albumArtView = findViewById(R.id.album_art);
        headerText = findViewById(R.id.header_txt);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseButton = findViewById(R.id.play_pause);
        timer = new Timer();
        handler = new Handler();
        // Runs on the Timer's own thread, so all view work is posted to handler, which was created
        // on the main thread in this method.
        updateTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing)
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                else
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                            }
                        } catch (Exception ignored) {

                        }
                        try {
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                // Title, artist and art are refreshed only when the song id
                                // changes, not on every 200 ms tick.
                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                InputStream in;
                                Bitmap artwork;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes at half width and height, a quarter of the pixels, to
                                // keep the thumbnail small.
                                options.inSampleSize = 2;
                                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                try {
                                    in = res.openInputStream(albumArtUri);
                                    artwork = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                    // A missing or unreadable image leaves artwork null, which
                                    // selects the default album art below.
                                    artwork = null;
                                }
                                if (artwork == null)
                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                else
                                    albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(artwork, getApplicationContext()));
                                // Redraws the rows after the current song changes.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then one every 200 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Stops the polling so no more updates are posted after the activity is gone.
            timer.cancel();
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent so later getIntent calls, such as reading playlist_name
            // on connect, see the new extras.
            setIntent(intent);
        } catch (Exception ignored) {

        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The theme is applied before super.onResume and may recreate the activity.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From Android O on, the service is started through startForegroundService; starting
            // it as well as binding keeps it running after onStop unbinds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // Skipped when already bound so connections are not doubled.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                // Released on each stop; onStart binds again and onServiceConnected reloads the
                // list.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ignored) {

        }
        super.onStop();
    }

    public void backClicked(View view) {
        close();
    }

    public void okClicked(View view) {
        savePlaylist();
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextSong();
        } catch (Exception ignored) {

        }
    }

    /**
     * Flips the flag and icon before calling the service, so the next timer tick finds both states
     * equal and leaves the icon alone.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (playing) {
                playing = false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();

            } else {
                playing = true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        } catch (Exception ignored) {

        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipPrevious();
        } catch (Exception ignored) {

        }
    }

    /**
     * Adds selectedIds to playlistName through the service and closes only when at least one song
     * is picked. An empty selection shows a toast, and any exception shows its message while the
     * screen stays open.
     */
    public void savePlaylist() {
        try {
            if (selectedIds.size() > 0) {
                service.addAllToPlaylist(playlistName, selectedIds);
                close();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * The row's ViewHolder tag carries the song id. A tap toggles that id in selectedIds and swaps
     * the row background between the selected and unselected colours, then the header count is
     * rewritten.
     */
    public void songClicked(View view) {
        try {
            if (isSelected(((ViewHolder) view.getTag()).songId)) {
                selectedIds.remove(((ViewHolder) view.getTag()).songId);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedIds.add(((ViewHolder) view.getTag()).songId);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
            }
            // Puts the selection back into list order after each toggle.
            updateSelectedIds();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
        } catch (Exception ignored) {

        }
    }

    /**
     * Rebuilds selectedIds from songs in list order, keeping only selected songs. Example: with
     * songs ordered by title as ids 1, 2, 3 and picks made as 3 then 1, the list becomes 1, 3. Ids
     * that are not in songs are dropped as well.
     */
    public void updateSelectedIds() {
        try {
            ArrayList<Long> songIds = new ArrayList<Long>();
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getId())) {
                    songIds.add(songs.get(i).getId());
                }
            }
            selectedIds.clear();
            selectedIds.addAll(songIds);
        } catch (Exception ignored) {

        }
    }

    // drops selected ids whose songs are no longer in the list
    public void pruneSelection() {
        try {
            // Removes by index while scanning; i is stepped back after each removal so the element
            // that moves into slot i is checked too.
            for (int i = 0; i < selectedIds.size(); i++) {
                if (!containsSong(selectedIds.get(i))) {
                    selectedIds.remove(i);
                    i--;
                }
            }
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
        } catch (Exception ignored) {

        }
    }

    /**
     * Linear scan of songs; returns false when songs is null or the id is absent.
     */
    public boolean containsSong(long songId) {
        try {
            for (int i = 0; i < songs.size(); i++) {
                if (songId == songs.get(i).getId()) {
                    return true;
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    public boolean isSelected(long songId) {
        return selectedIds.contains(songId);
    }

    public void openPlayer() {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // Brings an existing player activity to the front instead of stacking another one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }
            startActivity(i);
        } catch (Exception ignored) {

        }
    }

    public boolean isCurrentSong(long songId) {
        return songId == currentSongId;
    }

    @Override
    public void onBackPressed() {
        close();
    }

    public void close() {
        finish();
    }

    /**
     * Treats the menu button's parent as the row, so a tap there toggles the song like a row tap;
     * that parent must carry the ViewHolder tag.
     */
    public void openSongMenu(View view) {
        songClicked(((View) view.getParent()));
    }

    /**
     * Shows the add-to-playlist popup menu; its listener acts on no item and returns false for
     * each.
     */
    public void menuButtonClicked(final View view) {
        try {
            PopupMenu popup = new PopupMenu(ActivityAddToPlaylist.this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_add_to_playlist, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        item.getItemId();
                    } catch (Exception ignored) {

                    }
                    return false;
                }
            });
        } catch (Exception ignored) {

        }
    }
}
