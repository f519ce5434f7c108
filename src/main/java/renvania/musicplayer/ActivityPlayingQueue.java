/*
 * Shows the player's current queue in a drag-sortable list, with a mini player bar, and does all
 * playback work through a bound MainService. onStart starts and binds the service, and
 * onServiceConnected stores it, builds the list with refreshQueue and restores the scroll
 * position. A repeating timer then polls the service to update the play/pause icon, title, artist,
 * album art and the shuffled-queue link. Drag and click-remove listeners edit the local song list,
 * push the change to the service and rebuild the list. Most handlers wrap their work in try blocks
 * that swallow exceptions, so a call made before the service is bound ends silently.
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
import android.content.res.Resources;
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
import android.widget.ListAdapter;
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

public class ActivityPlayingQueue extends ThemedActivity {
    TextView songNameView;
    TextView artistNameView;

    /**
     * Stays null until onServiceConnected runs. serviceBound, not this field, is what the timer
     * checks before polling.
     */
    MainService service;
    Intent serviceIntent;
    Timer timer;
    Handler handler;
    TimerTask timerTask;

    /**
     * Rebuilt on every refreshQueue. Its positions match the adapter rows, which the drop and
     * remove listeners rely on when they index into it.
     */
    ArrayList<Song> songs;
    long[] queueIds;

    DragSortListView listView;
    PlayingSongAdapter queueAdapter;
    EmptyListAdapter emptyAdapter;

    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    LinearLayout rootLayout;

    SharedPreferences settings;
    LayoutInflater inflater;

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    ImageView playPauseButton;
    ImageView albumArtView;

    boolean serviceBound = false;
    /**
     * The last play state seen from the service. The timer changes the icon only when the
     * service's state differs from this value.
     */
    boolean isPlaying = false;

    /**
     * Starts at -1, so the first poll that returns another id loads the title, artist and art.
     * Between polls it can lag the service by up to one timer period.
     */
    long currentSongId = -1;
    /**
     * The last repeat mode read from the service. Because it starts at 0, the timer changes the
     * link's visibility only after the mode first differs from 0.
     */
    int shuffleMode = 0;
    int themeIndex = 0;

    /**
     * The theme this instance was built with. applyTheme recreates the activity when the stored
     * theme no longer matches it.
     */
    int appliedTheme = 0;
    Parcelable listState = null;
    /**
     * Indexed by themeIndex in applyWindowStyle. Index 0 is also the fallback for out-of-range
     * values other than -1.
     */
    int[] backgroundResIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8};

    /**
     * Each stage has its own try block, so a failure while loading songs still leaves the adapter
     * and link stages to run with whatever songs holds.
     */
    public void refreshQueue() {
        // The state is captured before setAdapter, because replacing the adapter resets the list's
        // scroll position.
        try { listState = listView.onSaveInstanceState(); } catch (Exception ex) { }

        // Load songs
        try {
            queueIds = service.getUnshuffledQueueIds();
            songs = new ArrayList<Song>();
            for (int i = 0; i < queueIds.length; i++) {
                // Ids the service cannot resolve are skipped, so songs can be shorter than
                // queueIds.
                if (service.findSongById(queueIds[i]) != null)
                    songs.add(service.findSongById(queueIds[i]));
            }
        } catch (Exception ex) { }

        // Load Adapter & View
        try {
            queueAdapter = new PlayingSongAdapter(this, songs);
            // The empty adapter is given one blank string as its only item, so an empty queue
            // still shows a single row.
            emptyAdapter = new EmptyListAdapter(this, new ArrayList<String>(Collections.singleton("")));
            ListAdapter listAdapter = songs.size() > 0 ? queueAdapter : emptyAdapter;
            listView.setAdapter(listAdapter);
        } catch (Exception ex) { }

        // Load View
        try {
            // Mode 3 is the only value that shows the shuffled-queue link and its margin. Here
            // both are set together, without the song-count check the timer adds.
            if (service.getRepeatMode() == 3) {
                findViewById(R.id.show_shuffled_queue_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.show_shuffled_queue_layout_margin).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.show_shuffled_queue_layout).setVisibility(View.GONE);
                findViewById(R.id.show_shuffled_queue_layout_margin).setVisibility(View.GONE);
            }
        } catch (Exception ex) { }
        // This restores the scroll position saved at the top, after the new adapter is in place.
        try { listView.onRestoreInstanceState(listState); } catch (Exception ex) { }
    }

    public void applyWindowStyle(Activity activity) {

        try {
            Window window = activity.getWindow();
            // This flag is needed for the status and navigation bar colours set on the next two
            // lines to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int imgRes;
            // Example: themeIndex 5 uses z_bk_6, -1 takes the custom-wallpaper branch, and 9 or -2
            // fall back to z_bk_1.
            if (themeIndex >= 0 && themeIndex < backgroundResIds.length) {
                imgRes = backgroundResIds[themeIndex];
            }
            else if (themeIndex == -1) {
                File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");

                // If the wallpaper file is missing, the window background is left as it was.
                if (file.exists()) {
                    //noinspection deprecation
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Drawable drawable = new BitmapDrawable(myBitmap);

                    //noinspection deprecation
                    window.setBackgroundDrawable(drawable);
                }
                // Returning here skips setBackgroundDrawableResource, so the decoded bitmap is not
                // overwritten by a resource background.
                return;
            }
            else
                imgRes = backgroundResIds[0];

            window.setBackgroundDrawableResource(imgRes);
        } catch (Exception ex) { }
    }

    public boolean isCurrentSong(long songId) {
        return songId == currentSongId;
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing ActivityPlayer to the top of the task
                // instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // 0x20000
            } catch (Exception ex) { }

            startActivity(intent);
        } catch (Exception ex) { }
    }

    public void backClicked(View view) {
        finish();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * This is a linear scan over songs for the service's current id. If no row matches, or songs
     * or service is null, it returns 1. Example: queue ids [7, 12, 30] with current 12 gives 1,
     * and current 99 also gives 1.
     */
    public int findCurrentSongPosition() {
        try {
            long currentSongId = service.getCurrentSongId();
            for (int i = 0; i < songs.size(); i++) {
                if (currentSongId == songs.get(i).getId())
                    return i;
            }
        } catch (Exception ex) { }
        return 1;
    }

    public void applyTheme() {
        try {
            // The theme is re-read on every resume, so a change made in another screen is picked
            // up here.
            themeIndex = settings.getInt("theme", 0);
            applyWindowStyle(ActivityPlayingQueue.this);

            // Refresh activity if " appliedTheme " changes
            if (themeIndex == 3)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            // Example: built with theme 2, then the user picks 4. appliedTheme becomes 4 and the
            // activity recreates. The new instance reads 4 in onCreate, so it does not recreate
            // again.
            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        } catch (Exception ex) { }
    }

    public void menuButtonClicked(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_playing_queue, popup.getMenu());
            popup.show();
            // Only the share item is handled, and returning false leaves the item unconsumed.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.share) {
                            shareAll(null);
                        }
                    } catch (Exception ex) { }
                    return false;
                }
            });
        } catch (Exception ex) { }
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextSong(); }
        catch (Exception ex) { }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Example: songs [A, B, C] with from=0 and to=2 becomes [B, C, A]. That order is sent as the
     * new unshuffled queue and flagged as modified. refreshQueue then reloads from the service, so
     * the list shows what the service stored.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            try {
                Song song = songs.get(from);
                songs.remove(from);
                songs.add(to, song);

                // Save
                queueIds = new long[songs.size()];
                for (int i = 0; i < songs.size(); i++) {
                    queueIds[i] = songs.get(i).getId();
                }
                service.setUnshuffledQueue(queueIds);
                service.setQueueModified(true);
                refreshQueue();
            } catch (Exception ex) { }
        }
    };

    /**
     * The currently playing song, judged by the cached currentSongId, is refused with a toast.
     * refreshQueue runs in both branches, so the list is always rebuilt from the service's queue,
     * even when the removal is refused.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            long songId = songs.get(which).getId();

            // Song currently playing
            if (songId  == currentSongId) {
                Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
            }
            else {
                songs.remove(which);
                queueIds = new long[songs.size()];
                for (int i = 0; i < songs.size(); i++)
                    queueIds[i] = songs.get(i).getId();

                // The service is told which song to remove by id, not by position.
                service.removeFromQueues(songId);
                service.setQueueModified(true);
            }
            refreshQueue();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_queue);

        // Views
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // The list is inflated without a parent, because the pager adapter below hosts it as its
        // only page.
        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);

        // Setup Viewpager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[] { getString(R.string.songs) }, new View[] { listView });
        viewPager.setAdapter(pagerAdapter);

        // Drag Sort
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        // Dragging starts only from a row's img1 view, and a click on its remove view triggers
        // removeListener.
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.img1);
        controller.setClickRemoveId(R.id.remove);
        controller.setRemoveEnabled(true);
        controller.setRemoveMode(DragSortController.CLICK_REMOVE);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        controller.setBackgroundColor(getResources().getColor(R.color.shuffleBkColor5));

        listView.setFloatViewManager(controller);
        // The controller must also be the touch listener, or drag and remove gestures never reach
        // it.
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(4f);

        // Listen for touches
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // playingSongClicked reads the ViewHolder tag from this view's parent, so
                // text_container must sit directly inside the tagged row view.
                playingSongClicked(view.findViewById(R.id.text_container));
            }});

        // Load Theme
        try {
            // Mode 0 is Context.MODE_PRIVATE. appliedTheme is seeded here so that the applyTheme
            // call in onResume does not recreate a freshly built activity.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
            appliedTheme = themeIndex;
        }
        catch (Exception ex) { }

        // Player layout
        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);

        // LongClick On Song
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                if (songs.size() > 0) {
                    openMultiSelect(view.findViewById(R.id.text_container));
                }
                return true;
            }
        });

        // Timer
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's own thread. The Handler was created on the main
                // thread, so posting through it moves the view updates onto the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serviceBound) {
                            // Change play/pause
                            try {
                                if (isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();
                                    if (isPlaying)
                                        playPauseButton.setImageResource(R.drawable.pause_selector);
                                    else
                                        playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            } catch (Exception ex) { }

                            // Change current Song
                            try {
                                // Title, artist and art are reloaded only when the playing id
                                // changes, not on every tick.
                                if (currentSongId != service.getCurrentSongId()) {
                                    currentSongId = service.getCurrentSongId();
                                    songNameView.setText(service.getTitle());
                                    artistNameView.setText(service.getArtist());

                                    // Album Art
                                    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                    ContentResolver res = getContentResolver();
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // An inSampleSize of 2 decodes the art at half width and half
                                    // height, one quarter of the pixels.
                                    options.inSampleSize = 2;
                                    Bitmap bm = null;
                                    Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                    try {
                                        InputStream in = res.openInputStream(uri);
                                        bm = BitmapFactory.decodeStream(in, null, options);
                                        in.close();
                                    } catch (Exception e) { bm = null; }

                                    Drawable drawable = null;
                                    // When the art cannot be opened or decoded, the bundled
                                    // albumart_1 drawable is shown instead.
                                    if (bm == null) {
                                        Resources res2 = getResources();
                                        drawable = res2.getDrawable(R.drawable.albumart_1);
                                        albumArtView.setImageDrawable(drawable);
                                    }
                                    else {
                                        drawable = BitmapUtils.toRoundedDrawable(bm, getApplicationContext());
                                        albumArtView.setImageDrawable(drawable);
                                    }

                                    // Rows are redrawn so their look can follow the new
                                    // currentSongId.
                                    queueAdapter.notifyDataSetChanged();
                                }

                                // Shuffle mode
                                if (shuffleMode != service.getRepeatMode()) {
                                    shuffleMode = service.getRepeatMode();
                                    // Unlike refreshQueue, this also hides the link when the queue
                                    // is empty.
                                    if (service.getRepeatMode() == 3 && songs.size() > 0) {
                                        findViewById(R.id.show_shuffled_queue_layout).setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        findViewById(R.id.show_shuffled_queue_layout).setVisibility(View.GONE);
                                    }
                                    // The margin copies the link's visibility, so the two always
                                    // change together here.
                                    findViewById(R.id.show_shuffled_queue_layout_margin).setVisibility(findViewById(R.id.show_shuffled_queue_layout).getVisibility());
                                }
                            } catch (Exception ex) { }
                        }
                    }});
            }};

        // The first run happens after 100 ms, then every 200 ms until the timer is cancelled.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops the timer thread. Without it, the thread would keep posting updates
            // for a destroyed activity.
            timer.cancel();
        } catch (Exception ex) { }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        try {
            // The new intent replaces the stored one, so the next onServiceConnected reads its
            // scroll extras.
            setIntent(newIntent);
        } catch (Exception e) { }

        super.onNewIntent(newIntent);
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
        // applyTheme may call recreate, which is requested before super.onResume runs.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind Player service + start it
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From API 26, a background-allowed start of a service goes through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            }
            else {
                startService(serviceIntent);
            }

            // The serviceBound check avoids binding twice while an earlier binding is still held.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) { }
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                // After unbinding, the timer keeps ticking but skips its polling, because
                // serviceBound is false.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) { }

        super.onStop();
    }

    public void openMultiSelect(View view) {
        try {
            // The song id comes from the ViewHolder tagged on the row view that contains the
            // long-pressed text container.
            long songId = ((ViewHolder) ((View) view.getParent()).getTag()).songId;
            int position = listView.getFirstVisiblePosition();
            // The first visible position and its top offset let the next screen open at the same
            // scroll. This activity reads the same tmp1/tmp2 keys from its own intent when it
            // connects. With no visible child, getChildAt returns null and the exception ends the
            // method.
            int y = listView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlayingQueue.class);
            try {
                intent.putExtra("tmp1", position);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", songId);
                intent.putExtra("intent_extra", "playing_queue");
            } catch (Exception ex) { }

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) { }

            startActivity(intent);
        } catch (Exception ex) { }
    }

    public void playPauseButtonClicked(View view) {
        try {
            // The icon and flag flip at once from the cached state. If the service ends up in a
            // different state, the timer's next comparison corrects them.
            if (isPlaying) {
                isPlaying = false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();
            }
            else {
                isPlaying = true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        } catch (Exception ex) { }
    }

    public void playingSongClicked(View view) {
        try {
            View parentView = (View) view.getParent();
            // Tapping the playing song only resumes it when it is paused, and never pauses it.
            // Tapping any other row asks the service to play that id.
            if (service.getCurrentSongId() == ((ViewHolder) parentView.getTag()).songId) {
                if (!service.isPlaying()) {
                    service.resume();
                }
            } else {
                service.playSong(((ViewHolder) parentView.getTag()).songId);
            }
        } catch (Exception ex) { }
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipPrevious(); }
        catch (Exception ex) { }
    }

    public void saveQueueAsPlaylist(View v) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_songs_here), Toast.LENGTH_SHORT).show();
                return;
            }

            // Prepare Ids
            final ArrayList<Long> ids = new ArrayList<Long>();
            for (int i = 0; i < songs.size(); i++) {
                ids.add(songs.get(i).getId());
            }


            LinearLayout diaLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_save_as_playlist, null);
            final EditText editText = (EditText) diaLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(diaLayout);

            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String playlistName = editText.getText().toString().trim();
                    // A name that is empty after trimming shows a toast. The dialog is cancelled
                    // in either case.
                    if (!playlistName.isEmpty()) {
                        service.createPlaylistWithSongs(ids, playlistName);
                        refreshQueue();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });

            dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
        } catch (Exception ex) { }
    }

    public void searchButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) { }

            startActivity(intent); }
        catch (Exception ex) { }
    }

    public void shareAll(View v) {
        try {
            ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++)
                ids.add(songs.get(i).getId());

            // Each id becomes a content URI in MediaStore's external audio table. An empty queue
            // sends an empty list to the chooser.
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < ids.size();i++) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i));
                uris.add(uri);
            }
            Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));

        } catch (Exception ex) { }
    }

    public void showShuffledQueueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue2.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) { }

            startActivity(intent);
        } catch (Exception ex) { }
    }

    public void turnShuffleOffClicked(View view) {
        try {
            // Setting mode 0 makes the timer's next tick see a changed mode and hide the
            // shuffled-queue link.
            service.setRepeatMode(0);
        } catch (Exception ex) { }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
            } catch (Exception ex) { }

            //setup
            refreshQueue();
            try {
                final int tmp1 = getIntent().getIntExtra("tmp1", -1);
                final int tmp2 = getIntent().getIntExtra("tmp2", -1);
                String intentExtra = getIntent().getStringExtra("intent_extra");
                // The extras are removed once read. A later reconnect, for example after onStop
                // and onStart, then scrolls to the current song instead of the old position.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("intent_extra");

                // Both values must be present, because -1 is the default for a missing extra.
                // Otherwise the list jumps to findCurrentSongPosition.
                if (tmp1 != -1 && tmp2 != -1) {
                    listView.setSelectionFromTop(tmp1, tmp2);
                }
                else {
                    listView.setSelection(findCurrentSongPosition());
                }
            } catch (Exception ex) { }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared, and the stale service reference is kept. Handlers that do
            // not check serviceBound still call through it.
            serviceBound = false;
        }
    };
}
