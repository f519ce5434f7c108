/*
 * Shows the music library grouped by artist and lets the user pick several artists at once, then
 * play, shuffle, queue, share, merge, add to a playlist or delete all of their songs. The artist
 * list is built only after onStart has started and bound MainService; onServiceConnected then
 * calls reloadArtists, which takes the service's filtered songs, sorts them, groups them by artist
 * name and hands the result to the list adapter. Two parallel lists, selectedArtists and
 * selectedSongIds, hold the selection and are kept in step by selectArtist and deselectArtist.
 * Most actions finish by calling returnToMain, which sends the list's scroll position back to
 * ActivityMain and closes this screen. A timer polls the service every 200 ms to refresh the mini
 * player.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pager.TabPagerAdapter;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;

/**
 * The playback actions all read selectedSongIds, the flattened song ids of the selected artists,
 * while the emptiness checks mostly use selectedArtists, so the two lists must change together.
 */
public class ActivityMultiSelectArtists extends ThemedActivity {

    /**
     * allSelected only changes in toggleSelectAll and chooses the title of the first popup menu
     * item; playing mirrors the service state and is corrected by the polling task.
     */
    boolean serviceBound = false, allSelected = false, playing = false;
    /**
     * Starts at -1, so the first poll that reports any other id fills in the song name, artist and
     * album art.
     */
    long currentSongId = -1;
    /**
     * pendingDeleteIds is a snapshot taken when the system delete request is launched, so the ids
     * removed from the queue after confirmation are the ones the user actually approved.
     */
    ArrayList<Long> selectedSongIds, pendingDeleteIds;
    SelectableArtistAdapter artistAdapter;
    LinearLayout rootLayout, headerLayout, bottomLayout;
    ImageView playPauseButton;
    TextView headerText, songNameView, artistNameView;
    Timer refreshTimer;
    TimerTask refreshTask;
    Handler handler;
    ImageView albumArtView;
    ListView listView;
    LayoutInflater inflater;
    ViewPager pager;
    TabPagerAdapter pagerAdapter;
    SharedPreferences preferences;
    Intent serviceIntent;
    ArrayList<Song> songs;
    ArrayList<Artist> artists, selectedArtists;
    /**
     * Saved before each adapter swap in reloadArtists and restored afterwards, so reloading keeps
     * the list where it was.
     */
    Parcelable scrollState;
    MainService service;
    /**
     * themeIndex is the value last read from preferences and appliedTheme is the value the current
     * window was built with; applyTheme recreates the activity when the two differ.
     */
    int themeIndex = 0, appliedTheme = 0;
    /**
     * Indexed by themeIndex: values 0 to 7 pick one of these, -1 selects a custom wallpaper file,
     * and any other value falls back to the first entry.
     */
    int[] backgrounds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8,
    };

    // ==============================================
    // Delete via MediaStore API (Android 11+)
    // ==============================================
    private void deleteViaMediaStore() {
        // A copy rather than a reference, so later changes to the selection cannot alter which ids
        // are dropped from the queue once the delete result comes back.
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedSongIds);

        // Each song id is appended to the external audio content URI; for example id 42 becomes
        // that URI followed by /42.
        ArrayList<Uri> set = new ArrayList<Uri>();
        for (int j = 0; j < selectedSongIds.size(); j++) {
            Uri trackUri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    selectedSongIds.get(j));
            set.add(trackUri);
        }

        List<Uri> uris = set.subList(0, set.size());

        // createDeleteRequest needs API 30. The system shows its own confirmation, and the answer
        // reaches onActivityResult under request code 1236. If launching throws, the exception is
        // swallowed and nothing else happens.
        if (Build.VERSION.SDK_INT >= 30) {
            PendingIntent intent = MediaStore.createDeleteRequest(getContentResolver(), uris);
            try {
                startIntentSenderForResult(intent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception ex) {}
        }
    }

    // ==============================================
    // SERVICE CONNECTION
    // ==============================================
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                // The cast only succeeds for MainService's local binder; if it fails, service
                // stays null, and the reloadArtists call below then fails inside its own try
                // blocks.
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
            } catch (Exception er) {}
            // The list can only be built here, because grouping needs the service's songs and sort
            // orders.
            reloadArtists();
            try {
                // Extras tmp1 and tmp2 carry a list position and pixel offset, and tmp3 names an
                // artist to select first. They are removed right after reading so that a later
                // rebind in onStart does not scroll again or add the same artist a second time.
                int index = getIntent().getIntExtra("tmp1", -1);
                int top = getIntent().getIntExtra("tmp2", -1);
                String artistToST = getIntent().getStringExtra("tmp3");
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");
                // -1 marks a missing value, so the list only scrolls when both the position and
                // the offset were supplied.
                if (index != -1 && top != -1) {
                    listView.setSelectionFromTop(index, top);
                }
                // selectArtist does not check for duplicates; this path relies on the selection
                // being empty or not yet holding this artist.
                if (artistToST != null) {
                    selectArtist(artistToST);
                    artistAdapter.notifyDataSetChanged();
                    headerText.setText(String.format(Locale.getDefault(),
                            getString(R.string.this_many_selected), selectedArtists.size()));
                }
            } catch (Exception er) {}
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; the service reference stays set, and later calls on it fail
            // inside their try blocks.
            serviceBound = false;
        }
    };

    // ==============================================
    // onCreate
    // ==============================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_artists);
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        // The list is inflated on its own, not found in the activity layout, and is handed to the
        // pager as its single page.
        listView = (ListView) inflater.inflate(R.layout.listview, null);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.artists)},
                new View[]{listView});
        pager.setAdapter(pagerAdapter);

        try {
            // appliedTheme is set to the stored value so that the first applyTheme in onResume
            // sees no change and does not recreate the activity.
            preferences = getApplicationContext()
                    .getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = preferences.getInt("theme", 0);
            appliedTheme = themeIndex;
        } catch (Exception er) {}
        try {
            // Created once per activity instance. Rebinding and reloadArtists keep them, and
            // pruneSelection trims entries whose artists no longer exist.
            selectedSongIds = new ArrayList<Long>();
            selectedArtists = new ArrayList<Artist>();
        } catch (Exception er) {}
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        // Timer tasks run on a background thread, so each tick posts its work to a Handler made on
        // the main thread and every view update happens on the UI thread.
        refreshTimer = new Timer();
        handler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Before the service is bound, service is null and the exception is
                            // caught, so polling does nothing until the connection exists.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            }
                        } catch (Exception er) {}
                        try {
                            // Artwork is decoded only when the song id changes, not on every 200
                            // ms tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());
                                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                Bitmap bm = null;
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 decodes at half the width and half the
                                // height; for example 600x600 art becomes 300x300, a quarter of
                                // the pixels.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    bm = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception er) {
                                    bm = null;
                                }
                                if (bm == null) {
                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(bm, getApplicationContext()));
                                }
                                // The whole list redraws after each song change.
                                artistAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception er) {}
                    }
                });
            }
        };
        // The first tick comes after 100 ms and later ticks every 200 ms, until onDestroy cancels
        // the timer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            refreshTimer.cancel();
        } catch (Exception er) {}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Storing the new intent lets onServiceConnected read its tmp extras the next time the
            // service is bound.
            setIntent(intent);
        } catch (Exception er) {}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a theme changed on another screen is picked up when the user
        // comes back.
        applyTheme();
        super.onResume();
    }

    // ==============================================
    // onActivityResult - handles delete confirmation
    // ==============================================
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed request 1236 does anything; a cancelled request leaves the library, the
        // queue and the selection unchanged.
        if (requestCode == 1236 && resultCode == Activity.RESULT_OK) {
            try {
                // The library is reloaded before the deleted ids are removed from the queue, and
                // the snapshot is then emptied.
                service.loadLibrary();
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                returnToMain();
                Toast.makeText(getApplicationContext(),
                        getString(R.string.deleted_successfully),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception er) {}
        }
    }

    // ==============================================
    // onStart / onStop
    // ==============================================
    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From API 26 a started service must be started as a foreground service; the platform
            // then expects it to call startForeground soon afterwards.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // The flag prevents a second binding when onStart runs again while still bound; onStop
            // clears it after unbinding.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception er) {}
    }

    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                // onServiceDisconnected is not called for an explicit unbind, so the flag is
                // cleared here instead.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception er) {}
        super.onStop();
    }

    // ==============================================
    // RELOAD ARTISTS
    // ==============================================
    public void reloadArtists() {
        try {
            scrollState = listView.onSaveInstanceState();
        } catch (Exception er) {}
        try {
            // A fresh copy, so sorting here does not reorder the service's own list.
            songs = new ArrayList<Song>();
            songs.addAll(service.getFilteredSongs());

            // Sorted by title first. Collections.sort is stable, so the second sort below keeps
            // title order among ties; for example, songs of the same album stay alphabetical by
            // title.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(final Song object1, final Song object2) {
                    return object1.getTitle().toUpperCase().compareTo(object2.getTitle().toUpperCase());
                }
            });
            // An order other than date, album or artist leaves the songs in title order.
            String order = service.getSongSortOrder();
            if (order.equalsIgnoreCase("date")) {
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song song, Song song2) {
                        // Returns a positive value when song2 is newer, which puts the newest
                        // songs first.
                        return (int) (song2.getDateAdded() - song.getDateAdded());
                    }
                });
            } else if (order.equalsIgnoreCase("album")) {
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song song, Song song2) {
                        return song.getAlbum().toUpperCase().compareTo(song2.getAlbum().toUpperCase());
                    }
                });
            } else if (order.equalsIgnoreCase("artist")) {
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song song, Song song2) {
                        return song.getArtist().toUpperCase().compareTo(song2.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception er) {}

        try {
            // Songs are grouped by a case-insensitive match on the artist name. The first song
            // seen for a name creates the Artist, taking that song's artist id and spelling, and
            // later songs are appended to it.
            artists = new ArrayList<Artist>();
            for (int i = 0; i < songs.size(); i++) {
                if (findArtist(songs.get(i).getArtist()) != null) {
                    findArtist(songs.get(i).getArtist()).addSong(songs.get(i));
                } else {
                    Artist tmpArtist = new Artist(songs.get(i).getArtistId(), songs.get(i).getArtist());
                    tmpArtist.addSong(songs.get(i));
                    artists.add(tmpArtist);
                }
            }
            // Artists are sorted by name, then stably by song or album count in descending order;
            // for example, counts 3, 5 and 5 become 5, 5, 3, with the two fives in alphabetical
            // order.
            Collections.sort(artists, new Comparator<Artist>() {
                public int compare(final Artist object1, final Artist object2) {
                    return object1.getName().toUpperCase().compareTo(object2.getName().toUpperCase());
                }
            });
            // Any other artist order keeps the alphabetical order.
            String order = service.getArtistSortOrder();
            if (order.equalsIgnoreCase("songs_count")) {
                Collections.sort(artists, new Comparator<Artist>() {
                    @Override
                    public int compare(Artist artist, Artist t1) {
                        return t1.getSongCount() - artist.getSongCount();
                    }
                });
            } else if (order.equalsIgnoreCase("albums_count")) {
                Collections.sort(artists, new Comparator<Artist>() {
                    @Override
                    public int compare(Artist artist, Artist t1) {
                        return t1.getAlbumCount() - artist.getAlbumCount();
                    }
                });
            }
        } catch (Exception er) {}

        // Called outside the try blocks, so selected artists that vanished after a reload are
        // dropped and the header count is refreshed even if grouping failed.
        pruneSelection();
        try {
            // A new adapter replaces the old one on each reload, which resets the list's scroll
            // position until the restore below.
            artistAdapter = new SelectableArtistAdapter(ActivityMultiSelectArtists.this, artists);
            listView.setAdapter(artistAdapter);
        } catch (Exception er) {}
        try {
            listView.onRestoreInstanceState(scrollState);
        } catch (Exception er) {}
    }

    @Override
    public void onBackPressed() {
        // Back goes through returnToMain, so ActivityMain still gets the scroll position.
        returnToMain();
    }

    // ==============================================
    // THEMING
    // ==============================================
    public void applyBackground(Activity activity) {
        try {
            Window window = activity.getWindow();

            // The window must draw the system bar backgrounds for the status and navigation bar
            // colors below to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int back;
            if (themeIndex >= 0 && themeIndex < backgrounds.length) {
                back = backgrounds[themeIndex];
            } else if (themeIndex == -1) {
                File image = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                if (image.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                    Drawable d = new BitmapDrawable(myBitmap);
                    window.setBackgroundDrawable(d);
                }
                return;
            } else {
                back = backgrounds[0];
            }

            window.setBackgroundDrawableResource(back);

        } catch (Exception er) {}
    }

    public void applyTheme() {
        try {
            // Theme 3 turns night mode off; every other theme turns it on.
            themeIndex = preferences.getInt("theme", 0);
            applyBackground(this);
            if (themeIndex == 3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // Recreating rebuilds this screen with the new theme; updating appliedTheme first
            // stops the recreated instance's first resume from recreating it again.
            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        } catch (Exception er) {}
    }

    // ==============================================
    // PLAYBACK CONTROL BUTTONS
    // ==============================================
    public void playPauseButtonClicked(View view) {
        try {
            // The icon and flag are switched before the service call, and the polling task
            // corrects them if the service ends up in a different state.
            if (playing) {
                playing = false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();
            } else {
                playing = true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        } catch (Exception er) {}
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipPrevious();
        } catch (Exception er) {}
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextSong();
        } catch (Exception er) {}
    }

    // ==============================================
    // MAIN BUTTON CLICK HANDLERS
    // ==============================================
    public void backClicked(View view) {
        returnToMain();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception er) {}
            startActivity(intent);
        } catch (Exception er) {}
    }

    public void shuffleButtonClicked(View view) {
        try {
            // The check uses selectedArtists, but the ids come from selectedSongIds. If the
            // selected artists have no songs, nextInt(0) throws and the catch leaves playback as
            // it was.
            if (selectedArtists.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }
                Random generator = new Random();
                // Gives an index from 0 to size minus 1; for example, 10 selected songs give 0 to
                // 9, and the song at that index plays first.
                int random = generator.nextInt(selectedSongIds.size());
                long entry = selectedSongIds.get(random);

                // The random song starts, then the queue is replaced by all selected ids in
                // selection order and flagged as an unmodified, selected artist queue with repeat
                // mode 3.
                service.playSong(entry);
                service.replaceQueue(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_artist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception er) {}
    }

    // ==============================================
    // MENU BUTTON HANDLER
    // ==============================================
    public void menuButtonClicked(final View view) {
        try {
            final PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_artists, popupMenu.getMenu());
            // The first item of the inflated menu gets a title that matches the current select-all
            // state.
            if (allSelected) {
                popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
            } else {
                popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
            }
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                            queueSelected();
                        } else if (menuItem.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedItems(view);
                        } else if (menuItem.getItemId() == R.id.merge_selected) {
                            mergeSelected();
                        } else if (menuItem.getItemId() == R.id.share_selected) {
                            shareSelected();
                        } else if (menuItem.getItemId() == R.id.delete_selected) {
                            deleteSelected();
                        }
                    } catch (Exception ex) {}
                    // Returning false after handling any item leaves the click unconsumed.
                    return false;
                }
            });
        } catch (Exception er) {}
    }

    // ==============================================
    // RETURN / OPEN PLAYER / IS SELECTED
    // ==============================================
    public void returnToMain() {
        try {
            // With an empty list, getChildAt(0) is null and the exception skips starting
            // ActivityMain, but finish below still closes this screen.
            int index = listView.getFirstVisiblePosition();
            int top = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                // The intent carries the first visible position, the pixel offset of that row and
                // a tag naming this screen, and brings an existing ActivityMain to the front
                // instead of creating another.
                intent.putExtra("intent_extra", "multiselect_artists");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception er) {}
            startActivity(intent);
        } catch (Exception er) {}
        // Outside the try, so the screen always closes, even when starting ActivityMain failed.
        finish();
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception er) {}
            startActivity(intent);
        } catch (Exception er) {}
    }

    /**
     * The name matches without regard to case, as in findSelectedArtist.
     */
    public boolean isSelected(String name) {
        if (findSelectedArtist(name) != null) {
            return true;
        }
        return false;
    }

    // ==============================================
    // DELETE SONGS (before Android 11)
    // ==============================================
    public void deleteSongs(ArrayList<Long> songIds) {
        // A non-cancelable waiting dialog is shown first, then handed to the delete task together
        // with a main-thread Handler, the ids, their content URIs and their file paths.
        LinearLayout layout1 = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
        alert1.setView(layout1);
        alert1.setCancelable(false);
        AlertDialog dialog1 = alert1.show();

        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int j = 0; j < songIds.size(); j++) {
            // There is no try here. A song id the service cannot find, or a null service, throws
            // out of this method.
            Song entry = service.findSong(songIds.get(j));
            paths.add(entry.getPath());
            Uri trackUri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    songIds.get(j));
            uris.add(trackUri);
        }
        Handler handler = new Handler();
        new ActivityMultiSelectArtistsDeleteTask(this, this, songIds, uris, paths, "null", paths, handler, dialog1).start();
    }

    // ==============================================
    // HELPER METHODS
    // ==============================================
    public boolean containsArtist(String name) {
        // Returns false when the name does not match or when artists is null, because the
        // exception is caught.
        try {
            for (int i = 0; i < artists.size(); i++) {
                if (artists.get(i).getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } catch (Exception er) {}
        return false;
    }

    /**
     * The index only advances when an artist is kept, because deselectArtist removes the current
     * element and shifts the rest down. For example, [A, B, C] with B gone: i=0 keeps A, i=1
     * removes B to give [A, C], and i stays 1 so C is checked next.
     */
    public void pruneSelection() {
        try {
            int i = 0;
            while (i < selectedArtists.size()) {
                if (!containsArtist(selectedArtists.get(i).getName())) {
                    deselectArtist(selectedArtists.get(i).getName());
                } else {
                    i++;
                }
            }
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected), selectedArtists.size()));
        } catch (Exception er) {}
    }

    /**
     * Rebuilds both selection lists in the order of the artist list rather than the order of
     * clicks, and takes the song ids fresh from the service. For example, clicking C and then A in
     * a list A, B, C gives [A, C]. Selected names no longer in the list are dropped.
     */
    public void rebuildSelection() {
        try {
            ArrayList<Artist> tmp = new ArrayList<Artist>();
            for (int i = 0; i < artists.size(); i++) {
                if (findSelectedArtist(artists.get(i).getName()) != null) {
                    tmp.add(artists.get(i));
                }
            }
            selectedArtists.clear();
            selectedSongIds.clear();
            for (int i = 0; i < tmp.size(); i++) {
                selectArtist(tmp.get(i).getName());
            }
        } catch (Exception er) {}
    }

    /**
     * A linear, case-insensitive scan that returns the first match or null. It throws if artists
     * has not been built.
     */
    public Artist findArtist(String name) {
        for (int i = 0; i < artists.size(); i++) {
            if (artists.get(i).getName().equalsIgnoreCase(name)) {
                return artists.get(i);
            }
        }
        return null;
    }

    public Artist findSelectedArtist(String name) {
        for (int i = 0; i < selectedArtists.size(); i++) {
            if (selectedArtists.get(i).getName().equalsIgnoreCase(name)) {
                return selectedArtists.get(i);
            }
        }
        return null;
    }

    /**
     * Nothing stops duplicates: adding an artist already selected would add it and its song ids
     * twice, so callers check isSelected or clear the lists first. If the name is not in the list,
     * null is added to selectedArtists.
     */
    public void selectArtist(String name) {
        selectedArtists.add(findArtist(name));
        selectedSongIds.addAll(service.getSongIdList(service.getArtistSongs(name)));
    }

    public void deselectArtist(String name) {
        // remove(Object) drops one matching artist, while removeAll drops every copy of each of
        // that artist's song ids from selectedSongIds.
        selectedArtists.remove(findSelectedArtist(name));
        selectedSongIds.removeAll(service.getSongIdList(service.getArtistSongs(name)));
    }

    // ==============================================
    // ARTIST CLICK HANDLERS
    // ==============================================
    public void artistClicked(View view) {
        try {
            // The row's tag must be the ViewHolder whose artist field holds the row's artist name.
            ViewHolder holder = (ViewHolder) view.getTag();
            final String artistName = holder.artist;

            // The row background is set directly for immediate feedback, without refreshing the
            // adapter.
            if (isSelected(artistName)) {
                deselectArtist(artistName);
                ((LinearLayout) view.findViewById(R.id.root))
                        .setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectArtist(artistName);
                ((LinearLayout) view.findViewById(R.id.root))
                        .setBackgroundResource(R.color.multiSelectedColor);
            }
            // After the toggle, the selection is put back into list order so the song ids are
            // queued artist by artist, following the list.
            rebuildSelection();
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected), selectedArtists.size()));

            // Removing the last selected artist leaves this screen.
            if (selectedArtists.size() == 0) {
                returnToMain();
            }
        } catch (Exception er) {}
    }

    public void openArtistMenu(View view) {
        // The clicked view's parent is treated as the row, so the row's tag lookup in
        // artistClicked works for a child button too.
        View v = (View) view.getParent();
        artistClicked(v);
    }

    // ==============================================
    // PLAYBACK OPERATIONS (selected artists)
    // ==============================================
    public void playSelected() {
        try {
            if (selectedArtists.size() > 0) {
                // For example, selected artists A with ids 4 and 7 and B with id 2 give [4, 7, 2];
                // song 4 plays first and the queue becomes those three ids.
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }
                service.playSong(ids[0]);
                service.replaceQueue(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToMain();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.playing_selected_artists),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_artist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception er) {}
    }

    public void playSelectedNext() {
        try {
            if (selectedArtists.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }
                // The ids are inserted after the current song instead of replacing the queue, and
                // the queue's title and type flags are left alone.
                service.addToQueueNext(ids);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_artist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception er) {}
    }

    public void queueSelected() {
        try {
            if (selectedArtists.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }
                // The same ids are appended to the end of the queue instead.
                service.addToQueueLast(ids);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_artist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception err) {}
    }

    public void mergeSelected() {
        try {
            // Unlike the other actions, this checks the song ids rather than the artists. The
            // selection is stored as the service's queue songs for the tag editor, which is then
            // opened in merge_artists mode.
            if (selectedSongIds.size() > 0) {
                returnToMain();
                service.setQueueSongs(selectedSongIds);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "merge_artists");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception er) {}
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_song_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception er) {}
    }

    public void shareSelected() {
        try {
            if (selectedArtists.size() > 0) {
                returnToMain();
                // Each selected song becomes an external audio content URI, and all of them are
                // offered through one ACTION_SEND_MULTIPLE chooser.
                ArrayList<Uri> set = new ArrayList<Uri>();
                for (int j = 0; j < selectedSongIds.size(); j++) {
                    Uri trackUri = ContentUris.withAppendedId(
                            android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            selectedSongIds.get(j));
                    set.add(trackUri);
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, set);
                startActivity(Intent.createChooser(shareIntent,
                        getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_artist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception er) {}
    }

    public void deleteSelected() {
        try {
            if (selectedArtists.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_artist_selected),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Build.VERSION_CODES.R is API 30, the same threshold deleteViaMediaStore uses for
                // the system delete request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    deleteViaMediaStore();
                } else {
                    confirmDelete();
                }
            }
        } catch (Exception er) {}
    }

    public void confirmDelete() {
        try {
            // The OK handler passes the live selectedSongIds list to deleteSongs rather than a
            // copy.
            if (selectedSongIds.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                deleteSongs(selectedSongIds);
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_artist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception er) {}
    }

    // ==============================================
    // PLAYLIST OPERATIONS
    // ==============================================
    public void openPlaylistChooserSelectedItems(View view) {
        try {
            if (selectedArtists.size() > 0) {
                PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
                try {
                    // Each playlist is added in group 1 with item id i and order i+1, so a click
                    // on any item other than make_playlist uses the item id as the playlist index
                    // in addToPlaylist.
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        popupMenu.getMenu().add(1, i, (i + 1),
                                getResources().getString(R.string.add_to) + "  :  " +
                                        service.getPlaylists().get(i).getPath());
                    }
                } catch (Exception er) {}

                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            if (menuItem.getItemId() == R.id.make_playlist) {
                                createPlaylist();
                            } else {
                                addToPlaylist(menuItem.getItemId());
                            }
                        } catch (Exception er) {}
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_artist_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception er) {}
    }

    public void createPlaylist() {
        try {
            LayoutInflater li1 = LayoutInflater.from(this);
            final LinearLayout layout1 = (LinearLayout) li1
                    .inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) layout1.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout1);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String name = editText.getText().toString().trim();
                            // The name is trimmed, and a blank name only shows a message; the
                            // dialog closes either way.
                            if (!name.isEmpty()) {
                                service.createPlaylistWithSongs(selectedSongIds, name);
                                returnToMain();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_name),
                                        Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception err) {}
    }

    public void addToPlaylist(int index) {
        try {
            // index is the position in the service's playlist list from the popup menu; a stale
            // index throws and the catch leaves the playlists unchanged.
            service.addAllToPlaylist(service.getPlaylists().get(index).getPath(), selectedSongIds);
            returnToMain();
        } catch (Exception er) {}
    }

    // ==============================================
    // SELECT ALL TOGGLE
    // ==============================================
    public void toggleSelectAll() {
        try {
            // Deselecting everything leaves the screen. Selecting everything clears the lists
            // first so no artist is added twice, then refreshes the adapter so every row repaints,
            // because no row background is set directly here.
            if (allSelected) {
                selectedArtists.clear();
                selectedSongIds.clear();
                allSelected = false;
                returnToMain();
            } else {
                selectedArtists.clear();
                selectedSongIds.clear();
                for (int i = 0; i < artists.size(); i++) {
                    selectArtist(artists.get(i).getName());
                }
                rebuildSelection();
                allSelected = true;
                artistAdapter.notifyDataSetChanged();
            }
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected), selectedArtists.size()));
        } catch (Exception er) {}
    }
}
