/*
 * Runs the library search screen. It copies songs and genre lists from the bound MainService,
 * groups the songs into albums and artists, and filters all four lists against the text typed into
 * the SearchView, showing songs, albums and artists in a three-tab ViewPager. Typing only stores
 * the query and raises a flag; a 300 ms timer picks up the flag on the main thread and calls
 * updateResults, while a 200 ms timer copies the service's play state and current song into the
 * bottom bar. Almost every action goes through the service field, which is set in
 * onServiceConnected after onStart binds. Row menus send play, queue, playlist, share, rename,
 * tag, ringtone and delete actions to the service or to other activities. Deletes use a MediaStore
 * request on Android 11 and later, and a confirm dialog plus a background task on earlier
 * releases.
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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

/**
 * The activity keeps two copies of each list: the full library lists (all*), rebuilt by loadLists,
 * and the current matches (filtered*), rebuilt by updateResults. The ListViews and GridView always
 * show the filtered copies.
 */
public class ActivitySearch extends ThemedActivity {

    // UI Views
    SearchView searchView;
    /**
     * Used in onCreate to inflate the four detached list views that are later handed to the pager.
     */
    LayoutInflater inflater;

    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;

    ViewPager viewPager;
    TabLayout tabLayout;
    TabPagerAdapter pagerAdapter;

    ImageView playPauseButton;
    ImageView albumArt;
    TextView songNameView;
    TextView artistNameView;
    TextView headerText;

    // Adapters
    SongListAdapter2 songAdapter;
    AlbumAdapter albumAdapter;
    ArtistAdapter artistAdapter;
    GenreAdapter playlistAdapter;
    EmptyListAdapter emptyAdapter;

    // ListViews
    ListView songListView;
    GridView albumGridView;
    ListView artistListView;
    ListView playlistListView;

    // Delete handling
    long pendingDeleteId;
    /**
     * Holds the ids of the last MediaStore delete request until onActivityResult sees the result.
     * Each new request replaces it, and a confirmed result clears it after those ids are removed
     * from the queue.
     */
    ArrayList<Long> pendingDeleteIds;

    // State
    boolean serviceBound = false;
    /**
     * The play state last shown on the play/pause button. The UI timer compares it with
     * service.isPlaying() and changes the icon only when they differ; playPauseButtonClicked flips
     * it at once so the icon responds before the next tick.
     */
    boolean playing = false;
    /**
     * False only until the first onStart. It makes the search box expand once, and later restarts
     * just clear its focus.
     */
    boolean focusRequested = false;

    /**
     * Starts at -1, so the first UI tick refreshes the title, artist and art unless the service
     * also reports -1.
     */
    long currentSongId = -1;
    /**
     * Ids of filteredSongs in display order. playSong and songClicked pass this array to
     * replaceQueue, so the play queue follows the visible search results.
     */
    long[] songIds;

    /**
     * themeIndex is read from the "theme" preference. appliedTheme is the theme this instance was
     * built with; applyTheme recreates the activity when the two differ.
     */
    int themeIndex = 0;
    int appliedTheme = 0;

    // List states
    Parcelable songListState = null;
    /**
     * Scroll states saved just before updateResults swaps adapters and restored just after, so
     * refiltering does not jump each list back to the top.
     */
    Parcelable albumGridState = null;
    Parcelable artistListState = null;
    Parcelable playlistListState = null;

    // Timers
    Timer uiTimer;
    /**
     * Each Timer runs on its own background thread, and its task only posts a Runnable to a
     * Handler made in onCreate, so the view work happens on the main thread.
     */
    Handler uiHandler;
    TimerTask uiTask;
    Timer searchTimer;
    Handler searchHandler;
    TimerTask searchTask;

    // Data
    ArrayList<Song> allSongs;
    /**
     * Full library lists built by loadLists. The filter loops read them on every query change
     * without asking the service again.
     */
    ArrayList<Album> allAlbums;
    ArrayList<Artist> allArtists;
    ArrayList<Playlist> allPlaylists;

    /**
     * Matches for the current query. All four are empty while the query is empty.
     */
    ArrayList<Song> filteredSongs;
    ArrayList<Album> filteredAlbums;
    ArrayList<Artist> filteredArtists;
    ArrayList<Playlist> filteredPlaylists;

    // Query
    String query = "";
    /**
     * Set by the SearchView listener on each change or submit, and cleared by the search timer
     * when it runs updateResults. Many keystrokes inside one 300 ms period therefore lead to a
     * single refilter.
     */
    boolean queryChanged = false;

    // Service
    MainService service;
    Intent serviceIntent;

    // Preferences
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    // Wallpapers
    int[] wallpaperIds = {
        R.drawable.z_bk_1,
        R.drawable.z_bk_2,
        R.drawable.z_bk_3,
        R.drawable.z_bk_4,
        R.drawable.z_bk_5,
        R.drawable.z_bk_6,
        R.drawable.z_bk_7,
        R.drawable.z_bk_8
    };

    /**
     * Asks the system to delete several library songs. On Android 11 and later,
     * MediaStore.createDeleteRequest returns a PendingIntent for the system confirmation screen,
     * and its outcome arrives in onActivityResult with request code 1236. The ids are copied into
     * pendingDeleteIds first so that result handler knows what to remove from the queue.
     */
    private void requestDeleteSongList(ArrayList < Long > deleteIds) {
        pendingDeleteIds = new ArrayList < Long > ();
        pendingDeleteIds.addAll(deleteIds);
        ArrayList < Uri > uriIds = new ArrayList < Uri > ();
        // Each id becomes a content URI under the external audio collection; id 42, for example,
        // becomes that collection URI with "/42" appended.
        for (int x = 0; x < deleteIds.size(); x++) {
            uriIds.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, deleteIds.get(x)));
        }
        List < Uri > uriList = uriIds.subList(0, uriIds.size());
        // Below Android 11 this method starts nothing; deleteSongs only calls it on R or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent deleteIntent = MediaStore.createDeleteRequest(getContentResolver(), uriList);
            try {
                // If launching the sender throws, no screen appears and pendingDeleteIds keeps
                // these ids until the next request replaces them.
                startIntentSenderForResult(deleteIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {}
        }

    }

    /**
     * Single-song form of requestDeleteSongList. It uses the same request code 1236, so
     * onActivityResult treats both the same way.
     */
    private void requestDeleteSong(long mediaId) {
        pendingDeleteIds = new ArrayList < Long > ();
        pendingDeleteIds.add(mediaId);
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
        List < Uri > uriIds = Collections.singletonList(uri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent deleteIntent = MediaStore.createDeleteRequest(getContentResolver(), uriIds);
            try {
                startIntentSenderForResult(deleteIntent.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {}
        }

    }

    /**
     * Rebuilds every library list from the service, then refilters with the current query. The
     * service must be bound first; if it is null, allSongs stays as the new empty list because the
     * assignment happens before addAll throws, and the album and artist lists then come out empty
     * too. Each section has its own try, so a failure in one does not stop the rest.
     */
    public void loadLists() {

        try {
            allSongs = new ArrayList < Song > ();
            allSongs.addAll(service.getFilteredSongs());
            // Sorts songs by upper-cased title, so "apple" and "Apple" compare equal and both sort
            // before "Banana".
            Collections.sort(allSongs, new Comparator() {
                public int compareTitles(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
                public int compare(Object o1, Object o2) {
                    return compareTitles((Song) o1, (Song) o2);
                }
            });
        } catch (Exception e) {}

        // Groups songs into albums keyed by album name and artist, ignoring case, through
        // findAlbum's linear scan. Each song is matched against the albums built so far, so the
        // work grows with songs times albums.
        try {
            allAlbums = new ArrayList < Album > ();
            for (int x = 0; x < allSongs.size(); x++) {
                // findAlbum runs twice for a song whose album already exists: once to test it and
                // once to fetch it.
                if (findAlbum(allSongs.get(x).getAlbum(), allSongs.get(x).getArtist()) != null) {
                    findAlbum(allSongs.get(x).getAlbum(), allSongs.get(x).getArtist()).addSong(allSongs.get(x));
                } else {
                    // A new album takes its id, name and artist from the first song found for that
                    // pair, which is also the first in title order because allSongs is already
                    // sorted.
                    Album album = new Album(allSongs.get(x).getAlbumId(), allSongs.get(x).getAlbum(), allSongs.get(x).getArtist());
                    album.addSong(allSongs.get(x));
                    allAlbums.add(album);
                }
            }
            Collections.sort(allAlbums, new Comparator() {
                public int compareTitles(Album a, Album b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
                public int compare(Object o1, Object o2) {
                    return compareTitles((Album) o1, (Album) o2);
                }
            });
        } catch (Exception e) {}

        // Groups songs into artists by name alone, ignoring case. Two albums by the same artist
        // therefore land in one Artist.
        try {
            allArtists = new ArrayList < Artist > ();
            for (int x = 0; x < allSongs.size(); x++) {
                if (findArtist(allSongs.get(x).getArtist()) != null) {
                    findArtist(allSongs.get(x).getArtist()).addSong(allSongs.get(x));
                } else {
                    // An artist is built with the album id of its first song in title order.
                    Artist artist = new Artist(allSongs.get(x).getAlbumId(), allSongs.get(x).getArtist());
                    artist.addSong(allSongs.get(x));
                    allArtists.add(artist);
                }
            }
            Collections.sort(allArtists, new Comparator() {
                public int compareTitles(Artist a, Artist b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
                public int compare(Object o1, Object o2) {
                    return compareTitles((Artist) o1, (Artist) o2);
                }
            });
        } catch (Exception e) {}

        // The fourth list comes from the service's genre list, sorted by upper-cased name. Later
        // code shows it through GenreAdapter.
        try {
            allPlaylists = new ArrayList < Playlist > ();
            allPlaylists.addAll(service.getGenreList());
            Collections.sort(allPlaylists, new Comparator() {
                public int compareTitles(Playlist a, Playlist b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
                public int compare(Object o1, Object o2) {
                    return compareTitles((Playlist) o1, (Playlist) o2);
                }
            });
        } catch (Exception e) {}

        // Refilters at once so the visible results match the freshly loaded data without waiting
        // for a query change.
        updateResults(query);

    }

    /**
     * Plays a song from the search results and makes those results the queue. A different song
     * starts fresh; the same song resumes if paused and keeps playing if already playing. In every
     * case the queue becomes songIds, titled with the query text.
     */
    public void playSong(long songId) {
        try {
            if (service.getCurrentSongId() != songId) {
                service.playSong(songId);
            } else if (!service.isPlaying()) {
                service.resume();
            }
            service.replaceQueue(songIds);
            service.setQueueTitle(query);
            service.setQueueType(getString(R.string.search_results));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {}
    }

    /**
     * playlistIndex is a position in service.getPlaylists(), matching the item ids built in
     * showAddToPlaylistMenu. It reloads the lists afterwards so the new membership shows up.
     */
    public void addSongToPlaylist(long songId, int playlistIndex) {
        try {
            service.addToPlaylist(service.getPlaylists().get(playlistIndex).getPath(), songId);
            loadLists();
        } catch (Exception e) {}
    }

    /**
     * Builds a popup from menu_add_to_playlist, which supplies the make_playlist item, plus one
     * item per existing playlist. Each added item uses group 1, id x and order x+1, so the item id
     * equals the playlist's list position, and a click turns that id back into an index.
     */
    public void showAddToPlaylistMenu(long songId, View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            try {
                for (int x = 0; x < service.getPlaylists().size(); x++) {
                    // The label joins the "add to" text and the playlist path, for example "Add to
                    // :  <path>".
                    popupMenu.getMenu().add(1, x, x + 1, getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(x).getPath());
                }
            } catch (Exception e) {}
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistWithSong(songId);
                        } else {
                            // Any id other than make_playlist is read as a playlist index. This
                            // depends on service.getPlaylists() keeping the same order between
                            // showing the menu and the click.
                            addSongToPlaylist(songId, item.getItemId());
                        }
                    } catch (Exception e) {}
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Colours the status and navigation bars, then sets the window background from themeIndex.
     * Indexes 0 to 7 pick a bundled wallpaper. -1 loads custom_wallpaper_org.png from the app's
     * files directory and leaves the background unchanged if the file does not exist. Any other
     * value, such as 8 or 12, falls back to the first wallpaper.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            // Set status bar and bottom navbar color
            Window window = activity.getWindow();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set so the window paints the bar colours set on
            // the next two lines.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Set window background wallpaper
            int wallpaperResId;
            if (themeIndex >= 0 && themeIndex < wallpaperIds.length) {
                wallpaperResId = wallpaperIds[themeIndex];
                window.setBackgroundDrawableResource(wallpaperResId);
            } else if (themeIndex == -1) {
                File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                if (file.exists()) {
                    Bitmap background = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(background));
                }
            } else {
                wallpaperResId = wallpaperIds[0];
                window.setBackgroundDrawableResource(wallpaperResId);
            }
        } catch (Exception e) {}
    }

    /**
     * Rebuilds the four filtered lists from the full lists and swaps in new adapters. Matching
     * reads this.query, which the SearchView listener keeps current. A text matches either as a
     * plain lower-case substring or after both sides pass through normalizeText. For example,
     * query "sam" matches the title "Shaam", because normalizeText turns "shaam" into "sam".
     */
    public void updateResults(String query) {

        try {
            // Scroll states are saved before the adapters are replaced, because setAdapter resets
            // each list to its top.
            songListState = songListView.onSaveInstanceState();
            albumGridState = albumGridView.onSaveInstanceState();
            artistListState = artistListView.onSaveInstanceState();
            playlistListState = playlistListView.onSaveInstanceState();
        } catch (Exception e) {}

        filteredSongs = new ArrayList < Song > ();
        filteredAlbums = new ArrayList < Album > ();
        filteredArtists = new ArrayList < Artist > ();
        filteredPlaylists = new ArrayList < Playlist > ();

        // With an empty query no filter runs, so all four filtered lists stay empty.
        if (!this.query.isEmpty() && this.query.length() > 0) {
            try {
                // Filter songs
                for (int x = 0; x < allSongs.size(); x++) {
                    // A song is matched on its title first, then its album, then its artist, and
                    // lands in filteredSongs at most once through this chain.
                    if (allSongs.get(x).getTitle().toLowerCase().contains(this.query.toLowerCase()) || normalizeText(allSongs.get(x).getTitle().toLowerCase()).contains(normalizeText(this.query.toLowerCase()))) {
                        filteredSongs.add(allSongs.get(x));
                    } else if ((allSongs.get(x).getAlbum().toLowerCase().contains(this.query.toLowerCase()) || normalizeText(allSongs.get(x).getAlbum().toLowerCase()).contains(normalizeText(this.query.toLowerCase()))) && !isSongFiltered(allSongs.get(x).getId())) {
                        filteredSongs.add(allSongs.get(x));
                    } else if ((allSongs.get(x).getArtist().toLowerCase().contains(this.query.toLowerCase()) || normalizeText(allSongs.get(x).getArtist().toLowerCase()).contains(normalizeText(this.query.toLowerCase()))) && !isSongFiltered(allSongs.get(x).getId())) {
                        filteredSongs.add(allSongs.get(x));
                    }
                }
                // songIds mirrors filteredSongs position by position, so the queue built from it
                // plays in the order shown.
                songIds = new long[filteredSongs.size()];
                for (int x = 0; x < filteredSongs.size(); x++) {
                    songIds[x] = filteredSongs.get(x).getId();
                }
                // Filter albums
                for (int x = 0; x < allAlbums.size(); x++) {
                    // An album matches on its own name, or on its artist name when the same name
                    // and artist pair is not already in filteredAlbums.
                    if (allAlbums.get(x).getName().toLowerCase().contains(this.query.toLowerCase()) || normalizeText(allAlbums.get(x).getName().toLowerCase()).contains(normalizeText(this.query.toLowerCase()))) {
                        filteredAlbums.add(allAlbums.get(x));
                    } else if ((allAlbums.get(x).getArtist().toLowerCase().contains(this.query.toLowerCase()) || normalizeText(allAlbums.get(x).getArtist().toLowerCase()).contains(normalizeText(this.query.toLowerCase()))) && !containsAlbum(allAlbums.get(x).getName(), allAlbums.get(x).getArtist())) {
                        filteredAlbums.add(allAlbums.get(x));
                    }
                }
                // Filter artists
                for (int x = 0; x < allArtists.size(); x++) {
                    // Artists match on their name only.
                    if (allArtists.get(x).getName().toLowerCase().contains(this.query.toLowerCase()) || normalizeText(allArtists.get(x).getName().toLowerCase()).contains(normalizeText(this.query.toLowerCase()))) {
                        filteredArtists.add(allArtists.get(x));
                    }
                }
                // Filter playlists
                for (int x = 0; x < allPlaylists.size(); x++) {
                    // Genre entries match on their name only.
                    if (allPlaylists.get(x).getName().toLowerCase().contains(this.query.toLowerCase()) || normalizeText(allPlaylists.get(x).getName().toLowerCase()).contains(normalizeText(this.query.toLowerCase()))) {
                        filteredPlaylists.add(allPlaylists.get(x));
                    }
                }
            } catch (Exception e) {}
        }

        // Update adapters
        try {
            // New adapters are built on every call, even when the lists are empty.
            songAdapter = new SongListAdapter2(this, filteredSongs);
            albumAdapter = new AlbumAdapter(this, filteredAlbums);
            artistAdapter = new ArtistAdapter(this, filteredArtists);
            playlistAdapter = new GenreAdapter(this, filteredPlaylists);
            emptyAdapter = new EmptyListAdapter(this, new ArrayList < String > (Collections.singleton("")));
            // An empty query shows the real adapter over an empty list, which is a blank page. A
            // non-empty query with no matches shows emptyAdapter, whose single "" entry stands for
            // the no-results row.
            songListView.setAdapter(this.query.length() == 0 || filteredSongs.size() > 0 ? songAdapter : emptyAdapter);
            albumGridView.setAdapter(this.query.length() == 0 || filteredAlbums.size() > 0 ? albumAdapter : emptyAdapter);
            artistListView.setAdapter(this.query.length() == 0 || filteredArtists.size() > 0 ? artistAdapter : emptyAdapter);
            playlistListView.setAdapter(this.query.length() == 0 || filteredPlaylists.size() > 0 ? playlistAdapter : emptyAdapter);
            // Two columns when albums matched; otherwise one column, which is what the single
            // placeholder row gets.
            albumGridView.setNumColumns(filteredAlbums.size() > 0 ? 2 : 1);
        } catch (Exception e) {}

        // Restore scroll positions
        try {
            // Restores the positions saved above. If a list shrank, the list view handles a saved
            // position beyond its new length.
            songListView.onRestoreInstanceState(songListState);
            albumGridView.onRestoreInstanceState(albumGridState);
            artistListView.onRestoreInstanceState(artistListState);
            playlistListView.onRestoreInstanceState(playlistListState);
        } catch (Exception e) {}

    }

    /**
     * Opens the album multi-select screen and passes the first visible grid position ("tmp1"),
     * that row's pixel offset ("tmp2") and the long-pressed album's name and artist.
     * onServiceConnected reads tmp1, tmp2 and intent_extra back from an incoming intent to restore
     * the scroll position.
     */
    public void openMultiSelectAlbums(String albumName, String artistName) {
        try {
            int index = albumGridView.getFirstVisiblePosition();
            // getChildAt(0) is null when the grid has no rows; the resulting exception is caught
            // and no screen opens.
            int top = albumGridView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectSearchAlbums.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", albumName);
                intent.putExtra("tmp4", artistName);
                // intent_extra names the calling list, and search_query passes the current text.
                intent.putExtra("intent_extra", "search_albums");
                intent.putExtra("search_query", query);
            } catch (Exception e) {}
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Asks for a name and creates a playlist holding all the given songs. The name is trimmed, so
     * "  Mix  " becomes "Mix", and a blank or all-space name only shows a toast. Unlike
     * createPlaylistWithSong, it does not reload the lists afterwards.
     */
    public void createPlaylistDialog(ArrayList < Long > songIds) {
        try {
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) layoutInflaterAndroid.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(dialogLayout);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String playlistName = editText.getText().toString().trim();
                        if (!playlistName.isEmpty()) {
                            service.createPlaylistWithSongs(songIds, playlistName);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                        }
                        dialog.cancel();
                    }
                });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            alertDialogBuilder.show();
        } catch (Exception e) {}
    }

    /**
     * Adds every id to the playlist at playlistIndex in service.getPlaylists(). It is fed by the
     * item ids built in showAddListToPlaylistMenu.
     */
    public void addListToPlaylist(ArrayList < Long > songIds, int playlistIndex) {
        try {
            service.addAllToPlaylist(service.getPlaylists().get(playlistIndex).getPath(), songIds);
        } catch (Exception e) {}
    }

    /**
     * List form of showAddToPlaylistMenu. The item ids are again playlist positions, and
     * make_playlist opens createPlaylistDialog for the whole list.
     */
    public void showAddListToPlaylistMenu(final ArrayList < Long > songIds, View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            try {
                for (int x = 0; x < service.getPlaylists().size(); x++) {
                    popupMenu.getMenu().add(1, x, x + 1, getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(x).getPath());
                }
            } catch (Exception e) {}
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistDialog(songIds);
                        } else {
                            addListToPlaylist(songIds, item.getItemId());
                        }
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * The row's ViewHolder is reused for albums: its songId field carries the album id, and title
     * and artist carry the album name and artist. All three go to ActivityAlbumSongs.
     */
    public void albumClicked(final View view) {
        try {
            long albumId = ((ViewHolder) view.getTag()).songId;
            String albumName = ((ViewHolder) view.getTag()).title;
            String artistName = ((ViewHolder) view.getTag()).artist;
            Intent intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            intent.putExtra("album_name", albumName);
            intent.putExtra("artist_name", artistName);
            intent.putExtra("album_id", albumId);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Opens ActivityArtistSongs with just the artist name taken from the row's ViewHolder.
     */
    public void artistClicked(final View view) {
        try {
            String artistName = ((ViewHolder) view.getTag()).artist;
            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            intent.putExtra("artist_name", artistName);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Opens the full player, reusing an existing instance through REORDER_TO_FRONT. bottomClicked
     * calls it.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Inserts the song right after the current one through the service.
     */
    public void playNext(long songId) {
        try {
            service.enqueueNext(songId);
        } catch (Exception e) {}
    }

    /**
     * Artist form of openMultiSelectAlbums. It passes the list position, top offset and artist
     * name, and like that method opens nothing when the list has no visible rows.
     */
    public void openMultiSelectArtists(String artistName) {
        try {
            int index = artistListView.getFirstVisiblePosition();
            int top = artistListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectSearchArtists.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", artistName);
                intent.putExtra("intent_extra", "search_artists");
                intent.putExtra("search_query", query);
            } catch (Exception e) {}
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Gets the album's song ids from the service. If there are any, it stores them with
     * setQueueSongs and opens ActivityEditTags2 with edit_type "rename_album"; only edit_type goes
     * in the intent. An album with no songs shows the empty-list toast instead.
     */
    public void renameAlbum(String albumName, String artistName) {
        try {
            ArrayList < Long > mediaIds = new ArrayList < Long > ();
            mediaIds.addAll(service.getSongIdList(service.getAlbumSongs(albumName, artistName)));
            if (mediaIds.size() > 0) {
                service.setQueueSongs(mediaIds);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_album");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                } catch (Exception e) {}
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    public void shareSongs(ArrayList < Long > songIds) {
        try {
            ArrayList < Uri > uriIds = new ArrayList < Uri > ();
            for (int x = 0; x < songIds.size(); x++) {
                uriIds.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (long) songIds.get(x)));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriIds);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        } catch (Exception e) {}
    }

    /**
     * Finishes the screen. onStop and onDestroy still unbind the service and cancel the timers.
     */
    public void backClicked(View v) {
        finish();
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    /**
     * Re-reads the theme preference on each resume. Theme 3 selects light night mode and every
     * other index selects dark. When the stored index differs from appliedTheme, it records the
     * new value and recreates the activity. After recreation, onCreate sets appliedTheme to the
     * same index, so the next resume does not recreate again.
     */
    public void applyTheme() {
        try {
            themeIndex = prefs.getInt("theme", 0);
            applyWindowTheme(this);
            if (themeIndex == 3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        } catch (Exception e) {}
    }

    /**
     * Appends the song to the end of the service's queue.
     */
    public void addSongToQueue(long songId) {
        try {
            service.enqueueLast(songId);
        } catch (Exception e) {}
    }

    /**
     * Artist form of renameAlbum. It stores the artist's song ids with setQueueSongs and opens
     * ActivityEditTags2 with edit_type "rename_artist", or shows a toast when the artist has no
     * songs.
     */
    public void renameArtist(String artistName) {
        try {
            ArrayList < Long > mediaIds = new ArrayList < Long > ();
            mediaIds.addAll(service.getSongIdList(service.getArtistSongs(artistName)));
            if (mediaIds.size() > 0) {
                service.setQueueSongs(mediaIds);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_artist");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                } catch (Exception e) {}
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * Same flow as renameAlbum, but it opens ActivityEditTags3 with edit_type "change_cover".
     */
    public void changeAlbumCover(String albumName, String artistName) {
        try {
            ArrayList < Long > mediaIds = new ArrayList < Long > ();
            mediaIds.addAll(service.getSongIdList(service.getAlbumSongs(albumName, artistName)));
            if (mediaIds.size() > 0) {
                service.setQueueSongs(mediaIds);
                Intent intent = new Intent(this, ActivityEditTags3.class);
                intent.putExtra("edit_type", "change_cover");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                } catch (Exception e) {}
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * Picks the delete path by release. Android 11 and later use the MediaStore request; KitKat
     * through Android 10 show a confirm dialog and then delete in a background task. Older
     * releases do nothing.
     */
    public void deleteSongs(ArrayList < Long > songIds) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestDeleteSongList(songIds);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                confirmDeleteSongs(songIds);
            }
        } catch (Exception e) {}
    }

    /**
     * Linear, case-insensitive lookup in allArtists. It returns the first match or null, and
     * loadLists uses it to merge songs into an existing Artist.
     */
    public Artist findArtist(String artistName) {
        for (int i = 0; i < allArtists.size(); i++) {
            if (artistName.equalsIgnoreCase(allArtists.get(i).getName())) {
                return allArtists.get(i);
            }
        }
        return null;
    }


    /**
     * Dialog for the "new playlist" menu item. It wraps the one id in a list, creates the playlist
     * when the trimmed name is not empty, and then calls loadLists so the lists reflect the
     * change.
     */
    public void createPlaylistWithSong(long songId) {
        try {
            final ArrayList < Long > songIds = new ArrayList < Long > ();
            songIds.add(songId);
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) layoutInflaterAndroid.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(dialogLayout);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String playlistName = editText.getText().toString().trim();
                        if (!playlistName.isEmpty()) {
                            service.createPlaylistWithSongs(songIds, playlistName);
                            loadLists();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                        }
                        dialog.cancel();
                    }
                });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            alertDialogBuilder.show();
        } catch (Exception e) {}
    }

    /**
     * Confirmation before the older-release bulk delete. OK closes this dialog before
     * deleteSongsWaiting opens its own blocking one.
     */
    public void confirmDeleteSongs(final ArrayList < Long > songIds) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        deleteSongsWaiting(songIds);
                    }
                });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            builder.show();
        } catch (Exception e) {}
    }

    /**
     * Checks filteredAlbums, not allAlbums, for an exact name and artist match. updateResults uses
     * it while filteredAlbums is still being filled.
     */
    public boolean containsAlbum(String albumName, String artistName) {
        for (int i = 0; i < filteredAlbums.size(); i++) {
            if (filteredAlbums.get(i).getName().equals(albumName) && filteredAlbums.get(i).getArtist().equals(artistName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds spelling variants so loose queries still match, for example "kaun" becomes "kon" and
     * "phool" becomes "fuul". Callers lower-case the text first because every pattern is lower
     * case. Replacements run in this order, and each works left to right without overlap, so "aaa"
     * becomes "aa", not "a". Because the query passes through the same chain as each name, both
     * sides collapse the same way.
     */
    public String normalizeText(String text) {
        try {
            text = text.replace("-", " ");
            text = text.replace("_", " ");
            text = text.replace(".", " ");
            // Order matters here: "au" becomes "o" before the "oo" rule runs, so "aur" ends as
            // "or" and is never touched by "oo" becoming "u".
            text = text.replace("au", "o");
            text = text.replace("aa", "a");
            text = text.replace("ee", "i");
            text = text.replace("oo", "u");
            text = text.replace("ai", "e");
            text = text.replace("sh", "s");
            text = text.replace("q", "k");
            text = text.replace("gh", "g");
            text = text.replace("z", "j");
            text = text.replace("ph", "f");
            text = text.replace("chh", "ch");
            text = text.replace("kkh", "kh");
            text = text.replace("in'", "ing");
            // Trimming last removes the spaces left where leading or trailing "-", "_" or "." were
            // replaced.
            text = text.trim();
        } catch (Exception e) {}
        return text;
    }

    /**
     * Linear lookup of an album by name and artist, both compared ignoring case. It returns the
     * first match or null.
     */
    public Album findAlbum(String albumName, String artistName) {
        for (int i = 0; i < allAlbums.size(); i++) {
            if (albumName.equalsIgnoreCase(allAlbums.get(i).getName()) && artistName.equalsIgnoreCase(allAlbums.get(i).getArtist())) {
                return allAlbums.get(i);
            }
        }
        return null;
    }

    /**
     * Sets the song as the default ringtone. From Android 6 this needs the write-settings
     * permission; without it the method shows a toast and opens the system screen for this
     * package, and the user must choose the action again afterwards. Below Android 6 it does
     * nothing.
     */
    public void setRingtone(long mediaId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId));
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Older-release bulk delete. It shows a dialog that cannot be dismissed, gathers each song's
     * file path and content URI in matching order, and starts ActivitySearchDeleteSongsTask with
     * those lists, a Handler made on the main thread and the dialog.
     */
    public void deleteSongsWaiting(final ArrayList < Long > songIds) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        LinearLayout dialogLayout = (LinearLayout) layoutInflaterAndroid.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogLayout);
        // The dialog cannot be cancelled, so the user cannot leave it while the task runs.
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = alertDialogBuilder.show();

        final ArrayList < String > paths = new ArrayList < String > ();
        final ArrayList < Uri > uriIds = new ArrayList < Uri > ();

        for (int x = 0; x < songIds.size(); x++) {
            // Paths come from service.findSong for each id, in the same order as uriIds.
            paths.add(service.findSong(songIds.get(x)).getPath());
            uriIds.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (long) songIds.get(x)));
        }

        final Handler updater = new Handler();
        new ActivitySearchDeleteSongsTask(this, this, songIds, uriIds, paths, "null", paths, updater, alertDialog).start();
    }

    public void shareSong(long songId) {
        try {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception e) {}
    }

    /**
     * Shows title, album, artist, duration, file path and size for a song the service knows; an
     * unknown id shows nothing.
     */
    public void showSongDetails(long songId) {
        try {
            Song song = service.findSong(songId);
            if (song != null) {
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
                LinearLayout dialogLayout = (LinearLayout) layoutInflaterAndroid.inflate(R.layout.layout_dialog_details, null);
                TextView name = (TextView) dialogLayout.findViewById(R.id.name);
                TextView album = (TextView) dialogLayout.findViewById(R.id.album);
                TextView artist = (TextView) dialogLayout.findViewById(R.id.artist);
                TextView dur = (TextView) dialogLayout.findViewById(R.id.dur);
                TextView filePath = (TextView) dialogLayout.findViewById(R.id.file_path);
                TextView size = (TextView) dialogLayout.findViewById(R.id.size);
                long duration = song.getDuration();
                // Duration in milliseconds becomes HH:MM:SS. For 3,725,000 ms: hours 1, minutes 62
                // mod 60 = 2, seconds 3725 mod 60 = 5, giving "01:02:05".
                String durationString = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration),
                    TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1));
                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                dur.setText(durationString);
                filePath.setText(song.getPath());
                File f = new File(song.getPath());
                long fileSize = f.length();
                // Size in MiB with one decimal. For 5,242,880 bytes: 5,242,880 / 1,048,576 = 5.0.
                // A missing file has length 0 and shows "0.0".
                float sizeInMb = fileSize / (1024f * 1024f);
                size.setText(String.format(Locale.getDefault(), "%.1f", sizeInMb) + " " + getString(R.string.megabytes_short));
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(dialogLayout);
                alertDialogBuilder.show();
            }
        } catch (Exception e) {}
    }

    /**
     * The ViewHolder's songId field carries the genre id here, and its genre field the name. Both
     * go to ActivityGenreSongs.
     */
    public void genreClicked(final View view) {
        try {
            long genreId = ((ViewHolder) view.getTag()).songId;
            String genreName = ((ViewHolder) view.getTag()).genre;
            Intent intent = new Intent(getApplicationContext(), ActivityGenreSongs.class);
            intent.putExtra("genre_id", genreId);
            intent.putExtra("genre_name", genreName);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Single-song form of deleteSongs, with the same release split.
     */
    public void deleteSong(long songId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestDeleteSong(songId);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                confirmDeleteSong(songId);
            }
        } catch (Exception e) {}
    }

    /**
     * Confirmation before the older-release single delete. OK closes it before performDeleteSong
     * shows the waiting dialog.
     */
    public void confirmDeleteSong(final long songId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        performDeleteSong(songId);
                    }
                });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            builder.show();
        } catch (Exception e) {}
    }

    /**
     * Shows a dialog that cannot be cancelled, then starts ActivitySearchDeleteSongTask with the
     * song's content URI, its file path from the service, a main-thread Handler, the dialog and
     * the id.
     */
    public void performDeleteSong(final long songId) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        LinearLayout dialogLayout = (LinearLayout) layoutInflaterAndroid.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogLayout);
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = alertDialogBuilder.show();
        final String path = service.findSong(songId).getPath();
        final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        final Handler updater = new Handler();
        new ActivitySearchDeleteSongTask(this, this, uri, path, "null", updater, alertDialog, songId).start();
    }

    /**
     * Opens the tag editor only on KitKat and later; older releases do nothing.
     */
    public void editSongTags(long songId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                openEditTags(songId);
            }
        } catch (Exception e) {}
    }

    /**
     * Opens ActivityEditTags with the id as "sent_song_id".
     */
    public void openEditTags(long songId) {
        try {
            Intent intent = new Intent(this, ActivityEditTags.class);
            intent.putExtra("sent_song_id", songId);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Song form of openMultiSelectAlbums. It passes the list position, top offset and long-pressed
     * song id, and opens nothing when the list has no visible rows.
     */
    public void openMultiSelectSongs(long songId) {
        try {
            int index = songListView.getFirstVisiblePosition();
            int top = songListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectSearchSongs.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", songId);
                intent.putExtra("intent_extra", "search_songs");
                intent.putExtra("search_query", query);
            } catch (Exception e) {}
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }


    /**
     * True when the id equals the song last seen playing by the UI timer.
     */
    public boolean isCurrentSong(long songId) {
        return (songId == currentSongId);
    }

    /**
     * Skips to the next song through the service. The UI timer then updates the bar when the
     * current song id changes.
     */
    public void nextButtonClicked(View view) {
        try {
            service.playNextSong();
        } catch (Exception e) {}
    }

    /**
     * Linear scan of filteredSongs for the id. updateResults uses it to keep the album and artist
     * branches from adding a song twice.
     */
    public boolean isSongFiltered(long mediaId) {
        for (int i = 0; i < filteredSongs.size(); i++) {
            if (filteredSongs.get(i).getId() == mediaId) {
                return true;
            }
        }
        return false;
    }

    // ==================== Lifecycle Methods ====================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles MediaStore delete results. Only RESULT_OK is acted on; a cancelled request
        // leaves pendingDeleteIds as they were.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Delete request confirmed (Android 11+)
            if (requestCode == 1236 && resultCode == RESULT_OK) {
                // The library is reloaded before the queue is pruned and the lists are rebuilt, so
                // loadLists reads songs without the deleted files.
                service.loadLibrary();
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                loadLists();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }

            else if (requestCode == 1237 && resultCode == RESULT_OK) {
                // Same clean-up as 1236, but this result closes the activity instead of reloading
                // its lists.
                service.loadLibrary();
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }

            else if (requestCode == 1239 && resultCode == RESULT_OK) {
                // For this code the single id in pendingDeleteId is deleted through the content
                // resolver, then dropped from the queues and reset to 0.
                Uri delUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingDeleteId);
                this.getContentResolver().delete(delUri, null, null);
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                service.loadLibrary();
                service.removeFromQueues(pendingDeleteId);
                pendingDeleteId = 0;
                loadLists();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the views, reads the theme, wires the search box, builds the three-tab pager from
     * detached list views, sets long-press handlers and starts both timers. The timers only post
     * work, and that work reads the service, which is null until onServiceConnected. Exceptions
     * inside the posted Runnables are caught, so early ticks do nothing.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Initialize views
        searchView = (SearchView) findViewById(R.id.searchbox);
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Load preferences
        try {
            // Settings live in the private "my_settings" file. Setting appliedTheme to the stored
            // index here is what stops applyTheme from recreating again after a recreation.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            themeIndex = prefs.getInt("theme", 0);
            appliedTheme = themeIndex;
        } catch (Exception e) {}

        // Setup search view
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // The listener only records the text and raises queryChanged; the search timer
                // does the filtering, at most once per 300 ms period.
                ActivitySearch.this.query = query;
                queryChanged = true;
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                ActivitySearch.this.query = query;
                queryChanged = true;
                return false;
            }
        });

        // Initialize player UI views
        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        albumArt = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        headerText = (TextView) findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);

        // Initialize list views
        songListView = (ListView) inflater.inflate(R.layout.listview, null);
        albumGridView = (GridView) inflater.inflate(R.layout.gridview, null);
        artistListView = (ListView) inflater.inflate(R.layout.listview, null);
        playlistListView = (ListView) inflater.inflate(R.layout.listview, null);

        // Three tabs, with titles and page views given in matching order: songs, albums, artists.
        pagerAdapter = new TabPagerAdapter(3,
                new String[] {
                    getString(R.string.songs),
                    getString(R.string.albums),
                    getString(R.string.artists)
                },
                new View[] {
                    songListView,
                    albumGridView,
                    artistListView
                }
            );
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Empty page listener; tab switching needs no extra work here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
        try {
            // Keep all pages alive instead of recreating them when scrolled out of view
            viewPager.setOffscreenPageLimit(3);
        } catch (Exception e) {}

        // Long-pressing a row opens the matching multi-select screen. The size check stops the
        // no-results placeholder row, shown when the filtered list is empty, from starting it.
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (filteredSongs.size() > 0) {
                    openMultiSelectSongs(((ViewHolder) view.getTag()).songId);
                }
                return true;
            }
        });

        albumGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (filteredAlbums.size() > 0) {
                    openMultiSelectAlbums(((ViewHolder) view.getTag()).title, ((ViewHolder) view.getTag()).artist);
                }
                return true;
            }
        });

        artistListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (filteredArtists.size() > 0) {
                    openMultiSelectArtists(((ViewHolder) view.getTag()).artist);
                }
                return true;
            }
        });

        // Long presses on genre rows are consumed and do nothing.
        playlistListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });


        // Start search update timer
        searchTimer = new Timer();
        // Created on the main thread in onCreate, so every Runnable posted to it runs where views
        // can be touched.
        searchHandler = new Handler();
        searchTask = new TimerTask() {
            @Override
            public void run() {
                searchHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The flag is cleared before refiltering, so a change made while
                            // updateResults runs raises it again for the next tick.
                            if (queryChanged) {
                                queryChanged = false;
                                updateResults(query);
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        };
        // First run after 100 ms, then every 300 ms until onDestroy cancels it.
        searchTimer.schedule(searchTask, 100, 300);

        // Start UI update timer
        uiTimer = new Timer();
        // Same main-thread Handler arrangement as the search timer, used for the now-playing bar.
        uiHandler = new Handler();
        uiTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The button icon changes only when the service's play state differs
                            // from the cached one.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            }
                        } catch (Exception e) {}

                        try {
                            // Title, artist and art reload only when the current song changes, so
                            // a 200 ms tick usually does nothing.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());

                                // Load album art
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                Bitmap bitmap = null;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 2 halves each dimension, so 1000×1000 art decodes
                                // to 500×500, a quarter of the pixels.
                                options.inSampleSize = 2;
                                // The art URI appends the service's album art id to the MediaStore
                                // albumart collection.
                                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                try {
                                    InputStream in = res.openInputStream(albumArtUri);
                                    bitmap = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                    bitmap = null;
                                }
                                // A failed open or decode leaves bitmap null, which shows the
                                // bundled placeholder art instead.
                                if (bitmap == null) {
                                    albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArt.setImageDrawable(BitmapUtils.toRoundedDrawable(bitmap, getApplicationContext()));
                                }
                                // Redraws the song rows after currentSongId changes, which
                                // isCurrentSong reads.
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy.
        uiTimer.schedule(uiTask, 100, 200);

    }

    /**
     * Cancelling both timers stops their tasks from posting to this activity after it is
     * destroyed.
     */
    public void onDestroy() {
        try {
            uiTimer.cancel();
            searchTimer.cancel();
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * setIntent makes getIntent return the new intent, so the scroll extras ("tmp1", "tmp2",
     * "intent_extra") it carries are read in onServiceConnected.
     */
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception e) {}
        super.onNewIntent(intent);
    }

    public void onPause() {
        super.onPause();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The theme is checked before super.onResume, so a changed theme triggers recreate as early as
     * possible.
     */
    public void onResume() {
        applyTheme();
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the service so it outlives this binding, then binds unless already bound. A new
     * binding ends in onServiceConnected, which loads the lists.
     */
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From Android 8, startForegroundService is used so the service may run while the app
            // is in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {}
        try {
            // The first start expands the search box after a 100 ms delay so the user can type at
            // once; later starts clear its focus instead.
            if (!focusRequested) {
                focusRequested = true;
                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.onActionViewExpanded();
                    }
                }, 100);
            } else {
                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.clearFocus();
                    }
                }, 100);
            }
        } catch (Exception e) {}
    }

    /**
     * Unbinds once and marks the service as unbound, so the next onStart binds again and loadLists
     * runs on reconnect.
     */
    public void onStop() {
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {}
        super.onStop();
    }

    /**
     * Album row menu. The row's ViewHolder is three parents above the tapped view, so this depends
     * on the row layout's nesting. Play starts the album's first song and makes all its songs the
     * queue; other items queue, add to a playlist, rename, change cover, share or delete the
     * album's songs.
     */
    public void openAlbumMenu(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_album, popupMenu.getMenu());
            popupMenu.show();
            // Name and artist are read once, so the menu acts on the row that opened it.
            final View v = (View) view.getParent().getParent().getParent();
            final String albumName = ((ViewHolder) (v).getTag()).title;
            final String artistName = ((ViewHolder) (v).getTag()).artist;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            // An album with no songs throws on get(0); the exception is caught and
                            // nothing plays.
                            service.playSong(service.getAlbumSongs(albumName, artistName).get(0).getId());
                            service.replaceQueue(service.getSongIds(service.getAlbumSongs(albumName, artistName)));
                            service.setQueueTitle(albumName);
                            service.setQueueType(getString(R.string.album));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            service.addToQueueNext(service.getSongIds(service.getAlbumSongs(albumName, artistName)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            service.addToQueueLast(service.getSongIds(service.getAlbumSongs(albumName, artistName)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddListToPlaylistMenu(service.getSongIdList(service.getAlbumSongs(albumName, artistName)), view);
                        } else if (item.getItemId() == R.id.rename) {
                            renameAlbum(albumName, artistName);
                        } else if (item.getItemId() == R.id.change_cover) {
                            changeAlbumCover(albumName, artistName);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(service.getSongIdList(service.getAlbumSongs(albumName, artistName)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(service.getSongIdList(service.getAlbumSongs(albumName, artistName)));
                        }
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Artist row menu, with the same actions as the album menu except changing the cover. Here the
     * ViewHolder sits one parent above the tapped view.
     */
    public void openArtistMenu(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_artist, popupMenu.getMenu());
            popupMenu.show();
            final String artistName = ((ViewHolder) ((View) view.getParent()).getTag()).artist;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            // As with albums, an artist with no songs throws on get(0) and nothing
                            // plays.
                            service.playSong(service.getArtistSongs(artistName).get(0).getId());
                            service.replaceQueue(service.getSongIds(service.getArtistSongs(artistName)));
                            service.setQueueTitle(artistName);
                            service.setQueueType(getString(R.string.artist));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_artist), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            service.addToQueueNext(service.getSongIds(service.getArtistSongs(artistName)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            service.addToQueueLast(service.getSongIds(service.getArtistSongs(artistName)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddListToPlaylistMenu(service.getSongIdList(service.getArtistSongs(artistName)), view);
                        } else if (item.getItemId() == R.id.rename) {
                            renameArtist(artistName);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(service.getSongIdList(service.getArtistSongs(artistName)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(service.getSongIdList(service.getArtistSongs(artistName)));
                        }
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Song row menu. The id comes from the ViewHolder one parent up, and each item calls the
     * matching single-song helper in this class.
     */
    public void openSongMenu(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_song, popupMenu.getMenu());
            popupMenu.show();
            final long songId = ((ViewHolder) ((View) view.getParent()).getTag()).songId;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId);
                        } else if (item.getItemId() == R.id.play_next) {
                            playNext(songId);
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            addSongToQueue(songId);
                        } else if (item.getItemId() == R.id.add_to_playlist) {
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
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Links binding to data loading: when connected it stores the service, loads the lists and
     * restores any scroll position passed back in the intent.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; the service reference is left as it was.
            serviceBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
            } catch (Exception e) {}
            // Runs even if the cast above failed, in which case loadLists ends with empty lists.
            loadLists();
            try {
                int index = getIntent().getIntExtra("tmp1", -1);
                int top = getIntent().getIntExtra("tmp2", -1);
                String intentExtra = getIntent().getStringExtra("intent_extra");
                // The extras are removed after reading so a later reconnect does not jump back to
                // the same position.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("intent_extra");
                // Scroll is restored only when the position, the offset and the source list are
                // all present.
                if (index != -1 && top != -1 && intentExtra != null) {
                    if (intentExtra.equalsIgnoreCase("multiselect_search_albums")) {
                        // The grid restores only the position, without the pixel offset the lists
                        // use.
                        albumGridView.setSelection(index);
                    } else if (intentExtra.equalsIgnoreCase("multiselect_search_artists")) {
                        artistListView.setSelectionFromTop(index, top);
                    } else {
                        songListView.setSelectionFromTop(index, top);
                    }
                }
            } catch (Exception e) {}
        }
    };
    /**
     * Flips the cached state and icon at once, then tells the service; the UI timer later
     * reconciles with service.isPlaying().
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
        } catch (Exception e) {}
    }

    /**
     * Steps back through the service; the bar updates on the next UI tick that sees a new song id.
     */
    public void prevButtonClicked(View view) {
        try {
            service.skipPrevious();
        } catch (Exception e) {}
    }

    /**
     * Tapping a song row works like playSong with the id from the row's ViewHolder. Starting,
     * resuming or leaving playback as is depends on whether it is already the current song.
     */
    public void songClicked(View view) {
        try {
            if (service.getCurrentSongId() != ((ViewHolder) view.getTag()).songId) {
                service.playSong(((ViewHolder) view.getTag()).songId);
            } else if (!service.isPlaying()) {
                service.resume();
            }
            // The queue becomes every filtered result in displayed order, titled with the query
            // and typed as search results.
            service.replaceQueue(songIds);
            service.setQueueTitle(query);
            service.setQueueType(getString(R.string.search_results));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {}
    }
}
