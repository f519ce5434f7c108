/*
 * Shows every playlist as a selectable list and lets the user pick several, then play, shuffle,
 * queue, share or delete them together through the bound MainService. The service is bound in
 * onStart. When it connects, onServiceConnected loads the sorted playlists, restores the scroll
 * position and preselects a playlist named in the launching intent's extras. The selection lives
 * in two parallel lists, the chosen SongGroup objects and the song ids they contribute, which
 * selectPlaylist, deselectPlaylist and rebuildSelection keep in step. A timer polls the service
 * every 200 ms to refresh the bottom player bar, and each exit path calls returnToMain, which
 * passes the list's scroll position back to ActivityMain and finishes.
 */
package renvania.musicplayer;

import android.app.Activity;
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
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.SongGroup;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelectPlaylists extends ThemedActivity {
    SharedPreferences settings;

    /**
     * Every playlist from the service, copied and sorted by upper-cased path in reloadPlaylists;
     * it stays null until the service first connects.
     */
    ArrayList<SongGroup> allPlaylists;
    /**
     * Chosen playlists; after rebuildSelection they follow the same order as allPlaylists rather
     * than click order.
     */
    ArrayList<SongGroup> selectedPlaylists;
    /**
     * Song ids of all chosen playlists, concatenated in selection order; a song that belongs to
     * two chosen playlists appears twice.
     */
    ArrayList<Long> selectedSongIds;
    /**
     * Set only by toggleSelectAll; it decides whether the first popup menu item offers select all
     * or deselect all.
     */
    boolean allSelected = false;

    LinearLayout root;
    LinearLayout header;
    LinearLayout bottom;

    TextView headerText;

    ListView listView;
    PlaylistMenuAdapter listAdapter;

    ImageView playPauseButton;
    ImageView albumArt;
    TextView songNameText;
    TextView artistNameText;
    /**
     * Play state currently shown on the button; the timer compares it with the service so the icon
     * is reset only when the state changes.
     */
    boolean isPlaying = false;
    /**
     * Starts at -1 so that the first timer tick after binding differs from any real id and loads
     * the title, artist and art.
     */
    long lastSongId = -1;

    TabPagerAdapter pagerAdapter;
    ViewPager viewPager;
    LayoutInflater inflater;

    ArrayList<Long> deletePendingIds;

    /**
     * Scroll state captured before reloadPlaylists replaces the adapter and restored after the new
     * adapter is set.
     */
    Parcelable savedListState;

    boolean serviceBound = false;
    MainService service;
    Intent serviceIntent;
    Timer timer;
    Handler handler;
    TimerTask updateTask;

    // application theme
    int themeIndex = 0;
    /**
     * Theme index this instance's layout was built with; applyTheme compares it with the stored
     * setting to decide whether to recreate.
     */
    int appliedTheme = 0;

    /**
     * Background drawables indexed by themeIndex; applyWallpaper uses the first one for any
     * out-of-range index other than -1.
     */
    int[] wallpapers = {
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
     * Builds the single-page pager around an inflated list, reads the stored theme, creates empty
     * selections and starts the bottom-bar timer; the playlists themselves load later, in
     * onServiceConnected, because they come from the service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playlists);

        root = (LinearLayout) findViewById(R.id.root);
        header = (LinearLayout) findViewById(R.id.header);
        bottom = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        // The list is inflated without a parent and given to TabPagerAdapter as the only page,
        // titled with the playlists string.
        listView = (ListView) inflater.inflate(R.layout.listview_2, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.playlists)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        // load applied theme index
        try {
            // Preference file opened with mode 0; appliedTheme starts equal to themeIndex, so
            // applyTheme in onResume recreates only after the setting changes.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
            appliedTheme = themeIndex;
        } catch (Exception ex) {
        }

        try {
            selectedSongIds = new ArrayList<>();
            selectedPlaylists = new ArrayList<>();
        } catch (Exception ex) {
        }

        albumArt = (ImageView) findViewById(R.id.album_art);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        // periodically update the bottom player
        timer = new Timer();
        // The Handler is created on the UI thread here, so posting to it moves each timer tick
        // from the timer thread onto the thread that may touch views.
        handler = new Handler();
        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Before binding, service is null and these calls throw; the catch turns
                        // each tick into a no-op until the connection arrives.
                        try {
                            // update play/pause button
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            // update bottom song thumbnail and title on song change
                            if (lastSongId != service.getCurrentSongId()) {
                                lastSongId = service.getCurrentSongId();
                                songNameText.setText(service.getTitle());
                                artistNameText.setText(service.getArtist());

                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 halves the width and the height, so a 500 by
                                // 500 cover decodes as 250 by 250, a quarter of the pixels.
                                options.inSampleSize = 2;
                                // Album art is looked up through the media store albumart content
                                // URI with the album id appended; any failure to open or decode
                                // leaves bm null.
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                Bitmap bm = null;
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    bm = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception ex) {
                                }

                                if (bm == null) {
                                    // Missing or undecodable art falls back to the bundled default
                                    // image.
                                    albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArt.setImageDrawable(BitmapUtils.toRoundedDrawable(bm, getApplicationContext()));
                                }

                                // refresh the list after the song changed
                                listAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops further ticks, which would otherwise keep posting view updates
            // after the activity is destroyed.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        try {
            // Replacing the stored intent makes onServiceConnected read the scroll and playlist
            // extras from the newest launch instead of the first one.
            setIntent(newIntent);
        } catch (Exception ex) {
        }
        super.onNewIntent(newIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a theme changed on another screen is picked up when the user
        // returns here.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From API 26 a started service must go through startForegroundService; older versions
            // use startService. Starting as well as binding lets the service outlive the unbind in
            // onStop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // The flag prevents a second bind while the connection from an earlier onStart is
            // still live.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        try {
            // Unbinding only when bound avoids unbindService failing on an unregistered
            // connection; clearing the flag lets the next onStart bind again.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

    //Service connection
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                // The cast to the service's local binder only succeeds when the service runs in
                // this process.
                MainService.LocalBinder con = (MainService.LocalBinder) binder;
                service = con.getService();
                serviceBound = true;
            } catch (Exception ex) {
            }

            // Playlists need the service, so they are loaded here, and again on each reconnect
            // after onStop and onStart.
            reloadPlaylists();

            try {
                // read scroll position and playlist name saved into intent
                int tmpIndex = getIntent().getIntExtra("tmp1", -1);
                int tmpTop = getIntent().getIntExtra("tmp2", -1);
                String tmpPlaylistName = getIntent().getStringExtra("tmp3");
                // The extras are removed once read, so a later reconnect neither jumps the scroll
                // again nor selects the same playlist a second time, which selectPlaylist would
                // store as a duplicate.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");
                // -1 is the default for a missing extra, so the scroll is restored only when both
                // the index and the offset were passed.
                if (tmpIndex != -1 && tmpTop != -1) {
                    listView.setSelectionFromTop(tmpIndex, tmpTop);
                }
                if (tmpPlaylistName != null) {
                    selectPlaylist(tmpPlaylistName);
                    listAdapter.notifyDataSetChanged();
                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPlaylists.size()));

                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service's process ends unexpectedly; clearing the flag lets the next
            // onStart bind anew.
            serviceBound = false;
        }
    };

    /**
     * Rereads the stored theme, colours the window and sets the wallpaper, switches night mode,
     * and recreates the activity when the index differs from the one this instance was built with.
     */
    public void applyTheme() {
        try {
            themeIndex = settings.getInt("theme", 0);
            applyWallpaper(this);

            // apply day/night mode
            if (themeIndex == 3) {
                // Index 3 is the only theme run in day mode; every other index, including -1,
                // forces night mode for the whole app.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // Comparing with appliedTheme makes recreate run once per change instead of on every
            // resume.
            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Colours the system bars and sets the window background from themeIndex. Example: index 2
     * uses the third bundled wallpaper; -1 loads the custom image from the app files directory if
     * that file exists and otherwise leaves the background as it is; 8 or -2 fall back to the
     * first wallpaper.
     */
    public void applyWallpaper(Activity activity) {
        try {
            Window window = activity.getWindow();
            // This flag is required for the status and navigation bar colours below to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // apply selected theme image
            if (themeIndex >= 0 && themeIndex < wallpapers.length) {
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            } else {
                if (themeIndex == -1) {
                    // custom wallpaper
                    File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        BitmapDrawable drawable = new BitmapDrawable(bitmap);
                        window.setBackgroundDrawable(drawable);
                    }
                } else {
                    window.setBackgroundDrawableResource(wallpapers[0]);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Climbs three parents from the tapped handle to the row view that carries the ViewHolder tag,
     * then treats the tap as a tap on that row; this depends on how deeply the row layout nests
     * the handle.
     */
    public void openPlaylistMenu(View draggableElement) {
        View view = (View) draggableElement.getParent().getParent().getParent();
        playlistClicked(view);
    }

    // called when button is clicked, pauses or resumes playback
    public void playPauseButtonClicked(View v) {
        // The local flag and icon change at once for immediate feedback; the timer then finds the
        // flag matching the service and leaves the icon alone.
        try {
            if (isPlaying) {
                isPlaying = false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();
            } else {
                isPlaying = true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        } catch (Exception e) {
        }
    }

    // called when button is clicked, skips to the previous song
    public void prevButtonClicked(View v) {
        try {
            service.skipPrevious();
        } catch (Exception e) {
        }
    }

    // go to playing queue
    public void queueClicked(View v) {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                // REORDER_TO_FRONT brings an existing queue activity forward instead of stacking a
                // new copy.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    // called when button is clicked, skips to the next song
    public void nextButtonClicked(View v) {
        try {
            service.playNextSong();
        } catch (Exception e) {
        }
    }

    // open the selection menu
    public void menuButtonClicked(View v) {
        try {
            // The first menu item is retitled from allSelected before showing. The listener is
            // attached after show, which works because it is only consulted on a later tap.
            PopupMenu popup = new PopupMenu(ActivityMultiSelectPlaylists.this, v);
            this.getMenuInflater().inflate(R.menu.menu_multi_select_playlists, popup.getMenu());
            if (allSelected) {
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
            } else {
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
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
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelected();
                        } else if (item.getItemId() == R.id.delete_selected) {
                            deleteSelected();
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * When everything is selected, clears both selections and leaves for ActivityMain. Otherwise
     * it clears first so that no earlier choice is counted twice, selects every playlist, rebuilds
     * the selection and repaints the list.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedPlaylists.clear();
                selectedSongIds.clear();
                allSelected = false;
                returnToMain();
            } else {
                // clear selection first
                selectedPlaylists.clear();
                selectedSongIds.clear();

                // select all playlists
                for (int i = 0; i < allPlaylists.size(); i++) {
                    selectPlaylist(allPlaylists.get(i).getPath());
                }
                rebuildSelection();
                allSelected = true;
                listAdapter.notifyDataSetChanged();
            }
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPlaylists.size()));
        } catch (Exception ex) {
        }
    }

    // called when a list item is clicked, toggles selection of the playlist
    public void playlistClicked(View v) {
        try {
            // The holder's album field carries the playlist path, which serves as the selection
            // key.
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            String playlistPath = viewHolder.album;
            if (isPlaylistSelected(playlistPath)) {
                deselectPlaylist(playlistPath);
                LinearLayout selector = v.findViewById(R.id.selector);
                // The row's selector colour is set directly for instant feedback instead of
                // waiting for an adapter refresh.
                selector.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectPlaylist(playlistPath);
                LinearLayout selector = v.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor2);
            }

            // Rebuilding restores ids that deselectPlaylist removed for songs shared with other
            // chosen playlists, and orders the ids by list position instead of click order.
            rebuildSelection();

            // update header text
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPlaylists.size()));

            // Deselecting the last playlist ends multi-select and returns to ActivityMain.
            if (selectedPlaylists.size() == 0) {
                returnToMain();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Plays the combined song ids as the queue, starting from a random one. An empty selection, or
     * a selection whose playlists hold no songs, each shows its own toast and changes nothing.
     */
    public void shuffleButtonClicked(View v) {
        // play shuffled selected songs
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongIds.size() == 0) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.empty_list),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // convert ArrayList of Long to array of long
                long[] selectedSongIdsArray = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    selectedSongIdsArray[i] = selectedSongIds.get(i);
                }
                // get random song from selection as the starting song
                Random rnd = new Random();
                // nextInt(n) yields 0 to n-1, so with 5 ids the start is one of indices 0 through
                // 4; a song listed twice is twice as likely to be picked.
                long randomSongId = selectedSongIds.get(rnd.nextInt(selectedSongIds.size()));
                // The starting song is played before the queue is replaced with the whole
                // selection.
                service.playSong(randomSongId);

                service.replaceQueue(selectedSongIdsArray);

                // set default queue title and queue type
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.playlists));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                service.setRepeatMode(3);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_playlist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same checks as shuffleButtonClicked, but playback starts from the first id, which after
     * rebuildSelection belongs to the chosen playlist that sorts first by name.
     */
    public void playSelected() {
        // play selected songs
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongIds.size() == 0) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.empty_list),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // convert ArrayList of Long to array of long
                long[] selectedSongIdsArray = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    selectedSongIdsArray[i] = selectedSongIds.get(i);
                }
                service.playSong(selectedSongIdsArray[0]);

                service.replaceQueue(selectedSongIdsArray);

                // set default queue title and queue type
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.playlists));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                returnToMain();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.playing_selected_playlists),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_playlist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Passes the combined ids to the service's addToQueueNext after the same empty checks; queue
     * title, type and flags are left as they are.
     */
    public void playSelectedNext() {
        // queue selected songs to play next
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongIds.size() == 0) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.empty_list),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // convert ArrayList of Long to array of long
                long[] selectedSongIdsArray = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    selectedSongIdsArray[i] = selectedSongIds.get(i);
                }
                service.addToQueueNext(selectedSongIdsArray);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_playlist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Passes the combined ids to the service's addToQueueLast after the same empty checks, then
     * leaves this screen.
     */
    public void addSelectedToQueue() {
        // add selected songs to the end of the queue
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongIds.size() == 0) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.empty_list),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // convert ArrayList of Long to array of long
                long[] selectedSongIdsArray = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    selectedSongIdsArray[i] = selectedSongIds.get(i);
                }
                service.addToQueueLast(selectedSongIdsArray);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_playlist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void shareSelected() {
        // share selected songs
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongIds.size() == 0) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.empty_list),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                returnToMain();
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, this.getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_playlist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for confirmation in a dialog. Only the positive button deletes the selected playlists
     * through the service and then returns to ActivityMain; cancel just closes the dialog.
     */
    public void deleteSelected() {
        // delete selected playlists
        try {
            if (selectedPlaylists.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_playlist_selected),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_delete_playlists, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(dialogLayout);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // delete selected playlists
                    for (int i = 0; i < selectedPlaylists.size(); i++) {
                        // Deletion goes by path. The selection lists are not cleared here because
                        // returnToMain finishes the activity.
                        service.deletePlaylist(selectedPlaylists.get(i).getPath());
                    }
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.deleted_successfully),
                            Toast.LENGTH_SHORT).show();

                    // go back to main
                    returnToMain();

                    dialog.cancel();
                }
            });

            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Paths are compared ignoring case, so "Rock" and "ROCK" count as the same selected playlist.
     */
    public boolean isPlaylistSelected(String playlistName) {
        // returns true if the playlist is in the selection
        SongGroup playlist = findSelectedPlaylist(playlistName);
        if (playlist != null) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan over the selection comparing paths without regard to case; the first match is
     * returned.
     */
    public SongGroup findSelectedPlaylist(String playlistName) {
        // finds selected playlist by name, returns null if not found
        for (int i = 0; i < selectedPlaylists.size(); i++) {
            if (selectedPlaylists.get(i).getPath().equalsIgnoreCase(playlistName)) {
                return selectedPlaylists.get(i);
            }
        }
        return null;
    }

    /**
     * Same lookup over every loaded playlist; returns null when the path is not among them.
     */
    public SongGroup findPlaylist(String playlistName) {
        // finds playlist by name, returns null if not found
        for (int i = 0; i < allPlaylists.size(); i++) {
            if (allPlaylists.get(i).getPath().equalsIgnoreCase(playlistName)) {
                return allPlaylists.get(i);
            }
        }
        return null;
    }

    /**
     * Performs no duplicate check: calling it twice for one path adds the playlist and its song
     * ids twice, which is why rebuildSelection and toggleSelectAll clear both lists before
     * reselecting.
     */
    public void selectPlaylist(String playlistName) {
        // add playlist to selection
        selectedPlaylists.add(findPlaylist(playlistName));
        // add playlist songs to list
        selectedSongIds.addAll(service.getSongIdList(service.getPlaylistSongs(playlistName)));
    }

    /**
     * removeAll drops every occurrence of these ids, including ones that another still-selected
     * playlist contributed, so playlistClicked calls rebuildSelection afterwards.
     */
    public void deselectPlaylist(String playlistName) {
        // remove playlist from selection
        selectedPlaylists.remove(findSelectedPlaylist(playlistName));
        // remove playlist songs from list
        selectedSongIds.removeAll(service.getSongIdList(service.getPlaylistSongs(playlistName)));
    }

    /**
     * Returns false while allPlaylists is still null, because the resulting exception is caught.
     */
    public boolean containsPlaylist(String playlistName) {
        // returns true if contains, false otherwise
        try {
            for (int i = 0; i < allPlaylists.size(); i++) {
                if (allPlaylists.get(i).getPath().equalsIgnoreCase(playlistName)) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    // loop through selected list and remove all playlists that are not available anymore
    public void pruneSelection() {
        // i advances only when a playlist is kept, because deselecting shifts the next entry into
        // slot i. Example: with A, B and C selected and B gone, i moves from 0 to 1, B is removed,
        // and C is then checked at index 1.
        try {
            int i = 0;
            while (i < selectedPlaylists.size()) {
                if (!containsPlaylist(selectedPlaylists.get(i).getPath())) {
                    deselectPlaylist(selectedPlaylists.get(i).getPath());
                } else {
                    i++;
                }
            }
            // update header text
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPlaylists.size()));
        } catch (Exception ex) {
        }
    }

    /**
     * Keeps only the selected playlists that are still in allPlaylists, in allPlaylists' sorted
     * order, then clears both lists and reselects each one, so selectedSongIds again holds every
     * song of each chosen playlist. Example: picking Rock and then Jazz ends with Jazz's ids
     * before Rock's.
     */
    public void rebuildSelection() {
        try {
            ArrayList<SongGroup> tmpPlaylists = new ArrayList<>();

            // loop through all playlists so we can find selected
            for (int i = 0; i < allPlaylists.size(); i++) {
                if (findSelectedPlaylist(allPlaylists.get(i).getPath()) != null) {
                    tmpPlaylists.add(allPlaylists.get(i));
                }
            }

            // clear selection
            selectedPlaylists.clear();
            selectedSongIds.clear();

            // re-select all playlist and playlist songs
            for (int i = 0; i < tmpPlaylists.size(); i++) {
                selectPlaylist(tmpPlaylists.get(i).getPath());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reloads the list from the service while keeping the scroll position. It saves the list
     * state, copies and sorts the playlists, prunes selections that no longer exist, sets a fresh
     * adapter, and restores the saved state last, because setting an adapter resets the scroll.
     */
    public void reloadPlaylists() {
        // save listview scroll position
        try {
            savedListState = listView.onSaveInstanceState();
        } catch (Exception ex) {
        }

        // reload all playlists
        try {
            allPlaylists = new ArrayList<>();
            // copy list to keep original list order when sorting
            allPlaylists.addAll(service.getPlaylists());
            // Comparing upper-cased paths makes the sort ignore case: "apple" sorts before
            // "Banana", although plain String order puts "B" before "a".
            Collections.sort(allPlaylists, new Comparator<SongGroup>() {
                public int compare(SongGroup h1, SongGroup h2) {
                    return h1.getPath().toUpperCase().compareTo(h2.getPath().toUpperCase());
                }
            });
        } catch (Exception ex) {
        }

        // drop selected playlists that no longer exist
        pruneSelection();

        try {
            listAdapter = new PlaylistMenuAdapter(this, allPlaylists);
            listView.setAdapter(listAdapter);
        } catch (Exception ex) {
        }

        try {
            listView.onRestoreInstanceState(savedListState);
        } catch (Exception ex) {
        }
    }

    // go back to ActivityMain
    public void backClicked(View v) {
        returnToMain();
    }

    // open the player
    public void bottomClicked(View v) {
        openPlayer();
    }

    /**
     * Opens ActivityPlayer with REORDER_TO_FRONT, so an existing player instance is brought
     * forward instead of a new one being stacked.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    // go back to ActivityMain
    public void returnToMain() {
        // Passes the first visible row index, its top pixel offset and a marker extra naming this
        // screen to ActivityMain. finish sits outside the try, so this activity closes even if
        // building or starting that intent throws.
        try {
            // save listview scroll position and pass it into the intent
            int tmpIndex = listView.getFirstVisiblePosition();
            // A row scrolled partly off the top has a negative top, so the receiver can restore
            // the exact pixel position, not just the row.
            int tmpTop = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                intent.putExtra("tmp1", tmpIndex);
                intent.putExtra("tmp2", tmpTop);
                intent.putExtra("intent_extra", "multiselect_playlists");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
        finish();
    }

    /**
     * Back goes through returnToMain instead of the default finish, so the scroll position still
     * reaches ActivityMain.
     */
    @Override
    public void onBackPressed() {
        returnToMain();
    }

    //handle activity results
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on request 1236 with RESULT_OK: the service reloads its library,
        // deletePendingIds are removed from the queue and cleared, and the screen returns to
        // ActivityMain with a success toast.
        super.onActivityResult(requestCode, resultCode, data);

        //check which request has finished
        if (requestCode == 1236) {
            //check if we got ok result for deleting
            if (resultCode == RESULT_OK) {
                try {
                    // reload library
                    service.loadLibrary();
                    // update queue
                    service.removeFromQueue(deletePendingIds);
                    deletePendingIds.clear();
                    returnToMain();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.deleted_successfully),
                            Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                }
            }
        }
    }
}
