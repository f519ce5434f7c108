/*
 * Shows the user's favorite songs as a selectable list and applies bulk actions to the selection,
 * such as playing, queueing, adding to playlists, removing from favorites, merging tags, sharing
 * and deleting. onStart starts and binds MainService. onServiceConnected then builds the list from
 * the service's favorites, restores the scroll position and preselects a song passed in the intent
 * extras. A timer ticking every 200 ms polls the service to keep the play button and the
 * now-playing header current. The selectedIds list is the shared state every action reads, and
 * most actions end in returnToFavorites, which hands the scroll position back to
 * ActivityFavoriteSongs and finishes this activity.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelectFavoriteSongs extends ThemedActivity {

    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    LayoutInflater inflater;

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    /**
     * Null until onServiceConnected runs; every method that uses it sits inside a try block, so a
     * call made before binding ends in the catch and has no effect.
     */
    MainService service;
    /**
     * Guards bindService in onStart and unbindService in onStop so that each bind is matched by
     * exactly one unbind.
     */
    boolean serviceBound = false;
    Intent serviceIntent;

    /**
     * The Timer runs updateTask on its own background thread, while handler is created on the main
     * thread in onCreate, so posting to it moves the view updates back onto the UI thread.
     */
    Timer timer;
    TimerTask updateTask;
    Handler handler;

    ImageView albumArt;
    TextView headerText;
    TextView songNameText;
    TextView artistNameText;

    ImageView playPauseButton;

    SharedPreferences settings;
    /**
     * Captured in refreshList before the adapter is replaced and restored afterwards, so
     * rebuilding the list keeps the scroll position.
     */
    Parcelable listState;

    MultiSelectSongAdapter adapter;
    ListView listView;

    /**
     * Song IDs of the selected rows; syncSelectedSongs keeps them in list order, and every bulk
     * action reads this list.
     */
    ArrayList<Long> selectedIds;
    /**
     * Favorites that resolved to a library song, rebuilt by refreshList; null until the first
     * refresh, in which case the loops over it throw into their catch blocks.
     */
    ArrayList<Song> songs;
    /**
     * Starts at -1, so the first timer tick that sees a real song ID fills the title, artist and
     * album art.
     */
    long currentSongId = -1;

    /**
     * Set only by toggleSelectAll; it decides both the label of the first popup menu item and
     * which branch the next toggle takes.
     */
    boolean allSelected = false;
    /**
     * Local copy of the service's playing state, compared on each tick so the icon is only changed
     * when the state actually flips.
     */
    boolean playing = false;

    /**
     * themeIndex is reread from settings on every resume, while appliedTheme holds the theme the
     * activity was built with; a difference between the two triggers recreate().
     */
    int themeIndex = 0;
    int appliedTheme = 0;

    /**
     * Indexed by themeIndex 0 to 7; a themeIndex of -1 selects a custom wallpaper file instead,
     * and any other value falls back to entry 0 in applyTheme.
     */
    int[] wallpapers = {
            R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3,
            R.drawable.z_bk_4, R.drawable.z_bk_5, R.drawable.z_bk_6,
            R.drawable.z_bk_7, R.drawable.z_bk_8
    };

    @Override
    public void onBackPressed() {
        // Back goes through returnToFavorites instead of the default behavior, so the favorites
        // screen receives the current scroll position before this activity finishes.
        returnToFavorites();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_favorite_songs);

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);
        // Inflated without a parent and handed to the pager as its only page, titled with the
        // songs string.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1,
                new String[]{getString(R.string.songs)},
                new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        // If reading the preferences fails, themeIndex and appliedTheme stay 0.
        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
            // Matching the two values here means the first onResume recreates the activity only if
            // the stored theme changed in the meantime.
            appliedTheme = themeIndex;
        } catch (Exception ex) {
        }

        try {
            // Created once per activity instance; refreshList does not replace it, so a refresh
            // keeps the selection and only prunes it.
            selectedIds = new ArrayList<>();
        } catch (Exception ex) {
        }

        albumArt = (ImageView) findViewById(R.id.album_art);
        headerText = (TextView) findViewById(R.id.header_txt);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);

        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        timer = new Timer();
        handler = new Handler();

        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Each service call is in its own try block, so a missing service
                            // skips the update for this tick and the next tick tries again.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            // Title, artist, art and list are reloaded only when the current song
                            // ID changes, not on every tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();

                                songNameText.setText(service.getTitle());
                                artistNameText.setText(service.getArtist());

                                Bitmap bitmap = null;
                                Uri albumUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver resolver = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 decodes the art at half its width and height,
                                // a quarter of the pixels.
                                options.inSampleSize = 2;

                                Uri albumArtUri = ContentUris.withAppendedId(albumUri,
                                        service.getAlbumArtId());

                                // Any failure to open or decode the stream leaves bitmap null,
                                // which selects the default album art below.
                                try {
                                    InputStream inputStream =
                                            resolver.openInputStream(albumArtUri);
                                    bitmap = BitmapFactory.decodeStream(
                                            inputStream, null, options);
                                    inputStream.close();
                                } catch (Exception ex) {
                                }

                                if (bitmap == null) {
                                    albumArt.setImageDrawable(
                                            getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArt.setImageDrawable(
                                            BitmapUtils.toRoundedDrawable(bitmap, getApplicationContext()));
                                }

                                // Redraws the rows so that any row drawn from isCurrentSong picks
                                // up the new currentSongId.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                        }

                    }
                });
            }
        };

        // The first run happens after 100 ms and then every 200 ms, about five ticks a second,
        // until onDestroy cancels the timer.
        timer.schedule(updateTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            timer.cancel();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent means later getIntent calls, such as the extra reads in
            // onServiceConnected, see the newest intent instead of the one that created the
            // activity.
            setIntent(intent);
        } catch (Exception ex) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The theme is checked before super.onResume, and a changed theme rebuilds the activity
        // through recreate().
        applyThemeAndRefresh();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // On API 26 and above a service started from here must be launched with
            // startForegroundService, and the platform then expects the service to enter the
            // foreground promptly.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            if (!serviceBound) {
                // A flag value of 1 is Context.BIND_AUTO_CREATE; binding is skipped if an earlier
                // connection is still held.
                bindService(serviceIntent, serviceConnection, 1);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                // Unbinding leaves the service running, because it was also started with
                // startService or startForegroundService in onStart.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ex) {
        }
        super.onStop();
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                // The binder is cast straight to the service's LocalBinder, which works only
                // because the service runs in the same process.
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
            } catch (Exception ex) {
            }

            // Runs after service is set, because refreshList reads the favorites from the service.
            refreshList();

            try {
                // setSelectionFromTop treats tmp1 as the first visible position and tmp2 as that
                // row's pixel offset from the top, and tmp3 is a song ID to preselect; -1 marks
                // each as absent.
                int tmp1 = getIntent().getIntExtra("tmp1", -1);
                int tmp2 = getIntent().getIntExtra("tmp2", -1);
                long tmp3 = getIntent().getLongExtra("tmp3", -1);

                // The extras are removed once read, so a later rebind after onStop and onStart
                // does not scroll again or add the same song to the selection a second time.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");

                if (tmp1 != -1 && tmp2 != -1) {
                    listView.setSelectionFromTop(tmp1, tmp2);
                }

                // Preselecting one song makes the header show a count of 1 when the selection was
                // empty.
                if (tmp3 != -1) {
                    selectedIds.add(tmp3);
                    adapter.notifyDataSetChanged();
                    headerText.setText(String.format(Locale.getDefault(),
                            getString(R.string.this_many_selected),
                            selectedIds.size()));
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service reference stays set.
            serviceBound = false;
        }
    };

    /**
     * A linear search through selectedIds, so the cost grows with the number of selected songs.
     */
    public boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    /**
     * Scans the current list; returns false when songs is null, because the exception is caught.
     */
    public boolean containsSong(long id) {
        try {
            for (int i = 0; i < songs.size(); i++) {
                if (id == songs.get(i).getId()) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Rebuilds the selection in list order and drops IDs that are not in the list; for example,
     * songs [A, B, C] with selection [C, A] gives [A, C]. If songs is null the exception hits
     * before clear(), so the selection is left unchanged.
     */
    public void syncSelectedSongs() {
        try {
            ArrayList<Long> selected = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getId())) {
                    selected.add(songs.get(i).getId());
                }
            }
            selectedIds.clear();
            selectedIds.addAll(selected);
        } catch (Exception ex) {
        }
    }

    /**
     * Removes IDs whose song is no longer listed, then refreshes the count in the header. The
     * index advances only when an entry is kept, because a removal shifts later entries down; for
     * example, [5, 9, 7] with 9 missing keeps 5, removes 9 and then checks 7 at the same index.
     */
    public void pruneSelection() {
        int index = 0;
        try {
            while (index < selectedIds.size()) {
                if (!containsSong(selectedIds.get(index))) {
                    // An int argument selects the remove(int index) overload, so the entry at
                    // index is removed.
                    selectedIds.remove(index);
                } else {
                    index++;
                }
            }
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected),
                    selectedIds.size()));
        } catch (Exception ex) {
        }
    }

    public boolean isCurrentSong(long id) {
        return id == currentSongId;
    }

    /**
     * Status and navigation bar colors are fixed, and only the window background depends on
     * themeIndex.
     */
    public void applyTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            // This flag must be set for the status and navigation bar colors to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (themeIndex >= 0 && themeIndex < wallpapers.length) {
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            } else if (themeIndex == -1) {
                // A custom wallpaper is read from the app's files directory; if the file is
                // missing, the window background is left as it was.
                File file = new File(getFilesDir().getPath()
                        + "/music_player/custom_wallpaper_org.png");
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else {
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * When everything is selected, the selection is cleared and the screen returns to favorites.
     * Otherwise every listed song is selected in list order. Either way the list is resynced and
     * the header count is updated.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedIds.clear();
                allSelected = false;
                returnToFavorites();
            } else {
                selectedIds.clear();
                for (int i = 0; i < songs.size(); i++) {
                    selectedIds.add(songs.get(i).getId());
                }
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            syncSelectedSongs();
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected),
                    selectedIds.size()));
        } catch (Exception ex) {
        }
    }

    /**
     * The selection is copied into a long array; the first ID, in list order after syncing, is
     * played, and then the whole selection replaces the queue, which is marked as a selected
     * favorites queue.
     */
    public void playSelected() {
        try {
            if (selectedIds.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }

                service.playSong(ids[0]);
                service.replaceQueue(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.favorites));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToFavorites();

                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.playing_selected_songs),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Inserts the selected IDs in list order through the service's play-next method, then leaves
     * the screen.
     */
    public void playSelectedNext() {
        try {
            if (selectedIds.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }
                service.addToQueueNext(ids);
                returnToFavorites();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same as playSelectedNext, but the songs are appended to the end of the queue.
     */
    public void addSelectedToQueue() {
        try {
            if (selectedIds.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }
                service.addToQueueLast(ids);
                returnToFavorites();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for a playlist name. The input is trimmed, so a name of only spaces counts as empty and
     * only shows a toast. The dialog closes in both cases.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText = (EditText) layout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            String name = editText.getText().toString().trim();
                            if (!name.isEmpty()) {
                                // The service receives the live selectedIds list, not a copy.
                                service.createPlaylistWithSongs(selectedIds, name);
                                returnToFavorites();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_name),
                                        Toast.LENGTH_SHORT).show();
                            }
                            dialogInterface.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    });
            builder.show();
        } catch (Exception ex) {
        }
    }

    /**
     * finish() inside returnToFavorites only marks the activity for finishing, so the code after
     * it still runs. The selection reaches ActivityEditTags2 through the service's queue songs,
     * and the edit_type extra picks the merge mode.
     */
    public void mergeAlbums() {
        try {
            if (selectedIds.size() > 0) {
                returnToFavorites();
                service.setQueueSongs(selectedIds);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "merge_albums");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ex) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same flow as mergeAlbums with the merge_artists edit type.
     */
    public void mergeArtists() {
        try {
            if (selectedIds.size() > 0) {
                returnToFavorites();
                service.setQueueSongs(selectedIds);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "merge_artists");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ex) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same flow as mergeAlbums with the merge_genres edit type.
     */
    public void mergeGenres() {
        try {
            if (selectedIds.size() > 0) {
                returnToFavorites();
                service.setQueueSongs(selectedIds);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "merge_genres");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ex) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Passes the selected IDs to the service's favorites removal, then returns to the favorites
     * screen.
     */
    public void removeSelectedFromFavorites() {
        try {
            if (selectedIds.size() > 0) {
                service.removeFavorites(selectedIds);
                returnToFavorites();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each selected ID becomes a MediaStore audio content URI, for example ID 123 gives
     * EXTERNAL_CONTENT_URI/123, and all of them are sent in one ACTION_SEND_MULTIPLE intent
     * through a chooser.
     */
    public void shareSelected() {
        try {
            if (selectedIds.size() > 0) {
                returnToFavorites();
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedIds.size(); i++) {
                    uris.add(ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent,
                        getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * On API 30 and above deletion goes through the system confirmation in requestDeleteSongs; on
     * older versions confirmDelete shows the app's own dialog.
     */
    public void deleteSelected() {
        try {
            if (selectedIds.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= 30) {
                requestDeleteSongs();
            } else {
                confirmDelete();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Confirming passes the selectedIds field to deleteSongs; cancelling only closes the dialog.
     */
    public void confirmDelete() {
        try {
            if (selectedIds.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                                deleteSongs(selectedIds);
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });
                builder.show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A copy of the selection taken when the system delete request is made, so onActivityResult
     * works with exactly the IDs the user approved, whatever happens to selectedIds in between.
     */
    ArrayList<Long> pendingDeleteIds;

    // On Android 11+ the system asks the user to confirm the deletion; the result arrives in onActivityResult
    private void requestDeleteSongs() {
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedIds);

        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++) {
            uris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
        }
        List<Uri> urilist = uris.subList(0, uris.size());
        if (Build.VERSION.SDK_INT >= 30) {
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), urilist);
            try {
                // Request code 1236 links this request to the check in onActivityResult.
                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The parameter shadows the selectedIds field. A non-cancelable waiting dialog is shown, and
     * then each ID is turned into a file path from the service and a matching content URI in the
     * same order. Both lists, a main-thread Handler and the dialog are handed to the delete task,
     * which is started at once.
     */
    public void deleteSongs(final ArrayList<Long> selectedIds) {
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();

        final ArrayList<String> deleteList = new ArrayList<>();
        final ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++) {
            deleteList.add(service.findSong(selectedIds.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
        }

        // Created on the calling thread, the main thread when reached from the confirm dialog, so
        // the task can post work back to the UI.
        final Handler handler = new Handler();
        new ActivityMultiSelectFavoriteSongsDeleteTask(this, this, selectedIds, uris, deleteList,
                "null", deleteList, handler, dialog).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an approved request with the matching code is handled. It reloads the library so
        // the deleted songs drop out, removes them from the queue and clears the pending list; a
        // cancelled request changes nothing.
        if (requestCode == 1236 && resultCode == RESULT_OK) {
            try {
                service.loadLibrary();
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                returnToFavorites();
                Toast.makeText(getApplicationContext(),
                        getString(R.string.deleted_successfully),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Plays a random selected song first, for example nextInt(4) with four selected picks one of
     * indexes 0 to 3. The full selection then replaces the queue, with the same queue flags as
     * playSelected.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedIds.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }

                Random random = new Random();
                long nextId = selectedIds.get(random.nextInt(selectedIds.size()));

                service.playSong(nextId);
                service.replaceQueue(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.favorites));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToFavorites();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the shared multi-select menu; item 0 is relabeled, which assumes the select-all entry
     * is first in the menu resource.
     */
    public void menuButtonClicked(final View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select, popup.getMenu());

            if (allSelected) {
                popup.getMenu().getItem(0).setTitle(
                        getResources().getString(R.string.deselect_all_in_this_list));
            } else {
                popup.getMenu().getItem(0).setTitle(
                        getResources().getString(R.string.select_all_in_this_list));
            }

            // The add-to-favorites and remove-from-playlist entries are removed so they are not
            // offered on this screen.
            popup.getMenu().removeItem(R.id.add_selected_to_favorites);
            popup.getMenu().removeItem(R.id.remove_selected_from_playlist);

            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (menuItem.getItemId() == R.id.play_selected) {
                            playSelected();
                        } else if (menuItem.getItemId() == R.id.play_selected_next) {
                            playSelectedNext();
                        } else if (menuItem.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedToQueue();
                        } else if (menuItem.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedSongs(view);
                        } else if (menuItem.getItemId() == R.id.remove_selected_from_favorites) {
                            removeSelectedFromFavorites();
                        } else if (menuItem.getItemId() == R.id.merge_albums_of_selected) {
                            mergeAlbums();
                        } else if (menuItem.getItemId() == R.id.merge_artists_of_selected) {
                            mergeArtists();
                        } else if (menuItem.getItemId() == R.id.merge_genres_of_selected) {
                            mergeGenres();
                        } else if (menuItem.getItemId() == R.id.share_selected) {
                            shareSelected();
                        } else if (menuItem.getItemId() == R.id.delete_selected) {
                            deleteSelected();
                        }
                    } catch (Exception ex) {
                    }
                    // Returning false leaves the click unconsumed; every action has already run
                    // above.
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * The flag and icon change at once, before the service call. If the service ends up in a
     * different state, the next timer tick sees the mismatch and restores the icon.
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
        } catch (Exception ex) {
        }
    }

    /**
     * Delegates to the service's skip-previous.
     */
    public void prevButtonClicked(View view) {
        try {
            service.skipPrevious();
        } catch (Exception ex) {
        }
    }

    /**
     * Delegates to the service's next-song call.
     */
    public void nextButtonClicked(View view) {
        try {
            service.playNextSong();
        } catch (Exception ex) {
        }
    }

    /**
     * The menu icon toggles selection for its row, which requires the parent view to carry a
     * ViewHolder tag.
     */
    public void openSongMenu(View view) {
        songClicked((View) view.getParent());
    }

    public void backClicked(View view) {
        returnToFavorites();
    }

    /**
     * Tapping the bottom now-playing bar opens the full player.
     */
    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Sends the first visible position and its pixel offset back to ActivityFavoriteSongs so it
     * can restore its scroll. With an empty list getChildAt(0) returns null, the exception skips
     * startActivity, and the activity still finishes.
     */
    public void returnToFavorites() {
        try {
            int tmp1 = listView.getFirstVisiblePosition();
            int tmp2 = listView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                // Tells the favorites screen that it is being reopened from this multi-select
                // screen.
                intent.putExtra("intent_extra", "multiselect_favorite_songs");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
        // Placed outside the try block, so the activity finishes even when the intent could not be
        // started.
        finish();
    }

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

    /**
     * position is the menu item ID, which openPlaylistChooserSelectedSongs sets equal to the
     * playlist's index in getPlaylists().
     */
    public void addToPlaylistAt(int position) {
        try {
            service.addAllToPlaylist(
                    service.getPlaylists().get(position).getPath(), selectedIds);
            returnToFavorites();
        } catch (Exception ex) {
        }
    }

    /**
     * Menu items from the resource are kept, and one item per playlist is added with group 1, ID
     * equal to its index, order index + 1, and a label built from the add_to string and the
     * playlist path. R.id.make_playlist is checked first, and any other ID is treated as a
     * playlist index.
     */
    public void openPlaylistChooserSelectedSongs(View view) {
        try {
            if (selectedIds.size() > 0) {
                PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
                try {
                    for (int index = 0; index < service.getPlaylists().size(); index++) {
                        popupMenu.getMenu().add(1, index, index + 1,
                                getResources().getString(R.string.add_to) + "  :  "
                                        + service.getPlaylists().get(index).getPath());
                    }
                } catch (Exception ex) {
                }
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        try {
                            if (menuItem.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addToPlaylistAt(menuItem.getItemId());
                            }
                        } catch (Exception ex) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The order matters here: save the scroll state, rebuild songs from the favorites while
     * skipping IDs the library no longer has, prune the selection against the new list, install a
     * fresh adapter, then restore the scroll state.
     */
    public void refreshList() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception ex) {
        }

        try {
            songs = new ArrayList<>();
            ArrayList<Long> favorites = service.getFavorites();
            for (int i = 0; i < favorites.size(); i++) {
                if (service.findSongById(favorites.get(i)) != null) {
                    songs.add(service.findSongById(favorites.get(i)));
                }
            }
        } catch (Exception ex) {
        }

        // Runs after songs is rebuilt, so the selection refers only to listed songs and the header
        // count matches the list.
        pruneSelection();

        try {
            adapter = new MultiSelectSongAdapter(this, songs);
            listView.setAdapter(adapter);
        } catch (Exception ex) {
        }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception ex) {
        }
    }

    /**
     * Toggles the tapped row's song, sets the row background directly for immediate feedback,
     * resyncs the order and updates the count. Deselecting the last song leaves the screen.
     */
    public void songClicked(View view) {
        try {
            if (isSelected(((ViewHolder) view.getTag()).songId)) {
                // Boxing with Long.valueOf selects remove(Object), so the matching ID is removed
                // instead of the entry at an index.
                selectedIds.remove(Long.valueOf(((ViewHolder) view.getTag()).songId));
                ((LinearLayout) view.findViewById(R.id.root))
                        .setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedIds.add(((ViewHolder) view.getTag()).songId);
                ((LinearLayout) view.findViewById(R.id.root))
                        .setBackgroundResource(R.color.multiSelectedColor);
            }

            syncSelectedSongs();

            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected),
                    selectedIds.size()));

            if (selectedIds.size() == 0) {
                returnToFavorites();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Theme 3 sets the app-wide default night mode to off, and every other theme turns it on. When
     * the stored theme differs from the one in use, appliedTheme is updated first and the activity
     * is recreated.
     */
    public void applyThemeAndRefresh() {
        try {
            themeIndex = settings.getInt("theme", 0);
            applyTheme(this);

            if (themeIndex == 3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        } catch (Exception ex) {
        }
    }
}
