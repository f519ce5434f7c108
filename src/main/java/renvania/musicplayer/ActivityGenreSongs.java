/*
 * Shows the songs of one genre in two swipeable pages: a song list and an album grid built from
 * those same songs. A small player bar at the bottom tracks playback by polling every 200 ms. Data
 * comes from the bound MainService: onStart binds it, and onServiceConnected reads the genre
 * extras and calls reloadSongs. That is why the lists stay empty until binding finishes, and why
 * most actions quietly do nothing while the service field is still null. Popup menus and dialogs
 * lead to play, queue, playlist, share, tag editing and delete actions. On API level R and above,
 * deletion goes through a system delete request whose result comes back in onActivityResult. Below
 * R it uses a confirmation dialog and a background task.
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
 * The song list, album grid and id array are rebuilt together by reloadSongs. Most handlers below
 * read these cached lists, but some fetch the genre again from the service.
 */
public class ActivityGenreSongs extends ThemedActivity {

    /**
     * Stays null until onServiceConnected assigns it. Calls made before that throw inside the
     * surrounding try blocks and are dropped without any message.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Set true when the service connects. Set false after unbinding in onStop and in
     * onServiceDisconnected, so onStart binds again after each stop.
     */
    boolean serviceBound = false;
    /**
     * The playback state last shown on the play/pause icon. The timer redraws the icon only when
     * the service reports a different value, and playPauseButtonClicked uses it to choose between
     * pause and resume.
     */
    boolean isPlaying = false;
    /**
     * Starts at -1, so the first timer tick that sees a different id from the service fills in the
     * title, artist and cover art. isCurrentSong compares against it.
     */
    long currentSongId = -1;
    /**
     * Read from the "theme" preference. Values 0 to 7 pick an entry of wallpapers, -1 picks the
     * custom wallpaper file, and applyTheme treats 3 as the light theme.
     */
    int themeIndex = 0;
    /**
     * The theme index this instance was built with. When applyTheme finds the stored index is
     * different, it recreates the activity.
     */
    int lastTheme5 = 0;

    // background images selected by theme index
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2,
            R.drawable.z_bk_3, R.drawable.z_bk_4,
            R.drawable.z_bk_5, R.drawable.z_bk_6,
            R.drawable.z_bk_7, R.drawable.z_bk_8};

    /**
     * Scroll states captured at the start of reloadSongs and restored at its end, so swapping in
     * new adapters does not jump the list or grid back to the top.
     */
    Parcelable listState = null;
    Parcelable gridState = null;

    /**
     * Comes from the "genre_id" extra. In the code shown it is only passed on to the multi-select
     * screens.
     */
    long genreId = -1;
    /**
     * The key for service.getGenreSongs and the title given to the play queue. Each service
     * connection overwrites it with the "genre_name" extra, which is null when the intent lacks
     * that extra.
     */
    String genreName = "";
    boolean dataPending = false;

    /**
     * The polling timer. onDestroy cancels it, and a cancelled Timer cannot be scheduled again.
     */
    Timer timer;
    /**
     * Created on the main thread in onCreate, so runnables the timer posts through it run on the
     * UI thread, where views may be changed.
     */
    Handler handler;
    TimerTask timerTask;

    /**
     * The "my_settings" preferences. onCreate opens them, and applyTheme reads them again on every
     * resume.
     */
    SharedPreferences settings;

    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;

    TextView headerText;
    ImageView sortButton;
    ImageView shuffleButton;
    ImageView playButton;
    ImageView menuButton;
    ImageView settingsButton;

    TabLayout tabLayout;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    /**
     * Both views are inflated without a parent and given to the pager as pages 0 and 1. Every
     * getCurrentItem() == 0 test depends on that order.
     */
    ListView songListView;
    GridView albumGridView;
    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;

    /**
     * songs holds the genre in the service's current sort order. albums is derived from it.
     * songIds is a parallel array in the same order and becomes the play queue when a song is
     * started here.
     */
    ArrayList<Song> songs;
    ArrayList<Album> albums;
    long[] songIds;

    /**
     * All three adapters are replaced on each reloadSongs. The empty adapter stands in for
     * whichever of the two views has nothing to show.
     */
    SongListAdapter2 songAdapter;
    AlbumAdapter albumAdapter;
    EmptyListAdapter emptyAdapter;

    LayoutInflater inflater;

    // We will hold the IDs of the songs that we want to delete (while waiting for user confirm)
    // then at onActivityResult we will read this array for deleting songs
    ArrayList<Long> pendingDeleteIds;
    /**
     * Read only by the 1239 branch of onActivityResult, which sets it back to 0 afterwards.
     */
    long pendingDeleteId;

    /**
     * Saves the ids for onActivityResult and then asks the system for permission to delete each
     * song's MediaStore URI. Request code 1236 sends a confirmed result to the branch that reloads
     * the library and this screen. If the system screen cannot be launched, the exception is
     * swallowed and pendingDeleteIds stays filled until the next request replaces it.
     */
    private void requestMediaDelete(ArrayList<Long> songIds) {

        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(songIds);

        ArrayList<Uri> uriList = new ArrayList<>();
        for (int i = 0; i < songIds.size(); i++) {
            // The URI for each song is built by adding its numeric id to the external audio
            // collection URI, for example id 42 becomes that collection URI ending in /42.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i));
            uriList.add(uri);
        }

        // A view covering the whole list, so the request contains the same URIs in the same order
        // as songIds.
        List<Uri> deleteRequestUris = uriList.subList(0, uriList.size());
        
        // MediaStore.createDeleteRequest exists only from API level R. On older devices this
        // method does nothing, and deleteSongs never calls it there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), deleteRequestUris);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, 
                    null, 0, 0, 0);
            } catch (Exception e) { }
        }
    }
    
    /**
     * Deletes the whole genre. It fetches the genre songs from the service again instead of
     * reading the cached songs field, so the request reflects the service's current contents.
     */
    private void requestDeleteGenreSongs() {

        String thisGenreName = genreName;
        ArrayList<Song> thisSongs = service.getGenreSongs(thisGenreName);
        ArrayList<Long> songIds = service.getSongIdList(thisSongs);

        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(songIds);

        ArrayList<Uri> uriList = new ArrayList<>();
        for (int i = 0; i < songIds.size(); i++) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i));
            uriList.add(uri);
        }

        List<Uri> deleteRequestUris = uriList.subList(0, uriList.size());
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), deleteRequestUris);
            try {
                // Request code 1237 leads to the onActivityResult branch that finishes this
                // activity, because after a confirmed delete the genre has no songs to show.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1237, 
                    null, 0, 0, 0);
            } catch (Exception e) { }
        }
    }

    /**
     * The single-song version of requestMediaDelete. It uses the same request code 1236, so a
     * confirmed delete also reloads the library and refreshes this screen.
     */
    private void requestDeleteSong(long songId) {

        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.add(songId);

        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        List<Uri> deleteRequestUris = Collections.singletonList(uri);
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), deleteRequestUris);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, 
                    null, 0, 0, 0);
            } catch (Exception e) { }
        }
    }

    /**
     * Rebuilds everything shown on screen from the service. Each step sits in its own try block,
     * so a failure in one still lets the later steps run. If the service is not bound yet, songs
     * becomes an empty list, albums and songIds end up empty too, and both views show the empty
     * placeholder.
     */
    public void reloadSongs() {

        try {
            // The scroll state has to be saved before setAdapter, because installing a new adapter
            // resets the view's scroll position.
            listState = songListView.onSaveInstanceState();
            gridState = albumGridView.onSaveInstanceState();
        } catch (Exception e) { }

        try {
            // A new list is created before addAll, so if the service call throws, songs is left
            // empty instead of keeping stale entries from an earlier reload.
            songs = new ArrayList<>();
            songs.addAll(service.getGenreSongs(genreName));
        } catch (Exception e) { }

        // organize albums from loaded songs
        try {
            // Albums are deduplicated on album name plus artist, ignoring case, using
            // containsAlbum on the list being built. The first song of each album supplies the
            // album id. For example, songs tagged Blue/A, blue/A and Blue/B give two albums: Blue
            // by A and Blue by B.
            albums = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (!containsAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist())) {
                    Album album = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
                    albums.add(album);
                }
            }
            // sort albums by name
            Collections.sort(albums, new Comparator<Album>() {
                // Comparing upper-cased names makes the order ignore case. For example, "abba" and
                // "Beta" compare as "ABBA" and "BETA", so abba comes first. A plain compareTo
                // would put Beta first, because upper-case letters sort before lower-case ones.
                public int compareByName(Album album1, Album album2) {
                    String name1 = album1.getName().toUpperCase();
                    String name2 = album2.getName().toUpperCase();
                    return name1.compareTo(name2);
                }
                @Override public int compare(Album album1, Album album2) {
                    return compareByName(album1, album2);
                }
            });
        } catch (Exception e) { }

        try {
            // Same length and order as songs. playSong, songClicked and shuffleButtonClicked pass
            // this array to replaceQueue as the whole genre queue.
            songIds = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                songIds[i] = songs.get(i).getId();
            }
        } catch (Exception e) { }

        try {
            songAdapter = new SongListAdapter2(this, songs);
            albumAdapter = new AlbumAdapter(this, albums);

            // A one-item list holding an empty string, so an empty page shows a single placeholder
            // row instead of nothing.
            ArrayList<String> emptyList = new ArrayList<>(Collections.singleton(""));
            emptyAdapter = new EmptyListAdapter(this, emptyList);

            songListView.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
            albumGridView.setAdapter(albums.size() > 0 ? albumAdapter : emptyAdapter);
            // One column lets the placeholder cell span the full width. A real album grid uses two
            // columns.
            albumGridView.setNumColumns(albums.size() > 0 ? 2 : 1);
            
        } catch (Exception e) { }

        try {
            headerText.setText(getString(R.string.genre) + " : " + genreName);
        } catch (Exception e) { }

        // if the current page is songs
        if (viewPager.getCurrentItem() == 0) {
            // Applies the same toolbar rule as onPageSelected, so the buttons match whichever page
            // is showing when the reload runs.
            sortButton.setVisibility(ImageView.VISIBLE);
            shuffleButton.setVisibility(ImageView.VISIBLE);
            playButton.setVisibility(ImageView.VISIBLE);
            menuButton.setVisibility(ImageView.VISIBLE);
            settingsButton.setVisibility(ImageView.VISIBLE);

            findViewById(R.id.sort_margin).setVisibility(LinearLayout.VISIBLE);
            findViewById(R.id.shuffle_margin).setVisibility(LinearLayout.VISIBLE);
            findViewById(R.id.play_margin).setVisibility(LinearLayout.VISIBLE);
            findViewById(R.id.menu_margin).setVisibility(LinearLayout.VISIBLE);
        }
        else {
            sortButton.setVisibility(ImageView.GONE);
            shuffleButton.setVisibility(ImageView.GONE);
            playButton.setVisibility(ImageView.GONE);
            menuButton.setVisibility(ImageView.GONE);
            // The settings button stays visible on both pages. Only the song actions and their
            // spacers are hidden on the album page.
            settingsButton.setVisibility(ImageView.VISIBLE);

            findViewById(R.id.sort_margin).setVisibility(LinearLayout.GONE);
            findViewById(R.id.shuffle_margin).setVisibility(LinearLayout.GONE);
            findViewById(R.id.play_margin).setVisibility(LinearLayout.GONE);
            findViewById(R.id.menu_margin).setVisibility(LinearLayout.GONE);
        }

        try {
            // Restored only after the new adapters are in place, so the saved position applies to
            // the new rows.
            songListView.onRestoreInstanceState(listState);
            albumGridView.onRestoreInstanceState(gridState);
        } catch (Exception e) { }
    }

    /**
     * The index i is the position in service.getPlaylists(). openPlaylistChooserWholeList uses the
     * same value as the menu item id. The ids come from the cached songs list in its displayed
     * order.
     */
    public void addGenreToPlaylist(int i) {

        try {
            ArrayList<Long> songIds = new ArrayList<>();
            for (int j = 0; j < songs.size(); j++) {
                songIds.add(songs.get(j).getId());
            }
            service.addAllToPlaylist(service.getPlaylists().get(i).getPath(), songIds);
        } catch (Exception e) { }
    }

    /**
     * If the chosen song is already current, it resumes only when paused instead of restarting.
     * Either way the queue is then replaced with the whole genre from songIds, labelled with the
     * genre name and type, and marked as not modified and not selected.
     */
    public void playSong(long songId) {

        try {
            // if we want to play the current song, do not re-play
            if (service.getCurrentSongId() == songId) {
                if (!service.isPlaying()) {
                    service.resume();
                }
            } else {
                service.playSong(songId);
            }
            // The queue is replaced after playback starts, so the chosen song is playing while the
            // rest of the genre forms its queue.
            service.replaceQueue(songIds);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) { }
    }

    /**
     * playlistIndex is the menu item id assigned in showAddSongToPlaylistMenu, which is the
     * playlist's position in service.getPlaylists().
     */
    public void addSongToPlaylist(long songId, int playlistIndex) {

        try {
            String selectedPlaylist = service.getPlaylists().get(playlistIndex).getPath();
            service.addToPlaylist(selectedPlaylist, songId);
        } catch (Exception e) { }
    }

    /**
     * Builds a popup from the add-to-playlist menu resource, which has the make_playlist entry. It
     * then adds one item per playlist in group 1, with the playlist index as the item id and index
     * + 1 as the sort order. A click on make_playlist creates a new playlist holding the song. Any
     * other id is treated as a playlist index.
     */
    public void showAddSongToPlaylistMenu(long songId, View v) {

        try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            // create list of playlist names as submenu for popup menu
            try {
                // With an empty playlist list the loop adds nothing, and only the items from the
                // menu resource appear.
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popup.getMenu().add(
                            1,
                            i,    // playlist id
                            i+1,
                            getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(i).getPath()
                    );
                }
            } catch (Exception e) { }

            popup.show();
            // The listener is attached right after show(). That works because item clicks are
            // delivered later, on the UI thread.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistWithSong(songId);
                        }
                        // if chooses a playlist name
                        else {
                            addSongToPlaylist(songId, item.getItemId());
                        }
                    } catch (Exception e) { }
                    // Returning false means the click is not reported as consumed. The popup still
                    // closes after the item is chosen.
                    return false;
                }
            });

        } catch (Exception e) { }

    }

    /**
     * Paints the status and navigation bars, then picks the window background from themeIndex. For
     * example, 0 to 7 use wallpapers[0] to wallpapers[7], -1 uses the saved custom PNG, and any
     * other value such as 9 falls back to wallpapers[0].
     */
    public void applyWindowTheme(Activity activity) {

        try {
            Window window = activity.getWindow();

            // draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // These bar colors only take effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set,
            // which is why the flag is added first.
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if (themeIndex >= 0 && themeIndex < wallpapers.length) {
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            }
            else if (themeIndex == -1) {
                // The custom wallpaper is read from the app's internal files directory. If the
                // file does not exist, the window background is left as it was.
                File wallpaper = new File(getFilesDir().getPath()+"/music_player/custom_wallpaper_org.png");
                if (wallpaper.exists()) {
                    Bitmap wallpaperBitmap = BitmapFactory.decodeFile(wallpaper.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(wallpaperBitmap));
                }
            }
            // in case of undefined themeIndex value, just set first theme
            else {
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception e) { }
    }

    /**
     * Only stores the new order on the service. The visible list changes when the sort dialog's OK
     * button calls reloadSongs.
     */
    public void setSortOrder(String order) {
        try {
            service.setGenreSongSortOrder(order);
        } catch (Exception e) { }
    }

    /**
     * Opens the multi-select album screen. It passes the grid's first visible position and that
     * cell's top offset as tmp1 and tmp2 so the scroll position can be restored, and the
     * long-pressed album and artist as tmp3 and tmp4. An empty grid has no child at 0, so the call
     * throws and nothing opens.
     */
    public void startMultiSelectAlbums(String albumName, String artistName) {

        try {
            // save scroll position while coming back to current activity
            int index = albumGridView.getFirstVisiblePosition();
            int y = albumGridView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectGenreAlbums.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", albumName);
                intent.putExtra("tmp4", artistName);
                intent.putExtra("intent_extra", "genre_albums");
                intent.putExtra("genre_name", genreName);
                intent.putExtra("genre_id", genreId);
            } catch (Exception e) { }

            try {
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) { }

            startActivity(intent);
        } catch (Exception e) { }
    }

    /**
     * Asks for a playlist name and creates a playlist holding the given ids. The name is trimmed
     * first, so a name made only of spaces counts as empty: it shows a toast and creates nothing.
     */
    public void createPlaylist(ArrayList<Long> songIds) {

        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout newPlaylistLayout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText = (EditText) newPlaylistLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(newPlaylistLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog layout is built in this method, and the listener reads that
                    // EditText through the captured local.
                    String result = editText.getText().toString().trim();
                    if (!result.isEmpty()) {
                        service.createPlaylistWithSongs(songIds, result);
                    }
                    else {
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

        } catch (Exception e) { }
    }

    /**
     * Adds every given id to the playlist whose position in service.getPlaylists() equals
     * playlistIndex. That position is the menu item id set in showAddSongsToPlaylistMenu.
     */
    public void addSongsToPlaylist(ArrayList<Long> songIds, int playlistIndex) {

        try {
            String pickedPlaylistName = service.getPlaylists().get(playlistIndex).getPath();
            service.addAllToPlaylist(pickedPlaylistName, songIds);
        } catch (Exception e) { }
    }

    /**
     * Works like showAddSongToPlaylistMenu but for a list of ids. make_playlist goes to
     * createPlaylist, and any other item id is used as a playlist index.
     */
    public void showAddSongsToPlaylistMenu(ArrayList<Long> songIds, View v) {

        try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            // create list of playlist names as submenu for popup menu
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popup.getMenu().add(
                            1,
                            i,    // playlist id
                            i+1,
                            getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(i).getPath()
                    );
                }
            } catch (Exception e) { }

            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylist(songIds);
                        } else {
                            // if chooses a playlist name
                            addSongsToPlaylist(songIds, item.getItemId());
                        }
                    } catch (Exception e) { }
                    return false;
                }
            });

        } catch (Exception e) { }
    }

    /**
     * Opens the album's song screen using the values stored in the clicked cell's ViewHolder tag.
     * In album cells the tag's songId field carries the album id, which is forwarded as
     * "album_id".
     */
    public void albumClicked(View v) {

        try {
            long albumId = ((ViewHolder)v.getTag()).songId;
            String albumName = ((ViewHolder)v.getTag()).title;
            String artistName = ((ViewHolder)v.getTag()).artist;

            Intent intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            intent.putExtra("album_name", albumName);
            intent.putExtra("artist_name", artistName);
            intent.putExtra("album_id", albumId);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) { }

            startActivity(intent);
        } catch (Exception e) { }
    }

    /**
     * Plays the genre from its first song. The empty check uses the cached songs list, but the
     * song to play and the queue come from a fresh service query in the service's current order.
     * Repeat mode is set to 0 here, while shuffleButtonClicked sets 3.
     */
    public void playAllSongs() {

        try {
            if(songs.size() == 0){
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            String thisGenreName = genreName;
            service.setRepeatMode(0);
            // The first entry of the freshly queried list becomes the playing song, and the same
            // list becomes the queue on the next line.
            service.playSong(service.getGenreSongs(genreName).get(0).getId());  // playing first song of the list
            service.replaceQueue(service.getSongIds(service.getGenreSongs(genreName)));
            service.setQueueTitle(thisGenreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception e) { }
    }

    /**
     * Hands the song to the service's enqueueNext. Nothing on this screen changes as a result.
     */
    public void playSongNext(long songId) {

        try {
            service.enqueueNext(songId);
        }
        catch (Exception e) { }
    }

    /**
     * The song ids of the album are put on the service with setQueueSongs before the tag editor
     * opens. The intent carries only the "rename_album" edit type. An album with no songs shows
     * the empty-list toast instead of opening the editor.
     */
    public void renameAlbum(String albumName, String artistName) {

        try {
            ArrayList<Song> thisSongs = service.getAlbumSongs(albumName, artistName);

            ArrayList<Long> songIds = new ArrayList<>();
            songIds.addAll(service.getSongIdList(thisSongs));

            if (songIds.size() > 0) {
                service.setQueueSongs(songIds);

                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_album");

                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) { }

                startActivity(intent);
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) { }
    }

    public void shareSongs(ArrayList<Long> songIds) {

        try {
            ArrayList<Uri> files = new ArrayList<>();
            for (int i = 0; i < songIds.size(); i++) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i));
                files.add(uri);
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        } catch (Exception e) { }
    }

    /**
     * Closes this screen and returns to whatever activity is below it in the back stack.
     */
    public void backClicked(View v) {

        ActivityGenreSongs.this.finish();
    }

    /**
     * Tapping the bottom player bar opens the full player screen.
     */
    public void bottomClicked(View v) {

        openPlayer();
    }

    /**
     * Uses the cached list only for the empty check. The ids sent to the service come from a fresh
     * genre query.
     */
    public void playAllNext() {

        try {
            if(songs.size() == 0){
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            service.addToQueueNext(service.getSongIds(service.getGenreSongs(genreName)));
        }
        catch (Exception e) { }
    }

    public void queueSong(long songId) {

        try {
            service.enqueueLast(songId);
        }
        catch (Exception e) { }
    }

    /**
     * Same flow as renameAlbum, but opens ActivityEditTags3 with the "change_cover" edit type.
     */
    public void changeAlbumCover(String albumName, String artistName) {

        try {
            ArrayList<Song> thisSongs = service.getAlbumSongs(albumName, artistName);

            ArrayList<Long> songIds = new ArrayList<>();
            songIds.addAll(service.getSongIdList(thisSongs));

            if (songIds.size() > 0) {
                service.setQueueSongs(songIds);

                Intent intent = new Intent(this, ActivityEditTags3.class);
                intent.putExtra("edit_type", "change_cover");

                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) { }

                startActivity(intent);
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) { }
    }

    /**
     * Picks the delete path by API level. R and above use a system delete request, with the result
     * in onActivityResult. Older versions show a confirmation dialog and then run the background
     * delete task.
     */
    public void deleteSongs(ArrayList<Long> songIds) {

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                requestMediaDelete(songIds);
            }
            else {
                confirmDeleteSongs(songIds);
            }
        } catch (Exception e) { }
    }

    /**
     * Adds the whole genre after the existing queue, using a fresh service query for the ids.
     */
    public void queueAllSongs() {

        try {
            if(songs.size() == 0){
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            service.addToQueueLast(service.getSongIds(service.getGenreSongs(genreName)));
        }
        catch (Exception e) { }
    }

    /**
     * Wraps the single id in a list and asks for a name like createPlaylist. After a playlist is
     * created, reloadSongs refreshes this screen.
     */
    public void createPlaylistWithSong(long songId) {

        try {
            ArrayList<Long> songIds = new ArrayList<>();
            songIds.add(songId);

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout newPlaylistLayout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText = (EditText) newPlaylistLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(newPlaylistLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String result = editText.getText().toString().trim();
                    if (!result.isEmpty()) {
                        service.createPlaylistWithSongs(songIds, result);
                        reloadSongs();
                    }
                    else {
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

        } catch (Exception e) { }
    }

    /**
     * Only OK goes on to deleteSongList. Cancel just closes the dialog. The ids are fixed when the
     * dialog is built.
     */
    public void confirmDeleteSongs(final ArrayList<Long> songIds) {

        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Setting Dialog Title
            alertDialog.setTitle(getResources().getString(R.string.delete));
            // Setting Positive Button
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    deleteSongList(songIds);
                }
            });
            // Setting Negative Button
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Showing Alert Message
            alertDialog.show();

        } catch (Exception e) { }
    }

    /**
     * Scans the albums list for the same album name and artist, ignoring case. It returns false
     * when no album matches and when the scan throws, for example while albums is still null.
     */
    public boolean containsAlbum(String albumName, String artistName) {

        try {
            for (int i = 0; i < albums.size(); i++) {
                // Both name and artist must match. "Blue" by A and "Blue" by B stay separate
                // albums.
                if (albums.get(i).getName().equalsIgnoreCase(albumName) && albums.get(i).getArtist().equalsIgnoreCase(artistName)){
                    return true;
                }
            }
        } catch (Exception e) { }

        return false;
    }

    /**
     * The view argument is ignored, and deleteAllSongs passes null. The ids are captured when the
     * dialog is built, so a confirm later deletes exactly the songs the genre held at that moment.
     */
    public void deleteWholeList(View v) {

        try {
            ArrayList<Long> songIds = service.getSongIdList(service.getGenreSongs(genreName));

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Setting Dialog Title
            alertDialog.setTitle(getResources().getString(R.string.delete));
            // Setting Positive Button
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    deleteGenreSongList(songIds);
                }
            });
            // Setting Negative Button
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Showing Alert Message
            alertDialog.show();

        } catch (Exception e) { }
    }

    /**
     * Collects the cached genre song ids in list order, asks for a name, and creates the playlist.
     * After that, reloadSongs refreshes the screen.
     */
    public void createPlaylistWithAllSongs() {

        try {
            ArrayList<Long> songIds = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                songIds.add(songs.get(i).getId());
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout newPlaylistLayout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText = (EditText) newPlaylistLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(newPlaylistLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String result = editText.getText().toString().trim();
                    if (!result.isEmpty()) {
                        service.createPlaylistWithSongs(songIds, result);
                        reloadSongs();
                    }
                    else {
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
        } catch (Exception e) { }
    }

    /**
     * Setting the default ringtone needs the WRITE_SETTINGS grant. When it is present, the song's
     * content URI becomes the default ringtone. Otherwise a long toast explains the need and the
     * system screen for granting it opens.
     */
    public void setAsRingtone(long songId) {

        try {
            // request WRITE_SETTINGS permission for Android Marshmallow and higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // check if WRITE_SETTINGS permission is already provided
                if (Settings.System.canWrite(this)) {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
                }
                // request WRITE_SETTINGS permission if we do not have this permission yet
                else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The "package:" data URI limits the settings screen to this app's own entry.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        }
        catch (Exception e) { }
    }

    // deletes the given songs on a background thread while a waiting dialog is shown
    public void deleteSongList(final ArrayList<Long> songIds) {

        // The waiting dialog cannot be cancelled and is handed to the task together with a
        // handler.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityGenreSongs.this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityGenreSongs.this);
        builder.setView(layout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();

        final ArrayList<Uri> contentUris = new ArrayList<>();
        final ArrayList<String> songPaths = new ArrayList<>();
        // Each path and URI is built in the same order as songIds, so index i of all three lists
        // refers to the same song.
        for (int i = 0; i < songIds.size(); i++) {
            String songPath = service.findSong(songIds.get(i)).getPath();
            songPaths.add(songPath);
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i));
            contentUris.add(uri);
        }

        // A Handler created here is bound to the main thread's looper, so work the task posts
        // through it runs on the UI thread.
        final Handler handler = new Handler();
        new ActivityGenreSongsDeleteSongsTask(this, this, songIds, contentUris, songPaths, "null", songPaths, handler, dialog).start();
    }

    /**
     * Shares the whole genre. The cached list decides the empty-case toast, but the URIs come from
     * a fresh service query.
     */
    public void shareAllSongs() {

        try {
            if(songs.size() == 0){
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            ArrayList<Long> songIds = service.getSongIdList(service.getGenreSongs(genreName));

            ArrayList<Uri> files = new ArrayList<>();
            for (int i = 0; i < songIds.size(); i++) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i));
                files.add(uri);
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));

        } catch (Exception e) { }
    }

    public void shareSong(long songId) {

        try {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
        } catch (Exception e) { }
    }

    /**
     * The whole-genre version of deleteSongList. It builds the same waiting dialog and parallel
     * lists, but starts ActivityGenreSongsDeleteAllTask.
     */
    public void deleteGenreSongList(final ArrayList<Long> songIds) {

        LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityGenreSongs.this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityGenreSongs.this);
        builder.setView(layout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();

        final ArrayList<Uri> contentUris = new ArrayList<>();
        final ArrayList<String> songPaths = new ArrayList<>();
        for (int i = 0; i < songIds.size(); i++) {
            String songPath = service.findSong(songIds.get(i)).getPath();
            songPaths.add(songPath);
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i));
            contentUris.add(uri);
        }

        final Handler handler = new Handler();
        new ActivityGenreSongsDeleteAllTask(this, this, songIds, contentUris, songPaths, "null", songPaths, handler, dialog).start();
    }

    /**
     * Deletes every song of the genre. API level R and above go to requestDeleteGenreSongs, whose
     * confirmed result finishes the activity. Older versions go to the confirmation dialog in
     * deleteWholeList.
     */
    public void deleteAllSongs() {

        try {
            if(songs.size() == 0){
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                requestDeleteGenreSongs();
            }
            else {
                deleteWholeList(null);
            }
        } catch (Exception e) { }
    }

    /**
     * Fills a details dialog from the service's record of the song. Nothing is shown when findSong
     * returns null.
     */
    public void showSongDetails(long songId) {

        try {
            Song song = service.findSong(songId);
            if (song != null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_details, null);

                TextView name = (TextView) layout.findViewById(R.id.name);
                TextView album = (TextView) layout.findViewById(R.id.album);
                TextView artist = (TextView) layout.findViewById(R.id.artist);
                TextView dur = (TextView) layout.findViewById(R.id.dur);
                TextView path = (TextView) layout.findViewById(R.id.file_path);
                TextView size = (TextView) layout.findViewById(R.id.size);

                // Holds milliseconds, as the MILLISECONDS conversions below show.
                long seconds = (song.getDuration());
                // For example, 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5
                // seconds, shown as "01:02:05".
                String timeTemp = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(seconds),
                        TimeUnit.MILLISECONDS.toMinutes(seconds) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(seconds) % TimeUnit.MINUTES.toSeconds(1));

                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                dur.setText(timeTemp);
                path.setText(song.getPath());
                // Divides the byte count by 1,048,576 to get megabytes. For example, 5,242,880
                // bytes shows as "5.0". File.length() returns 0 for a missing file, which shows as
                // "0.0".
                float megaBytes = (float) (((long) new File(song.getPath()).length()) / 1048576.0f);
                size.setText(String.format(Locale.getDefault(), "%.1f", megaBytes) + " " + getString(R.string.megabytes_short));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.show();
            }
        } catch (Exception e) { }
    }

    /**
     * Checks the radio button for the current order first and only then attaches the listener, so
     * the initial check does not write the order back. Later changes are stored at once. The
     * dialog cannot be cancelled, so it can only close through OK, which reloads the list in the
     * new order.
     */
    public void showSortDialog() {

        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.chooser_sort_genre_songs, null);

            RadioGroup sortMenu = (RadioGroup) layout.findViewById(R.id.sort_genre_songs_chooser);
            String order = service.getGenreSongSortOrder();
            View radioButton;
            if (order.equalsIgnoreCase("name")) {
                // The name, date, album and artist buttons are taken from child positions 0, 2, 4
                // and 6 of the group. An order string that matches none of them leaves every
                // button unchecked.
                radioButton = sortMenu.getChildAt(0);
                ((RadioButton) radioButton).setChecked(true);
            }
            else if (order.equalsIgnoreCase("date")) {
                radioButton = sortMenu.getChildAt(2);
                ((RadioButton) radioButton).setChecked(true);
            }
            else if (order.equalsIgnoreCase("album")) {
                radioButton = sortMenu.getChildAt(4);
                ((RadioButton) radioButton).setChecked(true);
            }
            else if (order.equalsIgnoreCase("artist")) {
                radioButton = sortMenu.getChildAt(6);
                ((RadioButton) radioButton).setChecked(true);
            }

            sortMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkedId is the RadioButton selected
                    if (checkedId == R.id.name) {
                        setSortOrder("name");
                    }
                    else if (checkedId == R.id.date) {
                        setSortOrder("date");
                    }
                    else if (checkedId == R.id.album) {
                        setSortOrder("album");
                    }
                    else if (checkedId == R.id.artist) {
                        setSortOrder("artist");
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityGenreSongs.this);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    reloadSongs();
                }
            });
            builder.show();

        } catch (Exception e) { }
    }

    /**
     * Same split by API level as deleteSongs, for one song.
     */
    public void deleteSong(long songId) {

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                requestDeleteSong(songId);
            }
            else {
                confirmDeleteSong(songId);
            }
        } catch (Exception e) { }
    }

    /**
     * Opens the full player, bringing an existing instance to the front instead of creating
     * another.
     */
    public void openPlayer() {

        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) { }

            startActivity(intent);
        } catch (Exception e) { }
    }

    /**
     * Only OK goes on to performDeleteSong. Cancel just closes the dialog.
     */
    public void confirmDeleteSong(final long songId) {

        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Setting Dialog Title
            alertDialog.setTitle(getResources().getString(R.string.delete_song));
            // Setting Positive Button
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    performDeleteSong(songId);
                }
            });
            // Setting Negative Button
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Showing Alert Message
            alertDialog.show();

        } catch (Exception e) { }
    }

    /**
     * Runs on every resume. It re-reads the stored theme, repaints the window, and sets night
     * mode: light only for index 3, dark for everything else. For example, an activity created
     * with theme 2 that resumes after the setting changed to 3 stores 3 and calls recreate(). The
     * new instance's onCreate reads 3 again, so it does not recreate a second time.
     */
    public void applyTheme() {

        try {

            themeIndex = settings.getInt("theme", 0);

            // set status bar and navigation bar colors
            applyWindowTheme(ActivityGenreSongs.this);

            if (themeIndex == 3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // we need to restart activity for applying light / dark theme
            if (lastTheme5 != themeIndex) {
                lastTheme5 = themeIndex;
                recreate();
            }

        } catch (Exception e) { }
    }

    /**
     * Runs the single-song delete task behind a waiting dialog that cannot be cancelled. It passes
     * the song's content URI, file path and id, plus a handler bound to the main thread.
     */
    public void performDeleteSong(long songId) {

        LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityGenreSongs.this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityGenreSongs.this);
        builder.setView(layout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();

        // findSong is called on the main thread before the task starts, so the path is already
        // known when the task begins.
        String songPath = service.findSong(songId).getPath();
        Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

        final Handler handler = new Handler();
        new ActivityGenreSongsDeleteSongTask(this, this, contentUri, songPath, "null", handler, dialog, songId).start();
    }

    /**
     * Delegates to openEditTags. The extra try here adds nothing, since openEditTags already
     * catches its own exceptions.
     */
    public void editSongTags(long songId) {

        try {
            openEditTags(songId);
        } catch (Exception e) { }
    }

    /**
     * The tag editor gets the song through the "sent_song_id" extra.
     */
    public void openEditTags(long songId) {

        try {
            Intent intent = new Intent(this, ActivityEditTags.class);
            intent.putExtra("sent_song_id", songId);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) { }

            startActivity(intent);
        } catch (Exception e) { }
    }

    /**
     * The song-list version of startMultiSelectAlbums. It passes the first visible row and its top
     * offset as tmp1 and tmp2, the long-pressed song as tmp3, and "genre_songs" as intent_extra,
     * along with the genre name and id.
     */
    public void openMultiSelectSongs(long tempSongId) {

        try {
            // save scroll position while coming back to current activity
            int index = songListView.getFirstVisiblePosition();
            int y = songListView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectGenreSongs.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", tempSongId);
                intent.putExtra("intent_extra", "genre_songs");
                intent.putExtra("genre_name", genreName);
                intent.putExtra("genre_id", genreId);
            } catch (Exception e) { }

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) { }

            startActivity(intent);
        }
        catch (Exception e) { }
    }

    public void menuButtonClicked(View v) {

        try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_genre_songs, popup.getMenu());

            // remove sort option while the songs page is showing
            if (viewPager.getCurrentItem() == 0) {
                popup.getMenu().removeItem(R.id.sort);
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Each entry calls the matching whole-genre method. Those methods check
                        // for an empty genre themselves.
                        if( item.getItemId() == R.id.play ) {
                            playAllSongs();
                        }
                        else if( item.getItemId() == R.id.play_next ) {
                            playAllNext();
                        }
                        else if( item.getItemId() == R.id.add_to_queue ) {
                            queueAllSongs();
                        }
                        else if( item.getItemId() == R.id.add_to_playlist ) {
                            // The same button view is passed on, so the playlist chooser popup
                            // anchors where this menu was.
                            openPlaylistChooserWholeList(v);
                        }
                        else if( item.getItemId() == R.id.share ) {
                            shareAllSongs();
                        }
                        else if( item.getItemId() == R.id.delete ) {
                            deleteAllSongs();
                        }
                    } catch (Exception e) { }
                    return false;
                }
            });

        } catch (Exception e) { }

    }

    /**
     * currentSongId is updated by the timer. The timer's notifyDataSetChanged redraws the rows
     * after it changes, so rows that consult this see the new song.
     */
    public boolean isCurrentSong(long songId) {
        return (songId == currentSongId);
    }

    public void nextButtonClicked(View v) {

        try {
            service.playNextSong();
        } catch (Exception e) { }
    }

    /**
     * Handles the system delete confirmations. Code 1236 covers a single song or a song list and
     * refreshes this screen. Code 1237 covers the whole genre and closes the screen. Code 1239
     * deletes pendingDeleteId itself. Results other than RESULT_OK match no branch, so
     * pendingDeleteIds keeps its contents until the next request replaces it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        try {
            if (requestCode == 1236 && resultCode == RESULT_OK) {
                // The library reloads before the screen does, so getGenreSongs in reloadSongs no
                // longer returns the deleted songs.
                service.loadLibrary();
                // Removes the deleted ids from the play queue so playback does not reach files
                // that are gone.
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                reloadSongs();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            else if (requestCode == 1237 && resultCode == RESULT_OK) {
                service.loadLibrary();
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                // After the whole genre is deleted there is nothing left to list, so the activity
                // closes instead of reloading.
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            else if (requestCode == 1239 && resultCode == RESULT_OK) {
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingDeleteId);
                // In this branch the row is deleted through the ContentResolver here, after the
                // user has confirmed.
                getContentResolver().delete(contentUri, null, null);
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                service.loadLibrary();
                service.removeFromQueues(pendingDeleteId);
                pendingDeleteId = 0;
                reloadSongs();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { }
    }

    @Override
    public void onBackPressed() {
        ActivityGenreSongs.super.onBackPressed();
    }

    /**
     * Sets up the views, pager, listeners, settings and polling timer. No song data loads here,
     * because the service is bound only in onStart and the lists are filled in onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_songs);

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);
        sortButton = (ImageView) findViewById(R.id.sort_button);
        shuffleButton = (ImageView) findViewById(R.id.shuffle_button);
        playButton = (ImageView) findViewById(R.id.play_button);
        menuButton = (ImageView) findViewById(R.id.menu_button);
        settingsButton = (ImageView) findViewById(R.id.settings_button);

        inflater = LayoutInflater.from(this);
        songListView = (ListView) inflater.inflate(R.layout.listview, null);
        albumGridView = (GridView) inflater.inflate(R.layout.gridview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Two pages with their titles and views. Index 0 is songs and index 1 is albums.
        pagerAdapter = new TabPagerAdapter(
                2,
                new String [] {getString(R.string.songs), getString(R.string.albums)},
                new View [] {songListView, albumGridView}
        );
        viewPager.setAdapter(pagerAdapter);

        // Ties the tabs to the pager, so tapping a tab changes the page and swiping updates the
        // selected tab.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                try {
                    // if current page is “Songs”
                    if (position == 0) {
                        sortButton.setVisibility(ImageView.VISIBLE);
                        shuffleButton.setVisibility(ImageView.VISIBLE);
                        playButton.setVisibility(ImageView.VISIBLE);
                        menuButton.setVisibility(ImageView.VISIBLE);
                        settingsButton.setVisibility(ImageView.VISIBLE);

                        findViewById(R.id.sort_margin).setVisibility(LinearLayout.VISIBLE);
                        findViewById(R.id.shuffle_margin).setVisibility(LinearLayout.VISIBLE);
                        findViewById(R.id.play_margin).setVisibility(LinearLayout.VISIBLE);
                        findViewById(R.id.menu_margin).setVisibility(LinearLayout.VISIBLE);
                    }
                    else {
                        sortButton.setVisibility(ImageView.GONE);
                        shuffleButton.setVisibility(ImageView.GONE);
                        playButton.setVisibility(ImageView.GONE);
                        menuButton.setVisibility(ImageView.GONE);
                        settingsButton.setVisibility(ImageView.VISIBLE);

                        findViewById(R.id.sort_margin).setVisibility(LinearLayout.GONE);
                        findViewById(R.id.shuffle_margin).setVisibility(LinearLayout.GONE);
                        findViewById(R.id.play_margin).setVisibility(LinearLayout.GONE);
                        findViewById(R.id.menu_margin).setVisibility(LinearLayout.GONE);
                    }
                } catch (Exception e) { }
            }
        });

        try {
            // A limit of 2 keeps both pages attached, so neither view is torn down and loses its
            // scroll position while off screen.
            viewPager.setOffscreenPageLimit(2);
        } catch (Exception e) { }
        
        try {
            // LOADING MY SETTINGS FROM INTERNAL STORAGE
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);

            // lastTheme5 starts from the same stored value, so the first applyTheme call in
            // onResume does not recreate the activity.
            themeIndex = settings.getInt("theme", 0);
            lastTheme5 = themeIndex;
        } catch (Exception e) { }

        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);

        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int i, long id) {
                // With no songs, the list shows only the placeholder row, so the tag is not read.
                // Returning true consumes the long press, so no normal click follows it.
                if (songs.size() > 0) {
                    long songId = ((ViewHolder) v.getTag()).songId;
                    openMultiSelectSongs(songId);
                }
                return true;
            }
        });

        albumGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int i, long id) {
                // Same guard for the album grid. An empty grid holds only the placeholder cell.
                if (albums.size() > 0) {
                    String albumName = ((ViewHolder) v.getTag()).title;
                    String artistName = ((ViewHolder) v.getTag()).artist;
                    startMultiSelectAlbums(albumName, artistName);
                }
                return true;
            }
        });

        // this timer task will be executed in every 200ms
        timer = new Timer();
        // The TimerTask runs on the Timer's own background thread. Posting through this
        // main-thread handler moves each tick onto the UI thread, where views may be changed.
        handler = new Handler();
        timerTask = new TimerTask() {

            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The icon is set only when the playback state changes, not on every
                            // 200 ms tick.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                }
                                else {
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            }
                        } catch (Exception e) { }

                        try {
                            // Title, artist and cover art are refreshed only when the service
                            // reports a different current song.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());
                                // The cover art URI is the album art content URI with the
                                // service's album art id appended.
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 2 decodes at half the width and half the height, a
                                // quarter of the pixels, which is enough for the small thumbnail.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                Bitmap cover = null;
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    cover = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                    cover = null;
                                }
                                // When the stream cannot be opened or decoded, cover stays null
                                // and the bundled default cover is shown.
                                if (cover == null) {
                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                }
                                else {
                                    albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(cover, getApplicationContext()));
                                }
                                // Redraws the song rows so the row for the new current song can be
                                // marked.
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) { }

                    }
                });
            }
        };
        // The first tick runs 100 ms after scheduling, then every 200 ms after that.
        timer.schedule(timerTask, 100, 200);

    }

    @Override
    public void onDestroy() {
        try {
            // Stops the polling, so no more UI updates are posted once the activity is being
            // destroyed.
            timer.cancel();
        } catch (Exception e) { }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent i) {
        try {
            // With REORDER_TO_FRONT, an existing instance receives the new intent here. setIntent
            // makes later getIntent calls return it. onServiceConnected reads those extras on the
            // next bind, which follows onStart after the unbind in onStop.
            setIntent(i);
        } catch (Exception e) { }
        super.onNewIntent(i);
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
        // Applied before super.onResume, so a theme change triggers recreate() before the activity
        // finishes resuming.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // The service is started as well as bound, so it keeps running after onStop unbinds. From
        // API 26 it is started as a foreground service.
        super.onStart();

        try {
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            // serviceBound prevents a second bind when onStart runs while a connection is still
            // open.
            if (!serviceBound) {
                bindService(
                        serviceIntent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE
                );
            }
        }
        catch (Exception e) { }
    }

    /**
     * Every connection reads the genre from the current intent and reloads, so rebinding after a
     * stop picks up a new intent delivered through onNewIntent.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {

            try {
                // The binder is cast to the service's local binder type to get the service
                // instance.
                MainService.LocalBinder binder = (MainService.LocalBinder)iBinder;
                service = binder.getService();
                serviceBound = true;
            } catch (Exception e) { }

            try {
                // Missing extras give -1 for the id and null for the name.
                genreId = getIntent().getLongExtra("genre_id", -1);
                genreName = getIntent().getStringExtra("genre_name");
            } catch (Exception e) { }

            reloadSongs();

            try {
                if (songs.size() == 0) {
                    if (!dataPending) {

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                            }
                        }, 200);
                    }
                }
            }
            catch (Exception e) { }

            // these information are gathered from multi select activity which will be used by
            // grid view to determine the scroll position
            try {
                // A value of -1 means the extra is absent. Both positions must be present and
                // intent_extra must be non-null before any scroll is restored.
                int tmpIndex1 = getIntent().getIntExtra("tmp1", -1);
                int tmpIndex2 = getIntent().getIntExtra("tmp2", -1);
                String intentExtra = getIntent().getStringExtra("intent_extra");

                // remove them so that when we go back to this activity, they will not be used again
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("intent_extra");

                if (tmpIndex1 != -1 && tmpIndex2 != -1 && intentExtra != null) {
                    // "multiselect_genre_albums" scrolls the grid to the saved position only. Any
                    // other tag scrolls the list to the saved row and top offset. For example,
                    // tmp1 12 with tmp2 -30 puts row 12 thirty pixels above the list's top edge.
                    if (intentExtra.equalsIgnoreCase("multiselect_genre_albums")) {
                        albumGridView.setSelection(tmpIndex1);
                    }
                    else {
                        songListView.setSelectionFromTop(tmpIndex1, tmpIndex2);
                    }
                }
            }
            catch (Exception e) { }

        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the flag so the next onStart binds again.
            serviceBound = false;
        }
    };

    @Override
    public void onStop() {

        try {
            // Unbinding here pairs with the bind in onStart. The flag prevents a second unbind.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) { }

        super.onStop();
    }

    /**
     * v is the menu button inside an album cell. The cell view that carries the ViewHolder tag is
     * three parents up, so changing how deeply the button sits in the cell layout breaks this
     * lookup. Every menu entry queries the album's songs from the service again by name and
     * artist.
     */
    public void openAlbumMenu(View v) {

        try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_album, popup.getMenu());
            popup.show();
            String thisAlbumName = ((ViewHolder)((View)v.getParent().getParent().getParent()).getTag()).title;
            String thisArtistName = ((ViewHolder)((View)v.getParent().getParent().getParent()).getTag()).artist;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if( item.getItemId() == R.id.play ) {
                            // An album with no songs makes get(0) throw. The exception is caught,
                            // and the queue stays as it was.
                            service.playSong(service.getAlbumSongs(thisAlbumName, thisArtistName).get(0).getId());
                            service.replaceQueue(service.getSongIds(service.getAlbumSongs(thisAlbumName, thisArtistName)));
                            service.setQueueTitle(thisAlbumName);
                            service.setQueueType(getString(R.string.album));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();
                        }
                        else if( item.getItemId() == R.id.play_next ) {
                            service.addToQueueNext(service.getSongIds(service.getAlbumSongs(thisAlbumName, thisArtistName)));
                        }
                        else if( item.getItemId() == R.id.add_to_queue ) {
                            service.addToQueueLast(service.getSongIds(service.getAlbumSongs(thisAlbumName, thisArtistName)));
                        }
                        else if( item.getItemId() == R.id.add_to_playlist ) {
                            // The popup for choosing a playlist anchors to the same menu button.
                            showAddSongsToPlaylistMenu(service.getSongIdList(service.getAlbumSongs(thisAlbumName, thisArtistName)), v);
                        }
                        else if( item.getItemId() == R.id.rename ) {
                            renameAlbum(thisAlbumName, thisArtistName);
                        }
                        else if( item.getItemId() == R.id.change_cover ) {
                            changeAlbumCover(thisAlbumName, thisArtistName);
                        }
                        else if( item.getItemId() == R.id.share ) {
                            shareSongs(service.getSongIdList(service.getAlbumSongs(thisAlbumName, thisArtistName)));
                        }
                        else if( item.getItemId() == R.id.delete ) {
                            deleteSongs(service.getSongIdList(service.getAlbumSongs(thisAlbumName, thisArtistName)));
                        }
                    } catch (Exception e) { }
                    return false;
                }
            });
        } catch (Exception e) { }
    }

    /**
     * Offers to put the whole genre on a new or existing playlist. Playlist item ids are positions
     * in service.getPlaylists(). make_playlist goes to createPlaylistWithAllSongs, and any other
     * item goes to addGenreToPlaylist.
     */
    public void openPlaylistChooserWholeList(View v) {

        try {
            if(songs.size() == 0){
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            // create list of playlist names as submenu for popup menu
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popup.getMenu().add(
                            1,
                            i,    // playlist id
                            i+1,
                            getResources().getString(R.string.add_to) + " " + service.getPlaylists().get(i).getPath()
                    );
                }
            } catch (Exception e) { }

            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistWithAllSongs();
                        } else {
                            // if chooses a playlist name
                            addGenreToPlaylist(item.getItemId());
                        }
                    } catch (Exception e) { }
                    return false;
                }
            });

        } catch (Exception e) { }

    }

    /**
     * In song rows, the menu button's direct parent carries the ViewHolder tag. The song id is
     * read once, before any item can be clicked, and the listener uses that value.
     */
    public void openSongMenu(View v) {

        try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_song, popup.getMenu());
            popup.show();
            long songId = ((ViewHolder)((View)v.getParent()).getTag()).songId;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songId);
                        }
                        else if (item.getItemId() == R.id.play_next) {
                            playSongNext(songId);
                        }
                        else if (item.getItemId() == R.id.add_to_queue) {
                            queueSong(songId);
                        }
                        else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddSongToPlaylistMenu(songId, v);
                        }
                        else if (item.getItemId() == R.id.set_ringtone) {
                            setAsRingtone(songId);
                        }
                        else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        }
                        else if (item.getItemId() == R.id.details) {
                            showSongDetails(songId);
                        }
                        else if (item.getItemId() == R.id.delete) {
                            deleteSong(songId);
                        }
                        else if (item.getItemId() == R.id.edit_tags) {
                            editSongTags(songId);
                        }
                    } catch (Exception e) { }
                    return false;
                }
            });
        } catch (Exception e) { }
    }

    public void playAllButtonClicked(View v) {

        playAllSongs();
    }

    /**
     * The local state and icon are flipped before the service call. The next timer tick then finds
     * isPlaying equal to the service's state and leaves the icon alone.
     */
    public void playPauseButtonClicked(View v) {

        try {
            if (isPlaying) {
                isPlaying = false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();
            } else {
                isPlaying = true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        } catch (Exception e) { }
    }

    /**
     * Moves to the previous song through the service. The timer picks up the song change and
     * updates the player bar.
     */
    public void prevButtonClicked(View v) {

        try {
            service.skipPrevious();
        } catch (Exception e) { }
    }

    public void searchButtonClicked(View v) {

        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) { }

            startActivity(intent);
        } catch (Exception e) { }
    }

    public void settingsButtonClicked(View v) {

        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) { }

            startActivity(intent);
        } catch (Exception e) { }
    }

    /**
     * Starts from a random song of the cached list and queues the whole genre in list order. For
     * example, with 5 songs, nextInt(5) picks an index from 0 to 4. If that song is already
     * current, it only resumes when paused. Repeat mode 3 is set after the queue is replaced.
     */
    public void shuffleButtonClicked(View v) {

        try {
            if(songs.size() == 0){
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            Random random = new Random();
            long songId = songs.get(random.nextInt(songs.size())).getId();
    
            // if we want to play the current song, do not re-play
            if (service.getCurrentSongId() == songId) {
                if (!service.isPlaying()) {
                    service.resume();
                }
            } else {
                service.playSong(songId);
            }
            // The queue comes from songIds, which keeps list order, so the random choice affects
            // only the starting song.
            service.replaceQueue(songIds);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception e) { }
    }

    /**
     * Plays the tapped row's song, taking its id from the row's ViewHolder tag, and queues the
     * whole genre like playSong. A tap on the song already playing resumes it only when paused and
     * does not restart it.
     */
    public void songClicked(View v) {

        try {
            // if we want to play the current song, do not re-play
            if (service.getCurrentSongId() == ((ViewHolder)v.getTag()).songId) {
                if (!service.isPlaying()) {
                    service.resume();
                }
            } else {
                service.playSong(((ViewHolder)v.getTag()).songId);
            }
            service.replaceQueue(songIds);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) { }
    }

    /**
     * There is nothing to sort in an empty genre, so it shows a toast instead of the dialog.
     */
    public void sortButtonClicked(View v) {

        if(songs.size() == 0){
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            return;
        }

        showSortDialog();
    }

}
