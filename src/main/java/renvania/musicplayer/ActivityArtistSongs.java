/*
 * Shows one artist's songs and albums on a two-page tab view and sends every user action on them
 * to the bound MainService. onStart starts and binds the service. When onServiceConnected fires,
 * it reads the artist name from the launching intent and calls reloadSongs, which rebuilds songs,
 * albums and songIds from the service and rebinds both adapters, so nearly every action depends on
 * that connection having happened. Popup menus for a song row, an album cell and the whole list
 * dispatch to helpers for playback, queue, playlists, sharing, tag editing and deletion. Deletes
 * use a MediaStore consent request on SDK 30+ and a confirm dialog plus a background task below
 * that; SDK 30+ results come back through onActivityResult. A Timer posts to the main thread every
 * 200 ms to keep the mini player's icon, title, artist and artwork in step with the service.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

/**
 * Displays the tracks and albums belonging to a selected artist fetched via
 * {@link #reloadSongs()} which updates {@link #songs} and {@link #albums} and passes them
 * to {@link #songAdapter} and {@link #albumAdapter}. Handles selection (single, multi-select mode),
 * playback (play, shuffle, add to queue), playlist management, renaming, editing tags,
 * changing cover art, deleting files (with SDK 30+ scoped storage support via
 * {@link MediaStore#createDeleteRequest}), ringtone setting,
 * sharing, and showing detailed song info.
 * <p>Uses a {@link TabLayout} with two tabs: Songs (ListView) and Albums (GridView).
 * Updates the play/pause button and mini player via {@link #timer} + {@link #handler}.
 * Theme and background image are applied via {@link #settings} / {@link #applyWindowTheme}.
 * Gracefulness uses empty {@code catch} blocks throughout.</p>
 */
public class ActivityArtistSongs extends ThemedActivity {

    // ── ACTIVITY RESULT CODES ─────────────────────────────────────────────────
    /** Request code for SDK 30+ media delete requests of single songs or song lists. */
    private static final int REQUEST_CODE_DELETE_MEDIA_SDK30     = 1236;
    /** Request code for deleting the entire artist context (whole-list delete). */
    private static final int REQUEST_CODE_DELETE_ARTIST_SDK30 = 1237; // whole artist delete
    /** Request code for deleting a single song after the user confirmed it. */
    private static final int DELETE_REQUEST_CODE_SINGLE        = 1239;

    // ── NAVIGATION & LAYOUT REFS ──────────────────────────────────────────────
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    ImageView sortButton, shuffleButton, playButton, menuButton, settingsButton;
    LayoutInflater inflater;

    /**
     * Both views are inflated on their own in onCreate, not found in the activity layout, and are
     * then handed to TabPagerAdapter as the two pages. Page 0 is this list and page 1 is the grid.
     */
    ListView songList;
    GridView albumGrid;
    ViewPager viewPager;
    TabLayout tabLayout;
    /**
     * Built with page count 2, and its title and view arrays are in the same order. Every
     * getCurrentItem() == 0 check in this class assumes page 0 is the song list.
     */
    TabPagerAdapter pagerAdapter;

    /**
     * Written both by the timer tick and by playPauseButtonClicked. Each of them updates the
     * playing flag together with the icon, so the two paths agree on which icon is shown.
     */
    ImageView playPauseButton;
    TextView artistNameView, headerText, songNameView;
    ImageView albumArt;

    // ── ADAPTERS & COLLECTIONS ────────────────────────────────────────────────
    SongListAdapter2 songAdapter;
    AlbumAdapter albumAdapter;
    EmptyListAdapter emptyAdapter;
    /**
     * Replaced by a new list on every reloadSongs and stays null until the first reload after the
     * service connects. Methods that read songs.size() before that throw, and those with a try
     * block swallow the exception.
     */
    ArrayList<Song> songs;
    /**
     * Derived from songs inside reloadSongs. It holds one entry per album name and artist pair,
     * compared ignoring case, sorted by upper-cased album name.
     */
    ArrayList<Album> albums;

    // ── TIMERS & HANDLERS ─────────────────────────────────────────────────────
    Timer timer;
    /**
     * Created on the main thread in onCreate, so runnables the Timer thread posts to it run on the
     * UI thread, where views may be touched.
     */
    Handler handler;
    TimerTask timerTask;

    // ── CONTEXT STATE & SERVICE CONNECTION ────────────────────────────────────
    Parcelable songListState = null;
    Parcelable albumGridState = null;

    /**
     * Local copy of service.isPlaying(). The timer compares against it so the play/pause icon is
     * reset only when playback actually changes state, not on every 200 ms tick.
     */
    boolean playing = false;
    /**
     * Id of the song the mini player last showed. Starting at -1 makes the first tick that sees a
     * real service id fill in the title, artist and artwork.
     */
    long currentSongId = -1;

    /** Cached array of all song IDs for the currently displayed artist. */
    long[] songIds;

    /**
     * Index into backgroundIds for values 0 to 7. The value -1 selects the custom wallpaper file,
     * and any other value falls back to the first background.
     */
    int themeIndex = 0;

    MainService service;
    Intent serviceIntent;
    /**
     * True between a successful bind and the unbind in onStop. onStart checks it so it never binds
     * twice.
     */
    boolean serviceBound = false;

    SharedPreferences settings;
    /**
     * Theme index in effect when this instance was built. applyTheme compares it with the stored
     * preference and recreates the activity only when they differ.
     */
    int appliedTheme = 0;

    /**
     * Eight window backgrounds, chosen by themeIndex in applyWindowTheme.
     */
    int[] backgroundIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8
    };

    // ── STATE & LIFECYCLE PHASES ──────────────────────────────────────────────
    /** The name of the artist whose content is displayed. */
    String artistName = "";

    /** Song ID used by the single-song delete result handler. */
    long pendingDeleteId;

    /** Song IDs awaiting the result of a MediaStore delete request. */
    ArrayList<Long> selectedIds;

    boolean loading = false;

    // ── UI HELPERS ────────────────────────────────────────────────────────────
    /** Applies the status / navigation bar colours and the window background of the current theme. */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();

            // The status and navigation bar colour setters below only take effect when the window
            // draws the system bar backgrounds itself, so this flag is added first.
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(
                    activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(
                    activity.getResources().getColor(R.color.bottomNavColorMax));

            int bgRes;

            // Case trace: themeIndex 2 uses backgroundIds[2]; -1 loads the custom wallpaper; 9 or
            // -5 falls through to backgroundIds[0]. The bounds check keeps an out-of-range stored
            // value from throwing.
            if (themeIndex >= 0 && themeIndex < backgroundIds.length) {
                bgRes = backgroundIds[themeIndex];
            } else if (themeIndex == -1) {
                // The custom wallpaper is read from the app's private files directory. If the file
                // is missing, nothing is set and the window keeps its current background.
                File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(drawable);
                }
                // Returning here skips the resource background at the end, so a custom wallpaper
                // is never overwritten by a built-in drawable.
                return;
            } else {
                bgRes = backgroundIds[0];
            }

            window.setBackgroundDrawableResource(bgRes);

        } catch (Exception e) {
            // silently ignore
        }
    }

    /** Applies the day/night mode and background for the stored theme; recreates the activity if the theme changed. */
    public void applyTheme() {
        try {
            // Re-reads the stored theme on every onResume, so a change made in the settings screen
            // is picked up when the user comes back.
            themeIndex = settings.getInt("theme", 0);

            applyWindowTheme(this);

            // Index 3 is the only value that selects day mode; every other index, including -1,
            // forces night mode.
            if (themeIndex == 3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // appliedTheme is updated before recreate(). The new instance seeds appliedTheme from
            // the same preference in onCreate, so its own onResume finds them equal and does not
            // recreate again.
            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        } catch (Exception e) {
            // silently ignore
        }
    }

    // ── NAVIGATION METHODS ────────────────────────────────────────────────────
    /** Finishes this activity (back button). */
    public void backClicked(View view) {
        try {
            finish();
        } catch (Exception e) {
        }
    }

    /** Navigates to the queue activity. */
    public void queueClicked(View view) {
        try {
            // REORDER_TO_FRONT brings an existing queue screen to the front instead of stacking a
            // new copy. The same flag is used on most navigation intents in this class.
            Intent gotoQueue = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                gotoQueue.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(gotoQueue);
        } catch (Exception e) {
        }
    }

    /** Navigates to the player activity. */
    public void bottomClicked(View view) {
        openPlayer();
    }

    /** Navigates to the search activity. */
    public void searchButtonClicked(View view) {
        try {
            Intent gotoSearch = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                gotoSearch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(gotoSearch);
        } catch (Exception e) {
        }
    }

    /** Navigates to the settings activity. */
    public void settingsButtonClicked(View view) {
        try {
            Intent gotoSettings = new Intent(getApplicationContext(), ActivitySettings.class);
            startActivity(gotoSettings);
        } catch (Exception e) {
        }
    }

    /** Opens the {@link ActivityPlayer} activity. */
    public void openPlayer() {
        try {
            Intent gotoPlayer = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                gotoPlayer.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(gotoPlayer);
        } catch (Exception e) {
        }
    }

    /** Opens the {@link ActivityAlbumSongs} for the clicked album. */
    public void albumClicked(View view) {
        try {
            // For album cells, the ViewHolder's songId field holds the value sent as album_id, and
            // title holds the album name, as the extras below show.
            final long id = ((ViewHolder) view.getTag()).songId;
            final String name = ((ViewHolder) view.getTag()).title;
            final String artist = ((ViewHolder) view.getTag()).artist;

            Intent gotoSongs = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            gotoSongs.putExtra("album_name", name);
            gotoSongs.putExtra("artist_name", artist);
            gotoSongs.putExtra("album_id", id);
            try {
                gotoSongs.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(gotoSongs);
        } catch (Exception e) {
        }
    }

    /** Opens {@link ActivityMultiSelectArtistAlbums} for bulk album selection. */
    public void openMultiSelectAlbums(String name, String artist) {
        try {
            // Captures the grid's first visible position and its top offset so the multi-select
            // screen can open at the same scroll spot. An empty grid has no child 0, so the call
            // throws and nothing opens.
            int pos = albumGrid.getFirstVisiblePosition();
            int offset = albumGrid.getChildAt(0).getTop();

            Intent multiSelect = new Intent(getApplicationContext(), ActivityMultiSelectArtistAlbums.class);
            try {
                // tmp1 and tmp2 carry the scroll position, tmp3 and tmp4 carry the long-pressed
                // album, and intent_extra names this screen as the source. onServiceConnected
                // reads tmp1, tmp2 and intent_extra back when an intent with those extras starts
                // this activity.
                multiSelect.putExtra("tmp1", pos);
                multiSelect.putExtra("tmp2", offset);
                multiSelect.putExtra("tmp3", name);
                multiSelect.putExtra("tmp4", artist);
                multiSelect.putExtra("intent_extra", "artist_songs");
                multiSelect.putExtra("artist_name", artistName);
            } catch (Exception e) {
            }
            startActivity(multiSelect);
        } catch (Exception e) {
        }
    }

    /** Opens {@link ActivityMultiSelectArtistSongs} for bulk song selection. */
    public void openMultiSelectSongs(long selectedSong) {
        try {
            int pos = songList.getFirstVisiblePosition();
            int offset = songList.getChildAt(0).getTop();

            Intent multiSelect = new Intent(getApplicationContext(), ActivityMultiSelectArtistSongs.class);
            try {
                multiSelect.putExtra("tmp1", pos);
                multiSelect.putExtra("tmp2", offset);
                // tmp3 carries the id of the long-pressed song so the multi-select screen can
                // start with it selected.
                multiSelect.putExtra("tmp3", selectedSong);
                multiSelect.putExtra("intent_extra", "artist_songs");
                multiSelect.putExtra("artist_name", artistName);
            } catch (Exception e) {
            }
            startActivity(multiSelect);
        } catch (Exception e) {
        }
    }

    /** Opens the {@link ActivityEditTags} activity for tag editing. */
    public void openEditTags(long songId) {
        try {
            Intent gotoEditTags = new Intent(this, ActivityEditTags.class);
            gotoEditTags.putExtra("sent_song_id", songId);
            startActivity(gotoEditTags);

        } catch (Exception e) {
        }
    }

    /** Opens a popup menu for an artist album item; handles play, queue, and management actions. */
    public void openAlbumMenu(View view) {
        try {

            PopupMenu popup = new PopupMenu(this, view);

            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_album, popup.getMenu());

            popup.show();

            // The menu button sits three parents below the grid cell whose tag holds the
            // ViewHolder. If that nesting changes, the tag read fails after popup.show(), so the
            // menu appears but its items do nothing.
            final View view2 = (View) view.getParent().getParent().getParent();

            final String name = ((ViewHolder) view2.getTag()).title;
            final String artist = ((ViewHolder) view2.getTag()).artist;

            popup.setOnMenuItemClickListener(

                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            try {

                                if (item.getItemId() == R.id.play) {
                                    // Starts the album's first song and then replaces the whole
                                    // queue with the album's ids. The queue is titled with the
                                    // album name and typed as album. An empty album makes get(0)
                                    // throw, which is caught, so nothing plays.
                                    service.playSong(((Song) service.getAlbumSongs(name, artist).get(0)).getId());
                                    service.replaceQueue(service.getSongIds(service.getAlbumSongs(name, artist)));
                                    service.setQueueTitle(name);
                                    service.setQueueType(getString(R.string.album));
                                    service.setQueueModified(false);
                                    service.setQueueSelected(false);
                                    Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();
                                } else if (item.getItemId() == R.id.play_next) {
                                    service.addToQueueNext(service.getSongIds(service.getAlbumSongs(name, artist)));
                                } else if (item.getItemId() == R.id.add_to_queue) {
                                    service.addToQueueLast(service.getSongIds(service.getAlbumSongs(name, artist)));
                                } else if (item.getItemId() == R.id.add_to_playlist) {
                                    // The popup anchor is the album's menu button view, so the
                                    // playlist chooser opens where the album menu was.
                                    showAddListToPlaylistMenu(service.getSongIdList(service.getAlbumSongs(name, artist)), view);

                                } else if (item.getItemId() == R.id.rename) {
                                    renameAlbum(name, artist);
                                } else if (item.getItemId() == R.id.change_cover) {
                                    changeAlbumCover(name, artist);
                                } else if (item.getItemId() == R.id.share) {

                                    shareSongs(service.getSongIdList(service.getAlbumSongs(name, artist)));
                                } else if (item.getItemId() == R.id.delete) {
                                    deleteSongs(service.getSongIdList(service.getAlbumSongs(name, artist)));
                                }
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    });

        } catch (Exception e) {
        }
    }

    /** Shows a dialog to name a new playlist containing the given song IDs (album context). */
    public void createPlaylist(ArrayList<Long> ids) {
        // The ids list is captured by the OK listener, so the playlist is built from it only when
        // the user confirms.
        try {
            LayoutInflater factory = LayoutInflater.from(this);
            final LinearLayout dialogLayout = (LinearLayout) factory.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setView(dialogLayout);

            alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // The name is trimmed, so a blank or whitespace-only entry shows the
                    // empty-name toast and creates nothing. The dialog closes in both cases.
                    // Unlike the whole-list variant, this path does not reload the lists
                    // afterwards.
                    String songName = editText.getText().toString().trim();
                    if (!songName.isEmpty()) {

                        service.createPlaylistWithSongs(ids, songName);

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });

            alertBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            alertBuilder.show();

        } catch (Exception e) {
        }
    }

    /** Adds the given song IDs to the playlist at the specified position. */
    public void addListToPlaylist(ArrayList<Long> ids, int pos) {
        try {
            // pos is the menu item id, which the chooser set to the playlist's index. It is
            // resolved against getPlaylists() at click time; an index past the end throws and is
            // swallowed.
            service.addAllToPlaylist(service.getPlaylists().get(pos).getPath(), ids);
        } catch (Exception e) {
        }
    }

    /** Opens a popup menu listing available playlists; adds the given song IDs to the chosen one. */
    public void showAddListToPlaylistMenu(final ArrayList<Long> ids, View view) {
        try {

            PopupMenu popup = new PopupMenu(this, view);

            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            try {
                // Each playlist becomes an item whose id is its index (0 to n-1) and whose order
                // is index + 1. The listener tells these apart from the inflated make_playlist
                // item by checking that resource id first.
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(i).getPath());
                }
            } catch (Exception e) {
            }

            popup.show();

            popup.setOnMenuItemClickListener(

                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            try {

                                if (item.getItemId() == R.id.make_playlist) {
                                    createPlaylist(ids);
                                } else {
                                    addListToPlaylist(ids, item.getItemId());
                                }
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    });

        } catch (Exception e) {
        }
    }

    /** Queues the album's songs and opens ActivityEditTags2 to rename the album. */
    public void renameAlbum(String name, String artist) {
        try {

            // The intent to the editor carries only edit_type and no song ids. The album's songs
            // are handed over by placing their ids on the service with setQueueSongs just before
            // starting it.
            ArrayList<Long> ids = new ArrayList<>();
            ids.addAll(service.getSongIdList(service.getAlbumSongs(name, artist)));

            // An album with no songs shows the empty-list toast instead of opening the editor.
            if (ids.size() > 0) {

                service.setQueueSongs(ids);

                Intent gotoEditTags = new Intent(this, ActivityEditTags2.class);
                gotoEditTags.putExtra("edit_type", "rename_album");
                try {
                    gotoEditTags.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(gotoEditTags);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }
    }

    /** Navigates to ActivityEditTags3 to change the cover art of an album. */
    public void changeAlbumCover(String name, String artist) {
        try {

            ArrayList<Long> ids = new ArrayList<>();
            // Same hand-over as renameAlbum: the album's ids go to the service queue first, and
            // the cover editor is told only the edit_type.
            ids.addAll(service.getSongIdList(service.getAlbumSongs(name, artist)));

            if (ids.size() > 0) {

                service.setQueueSongs(ids);

                Intent gotoEditTags = new Intent(this, ActivityEditTags3.class);
                gotoEditTags.putExtra("edit_type", "change_cover");
                try {
                    gotoEditTags.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(gotoEditTags);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }


        } catch (Exception e) {
        }
    }

    /**
     * Shares several songs at once by turning each MediaStore id into a content URI and offering
     * them through the system chooser.
     */
    public void shareSongs(ArrayList<Long> ids) {
        try {
            ArrayList<Uri> uriList = new ArrayList<>();

            for (int n = 0; n < ids.size(); n++) {
                Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(n));
                uriList.add(uri);

            }

            Intent shareIntent = new Intent();
            // SEND_MULTIPLE takes the URIs as an ArrayList under EXTRA_STREAM. The chooser lets
            // the user pick the receiving app.
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        } catch (Exception e) {
        }
    }

    /** Adds a single song to the end of the playback queue. */
    public void addSongToQueue(long songId) {
        try {
            service.enqueueLast(songId);
        } catch (Exception e) {
        }
    }

    /** Sets the custom ringtone to the given song. */
    public void setRingtone(long songId) {
        try {
            // Below Android 6.0 this method does nothing and shows no message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Changing the system ringtone needs the special write-settings grant. Without it,
                // the user is sent to the system page for this package, and the ringtone is not
                // set until they grant it and pick the song again.
                if (Settings.System.canWrite(this)) {
                    Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                    RingtoneManager.setActualDefaultRingtoneUri(
                            this,
                            RingtoneManager.TYPE_RINGTONE,
                            uri);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);


                }
            }
        } catch (Exception e) {
        }
    }

    /** Returns true if the given ID is the currently playing song. */
    public boolean isCurrentSong(long Id) {
        // Compares with the timer's cached currentSongId, not the service, so the answer can trail
        // a song change by up to one 200 ms tick.
        if (Id == currentSongId) {
            return true;
        } else {
            return false;
        }
    }

    // ── SORT & ADD-TO-PLAYLIST HELPERS ────────────────────────────────────────
    /** Shows the sort chooser dialog for artist songs and applies the new sort order. */
    public void showSortDialog() {
        try {

            LayoutInflater factory = LayoutInflater.from(this);
            final LinearLayout dialogLayout = (LinearLayout) factory.inflate(R.layout.chooser_sort_artist_songs, null);
            // Radio buttons are picked by child index 0, 2 and 4. Adding or reordering views
            // inside the RadioGroup in the layout changes which button is pre-checked.
            RadioGroup radioGroup = (RadioGroup) dialogLayout.findViewById(R.id.sort_artist_songs_chooser);
            String currentSort = service.getArtistSongSortOrder();
            // A stored order other than name, date or album leaves every button unchecked.
            if (currentSort.equalsIgnoreCase("name")) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(0);
                radioButton.setChecked(true);
            } else if (currentSort.equalsIgnoreCase("date")) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(2);
                radioButton.setChecked(true);
            } else if (currentSort.equalsIgnoreCase("album")) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(4);
                radioButton.setChecked(true);
            }

            // The listener is attached after the pre-check, so marking the current order does not
            // call setSortOrder again.
            radioGroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {

                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            // Each choice is saved to the service at once. The list reloads only
                            // when OK is pressed, and the dialog has no cancel button and cannot
                            // be dismissed otherwise, so OK is the only way out.
                            if (checkedId == R.id.name) {
                                setSortOrder("name");

                            } else if (checkedId == R.id.date) {
                                setSortOrder("date");
                            } else if (checkedId == R.id.album) {
                                setSortOrder("album");
                            }

                        }
                    });

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(dialogLayout);

            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                            reloadSongs();
                        }
                    });


            alertDialogBuilder.show();
        } catch (Exception e) {
        }
    }

    /** Persists the artist song sort preference. */
    public void setSortOrder(String order) {
        try {

            service.setArtistSongSortOrder(order);

        } catch (Exception e) {
        }
    }

    /** Shows a popup menu of available playlists to add the current artist's songs to. */
    public void openPlaylistChooserWholeList(View view) {
        try {

            // The empty check uses the displayed list. Adding songs to a playlist goes through
            // addSongsToPlaylistAt or createPlaylistAndAddWholeList, which also read songs.
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            PopupMenu popup = new PopupMenu(this, view);

            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + " " + service.getPlaylists().get(i).getPath());

                }
            } catch (Exception e) {
            }

            popup.show();

            popup.setOnMenuItemClickListener(

                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            try {

                                if (item.getItemId() == R.id.make_playlist) {
                                    // Passes null because createPlaylistAndAddWholeList never
                                    // reads its view argument.
                                    createPlaylistAndAddWholeList(null);
                                } else {
                                    addSongsToPlaylistAt(item.getItemId());

                                }
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    });


        } catch (Exception e) {
        }
    }

    /** Adds all current artist songs to the given playlist. */
    public void addSongsToPlaylistAt(int pos) {
        try {
            ArrayList<Long> ids = new ArrayList<>();
            // Ids are taken from the displayed songs, so the playlist gets them in the current
            // sort order.
            for (int n = 0; n < songs.size(); n++) {
                ids.add(songs.get(n).getId());
            }
            service.addAllToPlaylist(service.getPlaylists().get(pos).getPath(), ids);
        } catch (Exception e) {
        }
    }

    /** Shows a dialog to enter a playlist name, then creates a new playlist from the current artist's songs. */
    public void createPlaylistAndAddWholeList(View view) {
        try {

            // The ids are copied before the dialog opens, so a reload while the dialog is up does
            // not change what goes into the new playlist.
            final ArrayList<Long> ids = new ArrayList<>();
            for (int n = 0; n < songs.size(); n++) {
                ids.add(songs.get(n).getId());
            }

            LayoutInflater factory = LayoutInflater.from(this);
            final LinearLayout dialogLayout = (LinearLayout) factory.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setView(dialogLayout);


            alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    String songName = editText.getText().toString().trim();

                    if (!songName.isEmpty()) {

                        service.createPlaylistWithSongs(ids, songName);

                        // Reloads after creating the playlist so the adapters are rebuilt.
                        reloadSongs();

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });

            alertBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            alertBuilder.show();


        } catch (Exception e) {
        }
    }

    /** Adds the given song to the playlist at the specified position. */
    public void addSongToPlaylist(long songId, int pos) {
        try {
            service.addToPlaylist(service.getPlaylists().get(pos).getPath(), songId);
        } catch (Exception e) {
        }
    }

    /** Shows a dialog to name and create a new playlist containing the given song. */
    public void createPlaylistForSong(long songId) {
        try {
            // Wraps the single id in a list so the same createPlaylistWithSongs call serves single
            // songs and lists.
            ArrayList<Long> ids = new ArrayList<>();
            ids.add(songId);

            LayoutInflater factory = LayoutInflater.from(this);
            final LinearLayout dialogLayout = (LinearLayout) factory
                    .inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogLayout
                    .findViewById(R.id.edit_text);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setView(dialogLayout);


            alertBuilder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            String songName = editText.getText().toString().trim();

                            if (!songName.isEmpty()) {

                                service.createPlaylistWithSongs(ids, songName);

                                reloadSongs();

                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT)
                                        .show();
                            }
                            dialog.cancel();
                        }
                    });

            alertBuilder.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            alertBuilder.show();
        } catch (Exception e) {
        }
    }

    /** Opens a popup menu to add a single song to an existing or new playlist. */
    public void showAddToPlaylistMenu(final long songId, View view) {
        try {

            PopupMenu popup = new PopupMenu(this, view);

            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(i).getPath());
                }
            } catch (Exception e) {
            }

            popup.show();

            popup.setOnMenuItemClickListener(

                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            try {

                                if (item.getItemId() == R.id.make_playlist) {

                                    createPlaylistForSong(songId);
                                } else {
                                    addSongToPlaylist(songId, item.getItemId());

                                }
                            } catch (Exception e) {
                            }

                            return false;
                        }
                    });

        } catch (Exception e) {
        }
    }

    // ── PLAYBACK CONTROL METHODS ──────────────────────────────────────────────
    /** Plays or resumes the specified song and updates the queue to this artist's song list. */
    public void playSong(long id) {
        try {
            // Tapping the song that is already current resumes it if paused and never restarts it;
            // any other id starts fresh.
            if (service.getCurrentSongId() == id) {
                if (!service.isPlaying()) {
                    service.resume();
                }
            } else {
                service.playSong(id);
            }
            final String name = artistName;
            // The queue becomes songIds, the cached array from the last reloadSongs, so it follows
            // the displayed sort order. The queue is then titled with the artist and typed as
            // artist.
            service.replaceQueue(songIds);

            service.setQueueTitle(name);
            service.setQueueType(getString(R.string.artist));
            // Clears the modified and selected flags the service keeps for its queue, as every
            // path that builds a fresh artist or album queue here does.
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {
        }
    }

    /** Plays the first song of this artist, sets the queue to this artist and resets the repeat mode. */
    public void playAllSongs() {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            } else {
                final String name = artistName;

                // Repeat mode is set to 0 before playback starts, whereas shuffleButtonClicked
                // sets 3.
                service.setRepeatMode(0);
                // Unlike playSong, this fetches the artist's songs from the service again for both
                // the first song and the queue, instead of using songIds.
                service.playSong(service.getArtistSongs(name).get(0).getId());
                service.replaceQueue(service.getSongIds(service.getArtistSongs(name)));

                service.setQueueTitle(name);
                service.setQueueType(getString(R.string.artist));
                service.setQueueModified(false);
                service.setQueueSelected(false);

                Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /** Adds the full artist song list to play immediately after the current song. */
    public void playNextList() {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            final String name = artistName;

            // The empty check looks at the displayed list, but the ids inserted after the current
            // song come from a fresh service fetch.
            service.addToQueueNext(service.getSongIds(service.getArtistSongs(name)));

        } catch (Exception e) {
        }
    }

    /** Adds the full artist song list to the end of the playback queue. */
    public void addListToQueue() {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            final String name = artistName;

            service.addToQueueLast(service.getSongIds(service.getArtistSongs(name)));
        } catch (Exception e) {
        }
    }

    public void playNext(long song) {
        try {
            // Puts a single song right after the current one without touching the queue's title or
            // type.
            service.enqueueNext(song);
        } catch (Exception e) {
        }
    }

    /** Plays the song associated with the tapped list row. */
    public void songClicked(View view) {
        try {
            // Same flow as playSong, but the id comes from the tapped row's ViewHolder.
            if (service.getCurrentSongId() == ((ViewHolder) view.getTag()).songId) {
                if (!service.isPlaying()) {
                    service.resume();
                }
            } else {
                service.playSong(((ViewHolder) view.getTag()).songId);
            }
            final String name = artistName;
            service.replaceQueue(songIds);

            service.setQueueTitle(name);
            service.setQueueType(getString(R.string.artist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {
        }
    }

    /** Refreshes the song and album data from the service and rebinds the adapters. */
    public void reloadSongs() {
        try {
            // Scroll positions are saved before the adapters are replaced, because setAdapter
            // resets a list or grid to the top.
            songListState = songList.onSaveInstanceState();
            albumGridState = albumGrid.onSaveInstanceState();
        } catch (Exception exception) {
        }

        try {
            // Each block has its own try, so a failure in one still lets the rest run. If the
            // service is not bound yet, songs stays a new empty list and both views end up with
            // the empty adapter.
            songs = new ArrayList<>();
            songs.addAll(service.getArtistSongs(artistName));

        } catch (Exception e) {
        }

        try {
            albums = new ArrayList<>();

            // Linear de-duplication with hasAlbum. For songs with album/artist pairs A/x, a/x and
            // B/x, two albums are made, because the name and artist checks ignore case. Each Album
            // keeps the album id of the first song seen for it.
            for (int n = 0; n < songs.size(); n++) {
                if (!hasAlbum(songs.get(n).getAlbum(), songs.get(n).getArtist())) {
                    Album alb = new Album(songs.get(n).getAlbumId(), songs.get(n).getAlbum(), songs.get(n).getArtist());
                    albums.add(alb);
                }
            }

            // Sorts by upper-cased name, so "beta" and "Alpha" come out as Alpha, then beta.
            Collections.sort(albums, new Comparator<Album>() {
                @Override
                public int compare(Album lhs, Album rhs) {
                    return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                }
            });
        } catch (Exception e) {
        }

        try {
            // songIds parallels songs index for index, so a queue built from it keeps the
            // displayed order.
            songIds = new long[songs.size()];
            for (int n = 0; n < songs.size(); n++) {
                songIds[n] = songs.get(n).getId();
            }
        } catch (Exception e) {
        }

        try {
            songAdapter = new SongListAdapter2(this, songs);
            albumAdapter = new AlbumAdapter(this, albums);
            // The empty adapter holds one empty string and shows a single placeholder row. When
            // there are no albums the grid drops to one column so that row spans the full width.
            emptyAdapter = new EmptyListAdapter(this, new ArrayList<String>(Collections.singleton("")));

            songList.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
            albumGrid.setAdapter(albums.size() > 0 ? albumAdapter : emptyAdapter);
            albumGrid.setNumColumns(albums.size() > 0 ? 2 : 1);
        } catch (Exception e) {
        }

        try {
            headerText.setText(getString(R.string.artist) + " : " + artistName);
        } catch (Exception e) {
        }


        // Repeats the onPageSelected visibility rules, because a reload does not fire a page
        // change and the toolbar must still match the visible page.
        if (viewPager.getCurrentItem() == 0) {
            sortButton.setVisibility(View.VISIBLE);
            shuffleButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);

            findViewById(R.id.sort_margin).setVisibility(View.VISIBLE);
            findViewById(R.id.shuffle_margin).setVisibility(View.VISIBLE);
            findViewById(R.id.play_margin).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_margin).setVisibility(View.VISIBLE);


        } else {
            sortButton.setVisibility(View.GONE);
            shuffleButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            // The settings button stays visible on both pages; sort, shuffle, play, menu and their
            // margin views show only on the songs page.
            settingsButton.setVisibility(View.VISIBLE);

            findViewById(R.id.sort_margin).setVisibility(View.GONE);
            findViewById(R.id.shuffle_margin).setVisibility(View.GONE);
            findViewById(R.id.play_margin).setVisibility(View.GONE);
            findViewById(R.id.menu_margin).setVisibility(View.GONE);


        }

        try {

            // Restores the scroll state saved at the top of this method after the new adapters are
            // in place.
            songList.onRestoreInstanceState(songListState);
            albumGrid.onRestoreInstanceState(albumGridState);

        } catch (Exception e) {
        }
    }

    /**
     * Initialises views, tab layout, and list long-click handlers; starts the timer-based
     * UI sync that updates the play/pause button and song-name/artist-name in the bottom bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_songs);
        rootLayout = findViewById(R.id.root);
        headerLayout = findViewById(R.id.header);
        bottomLayout = findViewById(R.id.bottom);

        sortButton = findViewById(R.id.sort_button);
        shuffleButton = findViewById(R.id.shuffle_button);
        playButton = findViewById(R.id.play_button);
        menuButton = findViewById(R.id.menu_button);
        settingsButton = findViewById(R.id.settings_button);
        inflater = LayoutInflater.from(this);

        // Inflated with a null parent, because the pager adapter, not a layout, becomes their
        // container.
        songList = (ListView) inflater.inflate(
                R.layout.listview,
                null);
        albumGrid = (GridView) inflater.inflate(
                R.layout.gridview,
                null
        );

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        // The titles and views arrays must stay in the same order: index 0 is Songs with the list,
        // index 1 is Albums with the grid.
        pagerAdapter = new TabPagerAdapter(2, new String[]{getString(R.string.songs), getString(R.string.albums)}, new View[]{songList, albumGrid});
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {


            }

            @Override
            public void onPageSelected(int i) {
                // Page 0 shows the song-list controls; any other page hides all but settings.
                // reloadSongs applies the same rules.
                try {
                    if (i == 0) {
                        sortButton.setVisibility(View.VISIBLE);
                        shuffleButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                        menuButton.setVisibility(View.VISIBLE);
                        settingsButton.setVisibility(View.VISIBLE);

                        findViewById(R.id.sort_margin).setVisibility(View.VISIBLE);
                        findViewById(R.id.shuffle_margin).setVisibility(View.VISIBLE);
                        findViewById(R.id.play_margin).setVisibility(View.VISIBLE);
                        findViewById(R.id.menu_margin).setVisibility(View.VISIBLE);

                    } else {
                        sortButton.setVisibility(View.GONE);
                        shuffleButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.GONE);
                        menuButton.setVisibility(View.GONE);
                        settingsButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.sort_margin).setVisibility(View.GONE);
                        findViewById(R.id.shuffle_margin).setVisibility(View.GONE);
                        findViewById(R.id.play_margin).setVisibility(View.GONE);
                        findViewById(R.id.menu_margin).setVisibility(View.GONE);


                    }
                } catch (Exception ignored) {
                }

            }
        });

        try {
            // A limit of 2 keeps both pages alive, so neither view is torn down and rebuilt while
            // the user switches tabs.
            viewPager.setOffscreenPageLimit(2);
        } catch (Exception ignored) {
        }

        try {
            settings = getApplicationContext().getSharedPreferences("my_settings",
                    MODE_PRIVATE);

            // Seeding appliedTheme from the stored value stops the first applyTheme in onResume
            // from recreating the activity.
            themeIndex = settings.getInt("theme", 0);
            appliedTheme = themeIndex;
        } catch (Exception exception) {
        }

        playPauseButton = findViewById(R.id.play_pause);
        headerText = findViewById(R.id.header_txt);
        albumArt = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);

        songList.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> arrayAdapter, View view, int pos, long id) {
                        // Long-press opens multi-select only when real songs are shown, not on the
                        // empty placeholder row. Returning true consumes the event, so no normal
                        // click follows.
                        if (songs.size() > 0) {
                            openMultiSelectSongs(((ViewHolder) view.getTag()).songId);
                        }
                        return true;
                    }
                });

        albumGrid.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Same guard as the song list: no multi-select when the grid shows the
                        // placeholder.
                        if (albums.size() > 0) {
                            openMultiSelectAlbums(((ViewHolder) view.getTag()).title, ((ViewHolder) view.getTag()).artist);
                        }
                        return true;
                    }
                });

        timer = new Timer();
        handler = new Handler();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so all view and service work is posted
                // to the main-thread handler.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Before the service is bound, service is null and this throws; the
                            // catch skips the tick, which repeats every 200 ms until binding
                            // completes.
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
                            // Title, artist and artwork are refreshed only when the current song
                            // id changes, so the content query and bitmap decode do not run on
                            // every tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();

                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());

                                Uri sArtworkUri = Uri
                                        .parse("content://media/external/audio/albumart");

                                ContentResolver res = ActivityArtistSongs.this.getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 halves each dimension, so a 500 x 500 cover
                                // decodes to 250 x 250, a quarter of the pixels.
                                options.inSampleSize = 2;

                                // The album art id from the service is appended to the album art
                                // content URI.
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());

                                Bitmap bitmap = null;

                                try {
                                    InputStream in = res.openInputStream(uri);

                                    bitmap = BitmapFactory.decodeStream(in, null, options);
                                    in.close();

                                } catch (Exception e) {
                                    // Any failure to open or decode, including a missing cover,
                                    // falls back to the default artwork below.
                                    bitmap = null;
                                }

                                if (bitmap == null) {
                                    albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArt.setImageDrawable(BitmapUtils.toRoundedDrawable(bitmap, ActivityArtistSongs.this.getApplicationContext()));
                                }

                                // Redraws the song rows after the current song changes.
                                songAdapter.notifyDataSetChanged();

                            }

                        } catch (Exception e) {
                        }
                    }
                });

            }
        };
        // First tick after 100 ms, then every 200 ms after the previous run ends.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {

        try {
            // Cancelling stops the Timer thread, so no more runnables are posted to views of a
            // destroyed activity.
            timer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent so later getIntent() calls, such as the ones in
            // onServiceConnected, read the new extras instead of the launch extras.
            setIntent(intent);
        } catch (Exception exception) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        // Runs before super.onResume so a theme change can trigger recreate() before this instance
        // finishes resuming.
        applyTheme();
        super.onResume();
    }

    /** Returns true if an album with the given name and artist already exists in {@link #albums}. */
    public boolean hasAlbum(String name, String artist) {
        // Linear scan with case-insensitive name and artist checks. If albums is null, the
        // exception is caught and the method returns false.
        try {
            for (int n = 0; n < albums.size(); n++) {
                if (albums.get(n).getName().equalsIgnoreCase(name) && albums.get(n).getArtist().equalsIgnoreCase(artist)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /** Handles the result of the system delete-confirmation dialog; reloads the list on success. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only RESULT_OK is handled. On cancel nothing changes and selectedIds keeps its ids
            // until the next request replaces the list. On approval the system has already deleted
            // the items, so the library is reloaded before the queue is pruned and the list is
            // rebuilt.
            if (requestCode == REQUEST_CODE_DELETE_MEDIA_SDK30 && resultCode == Activity.RESULT_OK) {
               service.loadLibrary();
               service.removeFromQueue(selectedIds);
                selectedIds.clear();
                reloadSongs();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

            }
            else if (requestCode == REQUEST_CODE_DELETE_ARTIST_SDK30 && resultCode == Activity.RESULT_OK) {
                service.loadLibrary();
                service.removeFromQueue(selectedIds);
                selectedIds.clear();
                // After deleting every song of the artist, the screen is closed instead of
                // reloaded, since nothing would remain to show.
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

            } else if(requestCode==DELETE_REQUEST_CODE_SINGLE && resultCode==Activity.RESULT_OK){
                // On this path the MediaStore row for pendingDeleteId is deleted here, then the id
                // is removed from the service's queues and reset to 0.
                Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingDeleteId);
                getContentResolver().delete(uri, null, null);

                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                service.loadLibrary();
                service.removeFromQueues(pendingDeleteId);
                pendingDeleteId = 0;
                reloadSongs();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    // ── DELETE HELPERS ────────────────────────────────────────────────────────
    /** Triggers a confirm-delete dialog for the entire artist song list. */
    public void deleteWholeList(View view) {
        try {

            // The ids are fetched when the dialog is built, so the delete covers the artist's
            // songs as they were then.
            final ArrayList<Long> ids = service.getSongIdList(service.getArtistSongs(artistName));

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.delete));

            alertDialogBuilder.setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            deleteSongsWaiting(ids);
                        }
                    });
            alertDialogBuilder.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            alertDialogBuilder.show();
        } catch (Exception e) {
        }
    }

    /** Deletes all songs of this artist; on SDK 30+ uses a MediaStore delete request. */
    public void deleteAllSongs() {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            // On SDK 30+ the system consent dialog serves as confirmation, so the in-app confirm
            // dialog is skipped.
            if (Build.VERSION.SDK_INT >= 30) {
                requestDeleteArtist();
            } else {
                // Passes null because deleteWholeList does not use its view argument.
                deleteWholeList(null);
            }
        } catch (Exception e) {
        }
    }

    /** Shares the full artist song list via an intent chooser. */
    public void shareWholeList() {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            final String name = artistName;

            // Shares the artist's songs as freshly fetched from the service, using the same
            // id-to-URI mapping as shareSongs.
            ArrayList<Long> ids = service.getSongIdList(service.getArtistSongs(name));

            ArrayList<Uri> uriList = new ArrayList<Uri>();
            for (int n = 0; n < ids.size(); n++) {
                Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(n));
                uriList.add(uri);
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));

        } catch (Exception e) {
        }
    }

    /** Shares a single song via an intent chooser. */
    public void shareSong(long songId) {
        try {

            Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

            // A single song uses ACTION_SEND with one URI under EXTRA_STREAM instead of the
            // multiple-item form.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));

        } catch (Exception e) {
        }
    }

    /** Deletes a single song: on SDK 30+ via a MediaStore delete request, otherwise after a confirm dialog. */
    public void deleteSong(final long songId) {
        try {
            // Same version split as deleteSongs: the consent request on SDK 30+, the in-app
            // confirm dialog below that.
            if (Build.VERSION.SDK_INT >= 30) {
                requestDeleteSong(songId);
            } else {
                confirmDeleteSong(songId);
            }
        } catch (Exception e) {
        }
    }

    /** Shows a waiting dialog and deletes a single song on a background thread. */
    public void deleteSongFile(long songId) {
        // The waiting dialog cannot be dismissed by the user while the deletion runs. It is passed
        // with a main-thread Handler to the task started below.
        LayoutInflater factory = LayoutInflater.from(this);
        final LinearLayout dialogLayout = (LinearLayout) factory.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogLayout);
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.show();

        // The file path and content URI are resolved here on the main thread, before the task
        // starts on its own thread.
        final String path = service.findSong(songId).getPath();
        final Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        final Handler handler = new Handler();

        new ActivityArtistSongsDeleteSongTask(this, this, uri, path, "null", handler, alertDialog, songId).start();
    }

    /** Shows a confirm-delete dialog and delegates to the batch delete implementation. */
    public void confirmDeleteList(final ArrayList<Long> ids) {
        // Used only below SDK 30. The batch delete starts only after OK.
        try {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.delete));

            alertDialogBuilder.setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            runDeleteSongs(ids);

                        }
                    });
            alertDialogBuilder.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            alertDialogBuilder.show();
        } catch (Exception e) {
        }
    }

    /** Deletes the given songs: on SDK 30+ via a MediaStore delete request, otherwise after a confirm dialog. */
    public void deleteSongs(ArrayList<Long> ids) {
        try {

            // On SDK 30+ the ids go into a single MediaStore consent request; the outcome is
            // handled in onActivityResult.
            if (Build.VERSION.SDK_INT >= 30) {
                requestDeleteIds(ids);
            } else {
                confirmDeleteList(ids);
            }
        } catch (Exception e) {
        }

    }

    /** Shows a waiting dialog and deletes the given songs on a background thread. */
    public void runDeleteSongs(final ArrayList<Long> ids) {
        LayoutInflater factory = LayoutInflater.from(this);
        final LinearLayout dialogLayout = (LinearLayout) factory.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogLayout);
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.show();

        // paths and uris are built in step with ids, so index n of each list refers to the same
        // song.
        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<Uri> uris = new ArrayList<>();

        for (int n = 0; n < ids.size(); n++) {
            paths.add(service.findSong(ids.get(n)).getPath());
            uris.add(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(n)));
        }

        final Handler handler = new Handler();

        // The task gets the dialog and the handler, so the work runs off the main thread while the
        // dialog stays up.
        new ActivityArtistSongsDeleteSongsTask(this, this, ids, uris, paths, "null", paths, handler, alertDialog).start();
    }

    /** Shows a confirm dialog for deleting a single song, then deletes it. */
    public void confirmDeleteSong(final long songId) {
        try {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.delete_song));

            alertDialogBuilder.setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            deleteSongFile(songId);

                        }
                    });
            alertDialogBuilder.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            alertDialogBuilder.show();
        } catch (Exception e) {
        }
    }

    /** Shows a waiting dialog and deletes the whole artist list on a background thread. */
    public void deleteSongsWaiting(final ArrayList<Long> ids) {
        LayoutInflater factory = LayoutInflater.from(this);
        final LinearLayout dialogLayout = (LinearLayout) factory.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogLayout);
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.show();

        // Same per-id lists as runDeleteSongs, but handed to the whole-artist task.
        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<Uri> uris = new ArrayList<>();
        for (int n = 0; n < ids.size(); n++) {
            paths.add(service.findSong(ids.get(n)).getPath());
            uris.add(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(n)));
        }

        final Handler handler = new Handler();

        new ActivityArtistSongsDeleteAllTask(this, this, ids, uris, paths, "null", paths, handler, alertDialog).start();
    }

    /** Requests a MediaStore delete request for a single song (SDK 30+). */
    private void requestDeleteSong(long songId) {
        // selectedIds is filled before the request so onActivityResult can remove the song from
        // the queue once it is approved.
        selectedIds = new ArrayList<>();
        selectedIds.add(songId);

        List<Uri> uriList = Collections.singletonList(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));

        if (Build.VERSION.SDK_INT >= 30) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uriList);
            try {
                // Uses the list request code, so an approved single delete reloads the list the
                // same way a multi-song delete does.
                startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_DELETE_MEDIA_SDK30, null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }
    /** Requests a MediaStore delete request for an entire artist context (SDK 30+). */
    private void requestDeleteArtist() {
        // The ids come from a fresh service fetch rather than the displayed list, and are stored
        // in selectedIds for the queue clean-up after approval.
        final ArrayList<Long> ids = service.getSongIdList(service.getArtistSongs(artistName));
        selectedIds = new ArrayList<>();

        selectedIds.addAll(ids);

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (int n = 0; n < ids.size(); n++) {
            Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(n));
            uriList.add(uri);
        }
        // subList(0, size) is a view over every URI, so the request covers all of the artist's
        // songs.
        List<Uri> requestUris = uriList.subList(0, uriList.size());

        if (Build.VERSION.SDK_INT >= 30) {
            final PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), requestUris);
            try {
                // The whole-artist request code makes onActivityResult close the screen after
                // approval instead of reloading it.
                startIntentSenderForResult(pi.getIntentSender(), REQUEST_CODE_DELETE_ARTIST_SDK30, null, 0, 0, 0);
            } catch (Exception e) {

            }
        }
    }

    /** Requests a MediaStore delete request for a list of song IDs (SDK 30+). */
    private void requestDeleteIds(ArrayList<Long> ids) {
        selectedIds = new ArrayList<>();
        selectedIds.addAll(ids);

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (int n = 0; n < ids.size(); n++) {
            Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(n));
            uriList.add(uri);
        }
        List<Uri> requestUris = uriList.subList(0, uriList.size());
        if (Build.VERSION.SDK_INT >= 30) {
            final PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), requestUris);
            try {
                startIntentSenderForResult(pi.getIntentSender(), REQUEST_CODE_DELETE_MEDIA_SDK30, null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    /** Shows a details dialog with song metadata (name, album, artist, duration, path, size). */
    public void showSongDetails(long id) {
        try {
            // An unknown id returns null, and no dialog is shown.
            Song song = service.findSong(id);
            if (song != null) {

                LayoutInflater factory = LayoutInflater.from(this);
                final LinearLayout dialogLayout = (LinearLayout) factory.inflate(R.layout.layout_dialog_details, null);

                TextView name = (TextView) dialogLayout.findViewById(R.id.name);
                TextView album = (TextView) dialogLayout.findViewById(R.id.album);
                TextView artist = (TextView) dialogLayout.findViewById(R.id.artist);
                TextView dur = (TextView) dialogLayout.findViewById(R.id.dur);
                TextView file_path = (TextView) dialogLayout.findViewById(R.id.file_path);
                TextView size = (TextView) dialogLayout.findViewById(R.id.size);

                long durationMs = song.getDuration();
                // Splits milliseconds into h:m:s. For 3 725 000 ms: hours 1, minutes 62 % 60 = 2,
                // seconds 3725 % 60 = 5, giving "01:02:05".
                String durationText = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(durationMs),
                        TimeUnit.MILLISECONDS.toMinutes(durationMs) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(durationMs) % TimeUnit.MINUTES.toSeconds(1));

                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                dur.setText(durationText);
                file_path.setText(song.getPath());

                File file = new File(song.getPath());
                // Bytes divided by 1 048 576, so 5 242 880 bytes shows as 5.0. A missing file
                // reports length 0 and shows 0.0.
                float megaBytes = file.length() / (float) (1024 * 1024);
                size.setText(String.format(Locale.getDefault(), "%.1f", megaBytes) + " " + getString(R.string.megabytes_short));

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(dialogLayout);

                alertDialogBuilder.show();
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /** Starts the media service and binds to it. */
    @Override
    public void onStart() {

        super.onStart();

        try {
            // The service is started as well as bound, so it keeps running after onStop unbinds.
            // On API 26+ a foreground start is needed for the service to keep running with the app
            // in the background.
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            if (!serviceBound) {
                // 0x1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running
                // yet.
                bindService(serviceIntent, serviceConnection, 0x1);
            }
        } catch (Exception e) {
        }

    }

    /** Unbinds from the media service. */
    @Override
    public void onStop() {
        try {
            // Clearing serviceBound lets the next onStart bind again, which reruns
            // onServiceConnected and therefore reloadSongs.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * On connection loads the artist name from the intent extras, rebuilds the song/album
     * lists and restores the scroll position passed in the extras.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
                                       IBinder iBinder) {
            try {
                // The cast to LocalBinder only works when the service runs in this process; on
                // failure service stays unset and later calls are swallowed.
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
            } catch (Exception e) {
            }

            try {
                // Read on every connection, so a new intent's artist_name set through onNewIntent
                // takes effect on the next bind.
                artistName = getIntent().getStringExtra("artist_name");
            } catch (Exception e) {
            }

            reloadSongs();

            try {
                if (songs.size() == 0 && !loading) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                        }
                    }, 200);
                }

            } catch (Exception e) {
            }

            try {
                // Defaults of -1 mean no scroll position was passed. For example, pos 12 and
                // offset -30 with a song-list source scroll row 12 to 30 px above the top. The
                // grid only uses pos.
                int pos = getIntent().getIntExtra("tmp1", -1);
                int offset = getIntent().getIntExtra("tmp2", -1);
                String extra = getIntent().getStringExtra("intent_extra");

                // The extras are removed after use so a later reconnect after onStop does not jump
                // back to this position.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("intent_extra");

                if (pos != -1 && offset != -1 && extra != null) {
                    if (extra.equalsIgnoreCase("multiselect_artist_albums")) {
                        albumGrid.setSelection(pos);
                    } else {
                        songList.setSelectionFromTop(pos, offset);
                    }
                }

            } catch (Exception e) {
            }

        }

        public void onServiceDisconnected(ComponentName name) {
            // Only marks the binding as gone; the service field keeps its last reference.
            serviceBound = false;
        }
    };

    public void prevButtonClicked(View view) {
        try {
            service.skipPrevious();
        } catch (Exception e) {
        }
    }

    public void playAllButtonClicked(View view) {
        playAllSongs();
    }

    /** Toggles play/pause via the service and updates the play/pause button icon. */
    public void playPauseButtonClicked(View view) {
        try {
            // Updates the flag and icon before calling the service, so the next timer tick does
            // not flip the icon back. If the service call fails, playing no longer matches
            // isPlaying() and the next tick corrects the icon.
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

    public void nextButtonClicked(View view) {
        try {
            service.playNextSong();
        } catch (Exception e) {
        }
    }

    /** Plays all artist songs from a random start song and switches to shuffle repeat mode. */
    public void shuffleButtonClicked(View view) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            } else {
                Random random = new Random();
                // nextInt(size) gives 0 to size - 1, so five songs pick an index 0 to 4. The queue
                // still follows the displayed order in songIds, and repeat mode 3 is set after
                // playback starts.
                int rand = random.nextInt(songs.size());
                long songId = songs.get(rand).getId();
                final String name = artistName;

                if (service.getCurrentSongId() == songId) {
                    if (!service.isPlaying()) {
                        service.resume();
                    }
                } else {
                    service.playSong(songId);
                }
                service.replaceQueue(songIds);

                service.setQueueTitle(name);
                service.setQueueType(getString(R.string.artist));
                service.setQueueModified(false);
                service.setQueueSelected(false);
                service.setRepeatMode(3);

                Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
        }
    }

    /** Opens the sort chooser dialog for this artist's songs. */
    public void sortButtonClicked(View view) {
        // Unlike most handlers this has no try block, and it refuses an empty list before opening
        // the sort dialog.
        if (songs.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            return;
        }
        showSortDialog();
    }

    /** Opens a popup menu with overflow options for a song item (play, queue, tags, ringtone, etc.). */
    public void openSongMenu(View view) {
        try {

            PopupMenu popup = new PopupMenu(this, view);

            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_song, popup.getMenu());

            popup.show();


            // The menu button is a direct child of the row view that holds the ViewHolder tag. If
            // that nesting changes, the read fails after the popup is shown, so its items do
            // nothing.
            final View view2 = (View) view.getParent();

            final long songId = ((ViewHolder) view2.getTag()).songId;

            popup.setOnMenuItemClickListener(

                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            try {

                                if (item.getItemId() == R.id.play) {
                                    playSong(songId);
                                } else if (item.getItemId() == R.id.play_next) {
                                    playNext(songId);
                                } else if (item.getItemId() == R.id.add_to_queue) {
                                    addSongToQueue(songId);
                                } else if (item.getItemId() == R.id.add_to_playlist) {
                                    // The popup anchor is the row's menu button, so the playlist
                                    // chooser opens where the song menu was.
                                    showAddToPlaylistMenu(songId, view);

                                } else if (item.getItemId() == R.id.set_ringtone) {
                                    setRingtone(songId);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSong(songId);

                                } else if (item.getItemId() == R.id.details) {
                                    showSongDetails(songId);
                                } else if (item.getItemId() == R.id.delete) {
                                    deleteSong(songId);
                                } else if (item.getItemId() == R.id.edit_tags) {
                                    editSongTags(songId);
                                }

                            } catch (Exception e) {
                            }

                            return false;
                        }
                    });

        } catch (Exception e) {
        }
    }

    /** Opens the tag editor for the given song. */
    public void editSongTags(long songId) {
        try {
            openEditTags(songId);
        } catch (Exception e) {
        }
    }

    /** Opens a popup menu with overflow options for the whole artist list (play all, add to queue, share, etc.). */
    public void menuButtonClicked(View view) {
        try {

            PopupMenu popup = new PopupMenu(this, view);

            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_main_artist_songs, popup.getMenu());
            // On the songs page the sort item is removed because that page already shows the sort
            // button.
            if (viewPager.getCurrentItem() == 0) {
                popup.getMenu().removeItem(R.id.sort);
            }
            popup.show();

            popup.setOnMenuItemClickListener(

                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            try {

                                if (item.getItemId() == R.id.play) {
                                    playAllSongs();
                                } else if (item.getItemId() == R.id.play_next) {
                                    playNextList();
                                } else if (item.getItemId() == R.id.add_to_queue) {
                                    addListToQueue();
                                } else if (item.getItemId() == R.id.add_to_playlist) {
                                    // The menu button is reused as the anchor for the playlist
                                    // chooser.
                                    openPlaylistChooserWholeList(view);
                                } else if (item.getItemId() == R.id.share) {

                                    shareWholeList();

                                } else if (item.getItemId() == R.id.delete) {
                                    // Goes through deleteAllSongs, which refuses an empty list and
                                    // picks the consent request or the confirm dialog by SDK
                                    // level.
                                    deleteAllSongs();

                                }

                            } catch (Exception e) {
                            }

                            return false;
                        }
                    });


        } catch (Exception e) {
        }
    }

}
