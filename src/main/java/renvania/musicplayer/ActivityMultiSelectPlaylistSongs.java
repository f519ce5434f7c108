/*
 * An Android screen that lists the songs of one named playlist in multi-select mode and runs bulk
 * actions on the chosen songs through the bound MainService. Binding the service in onStart
 * triggers onServiceConnected, which loads the playlist from the service, restores the scroll
 * position and may preselect a song id passed in the intent. Taps toggle ids in selectedIds, and
 * the popup menu sends that selection to the service: play, queue, remove, share, merge tags or
 * delete. Most actions end in returnToPlaylist, which hands the scroll position back to
 * ActivityPlaylistSongs and finishes. A Timer polls the service every 200 ms and refreshes the
 * now-playing bar on the main thread.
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
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongGroup;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelectPlaylistSongs extends ThemedActivity {

    ImageView playPauseButton;
    ImageView albumArtView;
    TextView headerText;
    TextView songNameView;
    TextView artistNameView;
    ListView songList;
    MultiSelectSongAdapter songAdapter;
    ArrayList<Song> songs;
    SongGroup playlist;
    /**
     * MediaStore ids of the selected songs. syncSelectionWithSongs rebuilds it in playlist order,
     * and pruneSelection drops ids that are no longer in the playlist.
     */
    ArrayList<Long> selectedIds;
    /**
     * Changed only by toggleSelectAll. menuButtonClicked reads it to choose the title of the first
     * menu item.
     */
    boolean allSelected = false;
    boolean serviceBound = false;
    /**
     * Starts at -1, so the first poll after binding always counts as a song change and fills in
     * the now-playing bar.
     */
    long currentSongId = -1;
    String playlistName = "";
    MainService service;
    /**
     * Snapshot of the selection taken before the system delete request. onActivityResult uses it
     * for request 1236 once the user has approved.
     */
    ArrayList<Long> pendingDeleteIds;
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    TimerTask refreshTask;
    Timer timer;
    Handler handler;
    boolean isPlaying = false;
    /**
     * Indexed directly by the theme preference in applyWindowTheme. Values 0 to 7 pick one of
     * these eight backgrounds.
     */
    int[] wallpapers = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4, R.drawable.z_bk_5, R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8};
    /**
     * Scroll state saved before reloadSongs replaces the adapter and restored after, so reloading
     * does not jump the list back to the top.
     */
    Parcelable listState;
    Intent serviceIntent;
    SharedPreferences prefs;
    int theme = 0;
    /**
     * Theme value at the last check. applyTheme calls recreate only when the stored preference
     * differs from it.
     */
    int lastTheme = 0;
    /**
     * Songs come from the service, so the first load happens here and not in onCreate. The order
     * matters: store the service, read the playlist name, reload, then apply the scroll position
     * and preselection.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {

            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                ActivityMultiSelectPlaylistSongs.this.service = localBinder.getService();
                serviceBound = true;
            } catch (Exception e) {
            }

            try {
                // getStringExtra returns null when the extra is absent, so playlistName can become
                // null here.
                playlistName = getIntent().getStringExtra("playlist_name");
            } catch (Exception e) {
            }

            // Needs both the service and playlistName, which is why it runs only after they are
            // set.
            reloadSongs();

            try {
                int tmp1 = getIntent().getIntExtra("tmp1", -1);
                int tmp2 = getIntent().getIntExtra("tmp2", -1);
                long tmp3 = getIntent().getLongExtra("tmp3", -1);

                // Removing the extras means a later rebind, when onStart runs again after onStop,
                // does not reapply the scroll position or add the id a second time.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");

                // -1 is the "absent" default. Both values are needed because they are the adapter
                // position and the pixel offset from the top, in the form returnToPlaylist sends
                // them.
                if (tmp1 != -1 && tmp2 != -1) {
                    songList.setSelectionFromTop(tmp1, tmp2);
                }

                // A caller-supplied song id starts the selection. The header then shows the count,
                // for example 1 when nothing else is selected.
                if (tmp3 != -1) {
                    selectedIds.add(tmp3);

                    songAdapter.notifyDataSetChanged();

                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
                }
            } catch (Exception e) {
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset. The service field keeps its old reference.
            serviceBound = false;
        }
    };
    LayoutInflater inflater;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playlist_songs);

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);
        // Inflated without a parent so the pager adapter can hold it as its single page.
        songList = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // One page, one title and one view, so the pager shows only the song list.
        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{songList});
        viewPager.setAdapter(pagerAdapter);

        try {
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);

            // The same preference key is read again in applyTheme. Setting lastTheme here stops
            // the first onResume from recreating the activity.
            theme = prefs.getInt("theme", 0);
            lastTheme = theme;
        } catch (Exception e) {
        }

        try {
            selectedIds = new ArrayList<Long>();
        } catch (Exception e) {
        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        headerText = (TextView) findViewById(R.id.header_txt);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        timer = new Timer();
        // Created on the main thread in onCreate, so posts from the timer thread run on the UI
        // thread, where views may be touched.
        handler = new Handler();
        refreshTask = new TimerTask() {

            public void run() {

                handler.post(new Runnable() {

                    public void run() {

                        try {
                            // Compared before updating, so the button image is reset only when the
                            // play state actually changes, not on every tick.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();

                                playPauseButton.setImageResource(isPlaying ? R.drawable.pause_selector : R.drawable.play_selector);
                            }
                        } catch (Exception e) {
                        }

                        try {
                            // The text and album art are redone only when the current song id
                            // changes, which keeps the 200 ms poll cheap.
                            if (currentSongId != service.getCurrentSongId()) {

                                currentSongId = service.getCurrentSongId();

                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());

                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 halves each dimension. A 600x600 cover, for
                                // example, decodes as 300x300, which uses a quarter of the memory.
                                options.inSampleSize = 2;

                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());

                                Bitmap bitmap = null;

                                try {
                                    InputStream in = res.openInputStream(uri);
                                    bitmap = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                }

                                // The decoded bitmap is null when the album has no art or
                                // openInputStream throws, and then the default drawable is shown.
                                if (bitmap == null) {
                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(bitmap, getApplicationContext()));
                                }

                                // Rebuilds the visible rows after a song change, so any row state
                                // that depends on isCurrentSong is refreshed.
                                songAdapter.notifyDataSetChanged();
                            }

                        } catch (Exception e) {
                        }

                    }
                });

            }
        };

        // The first run comes after 100 ms and then one every 200 ms, until onDestroy cancels the
        // timer. Polling continues while the activity is stopped.
        timer.schedule(refreshTask, 100, 200);

    }

    public void onStart() {
        super.onStart();

        try {
            serviceIntent = new Intent(this, MainService.class);

            // From API 26 a background start needs startForegroundService, and the service must
            // then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            // The guard avoids a second bind. onStop clears the flag, so each return to the
            // foreground rebinds and reruns onServiceConnected.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

    }

    public void onStop() {

        try {
            // Unbinding in onStop pairs with binding in onStart.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }

        } catch (Exception e) {
        }

        super.onStop();
    }

    public void onDestroy() {

        try {
            timer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {

        // Runs before super.onResume because applyTheme may call recreate when the theme has
        // changed.
        applyTheme();

        super.onResume();
    }

    public void applyTheme() {

        try {
            theme = prefs.getInt("theme", 0);

            applyWindowTheme(this);

            // Theme 3 turns night mode off. Every other value, including -1 and out-of-range
            // values, turns it on.
            if (theme == 3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            if (lastTheme != theme) {
                lastTheme = theme;

                recreate();
            }
        } catch (Exception e) {
        }

    }

    public void onBackPressed() {
        // Back does not use the default finish. It reopens the playlist screen with the scroll
        // position.
        returnToPlaylist();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        try {
            // Replaces the stored intent, so getIntent() in the next onServiceConnected reads the
            // new extras, not the old ones.
            setIntent(intent);
        } catch (Exception e) {
        }

        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 1236 is the request code passed in requestDeleteSongs. RESULT_OK means the user approved
        // the system delete dialog, so the library is reloaded and the deleted ids are removed
        // from the queue.
        if (requestCode == 1236) {
            if (resultCode == RESULT_OK) {

                try {
                    service.loadLibrary();

                    service.removeFromQueue(pendingDeleteIds);

                    pendingDeleteIds.clear();

                    returnToPlaylist();

                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }

            }
        }
    }

    public void reloadSongs() {

        try {
            listState = songList.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            // The songs are copied into a new ArrayList, so later changes to the list the playlist
            // returns do not change this list.
            playlist = service.getPlaylist(playlistName);

            songs = new ArrayList<Song>();
            songs.addAll(playlist.getSongs());
        } catch (Exception e) {
        }

        // Must come after songs is replaced, because it checks each selected id against the new
        // list.
        pruneSelection();

        try {
            // A new adapter is made on each reload instead of updating the old one, which is why
            // the scroll state has to be saved and restored.
            songAdapter = new MultiSelectSongAdapter(this, songs);
            songList.setAdapter(songAdapter);
        } catch (Exception e) {
        }

        try {
            headerText.setText(playlistName);
        } catch (Exception e) {
        }

        try {
            songList.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }

    }

    public void applyWindowTheme(Activity musicPlayerActivity) {

        try {
            Window window = musicPlayerActivity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(musicPlayerActivity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(musicPlayerActivity.getResources().getColor(R.color.bottomNavColorMax));

            // Resource id to use as the background. It stays 0 only on the -1 path, which returns
            // before using it.
            int id = 0;

            if (theme >= 0 && theme < wallpapers.length) {
                id = wallpapers[theme];
            } else if (theme == -1) {
                // Theme -1 means a custom wallpaper file in app storage. If the file is missing,
                // the method returns without setting any background.
                File file = new File(this.getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");

                if (file.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());

                    window.setBackgroundDrawable(new BitmapDrawable(bmp));
                }

                return;
            } else {
                // Any theme outside -1 and 0 to 7 falls back to the first wallpaper.
                id = wallpapers[0];
            }

            window.setBackgroundDrawableResource(id);
        } catch (Exception e) {
        }

    }

    /**
     * Rebuilds the selection in playlist order and drops ids not in songs. For example, songs [5,
     * 9, 2] with selection [2, 5, 7] gives [5, 2]. Each contains call is a linear scan, so this is
     * O(n·m).
     */
    public void syncSelectionWithSongs() {

        try {
            ArrayList<Long> finalList = new ArrayList<Long>();

            for (int i = 0; i < songs.size(); i++) {
                if (isSongSelected(songs.get(i).getId())) {
                    finalList.add(songs.get(i).getId());
                }
            }

            selectedIds.clear();
            selectedIds.addAll(finalList);
        } catch (Exception e) {
        }

    }

    public void shuffleButtonClicked(View v) {

        try {
            if (selectedIds.size() > 0) {
                // The Long list is unboxed into the long[] form the service queue methods take.
                long[] selectedIdsArray = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); ++i) {
                    selectedIdsArray[i] = selectedIds.get(i);
                }

                Random rand = new Random();

                // nextInt(size) returns 0 to size-1. With four selected songs, for example, any
                // index from 0 to 3 can be the song that starts.
                long randomId = selectedIds.get(rand.nextInt(selectedIds.size()));

                service.playSong(randomId);

                // The queue keeps the selection order. Only the first song played is random.
                service.replaceQueue(selectedIdsArray);

                service.setQueueTitle(playlistName);

                service.setQueueType(getString(R.string.playlist));

                service.setQueueModified(false);

                service.setQueueSelected(true);

                // The shuffle path sets repeat mode 3, which playSelected does not do.
                service.setRepeatMode(3);

                returnToPlaylist();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Linear scan. Returns false when songs is null, because the exception is caught.
     */
    public boolean isSongInList(long id) {

        try {
            for (int i = 0; i < songs.size(); ++i) {

                if (id == songs.get(i).getId()) {
                    return true;
                }

            }
        } catch (Exception e) {
        }

        return false;
    }

    public void songClicked(View v) {

        try {
            // The row's ViewHolder tag carries the song id. The row background is changed
            // directly, so no adapter refresh is needed for this tap.
            if (isSongSelected(((ViewHolder) v.getTag()).songId)) {
                selectedIds.remove(((ViewHolder) v.getTag()).songId);

                LinearLayout itemRoot = (LinearLayout) v.findViewById(R.id.root);

                itemRoot.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedIds.add(((ViewHolder) v.getTag()).songId);

                LinearLayout itemRoot = (LinearLayout) v.findViewById(R.id.root);

                itemRoot.setBackgroundResource(R.color.multiSelectedColor);
            }

            syncSelectionWithSongs();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));

            // Emptying the selection leaves multi-select mode and returns to the playlist screen.
            if (selectedIds.size() == 0) {
                returnToPlaylist();
            }
        } catch (Exception e) {
        }

    }

    public void openSongMenu(View v) {
        // A tap on the row's menu control toggles the row that contains it, the same as tapping
        // the row.
        songClicked((View) v.getParent());
    }

    public boolean isSongSelected(long id) {
        // Relies on Long.equals, so it compares id values, not object identity.
        return selectedIds.contains(id);
    }

    public void toggleSelectAll() {

        try {
            // Deselecting all leaves multi-select mode at once, so the empty-selection screen is
            // never shown.
            if (allSelected) {
                selectedIds.clear();

                allSelected = false;

                returnToPlaylist();
            } else {
                // Cleared before filling, so selecting all never leaves duplicate ids.
                selectedIds.clear();

                for (int i = 0; i < songs.size(); i++) {
                    selectedIds.add(songs.get(i).getId());
                }

                allSelected = true;

                songAdapter.notifyDataSetChanged();
            }

            syncSelectionWithSongs();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
        } catch (Exception e) {
        }

    }

    public void shareSelected() {

        try {
            if (selectedIds.size() > 0) {
                // finish() inside returnToPlaylist does not stop this method, so the chooser below
                // is still started.
                returnToPlaylist();

                final ArrayList<Uri> shareableUris = new ArrayList<Uri>();

                for (final Long songId : selectedIds) {
                    // Each id becomes a MediaStore audio content URI, which the receiving app
                    // reads through the content resolver.
                    shareableUris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareableUris);

                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    public void playSelected() {

        try {
            if (selectedIds.size() > 0) {
                long[] selectedIdsArray = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); ++i) {
                    selectedIdsArray[i] = selectedIds.get(i);
                }

                // The first selected id starts playback. After syncSelectionWithSongs that is the
                // earliest selected song in playlist order.
                service.playSong(selectedIdsArray[0]);

                service.replaceQueue(selectedIdsArray);

                service.setQueueTitle(playlistName);

                service.setQueueType(getString(R.string.playlist));

                service.setQueueModified(false);

                service.setQueueSelected(true);

                returnToPlaylist();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    public boolean isCurrentSong(long id) {
        return (id == currentSongId);
    }

    public void playSelectedNext() {

        try {
            if (selectedIds.size() > 0) {
                long[] selectedIdsArray = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); ++i) {
                    selectedIdsArray[i] = selectedIds.get(i);
                }

                // Inserts the selection after the current song. The current queue is kept.
                service.addToQueueNext(selectedIdsArray);

                returnToPlaylist();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    public void addSelectedToQueue() {

        try {
            if (selectedIds.size() > 0) {
                long[] selectedIdsArray = new long[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); ++i) {
                    selectedIdsArray[i] = selectedIds.get(i);
                }

                // Appends the selection to the end of the current queue.
                service.addToQueueLast(selectedIdsArray);

                returnToPlaylist();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    public void removeSelectedFromPlaylist() {

        try {
            if (selectedIds.size() > 0) {
                // Removes from the named playlist only. The audio files are not deleted.
                service.removeAllFromPlaylist(playlistName, selectedIds);

                returnToPlaylist();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    public void mergeSelectedAlbums() {

        try {
            if (selectedIds.size() > 0) {
                returnToPlaylist();

                // The selected ids are handed over through the service, not the intent. The tag
                // editor gets only the edit_type extra.
                service.setQueueSongs(selectedIds);

                Intent intent = new Intent(this, ActivityEditTags2
                        .class);

                intent.putExtra("edit_type", "merge_albums");

                try {
                    // Brings an existing ActivityEditTags2 to the front instead of stacking a new
                    // one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }

                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    public void mergeSelectedArtists() {

        try {
            if (selectedIds.size() > 0) {
                returnToPlaylist();

                // Same hand-over as mergeSelectedAlbums. Only the edit_type differs.
                service.setQueueSongs(selectedIds);

                Intent intent = new Intent(this, ActivityEditTags2
                        .class);

                intent.putExtra("edit_type", "merge_artists");

                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }

                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    public void mergeSelectedGenres() {

        try {
            if (selectedIds.size() > 0) {
                returnToPlaylist();

                // Same hand-over as mergeSelectedAlbums, with edit_type merge_genres.
                service.setQueueSongs(selectedIds);

                Intent intent = new Intent(this, ActivityEditTags2
                        .class);

                intent.putExtra("edit_type", "merge_genres");

                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }

                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    public void deleteSongs(ArrayList<Long> ids) {
        // The waiting dialog cannot be cancelled, so the user cannot act while the delete task
        // runs. The alert is passed to the task along with the ids.
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);

        AlertDialog alert = builder.show();

        final ArrayList<String> pathList = new ArrayList<String>();
        final ArrayList<Uri> uriArray = new ArrayList<Uri>();

        // pathList and uriArray are built in the same index order as ids, so entry i in each
        // refers to the same song.
        for (int i = 0; i < ids.size(); ++i) {
            Song song = service.findSong(ids.get(i));

            pathList.add(song.getPath());

            uriArray.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }

        // Created on the calling main thread, so the delete thread can post UI work back through
        // it.
        final Handler handler = new Handler();

        new ActivityMultiSelectPlaylistSongsDeleteTask(this, this, ids, uriArray, pathList, "null", pathList, handler, alert).start();
    }

    public void showDeleteConfirmation() {

        try {
            if (selectedIds.size() > 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(getResources().getString(R.string.delete_songs));

                alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                        // Passes the live selectedIds list itself, not a copy.
                        deleteSongs(selectedIds);
                    }
                });

                alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                alert.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    public void deleteSelected() {

        try {
            if (selectedIds.size() > 0) {
                // API 30 and above needs the system delete request. API 29 and below both take the
                // in-app confirmation path.
                if (Build.VERSION.SDK_INT >= 30) {
                    requestDeleteSongs();
                } else if (Build.VERSION.SDK_INT == 29) {
                    showDeleteConfirmation();
                } else {
                    showDeleteConfirmation();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    private void requestDeleteSongs() {
        // Copied here because the result arrives later in onActivityResult, and only this copy is
        // used there.
        pendingDeleteIds = new ArrayList<Long>();
        pendingDeleteIds.addAll(selectedIds);

        ArrayList<Uri> uriList = new ArrayList<Uri>();

        for (int i = 0; i < selectedIds.size(); ++i) {
            uriList.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
        }

        // subList(0, size) covers the whole list.
        List<Uri> uris = uriList.subList(0, uriList.size());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // createDeleteRequest shows the system consent dialog. Its result comes back through
            // startIntentSenderForResult with code 1236.
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uris);

            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (final Exception e) {
            }

        }

    }

    public void openPlayer() {

        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try {
                // Reuses an existing player screen instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(intent);
        } catch (Exception e) {
        }

    }

    public void returnToPlaylist() {

        try {
            // The first visible position and the pixel offset of its row travel as tmp1 and tmp2,
            // so the playlist screen can restore the same scroll position with
            // setSelectionFromTop.
            int tmp1 = songList.getFirstVisiblePosition();
            int tmp2 = songList.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityPlaylistSongs.class);

            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("intent_extra", "multiselect_playlist_songs");
                intent.putExtra("playlist_name", playlistName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(intent);
        } catch (Exception e) {
        }

        // Outside the try, so the activity closes even when building or starting the intent
        // throws, for example when the list has no child rows.
        finish();
    }

    public void backClicked(View v) {
        returnToPlaylist();
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    public void menuButtonClicked(View v) {

        try {
            PopupMenu popup = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select, popup.getMenu());

            if (allSelected) {
                // Item 0 is the select_all entry. Its title reflects allSelected so the same item
                // toggles both ways.
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
            } else {
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
            }

            // These three entries do not apply to this screen, so they are removed from the shared
            // menu resource.
            popup.getMenu().removeItem(R.id.add_selected_to_favorites);
            popup.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popup.getMenu().removeItem(R.id.add_selected_to_playlist);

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
                        } else if (item.getItemId() == R.id.remove_selected_from_playlist) {
                            removeSelectedFromPlaylist();
                        } else if (item.getItemId() == R.id.merge_albums_of_selected) {
                            mergeSelectedAlbums();
                        } else if (item.getItemId() == R.id.merge_artists_of_selected) {
                            mergeSelectedArtists();
                        } else if (item.getItemId() == R.id.merge_genres_of_selected) {
                            mergeSelectedGenres();
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelected();
                        } else if (item.getItemId() == R.id.delete_selected) {
                            deleteSelected();
                        }
                    } catch (Exception e) {
                    }

                    // Returning false leaves the click unconsumed. The action has already run
                    // above.
                    return false;
                }
            });
        } catch (Exception e) {
        }

    }

    public void pruneSelection() {

        try {
            // i advances only when nothing is removed, because remove(i) shifts the next id into
            // slot i. For example, with [4, 8, 6] where 4 and 8 are gone, slot 0 is checked twice
            // and [6] remains.
            for (int i = 0; i < selectedIds.size();) {
                if (!isSongInList(selectedIds.get(i))) {
                    selectedIds.remove(i);
                } else {
                    i++;
                }
            }

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
        } catch (Exception e) {
        }

    }

    public void playPauseButtonClicked(View v) {

        try {
            if (isPlaying) {
                // The local flag and icon change at once. The next poll reconciles them with the
                // service's real state if the call fails.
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

    public void prevButtonClicked(View v) {

        try {
            service.skipPrevious();
        } catch (Exception e) {
        }

    }

    public void nextButtonClicked(View v) {

        try {
            service.playNextSong();
        } catch (Exception e) {
        }

    }

}
