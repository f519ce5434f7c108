/*
 * Shows the playing queue as a list where several songs can be selected at once and then removed
 * from the queue together. In onStart it starts and binds MainService, and once connected builds
 * the list from the service's unshuffled queue ids, then applies any scroll position and
 * preselected song id passed in as extras. A timer posts to the main thread every 200 ms to update
 * the play/pause icon, title, artist and album art whenever the service's state differs from the
 * last values seen. The selection lives in selectedIds, which the list adapter reads back through
 * isSelected and isCurrentSong. The back button, the back view and an emptied selection all leave
 * through returnToQueue, which hands the scroll position back to the regular queue activity and
 * finishes this one.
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
import android.graphics.drawable.Drawable;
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
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelectPlayingQueue extends ThemedActivity {

    // activity views
    LinearLayout
            rootLayout,
            headerLayout,
            bottomLayout;
    TextView headerText;
    ImageView
            albumArtView,
            playPauseButton;
    TextView
            songNameView,
            artistNameView;

    // list view
    LayoutInflater inflater;
    ListView listView;

    // pager
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    // adapters
    MultiSelectPlayingSongAdapter queueAdapter;

    // timer
    TimerTask timerTask;
    Timer timer;
    Handler handler;

    // library and queue
    long[] queueIds;
    ArrayList<Song> songs;

    // service
    Intent serviceIntent;
    MainService service;
    /**
     * Set true only after a successful cast in onServiceConnected and false on disconnect or
     * onStop; onStart checks it to avoid binding twice, and onStop checks it to unbind only when
     * bound.
     */
    boolean serviceBound = false;

    // values
    boolean needsReload = false;
    /**
     * Mirrors the service's play state so the timer swaps the play/pause icon only when the state
     * actually changes.
     */
    boolean isPlaying  = false;
    /**
     * Starts at -1 so the first timer tick sees a mismatch with the service's current id and fills
     * in the title, artist and album art.
     */
    long currentSongId = -1;

    // selection
    ArrayList<Long> selectedIds;

    // theme
    SharedPreferences settings;
    /**
     * currentTheme is the latest value of the "theme" preference; appliedTheme is the value this
     * activity instance was built with, and a difference between them makes applyTheme recreate
     * the activity.
     */
    int currentTheme = 0;
    int appliedTheme = 0;

    // list view state
    Parcelable listState;

    // ids to remove from the queue after a deletion
    ArrayList<Long> deleteIds;

    /**
     * Indexed directly by the theme value 0 to 7; applyWindowStyle uses a custom wallpaper file
     * for -1 and falls back to the first entry for any other value.
     */
    int[] backgroundResIds = {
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
            // If the binder is not a MainService.LocalBinder the cast throws, serviceBound stays
            // false, and the service calls in refreshQueue fail inside their own try blocks.
            try {
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();
                serviceBound = true;
            } catch (Exception e) {}
            // refresh queue list
            refreshQueue();
            // tmp1 and tmp2 are the first visible position and its top offset, and tmp3 is a song
            // id to preselect, with -1 meaning absent; they are removed after reading so a later
            // reconnect does not reapply them.
            try {
                int tmp1 = getIntent().getIntExtra("tmp1", -1);
                int tmp2 = getIntent().getIntExtra("tmp2", -1);
                long tmp3 = getIntent().getLongExtra("tmp3", -1);
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");
                // Both values are needed to restore the scroll position, so a lone position or a
                // lone offset is ignored.
                if (tmp1 != -1 && tmp2 != -1) {
                    listView.setSelectionFromTop(tmp1, tmp2);
                }
                if (tmp3 != -1) {
                    selectedIds.add(tmp3);
                    queueAdapter.notifyDataSetChanged();
                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
                }
            } catch (Exception e) {}
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Colours the status and navigation bars, then chooses the window background from
     * currentTheme. For example, theme 3 gives backgroundResIds[3], theme 9 or -2 gives
     * backgroundResIds[0], and theme -1 decodes the custom wallpaper file and returns early,
     * leaving the background unchanged if the file is missing.
     */
    public void applyWindowStyle(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int resId = -1;
            if (currentTheme >= 0 && currentTheme < backgroundResIds.length) {
                resId = backgroundResIds[currentTheme];
            }
            else if (currentTheme == -1) {
                File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                if (file.exists()) {
                    Bitmap bitmap  = BitmapFactory.decodeFile (file.getAbsolutePath());
                    window.setBackgroundDrawable (new BitmapDrawable(bitmap));
                }
                return;
            }
            else {
                resId = backgroundResIds[0];
            }
            window.setBackgroundDrawableResource(resId);
        }
        catch (Exception e) {}
    }

    /**
     * The list is rebuilt with a new adapter, which resets scrolling. The scroll state is
     * therefore saved first and restored after setAdapter so the user stays at the same place in
     * the list.
     */
    public void refreshQueue() {

        // save list view state
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {}

        // get queue ids and songs
        try {
            // Ids the service cannot resolve to a Song are skipped, so songs can be shorter than
            // queueIds; a queue of ids 5, 9, 12 where 9 is not in the library yields two rows.
            queueIds = service.getUnshuffledQueueIds();
            songs = new ArrayList<>();
            for (int n = 0; n < queueIds.length; n++) {
                if (service.findSongById(queueIds[n]) != null) {
                    songs.add(service.findSongById(queueIds[n]));
                }
            }
        } catch (Exception e) {}

        // create queue adapter
        try {
            queueAdapter = new MultiSelectPlayingSongAdapter(this, songs);
            listView.setAdapter(queueAdapter);
        } catch (Exception e) {}

        // restore list view state
        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {}

    }

    /**
     * The long is boxed to a Long, so contains compares by value; the search is linear in the
     * selection size.
     */
    public boolean isSelected(long songId) {
        return (selectedIds.contains(songId));
    }

    /**
     * If the playing song is among the selected ids, the whole removal is refused and nothing
     * leaves the queue. After a successful removal the screen returns to the regular queue and
     * finishes.
     */
    public void removeSelected() {
        try {
            if (selectedIds.size() > 0) {
                if (selectedIds.contains(service.getCurrentSongId())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
                    return;
                }
                service.removeFromQueue(selectedIds);
                Toast.makeText(getApplicationContext(), getString(R.string.removed_from_queue), Toast.LENGTH_SHORT).show();
                returnToQueue();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * Compares with the timer's last seen id, so it can trail the service by up to one 200 ms
     * tick.
     */
    public boolean isCurrentSong(long songId) {
        return (songId == currentSongId);
    }

    public void backClicked(View view) {
        returnToQueue();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * REORDER_TO_FRONT brings an existing player activity forward instead of stacking a new one;
     * this activity is not finished.
     */
    public void openPlayer() {
        try {
            Intent p = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                p.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(p);
        } catch (Exception e) {}
    }

    /**
     * Rebuilds selectedIds in list order and keeps only ids that still appear in songs. For
     * example, a selection of [12, 5] over songs ordered 5, 9, 12 becomes [5, 12]. The clear
     * happens after the loop, so a failure inside the loop leaves the selection untouched.
     */
    public void syncSelectedIds() {
        try {
            ArrayList<Long> ids = new ArrayList<>();
            for (int n = 0; n < songs.size(); n++) {
                if (isSelected(songs.get(n).getId())) {
                    ids.add(songs.get(n).getId());
                }
            }
            selectedIds.clear();
            selectedIds.addAll(ids);
        }
        catch (Exception e) {}
    }

    /**
     * The first visible position and its top offset travel as tmp1 and tmp2 so the queue activity
     * can restore the same scroll, and intent_extra names this screen as the origin. finish sits
     * outside the try, so this activity closes even when building or starting the intent throws.
     */
    public void returnToQueue() {
        try {
            // get list scroll position
            int tmp1 = (listView.getFirstVisiblePosition());
            int tmp2 = listView.getChildAt(0).getTop();
            // start queue
            Intent p = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                p.putExtra("tmp1", tmp1);
                p.putExtra("tmp2", tmp2);
                p.putExtra("intent_extra", "multiselect_playing_queue");
                p.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(p);
        } catch (Exception e) {}
        finish();
    }

    /**
     * Night mode is turned off only for theme 3 and on for every other value. The activity is
     * recreated only when the stored theme differs from the one it was built with, so a resume
     * with an unchanged theme does not recreate it again.
     */
    public void applyTheme() {
        try {
            currentTheme = settings.getInt("theme", 0);
            applyWindowStyle(this);
            if (currentTheme == 3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            if (appliedTheme != currentTheme) {
                appliedTheme = currentTheme;
                recreate();
            }
        } catch (Exception e) {}
    }

    /**
     * Only the remove_from_queue item is handled; any other item does nothing.
     */
    public void menuButtonClicked( final View view ) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_multi_select_playing_queue, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.remove_from_queue) removeSelected();
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e) {}
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextSong();
        } catch (Exception e) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On an OK result for request 1236 the library is reloaded before deleteIds are removed
        // from the queue, and the list is then cleared so those ids are not removed again later.
        if (requestCode == 1236) {
            if (resultCode == RESULT_OK) {
                try {
                    service.loadLibrary();
                    service.removeFromQueue(deleteIds);
                    deleteIds.clear();
                    returnToQueue();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {}
            }
        }

    }

    @Override
    public void onBackPressed() {
        returnToQueue();
    }

    /**
     * The list is inflated on its own and handed to the pager as its only page. The theme is read
     * here so that the first onResume does not recreate the activity. selectedIds must exist
     * before the service connects, because onServiceConnected adds the preselected id to it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playing_queue);

        // initialize views
        rootLayout = findViewById(R.id.root);
        headerLayout = findViewById(R.id.header);
        bottomLayout = findViewById(R.id.bottom);
        headerText = findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);

        // create list view
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        // initialize view pager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // One page, titled with the songs string, whose view is the list.
        pagerAdapter = new TabPagerAdapter(1, new String[] {getString(R.string.songs)}, new View[] {listView});
        viewPager.setAdapter(pagerAdapter);

        // initialize theme
        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            currentTheme = settings.getInt("theme", 0);
            appliedTheme  = currentTheme;
        }
        catch (Exception e) {}

        // initialize selected ids
        try {
            selectedIds = new ArrayList<>();
        }
        catch (Exception e) {}

        // playing info views
        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseButton = findViewById(R.id.play_pause);

        // initialize and start timer
        timer = new Timer();
        // The Handler is created on the main thread, so runnables posted from the timer's
        // background thread run on the main thread, where views may be touched.
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // check play state
                        try {
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                playPauseButton.setImageResource(isPlaying ? R.drawable.pause_selector : R.drawable.play_selector);
                            }
                        }
                        catch (Exception e) {}

                        // check current song id
                        try {
                            // On a song change the album art is read from the media store's album
                            // art URI with the service's album art id appended, decoded at half
                            // width and height through inSampleSize 2, and replaced by a default
                            // image when it cannot be opened or decoded.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());
                                // update album art
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options bo = new BitmapFactory.Options();
                                bo.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                Bitmap bitmap = null;
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    bitmap = BitmapFactory.decodeStream(in, null, bo);
                                    in.close();
                                } catch (Exception e) {
                                    bitmap = null;
                                }
                                if (bitmap == null) {
                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(bitmap, getApplicationContext()));
                                }
                                // Redraws the rows after currentSongId changes, since
                                // isCurrentSong reads that field.
                                queueAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception e) {}
                    }
                });
            }
        };
        // First tick after 100 ms, then one every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);

    }

    @Override
    public void onDestroy() {
        try {
            // Without cancel the timer thread would keep posting updates after the activity is
            // destroyed.
            timer.cancel();
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        try {
            // Keeps getIntent current, so the next onServiceConnected reads the extras from the
            // latest launch.
            setIntent(intent);
        }
        catch (Exception e) {}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The theme is checked on every resume, so a theme changed elsewhere is picked up when
        // this screen returns.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // start service
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // bind service
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onStop() {
        // The unbind here pairs with the bind in onStart; clearing serviceBound lets the next
        // onStart bind again.
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {}
        super.onStop();
    }

    /**
     * The icon and isPlaying are updated before the service call, so the next timer tick changes
     * them only if the service reports a different state.
     */
    public void playPauseButtonClicked(View view) {
        try {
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
        } catch (Exception e) {}
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipPrevious();
        } catch (Exception e) {}
    }

    public void queueClicked(View view) {
        try {
            Intent p = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                p.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(p);
        } catch (Exception e) {}
    }

    /**
     * Toggles the tapped row's song in the selection and recolours the row. Long.valueOf makes
     * remove treat the id as an object to remove rather than as a list index. The header count is
     * then refreshed, and a selection that drops to zero returns to the regular queue.
     */
    public void songClicked(View v) {
        try {
            if (isSelected(((ViewHolder) v.getTag()).songId)) {
                selectedIds.remove(Long.valueOf(((ViewHolder) v.getTag()).songId));
                ((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
            }
            else {
                selectedIds.add(((ViewHolder) v.getTag()).songId);
                ((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
            }
            syncSelectedIds();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
            if (selectedIds.size() == 0) {
                returnToQueue();
            }
        }
        catch (Exception e ) {}
    }

}
