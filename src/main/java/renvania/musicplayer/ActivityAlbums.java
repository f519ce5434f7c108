/*
 * Shows a grid of albums for one artist or one genre, picked by extras on the launching intent,
 * with a mini player bar for the track the bound MainService is playing. onStart starts and binds
 * the service; once it connects, the connection callback reads the extras and calls refreshAlbums,
 * which groups the service's songs into albums, filters them and installs an AlbumAdapter on the
 * grid. A Timer fires every 100 ms and posts to a main-thread Handler, which copies play state,
 * titles and album art from the service into the bar whenever they change. Sleep timer, equalizer,
 * settings and search are reached through a popup menu; onStop unbinds and onDestroy cancels the
 * timer.
 */
package renvania.musicplayer;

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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityAlbums extends AppCompatActivity {

    LinearLayout rootLayout, headerLayout, bottomLayout;
    ImageView backImage, prevButton, playPauseButton, nextButton, albumArtView, menuDots;
    TextView headerText, songNameView, artistNameView,allSongsView;
    /**
     * Reused for every navigation; each click handler overwrites it just before startActivity, so
     * it only ever holds the last intent launched.
     */
    Intent serviceIntent, pendingIntent;
    MainService service;
    /**
     * The filters are read here rather than in onCreate because refreshAlbums needs the service's
     * song list, which is only reachable once the binder has arrived.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                // The cast exposes the local service object; if the binder has another type the
                // exception is swallowed and service stays null, so later calls fail inside their
                // own try blocks.
                MainService.ServiceBinder b = (MainService.ServiceBinder)binder;
                service = b.getService();
            } catch (Exception e) {
            }
            try {
                // If the "intentextra" string is missing, getStringExtra returns null and equals
                // throws; the catch then leaves artistFilter empty and genreId at -1, so
                // refreshAlbums takes the artist branch with an empty filter. The all-songs link
                // is shown only in artist mode, since allSongsClicked needs an artist name to pass
                // on.
                intentExtra = getIntent().getStringExtra("intentextra");
                if(intentExtra.equals("artist")) {
                    artistFilter = getIntent().getStringExtra("artist");
                    allSongsView.setVisibility(View.VISIBLE);
                } else {
                    genreId = getIntent().getLongExtra("genreid", -1);
                    allSongsView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }

            // Must run after the extras are parsed, because it reads genreId and artistFilter to
            // decide which list the grid shows.
            refreshAlbums();

            // Set only after the first refresh, so the buttons and the refresh task ignore the
            // service until the grid has been built.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this only when the service connection is lost unexpectedly, not on
            // unbindService, which is why onStop clears the flag itself.
            serviceBound = false;
        }
    };
    /**
     * serviceBound gates every service call from the player buttons and the refresh task;
     * isPlaying mirrors the service so the play/pause icon is swapped only when the state changes.
     */
    boolean serviceBound = false, isPlaying = false, isStreamed = false;

    /**
     * Together with artUri, remembers the last track drawn in the bottom bar; the refresh task
     * reloads titles and art only when either differs from the service's values.
     */
    long currentSongId = -1;
    Uri artUri;
    String artistFilter = "";
    Bitmap artBitmap;
    Timer uiTimer;
    Handler uiHandler;
    TimerTask refreshTask;
    /**
     * theme indexes themeBackgrounds; -1 selects a custom wallpaper file, and any other value
     * falls back to the first background.
     */
    int theme = 0,lastTheme = 0;
    int[] themeBackgrounds = new int[]{
            R.drawable.z_theme_bk_1,
            R.drawable.z_theme_bk_2,
            R.drawable.z_theme_bk_3
    };

    GridView albumGrid;
    AlbumAdapter albumAdapter;
    ArrayList<Song> songs;
    ArrayList<Album> albums, artistAlbums, filteredAlbums;
    ArrayList<Genre> genres;
    Genre selectedGenre;
    /**
     * -1 means no genre was requested; any other value puts refreshAlbums in genre mode, so the
     * adapter gets filteredAlbums instead of artistAlbums.
     */
    long genreId = -1;
    /**
     * Carries the grid's scroll position across the adapter swap in refreshAlbums.
     */
    Parcelable gridState = null;
    SharedPreferences themeSettings,appSettings;
    SharedPreferences.Editor settingsEditor;
    boolean artLoaded = false;
    int pendingCount = 0;
    boolean keepScreenOn = false;
    String intentExtra = "";

    /**
     * Rebuilds every list from scratch on each call, so it can be rerun after a library rescan.
     * Songs are sorted by upper-cased title and grouped into Album objects keyed by the pair of
     * album name and artist, each taking its id from its first song. The albums are then sorted by
     * name and filtered either by genre or by artist.
     */
    public void refreshAlbums() {
        try {
            // Saved before the adapter is replaced, because setAdapter resets the grid to the top;
            // it is restored at the end of the method.
            gridState = albumGrid.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            songs = service.getSongs();
            // Sorting first means each album's songs are handed to addSong in case-insensitive
            // title order.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {
        }
        try {
            albums = new ArrayList<Album>();
            // Each song is searched against the albums built so far, so the cost grows with songs
            // times albums. Example: "Beta" by X on A, "Alpha" by X on A and "Gamma" by Y on A
            // give two albums named A: one for X with two songs and one for Y with one. A null
            // album or artist name makes equals throw, and the catch ends grouping there, which
            // also skips the sort below.
            for (int i = 0; i < songs.size(); i++) {
                boolean found = false;
                for (int j = 0; j < albums.size(); j++) {
                    if (songs.get(i).getAlbum().equals(albums.get(j).getName()) && songs.get(i).getArtist().equals(albums.get(j).getArtist())) {
                        albums.get(j).addSong(songs.get(i));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    albums.add(new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist()));
                    albums.get(albums.size() - 1).addSong(songs.get(i));
                }
            }
            // Case-insensitive by upper-casing, so "abba" and "ABBA Gold" compare as "ABBA" and
            // "ABBA GOLD" and sort in that order.
            Collections.sort(albums, new Comparator<Album>() {
                public int compare(Album a, Album b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
        } catch (Exception e) {
        }

        // Genre mode first finds the Genre whose id equals genreId. If none matches, selectedGenre
        // keeps its previous value; when that is null, isInSelectedGenre returns false for every
        // song and filteredAlbums stays empty.
        if (genreId != -1) {
            // Get list of genres
            genres = service.getGenres();
            // Get selected genre
            for (int g = 0; g < genres.size(); g++) {
                if (genreId == genres.get(g).getId()) {
                    selectedGenre = genres.get(g);
                    break;
                }
            }
            // Fill albums of the selected genre
            filteredAlbums = new ArrayList<Album>();
            for (int a = 0; a < albums.size(); a++) {
                for (int s = 0; s < albums.get(a).getSongCount(); s++) {
                    // An album is added when any of its songs is in the genre, and hasAlbumNamed
                    // stops any name from being added twice. Example: album A with songs 5 and 7,
                    // both in the genre, is added at song 5 and skipped at song 7; a second album
                    // also named A, by another artist, is skipped as well.
                    if (isInSelectedGenre(albums.get(a).getSong(s).getId()) && !hasAlbumNamed(albums.get(a).getName())) {
                        filteredAlbums.add(albums.get(a));
                    }
                }
            }
        } else {
            try {
                // Artist mode keeps albums whose artist string equals artistFilter exactly, case
                // included; with an empty filter, only albums whose artist is an empty string
                // match.
                artistAlbums = new ArrayList<Album>();
                for (int i = 0; i < albums.size(); i++) {
                    if (albums.get(i).getArtist().equals(artistFilter)) {
                        artistAlbums.add(albums.get(i));
                    }
                }
            } catch (Exception e) {
            }
        }
        try {
            // The same genreId test picks the list here and the header source below, so the grid
            // and the header always describe the same mode.
            albumAdapter = genreId == -1 ? new AlbumAdapter(ActivityAlbums.this, artistAlbums) : new AlbumAdapter(ActivityAlbums.this, filteredAlbums);
            albumGrid.setAdapter(albumAdapter);
        } catch (Exception e) {
        }
        try {
            // The header shows the artist name in artist mode or the selected genre's name in
            // genre mode; a null selectedGenre throws and the header keeps its previous text.
            if (genreId == -1) {
                String size = Integer.toString(artistAlbums.size());
                if (artistAlbums.size() == 1) {
                    size = size + " " + getResources().getString(R.string.album);
                } else {
                    size = size + " " + getResources().getString(R.string.albums);
                }

                headerText.setText(artistFilter);
            } else {
                String size = Integer.toString(filteredAlbums.size());
                if (filteredAlbums.size() == 1) {
                    size = size + " " + getResources().getString(R.string.album);
                } else {
                    size = size + " " + getResources().getString(R.string.albums);
                }

                headerText.setText(selectedGenre.getName());
            }
        } catch (Exception e) {
        }
        try {
            // Restores the position saved at the start, so a refresh does not jump the grid back
            // to the top.
            albumGrid.onRestoreInstanceState(gridState);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when the id appears in the selected genre's id list; refreshAlbums passes song
     * ids. A null selectedGenre or id list throws inside the try, and the method returns false.
     */
    public boolean isInSelectedGenre(long albumId) {
        try {
            ArrayList<Long> albumIds = selectedGenre.getIds();
            for (int i = 0; i < albumIds.size(); i++) {
                if (albumId == albumIds.get(i)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Exact, case-sensitive comparison against the names already in filteredAlbums; in genre mode
     * it keeps each album name at most once.
     */
    public boolean hasAlbumNamed(String title) {
        try {
            for (int i = 0; i < filteredAlbums.size(); i++) {
                if (filteredAlbums.get(i).getName().equals(title)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Expects the tapped cell's tag to be a SongViewHolder and passes its albumId as "albumid" to
     * ActivityAlbumSongs; any other tag throws a ClassCastException, which is swallowed, so
     * nothing opens.
     */
    public void albumclicked(View v) {
        try {
            long id = ((SongViewHolder) v.getTag()).albumId;
            pendingIntent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            pendingIntent.putExtra("albumid", id);
            startActivity(pendingIntent);
        } catch (Exception e) {
        }
    }

    public void allSongsClicked(View v) {
        try {
            // Only artist mode has a name to pass; in genre mode artistFilter stays empty and the
            // tap does nothing.
            if (!artistFilter.equals("")) {
                pendingIntent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
                pendingIntent.putExtra("artist", artistFilter);
                startActivity(pendingIntent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing until the service is bound. When time is still left on a timer, it first asks
     * whether to replace it; the remaining time is shown in whole minutes by integer division, so
     * 150000 ms shows as 2.
     */
    public void confirmSleepTimer() {
        try {
            if (serviceBound) {
                if (service.getSleepTimerRemaining() != 0L) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(getResources().getString(R.string.timer_already_set));
                    dialog.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getSleepTimerRemaining() / 60000L) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
                    dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes opens the minute prompt; the running timer only changes if a
                            // valid value is then confirmed there.
                            showSleepTimerInput();
                            dialog.cancel();
                        }
                    });
                    dialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                } else {
                    showSleepTimerInput();
                }
            }
        } catch (Exception ex) {
        }
    }

    public void backClicked(View v) {
        finish();
    }

    /**
     * Opens the full player; REORDER_TO_FRONT brings an existing ActivityPlayer instance to the
     * top of the task instead of creating a second one.
     */
    public void bottomClicked(View v) {
        try {
            pendingIntent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(pendingIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Prompts for minutes using a numeric keyboard and hands the value to the service in
     * milliseconds.
     */
    public void showSleepTimerInput() {
        try {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            try {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_minutes));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stays 0 when the text is empty or not a number, so the range check below
                    // sets no timer and no toast is shown for that case.
                    long minutes = 0;
                    try {
                        minutes = Long.parseLong(input.getText().toString());
                        // Values outside 1 to 600 show a toast, and the check that follows then
                        // rejects them.
                        if (minutes < 1 || minutes > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }

                    if (minutes > 0 && minutes <= 600) {
                        if (serviceBound) {
                            // Converts to milliseconds: 45 minutes gives 45 × 60 × 1000 =
                            // 2,700,000. Because minutes is a long the arithmetic stays in long,
                            // and the maximum of 600 gives 36,000,000.
                            service.setSleepTimer(minutes * 60 * 1000);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                        }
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

        } catch (Exception ex) {
        }
    }

    /**
     * Called from onResume, so a theme picked in settings appears when the user comes back. It
     * rereads "theme" from the preferences on every call instead of trusting the value read in
     * onCreate.
     */
    public void applyTheme() {
        try {
            // Get Theme Settings
            theme = themeSettings.getInt("theme", 0);
            if (theme >= 0 && theme < themeBackgrounds.length) {
                backImage.setImageResource(themeBackgrounds[theme]);
            } else if (theme == -1) {
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio_free/customwall.png");
                if (file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Drawable d = new BitmapDrawable(myBitmap);
                    backImage.setImageDrawable(d);
                }
            } else {
                // Stored values that are out of range fall back to the first background, so
                // something is always drawn.
                backImage.setImageResource(themeBackgrounds[0]);
            }


            if (lastTheme != theme) {
                lastTheme = theme;
            }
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
        setContentView(R.layout.activity_albums);

        try {
            // Initial sentinel value, so the refresh task's comparisons have a non-null Uri before
            // the first track has been read.
            artUri = Uri.parse("one://one");
        } catch (Exception e) {
        }

        // Get Reference to views
        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        albumGrid = (GridView) findViewById(R.id.grid);

        try {
            // Mode 0 is Context.MODE_PRIVATE. lastTheme starts equal to theme, so applyTheme sees
            // no change on its first run.
            themeSettings = getApplicationContext().getSharedPreferences("themesettings", 0);
            theme = themeSettings.getInt("theme", 0);
            lastTheme = theme;
            appSettings = getApplicationContext().getSharedPreferences("mysettings", 0);
            settingsEditor = appSettings.edit();
            keepScreenOn = appSettings.getBoolean("keepscreenon", false);

        } catch (Exception e) {
        }

        // Get Reference to bottom views
        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);

        // All three player buttons check serviceBound, so taps made before the service connects or
        // after onStop are ignored.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playPrevious();
                    }

                } catch (Exception ignored) {
                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        // The icon and isPlaying flip at once to give feedback; on a later tick
                        // the refresh task resyncs both with service.isPlaying() if the service
                        // ends up in another state.
                        if (isPlaying) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.play_selector);
                            service.pause();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pause_selector);
                            service.play();
                        }
                    }

                } catch (Exception e) {
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playNext();

                    }
                } catch (Exception ignored) {
                }
            }
        });

        menuDots = (ImageView) findViewById(R.id.dots);
        menuDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    PopupMenu popup = new PopupMenu(ActivityAlbums.this, view);
                    // Inflating the Popup using xml file
                    getMenuInflater().inflate(R.menu.menu_main_3, popup.getMenu());
                    popup.show();
                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                // Handles sleep timer, equalizer, settings and search; any other
                                // item does nothing.
                                if (item.getItemId() == R.id.sleeptimer)
                                    confirmSleepTimer();
                                else if (item.getItemId() == R.id.equalizer) {
                                    // Equalizer type 2 opens the platform's audio-effect panel
                                    // through its standard action; any other type opens the in-app
                                    // ActivityEqualizer.
                                    if (service.getEqualizerType() == 2) {
                                        pendingIntent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                                        // resolveActivity returns null when no installed app
                                        // handles the action; checking first shows a toast instead
                                        // of letting startActivity throw
                                        // ActivityNotFoundException.
                                        if (pendingIntent.resolveActivity(getPackageManager()) == null) {
                                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                        startActivity(pendingIntent);

                                    } else {
                                        pendingIntent = new Intent(getApplicationContext(), ActivityEqualizer.class);
                                        startActivity(pendingIntent);
                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    pendingIntent = new Intent(getApplicationContext(), ActivitySettings.class);
                                    startActivity(pendingIntent);
                                } else if (item.getItemId() == R.id.search) {
                                    pendingIntent = new Intent(getApplicationContext(), ActivitySearch.class);
                                    startActivity(pendingIntent);
                                }
                            } catch (Exception e) {
                            }
                            // Every branch returns false, so the click is always reported as not
                            // consumed.
                            return false;
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
        // Get Reference to header views
        headerText = (TextView) findViewById(R.id.headertxt);
        allSongsView = (TextView) findViewById(R.id.all_songs);

        albumArtView = (ImageView) findViewById(R.id.albumart);

        // Get Reference to footer views
        songNameView = (TextView) findViewById(R.id.songname);
        artistNameView = (TextView) findViewById(R.id.artistname);

        // Enable marquee scrolling on text views
        try {
            // A TextView runs its marquee only while it is selected, so each of these is marked
            // selected once here.
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
            headerText.setSelected(true);
        } catch (Exception ex) {
        }

        // Initialise Timer for updation of ui
        uiTimer = new Timer();
        // Initialise Handler to update UI.
        uiHandler = new Handler();

        // The TimerTask runs on the Timer's own thread, so it only posts a Runnable to uiHandler,
        // which was created on the main thread; all view changes therefore happen on the main
        // thread.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // UI update goes here
                        if (serviceBound) {
                            try {
                                // Icons are swapped only when the service's state differs from the
                                // cached flag, not on every tick.
                                if (isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();
                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pause_selector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.play_selector);
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                            try {
                                // Reloads only when the track id or URI differs from what was last
                                // drawn, so titles and art are decoded once per track change
                                // rather than ten times a second.
                                if (currentSongId != service.getCurrentSongId() || !artUri.toString().equals(service.getCurrentUri().toString())) {

                                    artLoaded = false;
                                    currentSongId = service.getCurrentSongId();
                                    artUri = service.getCurrentUri();
                                    isStreamed = service.isStreamed();
                                    songNameView.setText(service.getSongName());
                                    artistNameView.setText(service.getArtistName());


                                    // Art comes from one of three places. Content URIs use the
                                    // media store album-art table with the service's external
                                    // album id, and file URIs use the picture embedded in the
                                    // audio file. Any other scheme gets the placeholder, while the
                                    // sentinel URI goes to the media store with
                                    // service.getAlbumId().
                                    if (!artUri.toString().equals("one://one")) {
                                        if (artUri.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri
                                                    .parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 2 halves each dimension, so a 1000
                                            // × 1000 cover decodes to 500 × 500, a quarter of the
                                            // pixels.
                                            options.inSampleSize = 2;
                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getExternalAlbumId());
                                            try {
                                                InputStream in = res.openInputStream(uri);
                                                artBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                artBitmap = null;
                                            }
                                            // A null bitmap means the open or the decode failed,
                                            // so the placeholder albumart_1 is drawn instead.
                                            if (artBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                            } else {
                                                albumArtView.setImageBitmap(artBitmap);
                                            }
                                        } else if (artUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                                            try {
                                                metaRetriver.setDataSource(artUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            // getEmbeddedPicture returns null for a file without
                                            // an embedded picture; art.length then throws, the
                                            // catch sets artBitmap to null, and the placeholder is
                                            // shown.
                                            byte[] art = metaRetriver.getEmbeddedPicture();
                                            try {
                                                artBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            } catch (Exception e) {
                                                artBitmap = null;
                                            }

                                            if (artBitmap == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                            } else {
                                                albumArtView.setImageBitmap(artBitmap);
                                            }

                                        } else {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                        }
                                    } else {
                                        // Sentinel case: the URI carries nothing useful, so the
                                        // cover is looked up in the media store by the service's
                                        // album id, with the same decode and fallback as above.
                                        Uri sArtworkUri = Uri
                                                .parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                        try {
                                            InputStream in = res.openInputStream(uri);
                                            artBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        } catch (Exception e) {
                                            artBitmap = null;
                                        }
                                        if (artBitmap == null) {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                        } else {
                                            albumArtView.setImageBitmap(artBitmap);
                                        }
                                    }


                                }
                            } catch (Exception ignored) {
                            }

                        }
                    }
                });
            }
        };

        // Update the UI after every 100ms
        uiTimer.schedule(refreshTask, 10, 100);
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops the timer thread; without it, the task would keep posting updates
            // for views of a destroyed activity.
            uiTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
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
        // Applied on every resume, so a wallpaper or theme changed in another screen shows as soon
        // as this one is visible again.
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
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From API 26 on, the platform limits starting background services, and
            // startForegroundService is the required call there. Starting the service as well as
            // binding to it keeps it running after this activity unbinds in onStop.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // bindService reports back asynchronously, so the grid stays empty until
            // onServiceConnected runs.
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
    	
    	try{
            // Pairs with the bind in onStart. The flag is cleared by hand because
            // onServiceDisconnected is not called for a normal unbind, and each return to the
            // screen rebinds and rebuilds the grid.
            if(serviceBound){
            	unbindService(serviceConnection);
            	serviceBound = false;
            }
        }catch(Exception ex){
        }
        super.onStop();
    }

    /**
     * Opens the playing queue; REORDER_TO_FRONT reuses an existing instance rather than stacking a
     * new one.
     */
    public void queueClicked(View v) {
        try {
            pendingIntent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(pendingIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Asks the service to rescan the library, then rebuilds the grid from service.getSongs(); the
     * rebuild also runs when unbound, using whatever service reference is still held.
     */
    public void refreshClicked(View v) {
        try {
            if (serviceBound) {
                service.refreshLibrary();
            }
            refreshAlbums();
        } catch (Exception e) {
        }
    }

    /**
     * Opens search with REORDER_TO_FRONT, so an existing search screen is brought forward instead
     * of being created again.
     */
    public void searchClicked(View v) {
        try {
            pendingIntent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(pendingIntent);
        } catch (Exception e) {
        }
    }
}
