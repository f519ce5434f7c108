/*
 * Runs the full-screen now-playing screen that mirrors and controls playback held by MainService.
 * onStart starts the service (as a foreground service on Android O and later) and binds to it, and
 * onStop unbinds. A Timer task created in onCreate fires every 200 ms and posts its work to the
 * main thread. That work compares each cached field (play state, queue label, song id, repeat
 * mode, equalizer flag, queue index) with the service and redraws only the views whose values
 * changed. Button handlers call the service directly or open other activities, and theme settings
 * from shared preferences are reapplied on each resume.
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
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ActivityPlayer extends ThemedActivity {

    /**
     * Stays null until onServiceConnected runs, so any call made earlier throws and lands in the
     * surrounding empty catch; until binding finishes, the screen neither updates nor reacts.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect; onStart checks it so the
     * same connection is not bound twice.
     */
    boolean bound = false;

    SharedPreferences settings;

    /**
     * Together with uiHandler and updateTask, this drives the periodic refresh: the Timer thread
     * only posts a Runnable, and every view change happens on the main thread through uiHandler.
     */
    Timer updateTimer;
    Handler uiHandler;
    TimerTask updateTask;

    /**
     * Cached copy of service.isPlaying(); the refresh task changes the play/pause icon only when
     * the two differ, and playPauseButtonClicked flips it at once so the icon responds before the
     * next tick.
     */
    boolean playing = false;
    /**
     * Mirrors the service's repeat mode: 0 plays in order, 1 repeats the list, 2 repeats one song
     * and 3 shuffles, matching the toasts in the repeat button's click handler.
     */
    int repeatMode = 0;
    boolean equalizerEnabled = false;

    /**
     * Starts at -1 so the first refresh tick always differs from the service's current id and
     * fills in the title, subtitle, favorite icon and album art.
     */
    long songId = -1;

    // current queue info
    String nowPlayingText = "";
    /**
     * With trackCount at 0, the index text reads "0 / 0" until the first tick loads the real queue
     * position.
     */
    int trackIndex = -1;
    int trackCount = 0;

    /**
     * currentTheme is the value just read from settings; lastTheme is the value this instance was
     * built with, and applyTheme recreates the activity when the two differ.
     */
    int currentTheme = 0;
    int lastTheme = 0;

    TextView artistName;
    TextView songTitle;
    ImageView favButton;
    TextView playingIndex;
    TextView nowPlaying;
    TextView elapsedTime;
    TextView totalTime;
    SeekBar seekBar;

    LinearLayout rootLayout;

    // queue info
    String currentArtist = "";
    /**
     * Holds the service's queue type, and currentArtist holds the queue title; the refresh task
     * rebuilds nowPlayingText only when either of these, or one of the two flags below, changes.
     */
    String currentSong = "";
    boolean isModified = false;
    boolean isSelected = false;

    ImageView playPauseButton;
    ImageView repeatButton;
    ImageView equalizerButton;
    ImageView albumArt;

    float touchDownX = 0;
    float touchUpX = 0;
    /**
     * Horizontal distance in the pixel units of MotionEvent.getX that a touch on the album art
     * must travel before it counts as a swipe.
     */
    final int swipeThreshold = 50;

    /**
     * Kept so showToast can cancel the toast still on screen; rapid taps on the repeat button then
     * replace the message instead of queueing several.
     */
    Toast toast;

    /**
     * True while the user drags the seek bar; the refresh task then stops moving the thumb and
     * shows the time under the finger instead of the playback position.
     */
    boolean seeking = false;

    /**
     * An empty artist returns an empty string whatever the album is; otherwise, for example,
     * "Adele" and "25" become "Adele  •  25".
     */
    public String formatSubtitle(String artist, String album) {
        if (artist.isEmpty()) return "";
        return artist + "  •  " + album;
    }

    /**
     * Shows a 1-based position, so index 4 in a 12-song queue reads "5 / 12"; the values come from
     * the service's unshuffled queue, so shuffling does not change this count.
     */
    public void updatePlayingIndex() {
        try {
            String text = String.format(Locale.getDefault(), "%d / %d", trackIndex + 1, trackCount);
            playingIndex.setText(text);
        } catch (Exception e) {
        }
    }

    /**
     * The song id is wrapped in a one-element list because createPlaylistWithSongs takes a list.
     */
    public void showCreatePlaylistDialog(final long songId) {

        try {
            final ArrayList<Long> selectedSongs = new ArrayList<>();
            selectedSongs.add(songId);

            LinearLayout mainView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText playlistNameBox = (EditText) mainView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(mainView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The name is trimmed before the check, so a name made only of spaces counts
                    // as empty: it shows the empty-name toast and creates no playlist. The dialog
                    // closes in both cases.
                    String temp = playlistNameBox.getText().toString().trim();

                    if (!(temp.isEmpty())) {
                        service.createPlaylistWithSongs(selectedSongs, temp);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * The position is a menu item id, which showAddToPlaylistMenu sets to the playlist's index in
     * service.getPlaylists(); that playlist's path names the target. A stale or out-of-range index
     * throws and is swallowed.
     */
    public void addSongToPlaylist(long songId, int position) {
        try {
            service.addToPlaylist(service.getPlaylists().get(position).getPath(), songId);
        } catch (Exception e) {
        }
    }

    /**
     * The inflated menu supplies the make_playlist entry, and one item per existing playlist is
     * added after it. Each added item's id is the playlist's index, so the click handler can tell
     * the two kinds apart by id alone.
     */
    public void showAddToPlaylistMenu(final long songId, View view) {

        try {
            final PopupMenu popupMenu = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    // Group 1, id i and order i + 1 keep the playlists in service order; the id is
                    // what addSongToPlaylist later uses as the index.
                    popupMenu.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(i).getPath());
                }
            } catch (Exception e) {
            }

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        int id = menuItem.getItemId();

                        if (id == R.id.make_playlist) {
                            showCreatePlaylistDialog(songId);
                        } else {
                            addSongToPlaylist(songId, id);
                        }
                    } catch (Exception e) {
                    }
                    // Returning false tells PopupMenu the click was not consumed; the menu still
                    // closes after the click.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Colors the status and navigation bars, then picks the window background from the current
     * theme. Values 0 through 7 select a bundled wallpaper, -1 selects a user image saved in the
     * app's files directory, and any other value falls back to the first wallpaper.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int[] wallpapers = new int[]{
                    R.drawable.z_bk_1,
                    R.drawable.z_bk_2,
                    R.drawable.z_bk_3,
                    R.drawable.z_bk_4,
                    R.drawable.z_bk_5,
                    R.drawable.z_bk_6,
                    R.drawable.z_bk_7,
                    R.drawable.z_bk_8
            };

            // For example, theme 2 selects the third wallpaper, while theme 8 or -5 fails this
            // check and the check below, so it lands in the final branch.
            if (currentTheme >= 0 && currentTheme < wallpapers.length) {
                window.setBackgroundDrawableResource(wallpapers[currentTheme]);
            } else if (currentTheme == -1) {
                // custom wallpaper
                File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                // If the custom file is missing, the background is left as it was, not reset to a
                // bundled wallpaper.
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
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
     * Uses the application context so the toast does not hold a reference to this activity.
     */
    public void showToast(String message) {
        try {
            if (toast != null) toast.cancel();

            toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
        }
    }

    /**
     * Toggles the favorite state of the song shown on screen, then redraws the icon from the
     * service's answer rather than assuming the toggle worked.
     */
    public void addToFavoritesButtonClicked(View view) {
        try {
            if (service.isFavorite(songId)) {
                service.removeFavorite(songId);
            } else {
                service.addFavorite(songId);
            }
            updateFavoriteIcon();
        } catch (Exception e) {
        }
    }

    public void addToPlaylistButtonClicked(View view) {
        showAddToPlaylistMenu(songId, view);
    }

    /**
     * Adds a prefix for the repeat mode in front of the cached queue label. Mode 2 (repeat one
     * song) uses the current song title instead of the queue label, so this method is also called
     * when the song changes, not only when the queue does.
     */
    public void updateNowPlayingText() {
        try {
            if (repeatMode == 3) {
                nowPlaying.setText(getResources().getString(R.string.shuffling) + " " + nowPlayingText);
            } else if (repeatMode == 1) {
                nowPlaying.setText(getResources().getString(R.string.repeating) + " " + nowPlayingText);
            } else if (repeatMode == 2) {
                nowPlaying.setText(getResources().getString(R.string.repeating) + " " + service.getTitle());
            } else {
                nowPlaying.setText(getResources().getString(R.string.now_playing) + "... " + nowPlayingText);
            }

        } catch (Exception e) {
        }
    }

    public void backClicked(View view) {
        finish();
    }

    public void updateFavoriteIcon() {
        try {
            if (service.isFavorite(songId)) {
                favButton.setImageResource(R.drawable.fav_selector_2);
            } else {
                favButton.setImageResource(R.drawable.fav_selector);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called from onResume so a theme chosen in the settings screen takes effect on return. Theme
     * 3 alone selects light mode; every other theme forces night mode.
     */
    public void applyTheme() {
        try {
            currentTheme = settings.getInt("theme", 0);
            applyWindowTheme(this);

            if (currentTheme == 3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // Needed because the layout was inflated under the old theme. lastTheme is updated
            // before recreate, and the new instance reads the same saved value in onCreate, so
            // this does not loop.
            if (lastTheme != currentTheme) {
                lastTheme = currentTheme;
                recreate();
            }
        } catch (Exception e) {
        }
    }

    public void goToAlbum(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);

            // avoid multiple same activity
            try {
                // With REORDER_TO_FRONT, an album screen already in the task is brought forward
                // instead of stacked again; it then receives the new extras through its own
                // onNewIntent.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            intent.putExtra("album_id", service.getAlbumArtId());
            intent.putExtra("album_name", service.getAlbum());
            intent.putExtra("artist_name", service.getArtist());

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void goToArtist(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);

            // avoid multiple same activity
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            intent.putExtra("intent_extra", "artist");
            intent.putExtra("artist_name", service.getArtist());

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void goToFolder(View view) {
        try {
            // Looks up the current song's file path by id, and the service turns that path into
            // its folder; if no song is loaded, findSong's result makes this throw and nothing
            // opens.
            String d = service.getFolderPath(service.findSong(service.getCurrentSongId()).getPath());
            Intent intent = new Intent(getApplicationContext(), ActivityFolderSongs.class);

            // avoid multiple same activity
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            intent.putExtra("folder_path", d);

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void lyricsButtonClicked(View view) {
        try {
            String artistName = service.getArtist();
            String songTitle = service.getTitle();

            Intent intent = new Intent(this.getApplicationContext(), ActivityLyrics.class);
            intent.putExtra("artist_name", artistName);
            intent.putExtra("song_name", songTitle);

            // avoid multiple same activity
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Swiping left on the album art calls the same service method, and the previous button calls
     * skipPrevious while a right swipe calls playPreviousSong.
     */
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
        setContentView(R.layout.activity_player);

        rootLayout = (LinearLayout) findViewById(R.id.root);
        favButton = (ImageView) findViewById(R.id.fav_button);

        // Initialize preferences
        try {
            // Mode 0 is Context.MODE_PRIVATE. Recording lastTheme here makes the applyTheme call
            // in the first onResume see no change, so a fresh instance is not recreated right
            // away.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            currentTheme = settings.getInt("theme", 0);
            lastTheme = currentTheme;
        } catch (Exception e) {
        }

        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        repeatButton = (ImageView) findViewById(R.id.repeat);
        equalizerButton = (ImageView) findViewById(R.id.eq);

        // Advances the service's repeat mode in the cycle 0 → 1 → 2 → 3 → 0. The button icon and
        // the local repeatMode are not set here; the refresh task picks up the new mode on its
        // next tick and redraws both.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (repeatMode == 0) {
                        service.setRepeatMode(1);
                        showToast(getString(R.string.repeating_this_list));
                    } else if (repeatMode == 1) {
                        service.setRepeatMode(2);
                        showToast(getString(R.string.repeating_this_song));
                    } else if (repeatMode == 2) {
                        service.setRepeatMode(3);
                        showToast(getString(R.string.shuffling_this_list));
                    } else if (repeatMode == 3) {
                        service.setRepeatMode(0);
                        showToast(getString(R.string.playing_in_order));
                    }
                } catch (Exception e) {
                }
            }
        });

        artistName = (TextView) findViewById(R.id.artist_name);
        songTitle = (TextView) findViewById(R.id.song_name);
        albumArt = (ImageView) findViewById(R.id.album_art);
        nowPlaying = (TextView) findViewById(R.id.now_playing);
        playingIndex = (TextView) findViewById(R.id.playing_index);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        elapsedTime = (TextView) findViewById(R.id.elapsed_time);
        totalTime = (TextView) findViewById(R.id.total_time);

        try {
            // Selecting these TextViews lets their marquee scroll long titles.
            songTitle.setSelected(true);
            artistName.setSelected(true);
            nowPlaying.setSelected(true);
        } catch (Exception e) {
        }

        // Measures only horizontal travel between finger down and finger up. For example, down at
        // x=300 and up at x=420 gives deltaX 120, above 50, so the previous song plays; up at
        // x=330 gives 30, which does nothing.
        albumArt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchDownX = event.getX();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        touchUpX = event.getX();
                        float deltaX = touchUpX - touchDownX;

                        if (deltaX > swipeThreshold) {
                            service.playPreviousSong();
                        } else if (deltaX < -1 * swipeThreshold) {
                            service.playNextSong();
                        }
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // empty body
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    seeking = false;
                    // The bar's progress is treated as thousandths of the song length; for
                    // example, progress 250 on a 200000 ms song seeks to 50000 ms. The int
                    // progress is multiplied by the long duration, so the product is a long and
                    // does not overflow.
                    int newTime = (int) (seekBar.getProgress() * service.getDuration() / 1000L);
                    service.seek(newTime);
                } catch (Exception e) {
                }
            }
        });

        // seekbar update timer
        // ------------------------------------------------------------
        updateTimer = new Timer();
        // Created on the main thread in onCreate, so it posts to the main looper; this is what
        // lets the Timer thread change views safely.
        uiHandler = new Handler();
        // Each block below has its own try/catch, so a failure in one, such as a null service or a
        // zero duration, does not stop the blocks after it in the same tick.
        updateTask = new TimerTask() {
            @Override
            public void run() {

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // update icons and text
                        // --------------------------------------------------

                        try {
                            // playing state update
                            if (playing != service.isPlaying()) {
                                // Read again rather than reused from the comparison; a button
                                // press between the two calls still ends with the icon matching
                                // the stored value.
                                playing = service.isPlaying();

                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_selector_2);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_selector_2);
                                }
                            }
                        } catch (Exception e) {
                        }

                        // text and info
                        try {

                            // Compares case-insensitively, so a change that only differs in letter
                            // case does not trigger a redraw.
                            if (!(currentArtist.equalsIgnoreCase(service.getQueueTitle())) || !(currentSong.equalsIgnoreCase(service.getQueueType())) ||
                                    isModified != service.isQueueModified() || isSelected != service.isQueueSelected()) {

                                // text and info
                                currentArtist = service.getQueueTitle();
                                currentSong = service.getQueueType();
                                isModified = service.isQueueModified();
                                isSelected = service.isQueueSelected();

                                // For example, title "Queen" with type "Artist" gives "Queen
                                // (Artist)"; an empty title gives just the type. The selected and
                                // modified labels are appended after that in this order.
                                if (currentArtist.isEmpty()) {
                                    nowPlayingText = currentSong;
                                } else {
                                    nowPlayingText = currentArtist + " (" + currentSong + ")";
                                }

                                if (isSelected) {
                                    nowPlayingText += " (" + getString(R.string.selected) + ")";
                                }

                                if (isModified) {
                                    nowPlayingText += " (" + getString(R.string.modified) + ")";
                                }

                                updateNowPlayingText();
                            }
                        } catch (Exception e) {
                        }

                        // current track
                        try {
                            // Everything that depends on the song (subtitle, title, now-playing
                            // line, favorite icon, album art) is refreshed only when the id
                            // changes, so the album art is not decoded on every 200 ms tick.
                            if (songId != service.getCurrentSongId()) {
                                songId = service.getCurrentSongId();

                                artistName.setText(formatSubtitle(service.getArtist(), service.getAlbum()));
                                songTitle.setText(service.getTitle());

                                updateNowPlayingText();
                                updateFavoriteIcon();

                                // ------------------------------------------------------------------
                                // update album art
                                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 1;

                                // Builds the MediaStore album art URI from the service's album art
                                // id.
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());

                                Bitmap artworkBitmap;
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    // Any failure to open or decode the stream leaves the bitmap
                                    // null, which selects the default image below.
                                    artworkBitmap = BitmapFactory.decodeStream(in, null, null);
                                    in.close();
                                } catch (Exception e) {
                                    artworkBitmap = null;
                                }

                                if (artworkBitmap == null) { // set default image if no album art found
                                    albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_2));
                                } else {
                                    albumArt.setImageBitmap(artworkBitmap);
                                }
                            }
                        } catch (Exception e) {
                        }

                        // seek bar
                        try {
                            // While the thumb is dragged, the else branch takes over so the thumb
                            // is not pulled back to the playback position.
                            if (!seeking) {
                                // "p" - song position, "s" - song duration
                                // progress / seekMax  =  p / s

                                long seekMax = seekBar.getMax();
                                long maxSeekMax = service.getDuration();

                                long p = service.getPlaybackPosition();
                                long s = maxSeekMax;

                                // Scales position to the bar's range; for example, 30000 ms into a
                                // 120000 ms song with a max of 1000 gives progress 250. A duration
                                // of 0 throws here, and the catch skips the rest of this block for
                                // that tick.
                                seekBar.setProgress((int) ((p * seekMax) / maxSeekMax));

                                // formatting song position for text view
                                String time = "";
                                // One hour or more is shown as H:MM:SS (3725000 ms reads
                                // "01:02:05"); anything shorter is MM:SS with minutes not wrapped
                                // (125000 ms reads "02:05").
                                if (p >= 1000 * 3600) {
                                    time = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                                            TimeUnit.MILLISECONDS.toHours(p),
                                            TimeUnit.MILLISECONDS.toMinutes(p) % 60,
                                            TimeUnit.MILLISECONDS.toSeconds(p) % 60);
                                } else {
                                    time = String.format(Locale.getDefault(), "%02d:%02d",
                                            TimeUnit.MILLISECONDS.toMinutes(p),
                                            TimeUnit.MILLISECONDS.toSeconds(p) % 60);
                                }
                                elapsedTime.setText(time);

                                // formatting song duration for text view
                                if (s >= 1000 * 3600) {
                                    time = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                                            TimeUnit.MILLISECONDS.toHours(s),
                                            TimeUnit.MILLISECONDS.toMinutes(s) % 60,
                                            TimeUnit.MILLISECONDS.toSeconds(s) % 60);
                                } else {
                                    time = String.format(Locale.getDefault(), "%02d:%02d",
                                            TimeUnit.MILLISECONDS.toMinutes(s),
                                            TimeUnit.MILLISECONDS.toSeconds(s) % 60);
                                }
                                totalTime.setText(time);

                            } else {
                                // a quick update when user seeks
                                long progress = seekBar.getProgress();
                                long maxProgress = seekBar.getMax();

                                long total = service.getDuration();
                                // The inverse of the scaling above: progress 250 of 1000 on a
                                // 120000 ms song shows 30000 ms, or "00:30", as the time under the
                                // finger.
                                long p = (total * progress) / maxProgress;

                                String time = "";
                                if (p >= 1000 * 3600) {
                                    time = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                                            TimeUnit.MILLISECONDS.toHours(p),
                                            TimeUnit.MILLISECONDS.toMinutes(p) % 60,
                                            TimeUnit.MILLISECONDS.toSeconds(p) % 60);
                                } else {
                                    time = String.format(Locale.getDefault(), "%02d:%02d",
                                            TimeUnit.MILLISECONDS.toMinutes(p),
                                            TimeUnit.MILLISECONDS.toSeconds(p) % 60);
                                }
                                elapsedTime.setText(time);

                                // The total duration is formatted the same way as the elapsed
                                // time, so a long song keeps its hour field while seeking.
                                p = service.getDuration();
                                if (p >= 1000 * 3600) {
                                    time = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                                            TimeUnit.MILLISECONDS.toHours(p),
                                            TimeUnit.MILLISECONDS.toMinutes(p) % 60,
                                            TimeUnit.MILLISECONDS.toSeconds(p) % 60);
                                } else {
                                    time = String.format(Locale.getDefault(), "%02d:%02d",
                                            TimeUnit.MILLISECONDS.toMinutes(p),
                                            TimeUnit.MILLISECONDS.toSeconds(p) % 60);
                                }
                                totalTime.setText(time);
                            }
                        } catch (Exception e) {
                        }

                        // repeat mode
                        try {
                            // Icons change only when the service's mode differs from the cached
                            // one. The now-playing prefix is refreshed here too, because it
                            // depends on the mode.
                            if (repeatMode != service.getRepeatMode()) {
                                repeatMode = service.getRepeatMode();
                                if (repeatMode == 0) {
                                    repeatButton.setImageResource(R.drawable.repeat_selector_off);
                                } else if (repeatMode == 1) {
                                    repeatButton.setImageResource(R.drawable.repeat_selector_all);
                                } else if (repeatMode == 2) {
                                    repeatButton.setImageResource(R.drawable.repeat_selector_one);
                                } else if (repeatMode == 3) {
                                    repeatButton.setImageResource(R.drawable.repeat_selector_shuffle);
                                }

                                updateNowPlayingText();
                            }
                        } catch (Exception e) {
                        }

                        // eq icon changer
                        try {
                            // Only the equalizer icon reflects this flag; it is not used anywhere
                            // else on this screen.
                            if (equalizerEnabled != service.isEqEnabled()) {
                                equalizerEnabled = service.isEqEnabled();
                                if (equalizerEnabled) {
                                    equalizerButton.setImageResource(R.drawable.eq_selector_2);
                                } else {
                                    equalizerButton.setImageResource(R.drawable.eq_selector);
                                }
                            }
                        } catch (Exception e) {
                        }

                        // update track index
                        try {
                            // Checks both values so a queue that grows or shrinks while its index
                            // stays the same still updates the text.
                            if (trackIndex != service.getUnshuffledQueueIndex() || trackCount != service.getUnshuffledQueueSize()) {
                                trackIndex = service.getUnshuffledQueueIndex();
                                trackCount = service.getUnshuffledQueueSize();
                                updatePlayingIndex();
                            }
                        } catch (Exception e) {
                        }

                    }
                });
            }
        };
        // The first run comes after 100 ms, and later runs follow every 200 ms, for as long as the
        // activity lives; the timer is cancelled only in onDestroy.
        updateTimer.schedule(updateTask, 100, 200);
        // ------------------------------------------------------------
    }

    @Override
    public void onDestroy() {

        try {
            // Cancelling the timer stops further posts, so no Runnable runs against views after
            // the activity is destroyed.
            updateTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intentArg) {
        try {
            // Needed because the other screens open their targets with REORDER_TO_FRONT, so this
            // activity can be brought back with a fresh intent; setIntent makes getIntent return
            // it.
            setIntent(intentArg);
        } catch (Exception e) {
        }
        super.onNewIntent(intentArg);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs before super.onResume so a needed recreate is requested before the screen resumes.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            serviceIntent = new Intent(this, MainService.class);
            // Starting the service, not only binding to it, keeps it running after onStop unbinds.
            // Android O and later require startForegroundService for a service started this way
            // that must keep running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            // bindService is asynchronous; the service field becomes usable only when
            // onServiceConnected fires later on the main thread.
            if (!bound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {

        try {
            // Only the flag is cleared. The service field keeps its old reference, so the refresh
            // task can go on reading it while the activity is stopped.
            if (bound) {
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e) {
        }

        super.onStop();
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                // Set after the cast, so a binder of another type leaves bound false and the
                // service null.
                bound = true;
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process dies, not on a normal unbind, which is handled in
            // onStop.
            bound = false;
        }
    };

    public void openEQButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);

            // avoid multiple same activity
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void openFavoritesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);

            // avoid multiple same activity
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void openPlayingQueueButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);

            // avoid multiple same activity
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
            // The cached flag and icon are set before the service call, so the button responds at
            // once; if the service is null, the call throws after the icon already changed, and
            // the next successful tick corrects it.
            if (playing) {
                playing = false;
                playPauseButton.setImageResource(R.drawable.play_selector_2);
                service.pause();
            } else {
                playing = true;
                playPauseButton.setImageResource(R.drawable.pause_selector_2);
                service.resume();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            // Calls skipPrevious, while a right swipe calls playPreviousSong.
            service.skipPrevious();
        } catch (Exception e) {
        }
    }

    public void searchButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);

            // avoid multiple same activity
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {

            }

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void settingsButtonClicked(View view) {
        try {

            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);

            // avoid multiple same activity
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void shareSongButtonClicked(View view) {
        try {
            long id = songId;
            // Shares the song shown on screen by its MediaStore content URI. While songId is still
            // -1, the URI ends in -1 and points to no song.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("audio/*");

            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.share_song)));

        } catch (Exception e) {
        }
    }

    /**
     * Kept as fields because the dialog's anonymous listeners must change them, and a local
     * captured by an inner class must be final.
     */
    int sleepMinutes = 0;
    /**
     * Becomes true only when the user moves the slider, so pressing OK without touching it does
     * not reset the service's timer.
     */
    boolean sleepTimerChanged = false;

    public void sleepTimerButtonClicked(View v) {
        try {
            LinearLayout mainView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView sleepText = (TextView) mainView.findViewById(R.id.sleep_timer_txt);
            final SeekBar sleepSeekBar = (SeekBar) mainView.findViewById(R.id.sleep_timer_seekbar);

            sleepTimerChanged = false;
            // Converts the service's remaining time from milliseconds to seconds and caps it at
            // one hour before passing it to BitmapUtils.toMinutesCeil, whose result sets the
            // slider position.
            sleepMinutes = (int) (service.getSleepTimerRemaining() / 1000);
            if (sleepMinutes > 3600) sleepMinutes = 3600;
            sleepMinutes = BitmapUtils.toMinutesCeil(sleepMinutes);

            int previousSleepMinutes = sleepMinutes;
            // Set before the listener is attached, so this initial position does not mark the
            // timer as changed.
            sleepSeekBar.setProgress(previousSleepMinutes);
            sleepText.setText((previousSleepMinutes == 0) ? getString(R.string.off) : String.format(Locale.getDefault(), "%d", previousSleepMinutes) + " " + getString(R.string.minutes));

            sleepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sleepMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;

                    sleepText.setText((sleepMinutes == 0) ? getString(R.string.off) : String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes = seekBar.getProgress();

                    sleepText.setText((sleepMinutes == 0) ? getString(R.string.off) : String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(mainView);
            // Not cancelable, so the dialog closes only through OK or Cancel. Cancel leaves the
            // service's timer as it was.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Minutes become milliseconds, for example 15 gives 900000; the long literal
                    // keeps the product in long arithmetic, and 0 is passed through unchanged.
                    if (sleepTimerChanged) service.setSleepTimer(sleepMinutes * 60000L);

                    // The confirmation toast depends only on the slider value, so it also appears
                    // when an existing timer was left unchanged.
                    if (sleepMinutes != 0) {
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

}
