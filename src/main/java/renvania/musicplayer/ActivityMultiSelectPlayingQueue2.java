/*
 * Multi-select screen over the service's playing queue. onStart starts and binds MainService, and
 * once it connects, refreshQueue builds the list from the queue ids and applies any scroll
 * position and preselected song passed in the "tmp1"/"tmp2"/"tmp3" extras. Row taps toggle ids in
 * selectedIds, and the popup menu removes that selection from the queue. A timer polls the service
 * every 200 ms to keep the play button and now-playing bar current. Back, an emptied selection and
 * a successful removal all leave through returnToPlayingQueue, which hands the scroll position
 * back and finishes this activity.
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
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelectPlayingQueue2 extends ThemedActivity {
    MainService service;
    Intent serviceIntent;
    boolean serviceBound = false;
    Parcelable listState;
    ArrayList<Song> queueSongs;
    /**
     * Raw ids from the service; may be longer than queueSongs, because ids with no matching song
     * are skipped.
     */
    long[] queueIds;
    MultiSelectPlayingSongAdapter queueAdapter;
    ListView queueList;
    /**
     * Ids of the ticked songs; isSelected answers from this list, and its size drives the header
     * count.
     */
    ArrayList<Long> selectedIds;
    /**
     * Ids removed from the queue and cleared once request 1236 returns RESULT_OK.
     */
    ArrayList<Long> pendingDeleteIds;
    Timer timer;
    Handler handler;
    TimerTask refreshTask;
    TabPagerAdapter pagerAdapter;
    ViewPager viewPager;
    boolean isDirty = false;
    /**
     * Last play state drawn on the play/pause button; the timer redraws only when the service
     * disagrees.
     */
    boolean isPlaying = false;
    ImageView playPauseButton, albumArtView;
    TextView songNameView, artistNameView;
    /**
     * Starts at -1 so the first timer tick fills the now-playing bar whenever the service reports
     * a different id.
     */
    long currentSongId = -1;
    LinearLayout headerLayout, bottomLayout, rootLayout;
    TextView headerText;
    LayoutInflater inflater;
    SharedPreferences settings;

    /**
     * 0 to 7 picks a built-in wallpaper, -1 picks the custom wallpaper file, and any other value
     * falls back to the first wallpaper.
     */
    int themeIndex = 0;

    /**
     * Theme this activity was built with; applyTheme recreates the activity only when the stored
     * theme differs from it.
     */
    int appliedTheme = 0;

    int[] wallpaperResIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8
    };

    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iservice;
                service = binder.getService();
                serviceBound = true;
            } catch (Exception ignored) {
            }

            // Runs after the binding attempt because refreshQueue reads the queue from the
            // service.
            refreshQueue();
            try {
                int tempSel1 = getIntent().getIntExtra("tmp1", -1);
                int tempSel2 = getIntent().getIntExtra("tmp2", -1);
                long selectedId = getIntent().getLongExtra("tmp3", -1);
                // The extras are removed so a later reconnect, such as rebinding in onStart after
                // onStop, does not reapply the same scroll or add the same song again.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");

                // Needs both the first visible position and that row's pixel offset to restore the
                // exact scroll.
                if ((tempSel1 != -1) && (tempSel2 != -1))
                    queueList.setSelectionFromTop(tempSel1, tempSel2);
                
                if(selectedId!=-1){
                    selectedIds.add(selectedId);
                    queueAdapter.notifyDataSetChanged();
                    
                    // The header shows the selection count, e.g. 1 after a single preselected
                    // song.
                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
                }
                
            } catch (Exception ignored) {
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Rebuilds the adapter from the service queue, saving the list state first and restoring it
     * last so the scroll position survives the adapter swap. Each step has its own try, so a
     * missing service leaves queueSongs as it was and the adapter is still rebuilt from it.
     */
    public void refreshQueue() {
        try {
            listState = queueList.onSaveInstanceState();
        } catch (Exception ignored) {
        }

        try {
            queueIds = service.getQueueIds();
            queueSongs = new ArrayList<>();

            for (int i = 0; i < queueIds.length; i++) {
                // Songs the service cannot find are dropped, so the list can show fewer rows than
                // the queue has ids.
                if (service.findSongById(queueIds[i]) != null)
                    queueSongs.add(service.findSongById(queueIds[i]));
            }
        } catch (Exception ignored) {
        }

        try {
            queueAdapter = new MultiSelectPlayingSongAdapter(this, queueSongs);
            queueList.setAdapter(queueAdapter);
        } catch (Exception ignored) {
        }

        try {
            queueList.onRestoreInstanceState(listState);
        } catch (Exception ignored) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Example: themeIndex 3 selects the fourth wallpaper, z_bk_4.
            if (themeIndex >= 0 && themeIndex < wallpaperResIds.length)
                window.setBackgroundDrawableResource(wallpaperResIds[themeIndex]);
            else if (themeIndex == -1) {
                // -1 selects the user's custom wallpaper file
                File folder = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                // If the custom file is absent the window background is left unchanged.
                if (folder.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(folder.getAbsolutePath());
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(drawable);
                }
            } else
                window.setBackgroundDrawableResource(wallpaperResIds[0]);
        } catch (Exception ignored) {
        }
    }

    public boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    /**
     * Removes the whole selection from the queue and returns to the queue screen, or does nothing
     * but toast when the selection is empty or includes the currently playing song; no partial
     * removal is made.
     */
    public void removeSelectedFromQueue() {
        try {
            if (selectedIds.size() > 0) {
                if (!selectedIds.contains(service.getCurrentSongId())) {
                    service.removeFromQueue(selectedIds);
                    Toast.makeText(getApplicationContext(), getString(R.string.removed_from_queue), Toast.LENGTH_SHORT).show();
                    returnToPlayingQueue();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
                }
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares against the id cached by the timer, so it can lag the service by up to one 200 ms
     * tick.
     */
    public boolean isCurrentSong(long id) {
        if (id == currentSongId)
            return true;
        else
            return false;
    }

    public void backClicked(View view) {
        returnToPlayingQueue();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    public void openPlayer() {

        try {
            Intent intent = new Intent(this.getApplicationContext(), ActivityPlayer.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            ActivityMultiSelectPlayingQueue2.this.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds selectedIds in queue order and keeps only ids that still appear in queueSongs.
     * Example: queue A, B, C with selection [C, A, X] becomes [A, C].
     */
    public void syncSelection() {
        try {
            ArrayList<Long> newSelectedIds = new ArrayList<>();
            for (int i = 0; i < queueSongs.size(); i++) {
                if (isSelected(queueSongs.get(i).getId()))
                    newSelectedIds.add(queueSongs.get(i).getId());
            }
            selectedIds.clear();
            selectedIds.addAll(newSelectedIds);
        } catch (Exception ignored) {
        }
    }

    public void returnToPlayingQueue() {
        try {
            // With an empty list getChildAt(0) returns null, the exception skips starting the
            // queue screen, and only finish below still runs.
            int tempSel1 = queueList.getFirstVisiblePosition();
            int tempSel2 = queueList.getChildAt(0).getTop();

            Intent intent = new Intent(this.getApplicationContext(), ActivityPlayingQueue2.class);

            try {
                intent.putExtra("tmp1", tempSel1);
                intent.putExtra("tmp2", tempSel2);
                // Tells the queue screen which screen it came back from.
                intent.putExtra("intent_extra", "multiselect_playing_queue_2");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            ActivityMultiSelectPlayingQueue2.this.startActivity(intent);
        } catch (Exception ignored) {
        }
        // Outside the try so this screen closes even when the intent could not be started.
        ActivityMultiSelectPlayingQueue2.this.finish();

    }

    /**
     * Reloads the theme from settings, repaints the window, sets night mode (theme 3 is light,
     * every other value dark), and recreates the activity when the theme changed.
     */
    public void applyTheme() {

        try {
            themeIndex = settings.getInt("theme", 0);

            applyWindowTheme(this);

            if (themeIndex == 3)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            if (appliedTheme != themeIndex) {
                // Updated before recreate so the new instance does not see a mismatch and recreate
                // again.
                appliedTheme = themeIndex;
                recreate();
            }
        } catch (Exception ignored) {
        }
    }

    public void menuButtonClicked(View v) {
        try {
            PopupMenu popup = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select_playing_queue, popup.getMenu());
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        // Remove from queue is the only menu item handled here.
                        if (menuItem.getItemId() == R.id.remove_from_queue) {
                            removeSelectedFromQueue();
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextSong();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // RESULT_OK reloads the library before the pending ids leave the queue, then returns to
        // the queue screen.
        if (requestCode == 1236) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    service.loadLibrary();
                    service.removeFromQueue(pendingDeleteIds);
                    pendingDeleteIds.clear();

                    returnToPlayingQueue();

                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        returnToPlayingQueue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_playing_queue_2);

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);

        // The list is inflated on its own and becomes the single page of the view pager.
        queueList = (ListView) inflater.inflate(R.layout.listview, null);

        String[] titles = {
                getString(R.string.songs),
        };
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, titles, new View[]{(View) queueList});
        viewPager.setAdapter(pagerAdapter);

        try {
            settings = this.getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = settings.getInt("theme", 0);
            appliedTheme = themeIndex;
        } catch (Exception ignored) {
        }

        try {
            // Must exist before the service connects, since onServiceConnected adds to it.
            selectedIds = new ArrayList<>();
        } catch (Exception ignored) {
        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        // The Timer runs on a background thread; the Handler created here on the main thread
        // carries each tick's UI work onto that thread.
        timer = new Timer();
        handler = new Handler();
        // Polls the service to keep the play state and now-playing bar up to date
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                (playPauseButton).setImageResource((isPlaying) ? R.drawable.pause_selector : R.drawable.play_selector);
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            // On a song change the title, artist and album art are refreshed, and
                            // the adapter is told so rows that depend on the current song are
                            // redrawn.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();

                                (songNameView).setText(service.getTitle());
                                (artistNameView).setText(service.getArtist());

                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                Bitmap artbitmap = null;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes at half width and half height, a quarter of the pixels.
                                options.inSampleSize = 2;
                                // Album art is looked up in the media store by the album id the
                                // service reports.
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());

                                try {
                                    InputStream in = res.openInputStream(uri);
                                    artbitmap = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception ignored) {
                                    artbitmap = null;
                                }

                                // A missing or unreadable art stream falls back to the default
                                // album art drawable.
                                if (artbitmap == null)
                                    (albumArtView).setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                else
                                    (albumArtView).setImageDrawable(BitmapUtils.toRoundedDrawable(artbitmap, getApplicationContext()));

                                queueAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Stops the polling so no more UI updates are posted for this activity.
            timer.cancel();
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Stored so the extras read in onServiceConnected come from the newest intent.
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
        // Runs before super.onResume so a theme change is applied before the screen resumes.
        applyTheme();

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            serviceIntent = new Intent(this, MainService.class);
            // Started as well as bound so the service keeps running after onStop unbinds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
            // Skips binding when a connection is already held.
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
                // serviceBound is reset here because onServiceDisconnected is not called for a
                // normal unbind.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ignored) {
        }

        super.onStop();
    }

    public void playPauseButtonClicked(View view) {
        try {
            // The button flips at once; the timer later corrects it if the service reports another
            // state.
            if (isPlaying) {
                isPlaying = false;
                (playPauseButton).setImageResource(R.drawable.play_selector);
                service.pause();
            } else {
                isPlaying = true;
                (playPauseButton).setImageResource(R.drawable.pause_selector);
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

    public void queueClicked(View view) {
        try {
            // Opens the other playing-queue screen without finishing this one.
            Intent intent = new Intent(this.getApplicationContext(), ActivityPlayingQueue.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            ActivityMultiSelectPlayingQueue2.this.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void songClicked(View view) {

        try {
            // The row's ViewHolder tag holds the song id; tapping toggles it and recolours the row
            // directly, without redrawing the adapter.
            if (isSelected(((ViewHolder) view.getTag()).songId)) {
                selectedIds.remove(((ViewHolder) view.getTag()).songId);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedIds.add(((ViewHolder) view.getTag()).songId);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
            }

            syncSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));

            // Deselecting the last song leaves multi-select mode.
            if (selectedIds.size() == 0)
                returnToPlayingQueue();
        } catch (Exception ignored) {
        }
    }

}
