/*
 * Runs the music player's main screen: six tabbed lists (playlists, songs, artists, folders,
 * albums, genres), a mini player bar, and the popup menus that act on list rows. It starts and
 * binds MainService. Each connection calls refreshLists, which pulls songs, genres and playlists
 * from the service, groups the songs into albums, artists and folders, sorts every list and swaps
 * in fresh adapters. A 200 ms timer polls the service to keep the play/pause icon, title, artist
 * and album art current. Row taps, menus and dialogs mostly forward to mainService and then
 * rebuild the lists. Storage permission, the service lifecycle, system delete requests and the
 * theme wallpaper are handled in the lifecycle callbacks and onActivityResult.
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
import android.content.pm.PackageManager;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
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
import android.widget.SeekBar;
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

import renvania.musicplayer.pager.TabPagerAdapter;
import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongGroup;
import renvania.musicplayer.model.ViewHolder;

/**
 * Holds the library snapshot built by refreshLists, the views for the six tabs and the handle to
 * the bound service. Nearly every action needs mainService to be non-null. Each method wraps its
 * work in try/catch and ignores exceptions, so an unbound service or a missing view makes the
 * action do nothing instead of crashing the screen.
 */
public class ActivityMain extends ThemedActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    ArtistAdapter artistAdapter;

    FolderAdapter folderAdapter;

    AlbumAdapter albumAdapter;
    GenreAdapter genreAdapter;
    EmptyListAdapter emptyAdapter;
    ImageView albumArtView;
    ImageView playPauseButton;
    TextView songNameView;
    TextView artistNameView;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    LinearLayout rootLayout;
    /**
     * Scroll snapshots taken at the start of refreshLists and reapplied at its end. Replacing a
     * list's adapter resets its position, so without them every refresh would jump each tab back
     * to the top.
     */
    Parcelable playlistsScrollState;
    Parcelable songsScrollState;
    Parcelable artistsScrollState;
    Parcelable foldersScrollState;
    Parcelable albumsScrollState;
    Parcelable genresScrollState;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    LayoutInflater layoutInflater;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    ImageView shuffleButton;
    ImageView createPlaylistButton;
    ImageView favoritesButton;
    ImageView playButton;
    ImageView sortButton;
    ImageView settingsButton;
    ImageView refreshButton;
    /**
     * Ids sent in the most recent system delete request. Each new request replaces the list.
     * onActivityResult reads it after an approved request with code 1236, removes those ids from
     * the play queue, then clears it.
     */
    ArrayList<Long> pendingDeleteIds;
    /**
     * Single id used by the request-code 1239 branch of onActivityResult, which deletes it through
     * the content resolver and then resets it to 0.
     */
    long pendingDeleteId;
    /**
     * Set by showPermissionDialog so the dialog can be dismissed once the read permission result
     * comes back granted.
     */
    AlertDialog permissionDialog;
    MainService mainService;
    Intent serviceIntent;
    /**
     * Ids of the songs tab in display order, rebuilt in refreshLists. Song taps, the song menu's
     * play item and shuffle use it as the new queue, so the queue follows the current sort order.
     */
    long[] allSongIds;
    /**
     * Timer, handler and task form the mini-player poll. The task runs on the timer's thread and
     * posts its work to uiHandler, which belongs to the main thread because it is created in
     * onCreate.
     */
    Timer refreshTimer;
    Handler uiHandler;
    TimerTask refreshTask;
    ArrayList<Song> songs;
    ArrayList<Album> albums;
    ArrayList<Artist> artists;
    ArrayList<Playlist> genres;
    ArrayList<SongGroup> playlists;
    ArrayList<Folder> folders;
    ListView playlistsList;
    ListView songsList;
    ListView artistsList;
    ListView foldersList;
    ListView genresList;
    GridView albumsGrid;
    PlaylistAdapter playlistAdapter;
    SongListAdapter2 songAdapter;
    /**
     * Gates the service start in onStart. It becomes true on API below 23, when the read
     * permission is already held or just granted, or when the permission check throws.
     */
    boolean storagePermissionGranted = false;
    boolean serviceBound = false;
    /**
     * playing and currentSongId cache the last state read from the service. The timer compares
     * against them, so views are only touched when something changed. The -1 start value makes the
     * first tick that sees a real song id fill in the bar.
     */
    boolean playing = false;
    long currentSongId = -1;
    /**
     * themeIndex is the theme read from the "theme" preference. lastTheme6 is the value the
     * current window was built with; when they differ, applyThemeOnResume recreates the activity.
     */
    int themeIndex = 0;
    int lastTheme6 = 0;
    /**
     * Page indexes follow the order given to TabPagerAdapter: 0 playlists, 1 songs, 2 artists, 3
     * folders, 4 albums, 5 genres. startScreen comes from the "start_screen" preference (default
     * 1), and currentPage tracks the selected tab so refreshLists can return to it.
     */
    int startScreen = 1;
    int currentPage = 1;
    boolean backPressedOnce = false;
    boolean refreshPending = false;
    boolean serviceConnected = false;

    /**
     * Window backgrounds indexed by themeIndex: a theme of 3 selects the fourth entry.
     * applyWindowTheme uses a file for -1 and the first entry for any other value outside 0..7.
     */
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4,
            R.drawable.z_bk_5, R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8};

    /**
     * Minutes chosen in the sleep timer dialog. The seek bar updates it, and OK converts it to
     * milliseconds for the service; 0 is shown as off.
     */
    int sleepMinutes = 0;

    /**
     * Runs after bindService from startMusicService. Each connect, including rebinding in onStart
     * after onStop unbound, rebuilds every list and then applies any scroll position passed in the
     * intent.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                // If the cast fails, the catch leaves mainService and serviceBound unchanged, and
                // refreshLists still runs against whatever mainService already held.
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                mainService = localBinder.getService();
                serviceBound = true;
            } catch (Exception e) {
            }
            // Lists are built here, not in onCreate, because every list is derived from data held
            // by the service.
            refreshLists();
            try {
                if (!serviceConnected) {
                    serviceConnected = true;
                }
            } catch (Exception e) {
            }
            // restore the scroll position handed back by a multi-select screen
            try {
                // -1 and null are the missing-extra markers. The position is restored only when
                // all three extras are present.
                int position = getIntent().getIntExtra("tmp1", -1);
                int offset = getIntent().getIntExtra("tmp2", -1);
                String extra = getIntent().getStringExtra("intent_extra");
                // Extras are removed once read, so a later reconnect that reuses the same intent
                // (onNewIntent stores it with setIntent) does not jump the list again.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("intent_extra");
                if (position != -1 && offset != -1 && extra != null) {
                    if (extra.equalsIgnoreCase("multiselect_playlists")) {
                        playlistsList.setSelectionFromTop(position, offset);
                    } else if (extra.equalsIgnoreCase("multiselect_songs")) {
                        songsList.setSelectionFromTop(position, offset);
                    } else if (extra.equalsIgnoreCase("multiselect_artists")) {
                        artistsList.setSelectionFromTop(position, offset);
                    } else if (extra.equalsIgnoreCase("multiselect_folders")) {
                        foldersList.setSelectionFromTop(position, offset);
                    }
                    // Albums use a GridView, which receives only the position through
                    // setSelection; the pixel offset in tmp2 is not applied to the grid.
                    if (extra.equalsIgnoreCase("multiselect_albums")) {
                        albumsGrid.setSelection(position);
                    } else if (extra.equalsIgnoreCase("multiselect_genres")) {
                        genresList.setSelectionFromTop(position, offset);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. mainService keeps its last reference, so calls made after
            // a disconnect still reach that object.
            serviceBound = false;
        }
    };

    /**
     * API 30+ deletion path. MediaStore.createDeleteRequest returns a PendingIntent for the
     * system's confirmation screen. Its result comes back to onActivityResult with request code
     * 1236, where the ids saved here are removed from the queue.
     */
    private void deleteSongsRequest(ArrayList<Long> itemsToDelete) {
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(itemsToDelete);
        ArrayList<Uri> urisToModify = new ArrayList<>();
        for (int i = 0; i < itemsToDelete.size(); i++)
            urisToModify.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, itemsToDelete.get(i)));
        // subList from 0 to size is a view of the whole list, so every built URI is included in
        // the request.
        List<Uri> list = urisToModify.subList(0, urisToModify.size());
        // Below API 30 no request is sent, but pendingDeleteIds has already been replaced.
        // deleteSongs only calls this on 30+.
        if (Build.VERSION.SDK_INT >= 30) {
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), list);
            try {
                // 1236 is the code onActivityResult checks to reload the library after the user
                // approves. A failure to launch the sender is swallowed and nothing is deleted.
                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Single-song form of deleteSongsRequest. It uses the same request code, so onActivityResult
     * handles both the same way.
     */
    private void deleteSongRequest(long itemToDelete) {
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.add(itemToDelete);
        List<Uri> list = Collections.singletonList(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, itemToDelete));
        if (Build.VERSION.SDK_INT >= 30) {
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), list);
            try {
                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the directory part of a path without its leading character. For
     * "/storage/Music/a.mp3", lastIndexOf("/") is 14, so the result is "storage/Music". A path
     * with no slash makes substring(1, -1) throw, and a null path throws too; both return "". This
     * value is the key folders are grouped by.
     */
    public String parentFolderPath(String path) {
        try {
            return path.substring(1, path.lastIndexOf("/"));
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns the text after the last slash. For "storage/Music" it returns "Music". With no
     * slash, lastIndexOf gives -1, so the whole string comes back. A null path returns "". Used to
     * name folder groups.
     */
    public String fileNameOf(String path) {
        try {
            return path.substring(path.lastIndexOf("/") + 1);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Rebuilds every tab from the service. It snapshots scroll positions, then builds and sorts
     * songs, derives albums and artists from songs, fetches genres and playlists, and derives
     * folders from song paths. It then installs new adapters, restores the saved tab and its
     * toolbar buttons, and reapplies the scroll positions. Each stage has its own try, so a
     * failure in one tab leaves the earlier stages applied and the later stages still run.
     */
    public void refreshLists() {
        // Snapshots are taken before the adapters are replaced. On the first call the views hold
        // no adapter data yet, so the snapshots describe empty lists.
        try {
            playlistsScrollState = playlistsList.onSaveInstanceState();
            songsScrollState = songsList.onSaveInstanceState();
            artistsScrollState = artistsList.onSaveInstanceState();
            foldersScrollState = foldersList.onSaveInstanceState();
            albumsScrollState = albumsGrid.onSaveInstanceState();
            genresScrollState = genresList.onSaveInstanceState();
        } catch (Exception e) {
        }
        // songs is reset before the fetch. If mainService is still null, the list stays empty and
        // every derived list below ends up empty as well.
        try {
            songs = new ArrayList<Song>();
            songs.addAll(mainService.getFilteredSongs());
            // Titles are sorted first in upper case, so matching is case-blind. Collections.sort
            // is stable, so the optional second sort keeps title order among songs with equal
            // keys; songs by one artist stay alphabetical by title.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
            String sort = mainService.getSongSortOrder();
            // "date" orders newest first: for dateAdded a=100 and b=200 the comparator returns
            // 100, placing b before a. "name", or any unlisted key, keeps the title order.
            if (sort.equalsIgnoreCase("date")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return (int) (b.getDateAdded() - a.getDateAdded());
                    }
                });
            } else if (sort.equalsIgnoreCase("album")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            } else if (sort.equalsIgnoreCase("artist")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {
        }
        try {
            // Copies the final song order into a primitive array so the queue calls get the exact
            // order shown on the songs tab.
            allSongIds = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) allSongIds[i] = songs.get(i).getId();
        } catch (Exception e) {
        }
        try {
            // albums is reset before the loop because findAlbumGroup scans this field. Songs are
            // grouped by album name plus artist, both compared case-insensitively. A new group
            // takes its album id from the first song that creates it.
            albums = new ArrayList<Album>();
            for (int i = 0; i < songs.size(); i++) {
                // findAlbumGroup is a linear scan, called twice per song, so grouping time grows
                // with songs times albums.
                if (findAlbumGroup(songs.get(i).getAlbum(), songs.get(i).getArtist()) != null) {
                    findAlbumGroup(songs.get(i).getAlbum(), songs.get(i).getArtist()).addSong(songs.get(i));
                } else {
                    Album album = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
                    album.addSong(songs.get(i));
                    albums.add(album);
                }
            }
            // Albums get the same two-pass treatment as songs: a stable name sort, then the
            // optional key from getAlbumSortOrder.
            Collections.sort(albums, new Comparator<Album>() {
                public int compare(Album a, Album b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
            String sort = mainService.getAlbumSortOrder();
            if (sort.equalsIgnoreCase("date")) {
                Collections.sort(albums, new Comparator<Album>() {
                    public int compare(Album a, Album b) {
                        // Album date is the dateAdded of getSong(0), the first song added to that
                        // group, which is the album's earliest entry in the already sorted songs
                        // list.
                        return (int) (b.getSong(0).getDateAdded() - a.getSong(0).getDateAdded());
                    }
                });
            } else if (sort.equalsIgnoreCase("artist")) {
                Collections.sort(albums, new Comparator<Album>() {
                    public int compare(Album a, Album b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            } else if (sort.equalsIgnoreCase("songs_count")) {
                Collections.sort(albums, new Comparator<Album>() {
                    public int compare(Album a, Album b) {
                        // Counts sort descending: albums with 12 and 5 songs give 5 − 12 = −7 for
                        // a=12, so the 12-song album comes first.
                        return b.getSongCount() - a.getSongCount();
                    }
                });
            }
        } catch (Exception e) {
        }
        try {
            // Artists are grouped by name alone, case-insensitively, so one artist's songs across
            // many albums form a single group. The first song seen supplies the id passed to the
            // Artist constructor.
            artists = new ArrayList<Artist>();
            for (int i = 0; i < songs.size(); i++) {
                if (findArtistGroup(songs.get(i).getArtist()) != null) {
                    findArtistGroup(songs.get(i).getArtist()).addSong(songs.get(i));
                } else {
                    Artist artist = new Artist(songs.get(i).getAlbumId(), songs.get(i).getArtist());
                    artist.addSong(songs.get(i));
                    artists.add(artist);
                }
            }
            Collections.sort(artists, new Comparator<Artist>() {
                public int compare(Artist a, Artist b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
            String sort = mainService.getArtistSortOrder();
            if (sort.equalsIgnoreCase("songs_count")) {
                Collections.sort(artists, new Comparator<Artist>() {
                    public int compare(Artist a, Artist b) {
                        return b.getSongCount() - a.getSongCount();
                    }
                });
            } else if (sort.equalsIgnoreCase("albums_count")) {
                Collections.sort(artists, new Comparator<Artist>() {
                    public int compare(Artist a, Artist b) {
                        return b.getAlbumCount() - a.getAlbumCount();
                    }
                });
            }
        } catch (Exception e) {
        }
        try {
            // Genres come ready-made from the service rather than being derived from songs, so
            // they do not follow the song filter applied here.
            genres = new ArrayList<Playlist>();
            genres.addAll(mainService.getGenreList());
            Collections.sort(genres, new Comparator<Playlist>() {
                public int compare(Playlist a, Playlist b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
            String sort = mainService.getGenreSortOrder();
            if (sort.equalsIgnoreCase("songs_count")) {
                Collections.sort(genres, new Comparator<Playlist>() {
                    public int compare(Playlist a, Playlist b) {
                        return b.getSongCount() - a.getSongCount();
                    }
                });
            } else if (sort.equalsIgnoreCase("albums_count")) {
                Collections.sort(genres, new Comparator<Playlist>() {
                    public int compare(Playlist a, Playlist b) {
                        return b.getAlbumCount() - a.getAlbumCount();
                    }
                });
            }
        } catch (Exception e) {
        }
        try {
            // Playlists are only sorted by path, the value also shown in the add-to-playlist
            // menus. They have no user-selectable order.
            playlists = new ArrayList<SongGroup>();
            playlists.addAll(mainService.getPlaylists());
            Collections.sort(playlists, new Comparator<SongGroup>() {
                public int compare(SongGroup a, SongGroup b) {
                    return a.getPath().toUpperCase().compareTo(b.getPath().toUpperCase());
                }
            });
        } catch (Exception e) {
        }
        try {
            // Folders group songs by parentFolderPath, compared case-insensitively by
            // findFolderGroup. Songs whose path yields "" share one group with an empty name.
            folders = new ArrayList<Folder>();
            for (int i = 0; i < songs.size(); i++) {
                if (findFolderGroup(parentFolderPath(songs.get(i).getPath())) != null) {
                    findFolderGroup(parentFolderPath(songs.get(i).getPath())).addSong(songs.get(i));
                } else {
                    // The display name is the last segment of the directory. A song at
                    // "/storage/Music/a.mp3" creates a folder with path "storage/Music" and name
                    // "Music".
                    Folder folder = new Folder(songs.get(i).getAlbumId(),
                            fileNameOf(parentFolderPath(songs.get(i).getPath())), parentFolderPath(songs.get(i).getPath()));
                    folder.addSong(songs.get(i));
                    folders.add(folder);
                }
            }
            Collections.sort(folders, new Comparator<Folder>() {
                public int compare(Folder a, Folder b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
            String sort = mainService.getFolderSortOrder();
            if (sort.equalsIgnoreCase("songs_count")) {
                Collections.sort(folders, new Comparator<Folder>() {
                    public int compare(Folder a, Folder b) {
                        return b.getSongCount() - a.getSongCount();
                    }
                });
            }
        } catch (Exception e) {
        }
        // New adapters are created on every refresh. An empty tab gets emptyAdapter, holding a
        // single "" row, instead of an adapter with no rows.
        try {
            playlistAdapter = new PlaylistAdapter(this, playlists);
            songAdapter = new SongListAdapter2(this, songs);
            artistAdapter = new ArtistAdapter(this, artists);
            folderAdapter = new FolderAdapter(this, folders);
            albumAdapter = new AlbumAdapter(this, albums);
            genreAdapter = new GenreAdapter(this, genres);
            emptyAdapter = new EmptyListAdapter(this, new ArrayList<String>(Collections.singleton("")));
            playlistsList.setAdapter(playlists.size() > 0 ? playlistAdapter : emptyAdapter);
            songsList.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
            artistsList.setAdapter(artists.size() > 0 ? artistAdapter : emptyAdapter);
            foldersList.setAdapter(folders.size() > 0 ? folderAdapter : emptyAdapter);
            albumsGrid.setAdapter(albums.size() > 0 ? albumAdapter : emptyAdapter);
            genresList.setAdapter(genres.size() > 0 ? genreAdapter : emptyAdapter);
            // The album grid shows two columns of covers, dropping to one column so the single
            // placeholder row spans the width.
            albumsGrid.setNumColumns(albums.size() > 0 ? 2 : 1);
        } catch (Exception ex) {
        }
        // switch to the saved tab
        try {
            // setCurrentItem to the page already showing does not fire onPageSelected, so the
            // button visibility from the page listener is repeated here for the restored tab.
            viewPager.setCurrentItem(currentPage, false);
            // shuffle,play / sort,createplaylist,favorites
            if (viewPager.getCurrentItem() == 1) {
                shuffleButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                findViewById(R.id.shuffle_margin).setVisibility(View.VISIBLE);
                findViewById(R.id.play_margin).setVisibility(View.VISIBLE);
            } else {
                shuffleButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                findViewById(R.id.shuffle_margin).setVisibility(View.GONE);
                findViewById(R.id.play_margin).setVisibility(View.GONE);
            }
            // The playlists tab swaps the sort button for create-playlist and favorites; every
            // other tab shows sort.
            if (viewPager.getCurrentItem() == 0) {
                sortButton.setVisibility(View.GONE);
                createPlaylistButton.setVisibility(View.VISIBLE);
                favoritesButton.setVisibility(View.VISIBLE);
                findViewById(R.id.sort_margin).setVisibility(View.GONE);
                findViewById(R.id.plus_margin).setVisibility(View.VISIBLE);
                findViewById(R.id.fav_margin).setVisibility(View.VISIBLE);
            } else {
                sortButton.setVisibility(View.VISIBLE);
                createPlaylistButton.setVisibility(View.GONE);
                favoritesButton.setVisibility(View.GONE);
                findViewById(R.id.sort_margin).setVisibility(View.VISIBLE);
                findViewById(R.id.plus_margin).setVisibility(View.GONE);
                findViewById(R.id.fav_margin).setVisibility(View.GONE);
            }
            // are the lists empty?
            if (viewPager.getCurrentItem() == 0) {
                checkPlaylistsEmpty();
            } else if (viewPager.getCurrentItem() == 1) {
                checkSongsEmpty();
            } else if (viewPager.getCurrentItem() == 2) {
                checkArtistsEmpty();
            } else if (viewPager.getCurrentItem() == 3) {
                checkFoldersEmpty();
            } else if (viewPager.getCurrentItem() == 4) {
                checkAlbumsEmpty();
            } else if (viewPager.getCurrentItem() == 5) {
                checkGenresEmpty();
            }
        } catch (Exception e) {
        }
        // restore scroll position
        try {
            // Restores the snapshots taken at the start, which the new adapters would otherwise
            // have reset to the top.
            playlistsList.onRestoreInstanceState(playlistsScrollState);
            songsList.onRestoreInstanceState(songsScrollState);
            artistsList.onRestoreInstanceState(artistsScrollState);
            foldersList.onRestoreInstanceState(foldersScrollState);
            albumsGrid.onRestoreInstanceState(albumsScrollState);
            genresList.onRestoreInstanceState(genresScrollState);
        } catch (Exception ex) {
        }
    }

    /**
     * Forwards the id to the service's enqueueNext. The song menu's play-next item reaches the
     * service through this method.
     */
    public void addToFavorites(long songId) {
        try {
            mainService.enqueueNext(songId);
        } catch (Exception e) {
        }
    }

    /**
     * index is a position in the playlists list as last built by refreshLists, which is also the
     * menu item id set in the add-to-playlist popups. The lists are rebuilt afterwards so playlist
     * song counts update.
     */
    public void addSongToPlaylistAt(long songId, int index) {
        try {
            mainService.addToPlaylist(playlists.get(index).getPath(), songId);
            refreshLists();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a popup from menu_add_to_playlist, which supplies the make_playlist item, and appends
     * one item per playlist. Picking make_playlist opens a naming dialog; picking any other item
     * adds the song to that playlist.
     */
    public void showAddToPlaylistMenu(final long songId, View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, menu.getMenu());
            try {
                // Each added item's id is its playlist index, and its order is index + 1. The
                // click handler passes that id straight back as the index.
                for (int i = 0; i < playlists.size(); i++)
                    menu.getMenu().add(1, i, i + 1,
                            getResources().getString(R.string.add_to) + "  :  " + playlists.get(i).getPath());
            } catch (Exception ex) {
            }
            menu.show();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            showCreatePlaylistForSong(songId);
                        } else {
                            addSongToPlaylistAt(songId, item.getItemId());
                        }
                    } catch (Exception ex) {
                    }
                    // Returning false leaves the click unconsumed; every action has already run by
                    // this point.
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Starts playback at songId inside the full songs list. If that song is already current, it
     * only resumes when paused, so tapping the playing song does not restart it. The title
     * parameter is not read.
     */
    public void playAllFrom(long songId, String title) {
        try {
            if (mainService.getCurrentSongId() == songId) {
                if (!mainService.isPlaying()) mainService.resume();
            } else {
                mainService.playSong(songId);
            }
            // The queue becomes allSongIds in display order, with an empty title, the "all songs"
            // type, and both queue flags reset to false.
            mainService.replaceQueue(allSongIds);
            mainService.setQueueTitle("");
            mainService.setQueueType(getString(R.string.all_songs));
            mainService.setQueueModified(false);
            mainService.setQueueSelected(false);
        } catch (Exception e) {
        }
    }

    /**
     * Colors the status and navigation bars and sets the window background from themeIndex. Theme
     * values 0 to 7 pick a wallpaper resource, -1 loads a custom image from app storage, and
     * anything else falls back to the first wallpaper.
     */
    public void applyWindowTheme(Activity context) {
        try {
            Window window = context.getWindow();
            // The system bar colors set below only take effect while the window draws its own bar
            // backgrounds, which this flag enables.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(context.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(context.getResources().getColor(R.color.bottomNavColorMax));
            int theme = themeIndex;
            if (theme >= 0 && theme < wallpapers.length) {
                window.setBackgroundDrawableResource(wallpapers[theme]);
            } else if (theme == -1) {
                // The custom wallpaper is decoded at full size from app-private storage. If the
                // file is absent, the background is left as it was.
                File f = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                if (f.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bmp));
                }
            } else {
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the multi-select screen for artists. It passes the first visible row index (tmp1),
     * that row's top offset in pixels (tmp2) and the long-pressed artist (tmp3), so the scroll can
     * later be restored with setSelectionFromTop.
     */
    public void openMultiSelectArtists(String str) {
        try {
            int i = artistsList.getFirstVisiblePosition();
            // The offset is negative when the top row is partly scrolled off: row 12 shifted up 40
            // px gives tmp1=12 and tmp2=-40. With no child views, getChildAt(0) is null and the
            // outer catch skips the launch.
            int y = artistsList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectArtists.class);
            try {
                intent.putExtra("tmp1", i);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", str);
                intent.putExtra("intent_extra", "artists");
            } catch (Exception ex) {
            }
            try {
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Album rows need both album name (tmp3) and artist (tmp4) to identify a group, matching how
     * refreshLists groups albums.
     */
    public void openMultiSelectAlbums(String str, String str2) {
        try {
            int i = albumsGrid.getFirstVisiblePosition();
            int y = albumsGrid.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectAlbums.class);
            try {
                intent.putExtra("tmp1", i);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", str);
                intent.putExtra("tmp4", str2);
                intent.putExtra("intent_extra", "albums");
            } catch (Exception ex) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Prompts for a name and creates a playlist already holding songIds. A blank name, after
     * trimming, only shows a toast, and the dialog closes either way.
     */
    public void addToPlaylist(final ArrayList<Long> songIds) {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) printLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    // trim makes an all-space entry count as empty, so it cannot become a playlist
                    // name.
                    final String inputStr = editText.getText().toString().trim();
                    if (!inputStr.isEmpty()) {
                        mainService.createPlaylistWithSongs(songIds, inputStr);
                        refreshLists();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dlg1.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * List form of addSongToPlaylistAt. index refers to the playlists list as last built, then the
     * lists are rebuilt.
     */
    public void addListToPlaylistAt(ArrayList<Long> songIds, int index) {
        try {
            mainService.addAllToPlaylist(playlists.get(index).getPath(), songIds);
            refreshLists();
        } catch (Exception e) {
        }
    }

    /**
     * Same popup as showAddToPlaylistMenu, but for several songs: make_playlist opens
     * addToPlaylist, and an index item adds all ids to that playlist.
     */
    public void showAddListToPlaylistMenu(final ArrayList<Long> songIds, View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, menu.getMenu());
            try {
                for (int i = 0; i < playlists.size(); i++)
                    menu.getMenu().add(1, i, i + 1,
                            getResources().getString(R.string.add_to) + "  :  " + playlists.get(i).getPath());
            } catch (Exception ex) {
            }
            menu.show();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            addToPlaylist(songIds);
                        } else {
                            addListToPlaylistAt(songIds, item.getItemId());
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the album's song list. For album rows the ViewHolder's songId field carries the album
     * id, and title carries the album name.
     */
    public void albumClicked(View v) {
        try {
            long albumId = ((ViewHolder) v.getTag()).songId;
            String album = ((ViewHolder) v.getTag()).title;
            String artist = ((ViewHolder) v.getTag()).artist;
            Intent intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            intent.putExtra("album_name", album);
            intent.putExtra("artist_name", artist);
            intent.putExtra("album_id", (long) albumId);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the artist's songs, identified only by the name stored in the row's ViewHolder.
     */
    public void artistClicked(View v) {
        try {
            String artist = ((ViewHolder) v.getTag()).artist;
            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            intent.putExtra("artist_name", artist);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Tapping the mini player bar opens the full player screen.
     */
    public void bottomClicked(View v) {
        openPlayer();
    }

    /**
     * Shows the artist sort chooser with the current order preselected. Each change is stored in
     * the service at once through setArtistsSort, and OK rebuilds the lists so the new order
     * appears.
     */
    public void showSortArtistsDialog() {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.chooser_sort_artists, null);
            RadioGroup radioGroup = printLayout.findViewById(R.id.sort_artists_chooser);
            String sort = mainService.getArtistSortOrder();
            // The preselection uses RadioGroup children 0, 2 and 4 for name, songs_count and
            // albums_count, so the layout must keep its radio buttons at those positions.
            if (sort.equalsIgnoreCase("name")) {
                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
            } else if (sort.equalsIgnoreCase("albums_count")) {
                ((RadioButton) radioGroup.getChildAt(4)).setChecked(true);
            }
            // The listener is attached after preselection, so checking the stored order does not
            // write it back to the service.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setArtistsSort("name");
                    } else if (checkedId == R.id.songs_count) {
                        setArtistsSort("songs_count");
                    } else if (checkedId == R.id.albums_count) {
                        setArtistsSort("albums_count");
                    }
                }
            });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            // The dialog cannot be dismissed without OK, so a changed order is always followed by
            // refreshLists.
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                    refreshLists();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Adds one song to the end of the queue through the service's enqueueLast.
     */
    public void enqueueSong(long songId) {
        try {
            mainService.enqueueLast(songId);
        } catch (Exception ex) {
        }
    }

    /**
     * For playlist rows the ViewHolder's album field holds the playlist name; playlistClicked
     * reads the same field. That name is sent as tmp3.
     */
    public void openMultiSelectPlaylists(String str) {
        try {
            int i = playlistsList.getFirstVisiblePosition();
            int y = playlistsList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlaylists.class);
            try {
                intent.putExtra("tmp1", i);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", str);
                intent.putExtra("intent_extra", "playlists");
            } catch (Exception ex) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Collects the album's song ids and hands them to the service with setQueueSongs. Only the
     * edit type travels in the intent. An album with no songs shows a toast and opens nothing.
     */
    public void editAlbumTags(String album, String artist) {
        try {
            ArrayList<Long> songIds = new ArrayList<Long>();
            songIds.addAll(mainService.getSongIdList(mainService.getAlbumSongs(album, artist)));
            if (songIds.size() > 0) {
                mainService.setQueueSongs(songIds);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_album");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shares several songs as MediaStore content URIs built from their ids, through a chooser with
     * an audio MIME type.
     */
    public void shareSongs(ArrayList<Long> songIds) {
        try {
            ArrayList<Uri> files = new ArrayList<Uri>();
            for (int i = 0; i < songIds.size(); i++) {
                files.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        , songIds.get(i)));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("audio/*");
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
        } catch (Exception e) {
        }
    }

    /**
     * Album sort chooser: name, date, artist and songs_count map to RadioGroup children 0, 2, 4
     * and 6. It works like showSortArtistsDialog.
     */
    public void showSortAlbumsDialog() {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.chooser_sort_albums, null);
            RadioGroup radioGroup = printLayout.findViewById(R.id.sort_albums_chooser);
            String sort = mainService.getAlbumSortOrder();
            if (sort.equalsIgnoreCase("name")) {
                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
            } else if (sort.equalsIgnoreCase("date")) {
                ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
            } else if (sort.equalsIgnoreCase("artist")) {
                ((RadioButton) radioGroup.getChildAt(4)).setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                ((RadioButton) radioGroup.getChildAt(6)).setChecked(true);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setAlbumsSort("name");
                    } else if (checkedId == R.id.date) {
                        setAlbumsSort("date");
                    } else if (checkedId == R.id.artist) {
                        setAlbumsSort("artist");
                    } else if (checkedId == R.id.songs_count) {
                        setAlbumsSort("songs_count");
                    }
                }
            });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                    refreshLists();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Creates a new playlist containing a single song, with the same naming rules as
     * addToPlaylist: trimmed and non-empty.
     */
    public void showCreatePlaylistForSong(final long songId) {
        try {
            final ArrayList<Long> songIds = new ArrayList<Long>();
            songIds.add(songId);
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) printLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    final String inputStr = editText.getText().toString().trim();
                    if (!inputStr.isEmpty()) {
                        mainService.createPlaylistWithSongs(songIds, inputStr);
                        refreshLists();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dlg1.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Folder rows are identified by their directory path, which is sent as tmp3.
     */
    public void openMultiSelectFolders(String str) {
        try {
            int i = foldersList.getFirstVisiblePosition();
            int y = foldersList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectFolders.class);
            try {
                intent.putExtra("tmp1", i);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", str);
                intent.putExtra("intent_extra", "folders");
            } catch (Exception ex) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Hands the album's song ids to the service, like editAlbumTags, then opens the cover editor
     * with edit type "change_cover". An empty album only shows a toast.
     */
    public void changeAlbumCover(String album, String artist) {
        try {
            ArrayList<Long> ids = new ArrayList<Long>();
            ids.addAll(mainService.getSongIdList(mainService.getAlbumSongs(album, artist)));
            if (ids.size() > 0) {
                mainService.setQueueSongs(ids);
                Intent intent = new Intent(this, ActivityEditTags3.class);
                intent.putExtra("edit_type", "change_cover");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * API 30+ goes through the system delete confirmation. Older versions show this app's own
     * confirm dialog; both branches below 30 do the same.
     */
    public void deleteSongs(ArrayList<Long> itemsToDelete) {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                deleteSongsRequest(itemsToDelete);
            } else if (Build.VERSION.SDK_INT < 21) {
                confirmDeleteSongs(itemsToDelete);
            } else {
                confirmDeleteSongs(itemsToDelete);
            }
        } catch (Exception e) {
        }
    }

    /**
     * v is not read, which lets the overflow menu call this with null. Creates an empty playlist
     * from the trimmed, non-empty name.
     */
    public void createNewPlaylistButtonClicked(View v) {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) printLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    final String inputStr = editText.getText().toString().trim();
                    if (!inputStr.isEmpty()) {
                        mainService.createPlaylist(inputStr);
                        refreshLists();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dlg1.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the album group whose name and artist both match, ignoring case, or null. It scans
     * the albums field linearly, so it only sees groups added so far during a refresh.
     */
    public Album findAlbumGroup(String album, String artist) {
        for (int i = 0; i < albums.size(); i++) {
            if (album.equalsIgnoreCase(albums.get(i).getName()) && artist.equalsIgnoreCase(albums.get(i).getArtist()))
                return albums.get(i);
        }
        return null;
    }

    /**
     * Song sort chooser: name, date, album and artist map to RadioGroup children 0, 2, 4 and 6. It
     * works like the other sort dialogs.
     */
    public void showSortSongsDialog() {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.chooser_sort_songs, null);
            RadioGroup radioGroup = printLayout.findViewById(R.id.sort_songs_chooser);
            String sort = mainService.getSongSortOrder();
            if (sort.equalsIgnoreCase("name")) {
                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
            } else if (sort.equalsIgnoreCase("date")) {
                ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
            } else if (sort.equalsIgnoreCase("album")) {
                ((RadioButton) radioGroup.getChildAt(4)).setChecked(true);
            } else if (sort.equalsIgnoreCase("artist")) {
                ((RadioButton) radioGroup.getChildAt(6)).setChecked(true);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setSongsSort("name");
                    } else if (checkedId == R.id.date) {
                        setSongsSort("date");
                    } else if (checkedId == R.id.album) {
                        setSongsSort("album");
                    } else if (checkedId == R.id.artist) {
                        setSongsSort("artist");
                    }
                }
            });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                    refreshLists();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * On API 23+ the song becomes the default ringtone only if the app may write system settings.
     * Otherwise it shows a notice and opens the write-settings screen for this package, and the
     * user must choose again afterwards. Below API 23 nothing happens.
     */
    public void setRingtone(final long songId) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.System.canWrite(this)) {
                    RingtoneManager.setActualDefaultRingtoneUri(this,
                            RingtoneManager.TYPE_RINGTONE,
                            ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Genre rows are identified by name, which is sent as tmp3.
     */
    public void openMultiSelectGenres(String str) {
        try {
            int i = genresList.getFirstVisiblePosition();
            int y = genresList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectGenres.class);
            try {
                intent.putExtra("tmp1", i);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", str);
                intent.putExtra("intent_extra", "genres");
            } catch (Exception ex) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Confirmation used below API 30. OK closes the dialog and then runs deleteSongsWithProgress.
     */
    public void confirmDeleteSongs(final ArrayList<Long> songIds) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.delete));
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                    deleteSongsWithProgress(songIds);
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Folder sort chooser: name and songs_count map to RadioGroup children 0 and 2.
     */
    public void showSortFoldersDialog() {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.chooser_sort_folders, null);
            RadioGroup radioGroup = printLayout.findViewById(R.id.sort_folders_chooser);
            String sort = mainService.getFolderSortOrder();
            if (sort.equalsIgnoreCase("name")) {
                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setFoldersSort("name");
                    } else if (checkedId == R.id.songs_count) {
                        setFoldersSort("songs_count");
                    }
                }
            });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                    refreshLists();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Genre sort chooser: name, songs_count and albums_count map to children 0, 2 and 4.
     */
    public void showSortGenresDialog() {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.chooser_sort_genres, null);
            RadioGroup radioGroup = printLayout.findViewById(R.id.sort_genres_chooser);
            String sort = mainService.getGenreSortOrder();
            if (sort.equalsIgnoreCase("name")) {
                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
            } else if (sort.equalsIgnoreCase("albums_count")) {
                ((RadioButton) radioGroup.getChildAt(4)).setChecked(true);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setGenresSort("name");
                    } else if (checkedId == R.id.songs_count) {
                        setGenresSort("songs_count");
                    } else if (checkedId == R.id.albums_count) {
                        setGenresSort("albums_count");
                    }
                }
            });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                    refreshLists();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Shares one song as its MediaStore content URI through a chooser.
     */
    public void shareSong(long songId) {
        try {
            Uri file = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    songId);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("audio/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, file);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_song)));
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as editAlbumTags for every song of one artist, using edit type "rename_artist".
     */
    public void editArtistTags(String artist) {
        try {
            ArrayList<Long> songIds = new ArrayList<Long>();
            songIds.addAll(mainService.getSongIdList(mainService.getArtistSongs(artist)));
            if (songIds.size() > 0) {
                mainService.setQueueSongs(songIds);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_artist");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a non-cancelable waiting dialog and gathers each song's file path and MediaStore URI.
     * It then hands both lists, the dialog and a handler to ActivityMainDeleteSongsTask. Unlike
     * most methods it has no try, so a failure here propagates to the caller.
     */
    public void deleteSongsWithProgress(ArrayList<Long> songIds) {
        LayoutInflater li = LayoutInflater.from(this);
        LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(printLayout);
        alert.setCancelable(false);
        AlertDialog dialog = alert.show();
        // The path and URI lists are filled in the same loop, so index i in each refers to the
        // same song. findSong returning null for an id throws here.
        ArrayList<String> itemsToDelete = new ArrayList<String>();
        ArrayList<Uri> urisToModify = new ArrayList<Uri>();
        for (int i = 0; i < songIds.size(); i++) {
            itemsToDelete.add(mainService.findSong(songIds.get(i)).getPath());
            urisToModify.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i)));
        }
        // The handler is created on the main thread, giving the task a way back to it along with
        // the dialog.
        Handler handler = new Handler();
        // the deletion runs on its own thread
        new ActivityMainDeleteSongsTask(this, this, songIds, urisToModify, itemsToDelete, "null", itemsToDelete, handler, dialog).start();
    }

    /**
     * Shows title, album, artist, duration, path and file size for one song. An unknown id shows
     * nothing.
     */
    public void showSongDetails(long songId) {
        try {
            Song sng = mainService.findSong(songId);
            if (sng != null) {
                LayoutInflater li = LayoutInflater.from(this);
                LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.layout_dialog_details, null);
                TextView name_txt = (TextView) printLayout.findViewById(R.id.name);
                TextView album_txt = (TextView) printLayout.findViewById(R.id.album);
                TextView artist_txt = (TextView) printLayout.findViewById(R.id.artist);
                TextView duration_txt = (TextView) printLayout.findViewById(R.id.dur);
                TextView path_txt = (TextView) printLayout.findViewById(R.id.file_path);
                TextView size_txt = (TextView) printLayout.findViewById(R.id.size);
                long millis = sng.getDuration();
                // Duration is split into h:m:s. For 3,725,000 ms: toHours gives 1, toMinutes gives
                // 62 and 62 % 60 = 2, toSeconds gives 3725 and 3725 % 60 = 5, producing
                // "01:02:05".
                String formattedDuration = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                name_txt.setText(sng.getTitle());
                album_txt.setText(sng.getAlbum());
                artist_txt.setText(sng.getArtist());
                duration_txt.setText(formattedDuration);
                path_txt.setText(sng.getPath());
                // Size in mebibytes: 5,242,880 bytes / 1,048,576 = 5.0. File.length returns 0 for
                // a missing file, which shows "0.0".
                float fsize = (float)((new File(sng.getPath()).length()) / 1048576.0f);
                size_txt.setText(String.format(Locale.getDefault(), "%.1f", fsize)
                        + " " + getString(R.string.megabytes_short));
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setView(printLayout);
                alert.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pre-fills the current name. A trimmed, non-empty entry renames the playlist in the service,
     * rebuilds the lists and shows a confirmation toast.
     */
    public void renamePlaylist(final String playlistName) {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.layout_dialog_rename_playlist, null);
            final EditText editText = (EditText) printLayout.findViewById(R.id.edit_text);
            editText.setText(playlistName);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    final String inputStr = editText.getText().toString().trim();
                    if (!inputStr.isEmpty()) {
                        mainService.renamePlaylist(playlistName, inputStr);
                        refreshLists();
                        Toast.makeText(getApplicationContext(), getString(R.string.renamed_successfully), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dlg1.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the favorites screen.
     */
    public void favoritesButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the folder's songs, passing the directory path stored in the row.
     */
    public void folderClicked(View v) {
        try {
            String folder = ((ViewHolder) v.getTag()).path;
            Intent intent = new Intent(getApplicationContext(), ActivityFolderSongs.class);
            intent.putExtra("folder_path", folder);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the full player screen, reusing an existing instance if there is one.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Single-song counterpart of deleteSongs: a system request on API 30+, this app's confirm
     * dialog below.
     */
    public void deleteSong(final long songId) {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                deleteSongRequest(songId);
            } else if (Build.VERSION.SDK_INT < 21) {
                confirmDeleteSong(songId);
            } else {
                confirmDeleteSong(songId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks for confirmation, then deletes the playlist by name in the service and rebuilds the
     * lists.
     */
    public void deletePlaylist(final String playlistName) {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.layout_dialog_delete_playlist, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    mainService.deletePlaylist(playlistName);
                    refreshLists();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                    dlg1.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * For genre rows the ViewHolder's songId field carries the genre id; it is sent with the genre
     * name.
     */
    public void genreClicked(View v) {
        try {
            long genreId = ((ViewHolder) v.getTag()).songId;
            String genre = ((ViewHolder) v.getTag()).genre;
            Intent intent = new Intent(getApplicationContext(), ActivityGenreSongs.class);
            intent.putExtra("genre_id", (long) genreId);
            intent.putExtra("genre_name", genre);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a seek bar in whole minutes, preset from the service's remaining sleep time. OK sets
     * the timer; cancel leaves the service untouched, though sleepMinutes keeps the last dragged
     * value.
     */
    public void showSleepTimerDialog() {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView sleep_timer_txt = (TextView) printLayout.findViewById(R.id.sleep_timer_txt);
            SeekBar sleep_timer_seekbar = (SeekBar) printLayout.findViewById(R.id.sleep_timer_seekbar);
            // Remaining milliseconds become whole minutes by integer division, then are capped at
            // 60. For example, 90,000 ms gives 1, and 5,400,000 ms gives 90, which is capped to
            // 60.
            sleepMinutes = (int) (mainService.getSleepTimerRemaining() / 60000L);
            if (sleepMinutes > 60) sleepMinutes = 60;
            sleep_timer_seekbar.setProgress((int) (sleepMinutes / 1));
            sleep_timer_txt.setText(sleepMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(),
                    "%d", sleepMinutes) + " " + getString(R.string.minutes));
            sleep_timer_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sleepMinutes = (int) (seekBar.getProgress() * 1);
                    sleep_timer_txt.setText(sleepMinutes == 0 ? getString(R.string.off) :
                            String.format(Locale.getDefault(), "%d", sleepMinutes) +
                                    " " + getString(R.string.minutes));
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes = (int) (seekBar.getProgress() * 1);
                    sleep_timer_txt.setText(sleepMinutes == 0 ? getString(R.string.off) :
                            String.format(Locale.getDefault(), "%d", sleepMinutes) +
                                    " " + getString(R.string.minutes));
                }
            });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    // Minutes go back to milliseconds: 15 becomes 900,000. Choosing 0 sends 0 and
                    // skips the toast.
                    mainService.setSleepTimer((int) (sleepMinutes * 60000));
                    if (sleepMinutes != 0)
                        Toast.makeText(getApplicationContext(),
                            String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes),
                                sleepMinutes), Toast.LENGTH_SHORT).show();
                    dlg1.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Single-song confirmation below API 30. OK runs deleteSongWithProgress.
     */
    public void confirmDeleteSong(final long songId) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.delete_song));
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                    deleteSongWithProgress(songId);
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    dlg1.cancel();
                }
            });
            alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Same flow as editAlbumTags for a genre's songs, using edit type "rename_genre".
     */
    public void editGenreTags(String genre) {
        try {
            ArrayList<Long> songIds = new ArrayList<Long>();
            songIds.addAll(mainService.getSongIdList(mainService.getGenreSongs(genre)));
            if (songIds.size() > 0) {
                mainService.setQueueSongs(songIds);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_genre");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Pauses playback if the cached flag says it is playing, unbinds if bound, then stops the
     * service. It is called from onDestroy only when nothing is playing.
     */
    public void releaseService() {
        try {
            if (playing) mainService.pause();
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
            stopService(serviceIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Single-song form of deleteSongsWithProgress: one path and one URI go to
     * ActivityMainDeleteSongTask with the dialog, a main-thread handler and the id.
     */
    public void deleteSongWithProgress(long songId) {
        LayoutInflater li = LayoutInflater.from(this);
        LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(printLayout);
        alert.setCancelable(false);
        AlertDialog dialog = alert.show();
        String itemToDelete = mainService.findSong(songId).getPath();
        Uri uriToModify = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        Handler handler = new Handler();
        // the deletion runs on its own thread
        new ActivityMainDeleteSongTask(this, this, uriToModify, itemToDelete, "null", handler, dialog, songId).start();
    }

    /**
     * Stores the song order in the service only. The lists change when the sort dialog's OK calls
     * refreshLists.
     */
    public void setSongsSort(String str) {
        try {
            mainService.setSongSortOrder(str);
        } catch (Exception ex) {
        }
    }

    public void checkPlaylistsEmpty() {
        try {
            if (playlists.size() == 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 200);
            }
        } catch (Exception e) {
        }
    }

    /**
     * All three version branches open the same tag editor for this song.
     */
    public void editSongTagsFromMenu(final long songId) {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                openEditTags(songId);
            } else if (Build.VERSION.SDK_INT < 21) {
                openEditTags(songId);
            } else {
                openEditTags(songId);
            }
        } catch (Exception e) {
        }
    }

    public void setAlbumsSort(String str) {
        try {
            mainService.setAlbumSortOrder(str);
        } catch (Exception ex) {
        }
    }

    public void checkSongsEmpty() {
        try {
            if (songs.size() == 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 200);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the single-song tag editor, passing the id as "sent_song_id".
     */
    public void openEditTags(long songId) {
        try {
            Intent OpenIntent = new Intent(this, ActivityEditTags.class);
            OpenIntent.putExtra("sent_song_id", songId);
            try {
                OpenIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(OpenIntent);
        } catch (Exception ex) {
        }
    }

    public void setArtistsSort(String str) {
        try {
            mainService.setArtistSortOrder(str);
        } catch (Exception ex) {
        }
    }

    public void checkArtistsEmpty() {
        try {
            if (artists.size() == 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 200);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the other multi-select launchers, tmp3 here is the long song id rather than a name.
     */
    public void openMultiSelectSongs(long songId) {
        try {
            int i = songsList.getFirstVisiblePosition();
            int y = songsList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelect.class);
            try {
                intent.putExtra("tmp1", i);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", songId);
                intent.putExtra("intent_extra", "songs");
            } catch (Exception ex) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public void setGenresSort(String str) {
        try {
            mainService.setGenreSortOrder(str);
        } catch (Exception ex) {
        }
    }

    public void checkFoldersEmpty() {
        try {
            if (folders.size() == 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 200);
            }
        } catch (Exception e) {
        }
    }

    public void setFoldersSort(String str) {
        try {
            mainService.setFolderSortOrder(str);
        } catch (Exception ex) {
        }
    }

    /**
     * Compares with the id last seen by the poll timer, not with a fresh value from the service.
     */
    public boolean isCurrentSong(long songId) {
        return (songId == currentSongId);
    }

    /**
     * Overflow menu. Sort is removed on the playlists tab and create-playlist on the other tabs,
     * so each tab offers only the action that applies to it.
     */
    public void menuButtonClicked(View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_main, menu.getMenu());
            try {
                if (viewPager.getCurrentItem() == 0) menu.getMenu().removeItem(R.id.sort);
                else menu.getMenu().removeItem(R.id.create_playlist);
            } catch (Exception ex) {
            }
            menu.show();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Sort routes by the current tab, with the same page numbering as the
                        // pager. Tab 0 never reaches it because sort was removed there.
                        if (item.getItemId() == R.id.sort) {
                            if (viewPager.getCurrentItem() == 1) {
                                showSortSongsDialog();
                            } else if (viewPager.getCurrentItem() == 2) {
                                showSortArtistsDialog();
                            } else if (viewPager.getCurrentItem() == 3) {
                                showSortFoldersDialog();
                            } else if (viewPager.getCurrentItem() == 4) {
                                showSortAlbumsDialog();
                            } else if (viewPager.getCurrentItem() == 5) {
                                showSortGenresDialog();
                            }
                        } else if (item.getItemId() == R.id.create_playlist) {
                            createNewPlaylistButtonClicked(null);
                        } else if (item.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        } else if (item.getItemId() == R.id.sleep_timer) {
                            showSleepTimerDialog();
                        } else if (item.getItemId() == R.id.equalizer) {
                            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            } catch (Exception e) {
                            }
                            startActivity(intent);
                        } else if (item.getItemId() == R.id.settings) {
                            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            } catch (Exception e) {
                            }
                            startActivity(intent);
                        } else if (item.getItemId() == R.id.search) {
                            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            } catch (Exception e) {
                            }
                            startActivity(intent);
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Case-insensitive name lookup used while grouping artists in refreshLists. It returns null
     * when no group exists yet.
     */
    public Artist findArtistGroup(String artist) {
        for (int i = 0; i < artists.size(); i++) {
            if (artist.equalsIgnoreCase(artists.get(i).getName())) return artists.get(i);
        }
        return null;
    }

    public void checkAlbumsEmpty() {
        try {
            if (albums.size() == 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 200);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Skips to the next song through the service.
     */
    public void nextButtonClicked(View v) {
        try {
            mainService.playNextSong();
        } catch (Exception ex) {
        }
    }

    /**
     * Case-insensitive path lookup, so two directories whose paths differ only in letter case fall
     * into one folder group.
     */
    public Folder findFolderGroup(String folder) {
        for (int i = 0; i < folders.size(); i++) {
            if (folder.equalsIgnoreCase(folders.get(i).getPath())) return folders.get(i);
        }
        return null;
    }

    public void checkGenresEmpty() {
        try {
            if (genres.size() == 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 200);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles three returns. An approved system delete request (1236) reloads and clears the
     * queued ids. The 1239 branch deletes pendingDeleteId itself. A return from the app settings
     * screen (1238) re-checks the read permission.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // After an approved delete the library is reloaded first, so refreshLists sees the
            // removal, and the deleted ids leave the play queue.
            if (requestCode == 1236 && resultCode == RESULT_OK) {
                mainService.loadLibrary();
                mainService.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                refreshLists();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } else if (requestCode == 1239 && resultCode == RESULT_OK) {
                Uri file = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingDeleteId);
                getContentResolver().delete(file, null, null);
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                mainService.loadLibrary();
                mainService.removeFromQueues(pendingDeleteId);
                pendingDeleteId = 0;
                refreshLists();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            else if (requestCode == 1238 && Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionGranted = true;
                    startMusicService();
                    requestWritePermission();
                } else {
                    storagePermissionGranted = false;
                    showPermissionDialog();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Requires two back presses within 2 seconds to leave. The first press only arms the flag and
     * shows a hint.
     */
    public void onBackPressed() {
        try {
            if (!backPressedOnce) {
                backPressedOnce = true;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.press_again_to_exit),
                        Toast.LENGTH_SHORT).show();
                // Disarms the flag after 2000 ms, so a second press after that counts as a first
                // press again.
                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            // If the toast or handler throws, back falls through to the default behaviour so the
            // user is not stuck.
            super.onBackPressed();
        }
    }

    /**
     * Reads preferences, checks the read permission, finds the bar views and builds the six tab
     * views. It also wires the pager, long-press handlers and the poll timer. The service is not
     * started here; onStart or a permission grant does that.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.root);
        headerLayout = findViewById(R.id.header);
        bottomLayout = findViewById(R.id.bottom);
        try {
            // lastTheme6 starts equal to themeIndex, so the first applyThemeOnResume does not
            // recreate the activity.
            preferences = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            themeIndex = preferences.getInt("theme", 0);
            lastTheme6 = themeIndex;
            startScreen = preferences.getInt("start_screen", 1);
            currentPage = startScreen;
        } catch (Exception e) {
        }
        try {
            // Runtime permissions exist from API 23. Below that the read permission is granted at
            // install. When it is missing, the result arrives in onRequestPermissionsResult with
            // code 1234.
            if (Build.VERSION.SDK_INT < 23) {
                storagePermissionGranted = true;
            } else {
                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionGranted = true;
                    requestWritePermission();
                } else {
                    storagePermissionGranted = false;
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1234);
                }
            }
        } catch (Exception e) {
            // If the check throws, the code proceeds as though permission were granted, so onStart
            // still tries to start the service.
            storagePermissionGranted = true;
        }
        playPauseButton = findViewById(R.id.play_pause);
        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        shuffleButton = findViewById(R.id.shuffle_button);
        createPlaylistButton = findViewById(R.id.create_playlist_button);
        sortButton = findViewById(R.id.sort_button);
        favoritesButton = findViewById(R.id.fav_button);
        playButton = findViewById(R.id.play_button);
        settingsButton = findViewById(R.id.settings_button);
        refreshButton = findViewById(R.id.refresh_button);
        layoutInflater = LayoutInflater.from(this);
        // The tab lists are inflated without a parent and handed to TabPagerAdapter as the pages.
        // Page indexes follow the order of the views array below.
        playlistsList = (ListView) layoutInflater.inflate(R.layout.listview_2, null);
        songsList = (ListView) layoutInflater.inflate(R.layout.listview, null);
        artistsList = (ListView) layoutInflater.inflate(R.layout.listview, null);
        foldersList = (ListView) layoutInflater.inflate(R.layout.listview, null);
        albumsGrid = (GridView) layoutInflater.inflate(R.layout.gridview, null);
        genresList = (ListView) layoutInflater.inflate(R.layout.listview, null);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        // Six titles and six views in matching order: the index of each view is the page number
        // used throughout the class.
        pagerAdapter = new TabPagerAdapter(6, new String[]{getString(R.string.playlists),
                getString(R.string.songs), getString(R.string.artists), getString(R.string.folders),
                getString(R.string.albums), getString(R.string.genres)},
                new View[]{playlistsList, songsList, artistsList, foldersList, albumsGrid, genresList});
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Updates the toolbar buttons for the newly shown tab.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            @Override
            public void onPageSelected(int arg0) {
                try {
                    // shuffle,play
                    // sort,createplaylist,favorites
                    if (arg0 == 1) {
                        shuffleButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                        settingsButton.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.shuffle_margin).setVisibility(View.VISIBLE);
                        findViewById(R.id.play_margin).setVisibility(View.VISIBLE);
                    } else {
                        shuffleButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.GONE);
                        settingsButton.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.shuffle_margin).setVisibility(View.GONE);
                        findViewById(R.id.play_margin).setVisibility(View.GONE);
                    }
                    if (arg0 == 0) {
                        sortButton.setVisibility(View.GONE);
                        createPlaylistButton.setVisibility(View.VISIBLE);
                        favoritesButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.sort_margin).setVisibility(View.GONE);
                        findViewById(R.id.plus_margin).setVisibility(View.VISIBLE);
                        findViewById(R.id.fav_margin).setVisibility(View.VISIBLE);
                    } else {
                        sortButton.setVisibility(View.VISIBLE);
                        createPlaylistButton.setVisibility(View.GONE);
                        favoritesButton.setVisibility(View.GONE);
                        findViewById(R.id.sort_margin).setVisibility(View.VISIBLE);
                        findViewById(R.id.plus_margin).setVisibility(View.GONE);
                        findViewById(R.id.fav_margin).setVisibility(View.GONE);
                    }
                    // Remembering the page lets refreshLists put the pager back on this tab after
                    // each rebuild.
                    currentPage = arg0;
                    if (arg0 == 0) {
                        checkPlaylistsEmpty();
                    } else if (arg0 == 1) {
                        checkSongsEmpty();
                    } else if (arg0 == 2) {
                        checkArtistsEmpty();
                    } else if (arg0 == 3) {
                        checkFoldersEmpty();
                    } else if (arg0 == 4) {
                        checkAlbumsEmpty();
                    } else if (arg0 == 5) {
                        checkGenresEmpty();
                    }
                } catch (Exception ex) {
                }
            }
        });
        try {
            // Keeps the five non-visible pages alive besides the current one, so all six list
            // views and their scroll positions stay alive.
            viewPager.setOffscreenPageLimit(5);
        } catch (Exception e) {
        }
        // Each long press opens multi-select only when the tab has real items. With the
        // placeholder adapter installed for an empty list, the press is consumed and ignored.
        playlistsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                if (playlists.size() > 0) openMultiSelectPlaylists(((ViewHolder) v.getTag()).album);
                return true;
            }
        });
        songsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                if (songs.size() > 0) openMultiSelectSongs(((ViewHolder) v.getTag()).songId);
                return true;
            }
        });
        artistsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                if (artists.size() > 0) openMultiSelectArtists(((ViewHolder) v.getTag()).artist);
                return true;
            }
        });
        foldersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                if (folders.size() > 0) openMultiSelectFolders(((ViewHolder) v.getTag()).path);
                return true;
            }
        });
        albumsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                if (albums.size() > 0)
                    openMultiSelectAlbums(((ViewHolder) v.getTag()).title, ((ViewHolder) v.getTag()).artist);
                return true;
            }
        });
        genresList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                if (genres.size() > 0) openMultiSelectGenres(((ViewHolder) v.getTag()).genre);
                return true;
            }
        });
        // Polls the service for the mini player. Only changes in play state or current song lead
        // to view updates, so most ticks do nothing.
        refreshTimer = new Timer();
        uiHandler = new Handler();
        refreshTask = new TimerTask() {
            public void run() {
                // TimerTask runs off the main thread, so view updates are posted to uiHandler.
                uiHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // The icon is swapped only when the service's state differs from the
                            // cached flag.
                            if (playing != mainService.isPlaying()) {
                                playing = mainService.isPlaying();
                                if (playing) playPauseButton.setImageResource(R.drawable.pause_selector);
                                else playPauseButton.setImageResource(R.drawable.play_selector);
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // A new current song refreshes title, artist and album art.
                            if (currentSongId != mainService.getCurrentSongId()) {
                                currentSongId = mainService.getCurrentSongId();
                                songNameView.setText(mainService.getTitle());
                                artistNameView.setText(mainService.getArtist());
                                Bitmap bm = null;
                                final String albumArtUriStr = "content://media/external/audio/albumart";
                                final Uri artUri = Uri.parse(albumArtUriStr);
                                ContentResolver res = getContentResolver();
                                try {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // inSampleSize 2 decodes at half width and half height, a
                                    // quarter of the pixels, enough for the small bar artwork.
                                    options.inSampleSize = 2;
                                    Uri albumUri = ContentUris.withAppendedId(artUri, mainService.getAlbumArtId());
                                    InputStream in = res.openInputStream(albumUri);
                                    bm = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                    bm = null;
                                }
                                // A missing or unreadable album art stream leaves bm null and
                                // shows the bundled default art instead.
                                if (bm == null) {
                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(bm, getApplicationContext()));
                                }
                                // Rows redraw after currentSongId has moved to the new song.
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    /**
     * The timer is canceled first so no tick runs against a torn-down activity. The service is
     * released only when nothing is playing, so music started here continues after the screen
     * closes.
     */
    public void onDestroy() {
        try {
            refreshTimer.cancel();
            if (!mainService.isPlaying()) {
                releaseService();
            }
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * Storing the new intent lets onServiceConnected read the scroll extras from the latest
     * delivery rather than the one that first created the activity.
     */
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception ex) {
        }
        super.onNewIntent(intent);
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Code 1234 is the read permission asked in onCreate. On a grant it starts the service, asks
     * for write access and closes the permission dialog; a denial shows the dialog that leads to
     * app settings. Code 1235, the write request, triggers no action.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == 1234) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionGranted = true;
                    startMusicService();
                    requestWritePermission();
                    // Cancel runs last, so if no dialog was ever shown the exception it raises is
                    // caught below after the other steps have run.
                    permissionDialog.cancel();
                } else {
                    showPermissionDialog();
                }
            } else if (requestCode == 1235) {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Re-reads the theme each time the screen returns, picking up changes made on the settings
     * screen.
     */
    public void onResume() {
        applyThemeOnResume();
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts and binds the service on every start once the permission is held. Binding triggers
     * onServiceConnected, which rebuilds the lists.
     */
    public void onStart() {
        super.onStart();
        try {
            if (storagePermissionGranted) {
                startMusicService();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only unbinds. The service was started with startService or startForegroundService, so it
     * keeps running while the screen is hidden.
     */
    public void onStop() {
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ex) {
        }
        super.onStop();
    }

    /**
     * Album actions for the row owning button v. The menu is shown before the listener is
     * attached; the listener only runs on a later click.
     */
    public void openAlbumMenu(View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_album, menu.getMenu());
            menu.show();
            // The ViewHolder for album grid items sits three parents above the menu button, unlike
            // the one-parent rows of artists, folders, genres and songs.
            View parent = (View) v.getParent().getParent().getParent();
            final String albumName = ((ViewHolder) parent.getTag()).title;
            final String artistName = ((ViewHolder) parent.getTag()).artist;
            final View tmpV = v;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            // Playing starts at the album's first song and replaces the queue with
                            // the whole album. An album with no songs throws at get(0), and the
                            // catch drops the action.
                            mainService.playSong(mainService.getAlbumSongs(albumName, artistName).get(0).getId());
                            mainService.replaceQueue(mainService.getSongIds(mainService.getAlbumSongs(albumName, artistName)));
                            mainService.setQueueTitle(albumName);
                            mainService.setQueueType(getString(R.string.album));
                            mainService.setQueueModified(false);
                            mainService.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            // Play next and add-to-queue insert all of the album's ids without
                            // touching the current song.
                            mainService.addToQueueNext(mainService.getSongIds(mainService.getAlbumSongs(albumName, artistName)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            mainService.addToQueueLast(mainService.getSongIds(mainService.getAlbumSongs(albumName, artistName)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddListToPlaylistMenu(mainService.getSongIdList(mainService.getAlbumSongs(albumName, artistName)), tmpV);
                        } else if (item.getItemId() == R.id.rename) {
                            editAlbumTags(albumName, artistName);
                        } else if (item.getItemId() == R.id.change_cover) {
                            changeAlbumCover(albumName, artistName);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(mainService.getSongIdList(mainService.getAlbumSongs(albumName, artistName)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(mainService.getSongIdList(mainService.getAlbumSongs(albumName, artistName)));
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Artist actions for the row holding v; the ViewHolder is on v's direct parent. Play, queue
     * and playlist actions cover all of the artist's songs.
     */
    public void openArtistMenu(View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_artist, menu.getMenu());
            menu.show();
            final String artistName = ((ViewHolder) ((View) v.getParent()).getTag()).artist;
            final View tmpV = v;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            mainService.playSong(mainService.getArtistSongs(artistName).get(0).getId());
                            mainService.replaceQueue(mainService.getSongIds(mainService.getArtistSongs(artistName)));
                            mainService.setQueueTitle(artistName);
                            mainService.setQueueType(getString(R.string.artist));
                            mainService.setQueueModified(false);
                            mainService.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.playing_this_artist), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            mainService.addToQueueNext(mainService.getSongIds(mainService.getArtistSongs(artistName)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            mainService.addToQueueLast(mainService.getSongIds(mainService.getArtistSongs(artistName)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddListToPlaylistMenu(mainService.getSongIdList(mainService.getArtistSongs(artistName)), tmpV);
                        } else if (item.getItemId() == R.id.rename) {
                            editArtistTags(artistName);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(mainService.getSongIdList(mainService.getArtistSongs(artistName)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(mainService.getSongIdList(mainService.getArtistSongs(artistName)));
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Folder actions keyed by directory path. The queue title becomes the path itself.
     */
    public void openFolderMenu(View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_folder, menu.getMenu());
            menu.show();
            final String folderPath = ((ViewHolder) ((View) v.getParent()).getTag()).path;
            final View tmpV = v;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            mainService.playSong(mainService.getFolderSongs(folderPath).get(0).getId());
                            mainService.replaceQueue(mainService.getSongIds(mainService.getFolderSongs(folderPath)));
                            mainService.setQueueTitle(folderPath);
                            mainService.setQueueType(getString(R.string.folder));
                            mainService.setQueueModified(false);
                            mainService.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.playing_this_folder), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            mainService.addToQueueNext(mainService.getSongIds(mainService.getFolderSongs(folderPath)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            mainService.addToQueueLast(mainService.getSongIds(mainService.getFolderSongs(folderPath)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddListToPlaylistMenu(mainService.getSongIdList(mainService.getFolderSongs(folderPath)), tmpV);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(mainService.getSongIdList(mainService.getFolderSongs(folderPath)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(mainService.getSongIdList(mainService.getFolderSongs(folderPath)));
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Genre actions keyed by genre name, following the same pattern as the artist menu.
     */
    public void openGenreMenu(View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_genre, menu.getMenu());
            menu.show();
            final String genreName = ((ViewHolder) ((View) v.getParent()).getTag()).genre;
            final View tmpV = v;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            mainService.playSong(mainService.getGenreSongs(genreName).get(0).getId());
                            mainService.replaceQueue(mainService.getSongIds(mainService.getGenreSongs(genreName)));
                            mainService.setQueueTitle(genreName);
                            mainService.setQueueType(getString(R.string.genre));
                            mainService.setQueueModified(false);
                            mainService.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.playing_this_genre), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            mainService.addToQueueNext(mainService.getSongIds(mainService.getGenreSongs(genreName)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            mainService.addToQueueLast(mainService.getSongIds(mainService.getGenreSongs(genreName)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddListToPlaylistMenu(mainService.getSongIdList(mainService.getGenreSongs(genreName)), tmpV);
                        } else if (item.getItemId() == R.id.rename) {
                            editGenreTags(genreName);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(mainService.getSongIdList(mainService.getGenreSongs(genreName)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(mainService.getSongIdList(mainService.getGenreSongs(genreName)));
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Playlist actions. The playlist's name is read from the ViewHolder three parents up, in its
     * album field.
     */
    public void openPlaylistMenu(View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_playlist, menu.getMenu());
            menu.show();
            final String playlistName = ((ViewHolder) ((View) v.getParent()
                    .getParent().getParent()).getTag()).album;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            // Empty playlists are caught before get(0) and before queueing or
                            // sharing, and are reported with a toast.
                            if (mainService.getPlaylistSongs(playlistName).size() == 0) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            mainService.playSong(mainService.getPlaylistSongs(playlistName).get(0).getId());
                            mainService.replaceQueue(mainService.getSongIds(mainService.getPlaylistSongs(playlistName)));
                            mainService.setQueueTitle(playlistName);
                            mainService.setQueueType(getString(R.string.playlist));
                            mainService.setQueueModified(false);
                            mainService.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.playing_this_playlist), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            if (mainService.getPlaylistSongs(playlistName).size() == 0) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            mainService.addToQueueNext(mainService.getSongIds(mainService.getPlaylistSongs(playlistName)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            if (mainService.getPlaylistSongs(playlistName).size() == 0) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            mainService.addToQueueLast(mainService.getSongIds(mainService.getPlaylistSongs(playlistName)));
                        } else if (item.getItemId() == R.id.share) {
                            if (mainService.getPlaylistSongs(playlistName).size() == 0) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            shareSongs(mainService.getSongIdList(mainService.getPlaylistSongs(playlistName)));
                        } else if (item.getItemId() == R.id.rename) {
                            renamePlaylist(playlistName);
                        } else if (item.getItemId() == R.id.delete) {
                            deletePlaylist(playlistName);
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Song actions for the row holding v; the ViewHolder is on v's direct parent.
     */
    public void openSongMenu(View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_song, menu.getMenu());
            menu.show();
            final long songId = ((ViewHolder) ((View) v.getParent()).getTag()).songId;
            final View tmpV = v;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playAllFrom(songId, getString(R.string.all_songs));
                        } else if (item.getItemId() == R.id.play_next) {
                            // play_next goes through addToFavorites, which calls the service's
                            // enqueueNext.
                            addToFavorites(songId);
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            enqueueSong(songId);
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddToPlaylistMenu(songId, tmpV);
                        } else if (item.getItemId() == R.id.set_ringtone) {
                            setRingtone(songId);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (item.getItemId() == R.id.details) {
                            showSongDetails(songId);
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSong(songId);
                        } else if (item.getItemId() == R.id.edit_tags) {
                            editSongTagsFromMenu(songId);
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Non-cancelable notice whose only button opens this app's system settings page. The result
     * returns to onActivityResult as code 1238.
     */
    public void showPermissionDialog() {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.layout_dialog_grant_media_permission, null);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg1, int val) {
                    openAppSettings();
                    dlg1.cancel();
                }
            });
            permissionDialog = alert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Plays the songs tab from its first entry and queues the whole list in display order. It also
     * sets repeat mode 0 before starting.
     */
    public void playAllButtonClicked(View v) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            mainService.setRepeatMode(0);
            mainService.playSong(songs.get(0).getId());
            mainService.replaceQueue(mainService.getSongIds(songs));
            mainService.setQueueTitle("");
            mainService.setQueueType(getString(R.string.all_songs));
            mainService.setQueueModified(false);
            mainService.setQueueSelected(false);
            Toast.makeText(getApplicationContext(),
                    getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }

    /**
     * The local flag and icon flip before the service call, so the next timer tick finds them
     * already matching the service and leaves the icon alone.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if (playing) {
                playing = false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                mainService.pause();
            } else {
                playing = true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                mainService.resume();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens a playlist's songs by name, read from the row's album field.
     */
    public void playlistClicked(View v) {
        try {
            String playlist = ((ViewHolder) v.getTag()).album;
            Intent intent = new Intent(getApplicationContext(), ActivityPlaylistSongs.class);
            intent.putExtra("playlist_name", playlist);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Goes to the previous song through the service.
     */
    public void prevButtonClicked(View v) {
        try {
            mainService.skipPrevious();
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the app's details page in system settings; 1238 lets onActivityResult re-check the
     * read permission on return.
     */
    public void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1238);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the play queue screen.
     */
    public void queueButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the service, then binds to it. A started service outlives the binding, which is why
     * onStop can unbind without stopping playback.
     */
    public void startMusicService() {
        serviceIntent = new Intent(getApplicationContext(), MainService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a background start must use startForegroundService, and the service must
            // then enter the foreground within the platform's time limit.
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        // The flag avoids a second bind while a connection is already held.
        if (!serviceBound) {
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Shows a non-cancelable waiting dialog, reloads the library from the service, rebuilds the
     * lists, then closes the dialog and shows a toast.
     */
    public void refreshButtonClicked(View v) {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout printLayout = (LinearLayout) li.inflate(R.layout.layout_refresh_waiting, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(printLayout);
            alert.setCancelable(false);
            final AlertDialog dialog = alert.show();
            Handler handler = new Handler();
            // The 100 ms delay lets the dialog draw before the reload runs, since the posted work
            // executes on the main thread.
            handler.postDelayed(new Runnable() {
                public void run() {
                    mainService.loadLibrary();
                    refreshLists();
                    dialog.cancel();
                    Toast.makeText(getApplicationContext(), getString(R.string.refresh_done), Toast.LENGTH_SHORT).show();
                }
            }, 100);
        } catch (Exception ex) {
        }
    }

    /**
     * Write access is requested only on API 23 to 29 and only when missing. The result comes back
     * with code 1235.
     */
    public void requestWritePermission() {
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 29
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1235);
        }
    }

    /**
     * Opens the search screen.
     */
    public void searchButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the settings screen. Theme changes made there are applied by applyThemeOnResume on
     * return.
     */
    public void settingsButtonClicked(View v){
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a random song from the songs tab and queues the whole list, then sets repeat mode 3.
     * Like playAllFrom, it only resumes when the picked song is already current.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            Random r = new Random();
            // nextInt(size) returns 0..size−1, so with 40 songs any index from 0 to 39 can be
            // picked. The empty check above keeps nextInt from receiving 0.
            long songId = songs.get(r.nextInt(songs.size())).getId();
            if (mainService.getCurrentSongId() == songId) {
                if (!mainService.isPlaying()) mainService.resume();
            } else {
                mainService.playSong(songId);
            }
            mainService.replaceQueue(allSongIds);
            mainService.setQueueTitle("");
            mainService.setQueueType(getString(R.string.all_songs));
            mainService.setQueueModified(false);
            mainService.setQueueSelected(false);
            mainService.setRepeatMode(3);
            Toast.makeText(getApplicationContext(),
                    getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }

    /**
     * A tap on a song row starts or resumes that song and makes the full songs list, in display
     * order, the queue.
     */
    public void songClicked(View v) {
        try {
            if (mainService.getCurrentSongId() == ((ViewHolder) v.getTag()).songId) {
                if (!mainService.isPlaying()) mainService.resume();
            } else {
                mainService.playSong(((ViewHolder) v.getTag()).songId);
            }
            mainService.replaceQueue(allSongIds);
            mainService.setQueueTitle("");
            mainService.setQueueType(getString(R.string.all_songs));
            mainService.setQueueModified(false);
            mainService.setQueueSelected(false);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the sort chooser for the current tab. The check on songs blocks sorting on every tab
     * when the library is empty; tab 0 has no branch.
     */
    public void sortButtonClicked(View v) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            if (viewPager.getCurrentItem() == 1) {
                showSortSongsDialog();
            } else if (viewPager.getCurrentItem() == 2) {
                showSortArtistsDialog();
            } else if (viewPager.getCurrentItem() == 3) {
                showSortFoldersDialog();
            } else if (viewPager.getCurrentItem() == 4) {
                showSortAlbumsDialog();
            } else if (viewPager.getCurrentItem() == 5) {
                showSortGenresDialog();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies the window background and night mode from the stored theme. When the theme differs
     * from the one the window was built with, it records the new value and recreates the activity.
     */
    public void applyThemeOnResume() {
        try {
            themeIndex = preferences.getInt("theme", 0);
            applyWindowTheme(this);
            // Theme 3 selects the non-night mode; every other theme value selects night mode.
            if (themeIndex == 3) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            // lastTheme6 is updated before recreate, so the rebuilt activity, which reads the same
            // preference in onCreate, does not loop.
            if (lastTheme6 != themeIndex) {
                lastTheme6 = themeIndex;
                recreate();
            }
        } catch (Exception e) {
        }
    }
}
