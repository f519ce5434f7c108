/*
 * Shows the bound MainService's playback queue as a drag-sortable list, with a now-playing bar,
 * playback buttons, theming and queue actions. onStart starts and binds the service. Once
 * connected, refreshQueue copies the service's queue ids into queueSongs and rebuilds the adapter,
 * and the list scrolls to a position passed in the intent or to the current song. Drag and remove
 * callbacks edit queueSongs, push the new ids back to the service and refresh. A timer polls the
 * service every 200 ms on the main thread to update the play/pause icon, title, artist and album
 * art, and most service calls sit in try blocks that ignore failures, such as calls made before
 * binding.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityPlayingQueue2 extends ThemedActivity {

    /**
     * Created on the main thread in onCreate, so runnables the timer posts through it run where
     * views may be touched.
     */
    Handler handler;
    Timer timer;
    TimerTask timerTask;
    MainService service;
    Intent serviceIntent;
    ArrayList<Song> queueSongs;
    /**
     * Ids in service order; rebuilt from queueSongs after each drag or remove.
     */
    long[] queueIds;

    DragSortListView listView;
    PlayingSongAdapter queueAdapter;
    EmptyListAdapter emptyAdapter;

    LinearLayout header;
    LinearLayout bottom;
    LinearLayout root;

    SharedPreferences settings;
    LayoutInflater inflater;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    /**
     * Set true only after the binder cast succeeds; the poll and onStart check it before using or
     * rebinding the service.
     */
    boolean connected = false;
    boolean playing = false;
    /**
     * Starts at -1, so the first poll that reads a different id from the service fills the
     * now-playing bar.
     */
    long currentSongId = -1;
    int themeIndex = 0;
    /**
     * Theme index this instance was built with; applyTheme compares it with the saved setting to
     * decide whether to recreate.
     */
    int lastTheme15 = 0;
    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    /**
     * List scroll state saved and restored around refreshQueue's adapter swap.
     */
    Parcelable listState = null;

    /**
     * Indexed by the saved theme setting: theme 0 uses the first wallpaper and theme 7 the last;
     * -1 and out-of-range values are handled in applyWindowTheme.
     */
    int wallpaperIds[] = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8,
    };

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            try {
                // If the binder is not a LocalBinder, connected stays false and refreshQueue below
                // still runs, its service calls failing inside its own try blocks.
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();
                connected = true;
            } catch (Exception e) {
            }

            refreshQueue();

            try {
                // tmp1 and tmp2 hold a first visible position and its pixel offset, the same keys
                // openMultiSelect sends; both must be present to restore that exact scroll.
                int intent_extra1 = getIntent().getIntExtra("tmp1", -1);
                int intent_extra2 = getIntent().getIntExtra("tmp2", -1);
                getIntent().getStringExtra("intent_extra");

                // Removed so a later rebind, after onStop and onStart, scrolls to the current song
                // instead of reusing a stale position.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("intent_extra");

                if (intent_extra1 != -1 && intent_extra2 != -1) {
                    listView.setSelectionFromTop(intent_extra1, intent_extra2);
                } else {
                    // Without saved extras the list jumps to the current song's row, or to row 1
                    // when findCurrentPosition finds no match.
                    listView.setSelection(findCurrentPosition());
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            connected = false;
        }
    };

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            try {
                Song item = queueSongs.get(from);
                queueSongs.remove(from);
                queueSongs.add(to, item);


                // Rebuilt from queueSongs, which holds only songs the service could resolve, so
                // unresolved ids are left out of the queue sent back.
                queueIds = new long[queueSongs.size()];
                for (int i = 0; i < queueSongs.size(); i++) {
                    queueIds[i] = queueSongs.get(i).getId();
                }

                service.setQueueIds(queueIds);
                service.setQueueModified(true);
                // Rebuilds the list from the service so it shows the order the service now holds.
                refreshQueue();
            } catch (Exception e) {
            }

        }

    };

    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {

            long songId = queueSongs.get(which).getId();

            // The playing song stays queued; refreshQueue below still runs and rebuilds the list
            // from the service, so its row stays shown.
            if (songId == currentSongId) {
                Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
            } else {
                queueSongs.remove(which);


                queueIds = new long[queueSongs.size()];
                for (int i = 0; i < queueSongs.size(); i++) {
                    queueIds[i] = queueSongs.get(i).getId();
                }

                service.removeFromQueues(songId);
                service.setQueueModified(true);
            }


            // Runs in both branches so the list matches the service after every remove gesture.
            refreshQueue();

        }

    };

    /**
     * Rebuilds queueSongs from the service's queue ids and installs a new adapter; called on
     * connect, after drags and removes, and after saving a playlist. Each step has its own try
     * block, so one failure does not skip the rest.
     */
    public void refreshQueue() {

        try {
            // setAdapter resets scrolling, so the position is saved first and restored at the end.
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            queueIds = service.getQueueIds();
            queueSongs = new ArrayList<>();
            for (int i = 0; i < queueIds.length; i++) {

                // Ids the service cannot resolve are skipped, so queueSongs can be shorter than
                // queueIds and its positions may not match queueIds indexes.
                if (service.findSongById(queueIds[i]) == null)
                    continue;

                queueSongs.add(service.findSongById(queueIds[i]));
            }
        } catch (Exception e) {
        }

        try {
            // A new adapter is made on each refresh; the poll's notifyDataSetChanged acts on
            // whichever adapter is current.
            queueAdapter = new PlayingSongAdapter(ActivityPlayingQueue2.this, queueSongs);
            ArrayList<String> emptyList = new ArrayList<>(Collections.singleton(""));
            emptyAdapter = new EmptyListAdapter(ActivityPlayingQueue2.this, emptyList);
            listView.setAdapter(queueAdapter);
        } catch (Exception e) {
        }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }

    }

    /**
     * Colors the system bars and sets the window background from themeIndex: 0 to 7 pick a bundled
     * wallpaper, -1 the custom image file if it exists, any other value the first wallpaper, e.g.
     * 3 gives z_bk_4 and 9 gives z_bk_1.
     */
    public void applyWindowTheme(Activity activity) {

        try {

            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));

            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (themeIndex >= 0 && themeIndex < wallpaperIds.length) {
                window.setBackgroundDrawableResource(wallpaperIds[themeIndex]);
            } else if (themeIndex == -1) {
                // -1 selects the user's custom wallpaper image
                File wallpaperFile = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                // If the custom file is missing, no background is set here and the window keeps
                // the one it had.
                if (wallpaperFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                    Drawable d = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(d);
                }
            } else {
                window.setBackgroundDrawableResource(wallpaperIds[0]);
            }

        } catch (Exception e) {
        }

    }

    /**
     * Compares with currentSongId, which only the poll updates, so the answer can trail the
     * service by up to one 200 ms tick.
     */
    public boolean isCurrentSong(long songId) {
        return (songId == currentSongId);
    }

    public void openPlayer() {

        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing player activity forward instead of stacking
                // a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }

    }

    public void backClicked(View view) {
        finish();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Returns the index of the service's current song in queueSongs; if no song matches, or the
     * service call throws, it returns 1.
     */
    public int findCurrentPosition() {
        try {
            long songId = service.getCurrentSongId();
            for (int i = 0; i < queueSongs.size(); i++) {
                if (songId == queueSongs.get(i).getId()) {
                    return i;
                }
            }
        } catch (Exception e) {
        }
        return 1;
    }

    /**
     * Reads the theme setting, applies the window look and night mode, and recreates the activity
     * when the setting differs from the theme this instance was built with. Theme 3 selects day
     * mode, every other value night mode.
     */
    public void applyTheme() {

        try {
            themeIndex = settings.getInt("theme", 0);
            applyWindowTheme(ActivityPlayingQueue2.this);

            if (themeIndex == 3)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            if (lastTheme15 != themeIndex) {
                lastTheme15 = themeIndex;
                // The new instance sets lastTheme15 from the same setting in onCreate, so its own
                // onResume does not recreate again.
                recreate();
            }
        } catch (Exception e) {
        }

    }

    public void menuButtonClicked(View view) {

        try {

            PopupMenu popupMenu = new PopupMenu(ActivityPlayingQueue2.this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_playing_queue, popupMenu.getMenu());
            popupMenu.show();

            // Returning false leaves the click unconsumed; only the share item has an action.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.share) {
                            // shareAll does not read its view argument, so null is passed.
                            shareAll(null);
                        }
                    } catch (Exception e) {
                    }

                    return false;
                }
            });

        } catch (Exception e) {
        }

    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextSong();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_queue_2);

        root = (LinearLayout) findViewById(R.id.root);

        header = (LinearLayout) findViewById(R.id.header);

        bottom = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(ActivityPlayingQueue2.this);
        // The list is inflated on its own and handed to the pager as its only page rather than
        // being found in the activity layout.
        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);

        // Drags start from the img1 handle and a click on the remove view fires removeListener;
        // the controller must be both float view manager and touch listener for gestures to reach
        // it.
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.img1);
        controller.setClickRemoveId(R.id.remove);
        controller.setRemoveEnabled(true);
        controller.setRemoveMode(DragSortController.CLICK_REMOVE);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        controller.setBackgroundColor(getResources().getColor(R.color.shuffleBkColor5));

        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(4);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // playingSongClicked expects the text_container child, as it reads the ViewHolder
                // tag from that view's parent.
                playingSongClicked(view.findViewById(R.id.text_container));
            }

        });


        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = settings.getInt("theme", 0);
            // Matches the theme this instance is built with, so the first onResume recreates only
            // if the setting has changed.
            lastTheme15 = themeIndex;
        } catch (Exception e) {
        }
        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // With an empty queue no multi-select screen opens.
                if (queueSongs.size() > 0) {
                    openMultiSelect(view.findViewById(R.id.text_container));
                }

                // Returning true consumes the long press so the item click does not also fire.
                return true;
            }

        });

        timer = new Timer();
        handler = new Handler();

        // Polls the service and refreshes the play state and the now-playing bar
        timerTask = new TimerTask() {
            @Override
            public void run() {

                // Timer runs on its own thread, so view updates are posted to the main-thread
                // handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (connected) {
                            try {
                                // The icon changes only when the state changes, not on every tick.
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
                                if (currentSongId != service.getCurrentSongId()) {
                                    currentSongId = service.getCurrentSongId();
                                    songNameView.setText(service.getTitle());
                                    artistNameView.setText(service.getArtist());
                                    final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                    ContentResolver res = ActivityPlayingQueue2.this.getContentResolver();

                                    BitmapFactory.Options opt = new BitmapFactory.Options();
                                    // Decodes at half width and height, a quarter of the pixels,
                                    // e.g. 500x500 art becomes 250x250.
                                    opt.inSampleSize = 2;

                                    // The artwork content URI is the albumart base with the
                                    // service's album id appended.
                                    Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                    InputStream in = null;
                                    Bitmap bitmap = null;
                                    try {
                                        in = res.openInputStream(uri);
                                        bitmap = BitmapFactory.decodeStream(in, null, opt);
                                        in.close();
                                    } catch (Exception e) {
                                        // A missing or unreadable artwork stream leaves bitmap
                                        // null, so the default album art is shown.
                                        bitmap = null;
                                    }

                                    if (bitmap == null) {
                                        albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                    } else {
                                        albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(bitmap, getApplicationContext()));
                                    }

                                    // Redraws the rows after the current song changes.
                                    queueAdapter.notifyDataSetChanged();

                                }
                            } catch (Exception e) {
                            }
                        }

                    }

                });

            }

        };

        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);

    }

    @Override
    public void onDestroy() {
        try {
            // Stops polling; otherwise the timer keeps posting work after the activity is
            // destroyed.
            timer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        try {
            // Stores the new intent so onServiceConnected reads its scroll extras through
            // getIntent.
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
        // Runs before super, so a changed theme triggers recreate as soon as the activity resumes.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From API 26 a service started while the app may be in the background must be started
            // with startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // Skips rebinding while a connection is still held.
            if (!connected) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            if (connected) {
                // connected is cleared here because onServiceDisconnected is not called for a
                // normal unbind.
                unbindService(serviceConnection);
                connected = false;
            }
        } catch (Exception e) {
        }

        super.onStop();
    }

    public void openMultiSelect(View view) {

        try {
            // The clicked view is text_container; its parent row carries the ViewHolder with the
            // song id.
            long songId = ((ViewHolder) ((View) view.getParent()).getTag()).songId;
            int firstvisible = listView.getFirstVisiblePosition();
            // Pixel offset of the first visible row's top, e.g. -40 when it is scrolled 40 px
            // above the list top; with firstvisible it pins the scroll position.
            int offset = listView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlayingQueue2.class);
            try {
                intent.putExtra("tmp1", firstvisible);
                intent.putExtra("tmp2", offset);
                intent.putExtra("tmp3", songId);
                // Names this screen as the caller to the multi-select activity.
                intent.putExtra("intent_extra", "playing_queue_2");
            } catch (Exception e) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);

        } catch (Exception e) {
        }

    }

    public void playPauseButtonClicked(View view) {
        try {
            // Flag and icon flip before the service call, so the next poll sees no change as long
            // as the service follows.
            if (playing) {
                playing = false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();
            } else {
                playing = true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        } catch (Exception e) {
        }
    }

    public void playingSongClicked(View view) {

        try {
            view = (View) view.getParent();
            // Tapping the current song resumes it only if paused and never restarts it; tapping
            // any other song starts playing that one.
            if (service.getCurrentSongId() == ((ViewHolder) view.getTag()).songId) {
                if (!service.isPlaying()) {
                    service.resume();
                }
            } else {
                service.playSong(((ViewHolder) view.getTag()).songId);
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipPrevious();
        } catch (Exception e) {
        }
    }

    public void saveQueueAsPlaylist(View view) {

        try {

            if (queueSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_songs_here), Toast.LENGTH_SHORT).show();
                return;
            }

            // Ids are copied now, so the playlist holds the queue as it was when the dialog
            // opened.
            ArrayList<Long> songIds = new ArrayList<>();
            for (int i = 0; i < queueSongs.size(); i++) {
                songIds.add(queueSongs.get(i).getId());
            }

            LayoutInflater layoutInflater = LayoutInflater.from(ActivityPlayingQueue2.this);
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_save_as_playlist, null);
            EditText editText = (EditText) layout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPlayingQueue2.this);
            builder.setView(layout);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String playlistName = editText.getText().toString().trim();
                    // The name is trimmed, so a name of only spaces counts as empty and creates
                    // nothing.
                    if (!playlistName.isEmpty()) {
                        service.createPlaylistWithSongs(songIds, playlistName);
                        refreshQueue();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();

        } catch (Exception e) {
        }

    }

    public void searchButtonClicked(View view) {

        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }

    }

    public void shareAll(View view) {

        try {
            ArrayList<Long> songIds = new ArrayList<>();
            for (int i = 0; i < queueSongs.size(); i++) {
                songIds.add(queueSongs.get(i).getId());
            }

            // Each song id becomes a MediaStore external audio content URI with the id appended,
            // e.g. id 42 gives that URI ending in /42.
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < songIds.size(); i++)
                uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i)));

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        } catch (Exception e) {
        }

    }

    public void showOriginalQueueClicked(View v) {

        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
            // Finished so this screen is not left under the other queue view.
            finish();
        } catch (Exception e) {
        }
    }

    public void turnShuffleOffClicked(View view) {

        try {
            service.setRepeatMode(0);
            // Reached only if the service call does not throw; otherwise the screen stays open.
            finish();
        } catch (Exception e) {
        }
    }

}
