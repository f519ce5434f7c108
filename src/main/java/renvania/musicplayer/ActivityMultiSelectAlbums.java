/*
 * Lets the user pick whole albums from a grid and then act on every song in them: play, shuffle,
 * queue, add to a playlist, merge tags, share or delete. onStart starts and binds MainService.
 * Each time the connection is made, loadAlbums groups the service's filtered songs into Album
 * objects, sorts them and rebuilds the grid, and optional intent extras scroll the grid and
 * preselect one album. Selection lives in two lists kept in step: selectedAlbums holds Album
 * objects and selectedIds holds the song ids of those albums. A timer polls the service every 200
 * ms to refresh the now-playing bar, and most actions end in returnToMain, which hands the scroll
 * position to ActivityMain and finishes.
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
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

/**
 * Nearly every method wraps its work in try/catch blocks that ignore exceptions, so a failed step,
 * such as a call made while service is still null, ends that block without any message to the
 * user.
 */
public class ActivityMultiSelectAlbums extends ThemedActivity {

    /**
     * Null until onServiceConnected runs, so service calls made before the first connection throw
     * and are swallowed by their catch blocks.
     */
    MainService service;
    Intent serviceIntent;

    /**
     * Guards bindService in onStart and unbindService in onStop, so each bind is matched by
     * exactly one unbind.
     */
    boolean serviceBound = false;


    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    TextView headerText;


    GridView gridView;


    LayoutInflater inflater;

    ArrayList<Album> albums;
    /**
     * Holds song ids, not album ids: every song of every selected album, grouped album by album in
     * selectedAlbums order.
     */
    ArrayList<Long> selectedIds;
    ArrayList<Album> selectedAlbums;
    ArrayList<Song> songs;

    /**
     * A copy of the selection taken when the system delete request starts, because the outcome
     * only arrives later in onActivityResult.
     */
    ArrayList<Long> pendingDeleteIds;
    AlbumAdapter adapter;

    /**
     * Grid scroll state saved before loadAlbums swaps in a new adapter and restored afterwards, so
     * a reload does not jump back to the top.
     */
    Parcelable gridState;

    SharedPreferences settings;

    /**
     * Set only by toggleSelectAll. It decides both the title of the first popup menu item and
     * whether the next toggle clears or selects everything.
     */
    boolean allSelected = false;

    /**
     * themeIndex 0 to 7 picks an entry in wallpapers and -1 means a custom image file. lastTheme8
     * keeps the value seen at the last applyTheme so that a change can trigger recreate().
     */
    int themeIndex = 0;
    int lastTheme8 = 0;

    int[] wallpapers = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8
    };



    // bottom layout
    boolean playing = false;
    /**
     * Starts at -1, so the first timer tick after connecting differs from the service's id (unless
     * the service also reports -1) and fills the bottom bar.
     */
    long currentSongId = -1;

    ImageView playPauseImage;
    ImageView albumArtImage;
    TextView songNameText;
    TextView artistNameText;

    // update
    Timer timer;
    /**
     * Created in onCreate on the main thread, so work posted to it from the timer thread runs on
     * the UI thread, where views may be touched.
     */
    Handler handler;
    TimerTask updateTask;



    /**
     * A pager with a single page, the album grid, built in onCreate.
     */
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serv) {

            try {

                // The binder is cast to MainService.LocalBinder, so a binder of any other type
                // throws here and service stays unset.
                MainService.LocalBinder binder = (MainService.LocalBinder) serv;

                service = binder.getService();
                serviceBound = true;

            } catch (Exception ignored) { }


            // Runs after every connection, including reconnects after onStop and onStart, so the
            // grid reflects the service's current library each time.
            loadAlbums();

            try {

                // tmp1 and tmp2 carry the grid position and the top offset that returnToMain
                // writes. A default of -1 means the extra is absent.
                int pos1 = getIntent().getIntExtra("tmp1", -1);
                int pos2 = getIntent().getIntExtra("tmp2", -1);



                String albumName = getIntent().getStringExtra("tmp3");
                String artistName = getIntent().getStringExtra("tmp4");



                // The extras are removed once read, so a later reconnect on the same intent does
                // not scroll again or reselect the album.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");
                getIntent().removeExtra("tmp4");



                // Both values must be present, but only pos1 is applied: setSelection makes that
                // grid item visible.
                if(pos1 != -1 && pos2 != -1){

                    gridView.setSelection(pos1);

                }


                // When the caller names an album and its artist, that album starts selected. The
                // adapter is refreshed to show the highlight and the header shows a count of 1.
                if(albumName != null && artistName != null){


                    selectAlbum(albumName, artistName);

                    adapter.notifyDataSetChanged();

                    headerText.setText(String.format(Locale.getDefault()
                            , getString(R.string.this_many_selected), selectedAlbums.size()));

                }


            } catch (Exception ignored) { }


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_albums);


        rootLayout = findViewById(R.id.root);
        headerLayout = findViewById(R.id.header);
        bottomLayout = findViewById(R.id.bottom);
        headerText = findViewById(R.id.header_txt);





        // The grid is inflated with no parent because it is handed to the pager as its only page,
        // not attached here.
        inflater = LayoutInflater.from(this);
        // load grid view
        gridView = (GridView) inflater.inflate(R.layout.gridview, null);


        viewPager = findViewById(R.id.viewpager);
        // One page, one title (the albums string) and one view (the grid), passed as parallel
        // arrays.
        pagerAdapter = new TabPagerAdapter(1
                , new String[]{getString(R.string.albums)}, new View[]{gridView});

        viewPager.setAdapter(pagerAdapter);



        try{
            // Mode 0 is Context.MODE_PRIVATE. The "theme" key defaults to 0, the first wallpaper.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);


            themeIndex = settings.getInt("theme", 0);
            // Starting lastTheme8 equal to themeIndex keeps the first applyTheme in onResume from
            // calling recreate().
            lastTheme8 = themeIndex;


        } catch (Exception ignored) { }

        try {

            // Created before binding because onServiceConnected, the click handlers and loadAlbums
            // all read these lists.
            selectedIds = new ArrayList<>();
            selectedAlbums = new ArrayList<>();


        } catch (Exception ignored) {  }


        // init layout
        albumArtImage = findViewById(R.id.album_art);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);
        playPauseImage = findViewById(R.id.play_pause);


        // create timers
        timer = new java.util.Timer();
        handler = new android.os.Handler();
        // The task runs on the Timer's background thread and only posts a runnable to the UI
        // handler. Each runnable compares cached values with the service and touches views only
        // when they changed.
        updateTask = new java.util.TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {

                    try {

                        // Before the service connects, service is null and this throws inside the
                        // try, so the bar is simply left as it is until a later tick.
                        if(playing != service.isPlaying()){

                            playing = service.isPlaying();

                            if(playing){

                                playPauseImage.setImageResource(R.drawable.pause_selector);

                            } else {

                                playPauseImage.setImageResource(R.drawable.play_selector);
                            }
                        }

                    } catch (Exception ignored) { }

                    try {


                        // A change of song id refreshes title, artist and art together. Unchanged
                        // ids skip the content resolver work on every 200 ms tick.
                        if(currentSongId != service.getCurrentSongId()){

                            currentSongId = service.getCurrentSongId();

                            songNameText.setText(service.getTitle());
                            artistNameText.setText(service.getArtist());


                            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

                            Bitmap icon;

                            ContentResolver res = getContentResolver();
                            BitmapFactory.Options options = new
                                    BitmapFactory.Options();
                            // inSampleSize 2 decodes at half width and half height, so a 600x600
                            // cover becomes 300x300 with a quarter of the pixels.
                            options.inSampleSize = 2;

                            Uri tmpUri = ContentUris.withAppendedId(albumArtUri, service.getAlbumArtId());
                            InputStream in;

                            try {
                                in = res.openInputStream(tmpUri);
                                icon = BitmapFactory.decodeStream(in, null, options);
                                in.close();
                            } catch (Exception e) {
                                // Any failure to open or decode the art, for example when no art
                                // exists for that id, leaves icon null so the default album image
                                // is shown.
                                icon = null;
                            }

                            if (icon == null) {
                                albumArtImage.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                            } else {

                                albumArtImage.setImageDrawable(BitmapUtils.toRoundedDrawable(icon, getApplicationContext()));

                            }

                            // Redraws the grid items after each song change.
                            adapter.notifyDataSetChanged();

                        }

                    } catch (Exception ignored) { }

                });
            }
        };
        // The first tick comes after 100 ms, then one every 200 ms until onDestroy cancels the
        // timer.
        timer.schedule(updateTask, 100, 200);
    }


    public void prevButtonClicked(View view){

        try{

            service.skipPrevious();

        } catch (Exception ignored) { }
    }


    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing queue activity forward instead of stacking
     * a new one.
     */
    public void queueClicked(View view){

        try{

            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {

                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            } catch (Exception ignored) { }

            startActivity(intent);

        } catch (Exception ignored) { }
    }

    /**
     * Plays one randomly chosen selected song, makes the whole selection the queue in selection
     * order and sets repeat mode 3, which playSelected does not set.
     */
    public void shuffleButtonClicked(View view){

        try{

            // The check uses selectedAlbums, but the work uses selectedIds. If the albums
            // contributed no song ids, nextInt(0) throws IllegalArgumentException and the catch
            // ends the method with nothing played.
            if(selectedAlbums.size() > 0){

                long[] listToPlay = new long[selectedIds.size()];
                for(int x=0; x<selectedIds.size(); x++){

                    listToPlay[x] = selectedIds.get(x);

                }

                Random random = new Random();
                // nextInt(n) returns 0 to n-1, so with 12 selected ids any index from 0 to 11 may
                // be chosen.
                long nextSong = selectedIds.get(random.nextInt(selectedIds.size()));

                service.playSong(nextSong);
                service.replaceQueue(listToPlay);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);


                returnToMain();

            } else {

                Toast.makeText(getApplicationContext()
                        , getResources().getString(R.string.no_album_selected)
                        , Toast.LENGTH_SHORT).show();
            }



        } catch (Exception ignored) { }
    }

    /**
     * Sets the status bar and navigation bar colours, then the window background according to
     * themeIndex. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the bar colours to take effect.
     */
    public void applyWallpaper(Activity activity){

        try{

            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));

            w.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));





            // Indexes 0 to 7 use a bundled wallpaper and -1 uses the custom file. Any other value,
            // such as 8 or -2, falls back to the first wallpaper.
            if(themeIndex >= 0 && themeIndex < wallpapers.length){

                w.setBackgroundDrawableResource(wallpapers[themeIndex]);

            } else {

                if(themeIndex == -1){

                    // check if file exist
                    File file = new File(getFilesDir().getPath() + "/music_player/" + "custom_wallpaper_org.png");
                    // If the custom file is missing, the background is left unchanged rather than
                    // replaced by a default.
                    if(file.exists()){

                        // get image
                        Bitmap d = BitmapFactory.decodeFile(file.getAbsolutePath());
                        w.setBackgroundDrawable(new BitmapDrawable(d));

                    }

                } else {
                    w.setBackgroundDrawableResource(wallpapers[0]);

                }
            }



        } catch (Exception ignored) { }
    }

    /**
     * The icon and the playing flag change before the service call, so the timer sees no
     * difference and does not redraw, unless the service ends up in another state.
     */
    public void playPauseButtonClicked(View view){

        try{

            if(playing){

                playing = false;

                playPauseImage.setImageResource(R.drawable.play_selector);
                service.pause();

            } else {

                playing = true;

                playPauseImage.setImageResource(R.drawable.pause_selector);
                service.resume();
            }

        } catch (Exception ignored) { }

    }

    public void nextButtonClicked(View view){

        try{

            service.playNextSong();

        } catch (Exception ignored) { }
    }

    /**
     * Only called on API 30 and later. It builds one audio content URI per selected song id and
     * asks the system to confirm deleting them; the answer comes back in onActivityResult under
     * request code 1236.
     */
    private void startDeleteRequest()
    {
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedIds);


        ArrayList<Uri> arr = new ArrayList<>();


        for(int x=0; x<selectedIds.size(); x++){

            arr.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(x)));
        }

        // subList(0, size) is a view spanning the whole list.
        List<Uri> ids = arr.subList(0, arr.size());

        // Below API 30 this method does nothing; deleteSelected routes those versions to
        // showDeleteConfirm instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            PendingIntent pi = MediaStore
                    .createDeleteRequest(getContentResolver(), ids);

            try {

                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);

            } catch (Exception ignored) { }

        }
    }



    /**
     * Acts only when the user accepted the system delete dialog for request 1236. Otherwise the
     * activity stays open with its selection intact.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,data);

        if (requestCode == 1236
                && resultCode == Activity.RESULT_OK) {

            try{

                // The library is reloaded first, then the deleted ids are removed from the queue,
                // and only after that is the saved copy cleared.
                service.loadLibrary();


                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();

                returnToMain();

                Toast.makeText(getApplicationContext()
                        , getString(R.string.deleted_successfully)
                        , Toast.LENGTH_SHORT)
                        .show();

            } catch (Exception ignored) { }

        }
    }

    /**
     * Rebuilds the album grid from the service's filtered songs. It sorts the songs, groups them
     * into albums, sorts the albums, drops stale selections and installs a new adapter while
     * keeping the scroll position.
     */
    public void loadAlbums(){




        try{
            gridState = gridView.onSaveInstanceState();
        } catch (Exception ignored) { }


        try{

            songs = new ArrayList<>();
            // The songs are copied into a new list, so the sorting below reorders this list and
            // not the one the service returned.
            songs.addAll(service.getFilteredSongs());


             // sort by name
            Collections.sort(songs,
                    new Comparator<Song>() {
                        public int compare(Song i1, Song i2) {
                            return i1.getTitle().toUpperCase().compareTo(i2.getTitle().toUpperCase());
                        }
                    });


            // sort by custom order method
            String sortOrder = service.getSongSortOrder();


            if (sortOrder.equalsIgnoreCase("date")) {
                Collections.sort(songs,
                        new Comparator<Song>() {
                            public int compare(Song i1, Song i2) {

                                // Newest first: the comparator returns a positive value when i2
                                // was added later, which places i2 before i1.
                                return (int) (i2.getDateAdded() - i1.getDateAdded());
                            }
                        });
            } else if (sortOrder.equalsIgnoreCase("album")) {
                Collections.sort(songs,
                        new Comparator<Song>() {
                            public int compare(Song i1, Song i2) {
                                return i1.getAlbum().toUpperCase().compareTo(i2.getAlbum().toUpperCase());
                            }
                        });
            } else if (sortOrder.equalsIgnoreCase("artist")) {
                Collections.sort(songs,
                        new Comparator<Song>() {
                            public int compare(Song i1, Song i2) {
                                return i1.getArtist().toUpperCase().compareTo(i2.getArtist().toUpperCase());
                            }
                        });
            }





        } catch (Exception ignored) { }






        // create albums from songs
        try{

            albums = new ArrayList<>();

            // Songs are grouped by a case-insensitive match on album name and artist. The first
            // song seen for each pair supplies the Album's id, and later songs are appended to
            // that Album.
            for(int x=0; x<songs.size(); x++){



                // findAlbum is a linear scan, so grouping costs roughly songs times albums
                // comparisons.
                if(findAlbum(songs.get(x).getAlbum(), songs.get(x).getArtist()) != null){

                    findAlbum(songs.get(x).getAlbum(), songs.get(x).getArtist()).addSong(songs.get(x));

                } else {

                    Album album = new Album(songs.get(x).getAlbumId(), songs.get(x).getAlbum(), songs.get(x).getArtist());
                    album.addSong(songs.get(x));
                    albums.add(album);
                }

            }



            // sort by name
            Collections.sort(albums,
                    new Comparator<Album>() {
                        public int compare(Album i1, Album i2) {
                            return i1.getName().toUpperCase().compareTo(i2.getName().toUpperCase());
                        }
                    });

            // sort by custom order method
            String sortOrder = service.getAlbumSortOrder();


            if (sortOrder.equalsIgnoreCase("date")) {
                Collections.sort(albums,
                        new Comparator<Album>() {
                            public int compare(Album i1, Album i2) {

                                // Dates come from each album's first song, which is its earliest
                                // song in the song order sorted above. Albums are placed newest
                                // first.
                                return (int) (i2.getSong(0).getDateAdded() - i1.getSong(0).getDateAdded());
                            }
                        });
            } else if (sortOrder.equalsIgnoreCase("artist")) {
                Collections.sort(albums,
                        new Comparator<Album>() {
                            public int compare(Album i1, Album i2) {
                                return i1.getArtist().toUpperCase().compareTo(i2.getArtist().toUpperCase());
                            }
                        });
            } else if (sortOrder.equalsIgnoreCase("songs_count")) {
                Collections.sort(albums,
                        new Comparator<Album>() {
                            public int compare(Album i1, Album i2) {

                                // Most songs first: comparing albums with 12 and 8 songs gives 8 -
                                // 12 = -4, so the 12-song album sorts ahead.
                                return (i2.getSongCount() - i1.getSongCount());
                            }
                        });
            }



        } catch (Exception ignored) { }


        // Must run after albums is rebuilt, because it checks every selected album against the new
        // list.
        removeStaleSelections();



        try{

            // A fresh adapter is built on each load, so the grid always shows the current albums
            // list.
            adapter = new AlbumAdapter(this, albums);
            gridView.setAdapter(adapter);

        } catch (Exception ignored) { }


        try{

            gridView.onRestoreInstanceState(gridState);

        } catch (Exception ignored) { }

    }

    /**
     * Walks selectedAlbums. For each album no longer present in albums, it removes that album's
     * song ids through deselectAlbum, then refreshes the header count.
     */
    public void removeStaleSelections(){

        try{

            for(int x=0; x<selectedAlbums.size(); x++){

                if(!isAlbumInList(selectedAlbums.get(x).getName(), selectedAlbums.get(x).getArtist())){

                    deselectAlbum(selectedAlbums.get(x).getName(), selectedAlbums.get(x).getArtist());
                    // the stale album is no longer in the list, so drop it here and re-check this index
                    selectedAlbums.remove(x);
                    x--;
                }

            }

            headerText.setText(String.format(Locale.getDefault()
                    , getString(R.string.this_many_selected), selectedAlbums.size()));

        } catch (Exception ignored) { }
    }

    /**
     * Returns the first album whose name and artist both match ignoring case, so "Rock" and "rock"
     * name the same album. Returns null when there is no match.
     */
    public Album findAlbum(String name, String artist){

        for(int x=0; x<albums.size(); x++){

            if(albums.get(x).getName().equalsIgnoreCase(name) && albums.get(x).getArtist().equalsIgnoreCase(artist)){
                return albums.get(x);
            }
        }

        return null;

    }

    /**
     * Same matching rule as findAlbum, but over the selection.
     */
    public Album findSelectedAlbum(String name, String artist){

        for(int x=0; x<selectedAlbums.size(); x++){

            if(selectedAlbums.get(x).getName().equalsIgnoreCase(name) && selectedAlbums.get(x).getArtist().equalsIgnoreCase(artist)){
                return selectedAlbums.get(x);
            }
        }

        return null;

    }

    public boolean isSelected(String album, String artist){

        return findSelectedAlbum(album, artist) != null;

    }

    /**
     * Same matching rule as findAlbum, but an exception such as albums not yet loaded yields false
     * instead of propagating.
     */
    public boolean isAlbumInList(String name, String artist){

        try{

            for(int x=0; x<albums.size(); x++){

                if(albums.get(x).getName().equalsIgnoreCase(name)
                        && albums.get(x).getArtist().equalsIgnoreCase(artist)){

                    return true;
                }
            }

        } catch (Exception ignored) { }

        return false;
    }


    /**
     * Adds the Album found in albums (null if absent) and appends that album's song ids from the
     * service. It does not check for an existing entry, so callers test isSelected first or
     * rebuild with reselectAlbums.
     */
    public void selectAlbum(String albumName, String artistName){

        selectedAlbums.add(findAlbum(albumName, artistName));
        selectedIds.addAll(service.getSongIdList(service.getAlbumSongs(albumName, artistName)));
    }

    /**
     * remove(Object) drops the first matching Album entry, while removeAll drops every occurrence
     * of each of the album's song ids.
     */
    public void deselectAlbum(String albumName, String artistName){

        selectedAlbums.remove(findAlbum(albumName, artistName));
        selectedIds.removeAll(service.getSongIdList(service.getAlbumSongs(albumName, artistName)));
    }

    /**
     * Rebuilds the selection in grid order and keeps each album at most once. Example: with a grid
     * of A, B, C and a selection of C then A, the result is [A, C], and selectedIds holds A's
     * songs followed by C's.
     */
    public void reselectAlbums(){

        try{

            ArrayList<Album> newSelectedAlbums = new ArrayList<>();

            for(int x=0; x<albums.size(); x++){

                if(findSelectedAlbum(albums.get(x).getName(), albums.get(x).getArtist()) != null){

                    newSelectedAlbums.add(albums.get(x));
                }

            }

            // Both lists are cleared before re-adding, because selectAlbum appends to them.
            selectedAlbums.clear();
            selectedIds.clear();

            for(int x=0; x<newSelectedAlbums.size(); x++){

                selectAlbum(newSelectedAlbums.get(x).getName(), newSelectedAlbums.get(x).getArtist());
            }

        } catch (Exception ignored) { }

    }

    /**
     * Shows the action popup. The title of its first item reflects allSelected, and each menu item
     * id is routed to one action method.
     */
    public void menuButtonClicked(View view){

        try{

            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_albums, popup.getMenu());

            // getItem(0) relies on the select-all entry being the first item in the menu resource.
            if(allSelected){
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
            } else {
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
            }

            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try{

                        if(item.getItemId() == R.id.select_all){

                            toggleSelectAll();

                        } else if(item.getItemId() == R.id.play_selected){

                            playSelected();

                        } else if(item.getItemId() == R.id.play_selected_next){

                            playSelectedNext();

                        } else if(item.getItemId() == R.id.add_selected_to_queue){

                            addSelectedToQueue();

                        } else if(item.getItemId() == R.id.add_selected_to_playlist){

                            openPlaylistChooserSelectedItems(view);

                        } else if(item.getItemId() == R.id.merge_selected){

                            mergeSelected();

                        } else if(item.getItemId() == R.id.share_selected){

                            shareSelected();

                        } else if(item.getItemId() == R.id.delete_selected){

                            deleteSelected();
                        }

                    } catch (Exception ignored) { }

                    return false;
                }
            });

        } catch (Exception ignored) { }



    }



    /**
     * Storing the new intent lets the next onServiceConnected, which follows the rebind in
     * onStart, read the extras of a relaunch that reused this instance through REORDER_TO_FRONT.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        try{

            setIntent(intent);

        } catch (Exception ignored) { }

        super.onNewIntent(intent);
    }





    public void bottomClicked(View view){

        openPlayer();

    }

    public void openPlayer(){

        try{

            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) { }

            startActivity(intent);

        } catch (Exception ignored) { }
    }

    /**
     * When everything is already selected, it clears the selection and leaves. Otherwise it
     * selects every album in the grid and normalises the order with reselectAlbums.
     */
    public void toggleSelectAll(){

        try{

          if(allSelected){

              selectedAlbums.clear();
              selectedIds.clear();


              allSelected = false;
              returnToMain();

          } else {

              selectedAlbums.clear();
              selectedIds.clear();


              // The lists are cleared first, so albums selected earlier are not added a second
              // time.
              for(int x=0; x<albums.size(); x++){

                  selectAlbum(albums.get(x).getName(), albums.get(x).getArtist());

              }


              reselectAlbums();
              allSelected = true;

              adapter.notifyDataSetChanged();

          }

            headerText.setText(String.format(Locale.getDefault()
                    , getString(R.string.this_many_selected), selectedAlbums.size()));


        } catch (Exception ignored) { }

    }

    public void shareSelected(){

        try{

            if(selectedAlbums.size() > 0){

                returnToMain();

                ArrayList<Uri> arr = new ArrayList<>();

                for(int x=0; x<selectedIds.size(); x++){

                    arr.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(x)));

                }



                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("audio/*");
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arr);

                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_songs)));


            } else {

                Toast.makeText(getApplicationContext()
                        , getResources().getString(R.string.no_album_selected)
                        , Toast.LENGTH_SHORT).show();
            }


        } catch (Exception ignored) { }
    }

    /**
     * API 30 and later use the system delete request; older versions show this app's own
     * confirmation dialog and delete through deleteSongs.
     */
    public void deleteSelected(){

        try{

            if(selectedAlbums.size() == 0){

                Toast.makeText(getApplicationContext()
                        , getResources().getString(R.string.no_album_selected)
                        , Toast.LENGTH_SHORT).show();

            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                    startDeleteRequest();

                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

                    showDeleteConfirm();

                }
            }

        } catch (Exception ignored) { }
    }

    /**
     * The OK button passes the live selectedIds list itself to deleteSongs, not a copy.
     */
    public void showDeleteConfirm(){

        try{

            if (selectedIds.size() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));

                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        deleteSongs(selectedIds);

                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                    }
                });
                builder.show();

            } else {

                Toast.makeText(getApplicationContext()
                        , getResources().getString(R.string.no_album_selected)
                        , Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ignored) { }
    }

    /**
     * Shows a non-cancellable waiting dialog, collects each song's file path through
     * service.findSong together with its content URI, and starts the delete task thread. The
     * UI-thread handler and the dialog are handed to that task.
     */
    public void deleteSongs(ArrayList<Long> songIds){


        LayoutInflater layoutInflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout)layoutInflater.inflate(R.layout.layout_delete_waiting, null);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.show();


        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        // paths and uris are filled in the same loop, so index x in each refers to the same song.
        for(int x=0; x<songIds.size(); x++){

            paths.add(service.findSong(songIds.get(x)).getPath());

            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(x));

            uris.add(uri);

        }

        Handler uiHandler = new Handler();


        new ActivityMultiSelectAlbumsDeleteTask(this, this,
                songIds, uris, paths, "null", paths, uiHandler, dialog).start();

    }




    // add all songs of selected albums
    public void playSelectedNext(){

        try{

            // Inserts the selected songs next in the queue in selection order; the current song
            // and the queue order are otherwise left to the service.
            if(selectedAlbums.size() > 0){

                long[] listToPlay = new long[selectedIds.size()];
                for(int x=0; x<selectedIds.size(); x++){

                    listToPlay[x] = selectedIds.get(x);

                }


                service.addToQueueNext(listToPlay);


                returnToMain();

            } else {

                Toast.makeText(getApplicationContext()
                        , getResources().getString(R.string.no_album_selected)
                        , Toast.LENGTH_SHORT).show();
            }


        } catch (Exception ignored) { }

    }

    // add all songs of selected albums
    public void addSelectedToQueue(){

        try{

            // Appends the selected songs to the end of the current queue.
            if(selectedAlbums.size() > 0){

                long[] listToPlay = new long[selectedIds.size()];
                for(int x=0; x<selectedIds.size(); x++){

                    listToPlay[x] = selectedIds.get(x);

                }


                service.addToQueueLast(listToPlay);


                returnToMain();

            } else {

                Toast.makeText(getApplicationContext()
                        , getResources().getString(R.string.no_album_selected)
                        , Toast.LENGTH_SHORT).show();
            }


        } catch (Exception ignored) { }
    }

    // add selected songs to an existing playlist
    public void addSelectedToPlaylist(int playlistNum){


        try{

            // playlistNum is an index into service.getPlaylists().
            // openPlaylistChooserSelectedItems assigns the same index as the menu item id.
            service.addAllToPlaylist(service.getPlaylists().get(playlistNum).getPath(), selectedIds);


            returnToMain();

        } catch (Exception ignored) { }

    }

    public void showCreatePlaylistDialog(){


        try{

            // inflate the create playlist dialog view
            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout)li.inflate(R.layout.layout_dialog_create_playlist, null);


            final EditText editText = (EditText)layout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);

            // setup a dialog window
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // get user input

                            String playlistName = editText.getText().toString().trim();

                            // The name is trimmed first, so a name of only spaces counts as empty:
                            // a toast is shown and no playlist is created.
                            if(!playlistName.isEmpty()){

                                service.createPlaylistWithSongs(selectedIds, playlistName);


                                returnToMain();

                            } else {

                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }


                            // The dialog is closed in both branches, so an empty name requires
                            // reopening the chooser.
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

        } catch (Exception ignored) {  }

    }



    /**
     * Puts the selected song ids into the service through setQueueSongs, then opens
     * ActivityEditTags2 with edit_type merge_albums. It checks selectedIds rather than
     * selectedAlbums, so its empty message names songs.
     */
    public void mergeSelected(){

        try{

            if(selectedIds.size() > 0){

                returnToMain();


                service.setQueueSongs(selectedIds);

                // open tag editor
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "merge_albums");
                try {

                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                } catch (Exception ignored) { }
                startActivity(intent);


            } else {

                Toast.makeText(getApplicationContext()
                        , getResources().getString(R.string.no_song_selected)
                        , Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ignored) { }
    }

    /**
     * Replaces the queue with the selection and starts at listToPlay[0]. After reselectAlbums,
     * that is the first song of the earliest-in-grid selected album.
     */
    public void playSelected(){

        try{

            if(selectedAlbums.size() > 0){

                long[] listToPlay = new long[selectedIds.size()];
                for(int x=0; x<selectedIds.size(); x++){

                    listToPlay[x] = selectedIds.get(x);

                }


                service.playSong(listToPlay[0]);
                service.replaceQueue(listToPlay);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                returnToMain();

                Toast.makeText(getApplicationContext()
                        , getResources().getString(R.string.playing_selected_albums)
                        , Toast.LENGTH_SHORT).show();

            } else {

                Toast.makeText(getApplicationContext()
                        , getResources().getString(R.string.no_album_selected)
                        , Toast.LENGTH_SHORT).show();
            }


        } catch (Exception ignored) { }
    }



    /**
     * Climbs three parents from the tapped view to the grid item root, whose tag holds the
     * ViewHolder, and handles the tap like a tap on the item.
     */
    public void openAlbumMenu(View view){

        // click album layout
        albumClicked((View) view.getParent().getParent().getParent());

    }

    /**
     * Toggles the tapped album. The selector background is recoloured directly so feedback is
     * immediate without redrawing the whole grid, and an empty selection closes the activity.
     */
    public void albumClicked(View view){


        try{

            String name = ((ViewHolder)view.getTag()).title;
            String artist = ((ViewHolder)view.getTag()).artist;


            if (isSelected(name, artist)) {

                deselectAlbum(name, artist);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);

            } else {

                selectAlbum(name, artist);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor2);

            }

            // Reorders the selection into grid order after each toggle, so selectedIds follows the
            // grid rather than tap order.
            reselectAlbums();

            headerText.setText(String.format(Locale.getDefault()
                    , getString(R.string.this_many_selected), selectedAlbums.size()));

            if(selectedAlbums.size() == 0){

                returnToMain();
            }


        } catch (Exception ignored) { }
    }

    /**
     * Builds a popup from the menu resource, which contains the make_playlist item, plus one item
     * per playlist. Each playlist item has item id x equal to its playlist index and order x + 1.
     */
    public void openPlaylistChooserSelectedItems(View view){

        try{


            if(selectedAlbums.size() > 0){


                PopupMenu popup = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());

                try{

                    for(int x=0; x<service.getPlaylists().size(); x++){

                        popup.getMenu().add(1, x, x + 1, getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(x).getPath());

                    }

                } catch (Exception ignored) { }



                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        try{


                            if(item.getItemId() == R.id.make_playlist){

                                showCreatePlaylistDialog();

                            } else {

                                // Any id other than make_playlist is treated as a playlist index,
                                // matching the ids added above.
                                addSelectedToPlaylist(item.getItemId());

                            }


                        } catch (Exception ignored) { }

                        return false;
                    }
                });


            } else {

                Toast.makeText(getApplicationContext()
                        , getResources().getString(R.string.no_album_selected)
                        , Toast.LENGTH_SHORT).show();
            }


        } catch (Exception ignored) { }
    }




    /**
     * Passes the grid's first visible position and the top offset of its first child to
     * ActivityMain as tmp1 and tmp2, marked with intent_extra, and reorders that activity to the
     * front.
     */
    public void returnToMain(){

        try{

            int index = gridView.getFirstVisiblePosition();
            // With an empty grid, getChildAt(0) is null, so this throws. ActivityMain is then not
            // started, but finish() below still runs.
            int top = gridView.getChildAt(0).getTop();



            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("intent_extra", "multiselect_albums");

                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            } catch (Exception ignored) { }




            startActivity(intent);


        } catch (Exception ignored) { }

        finish();
    }



    public void backClicked(View view){

        returnToMain();

    }




    /**
     * Rereads the theme, applies the wallpaper and night mode (theme 3 is light, every other value
     * dark), and recreates the activity when the theme differs from the value seen at the last
     * check.
     */
    public void applyTheme(){

        try{

            themeIndex = settings.getInt("theme", 0);

            applyWallpaper(this);

            if(themeIndex == 3){

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {

                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }


            if(lastTheme8 != themeIndex){

                lastTheme8 = themeIndex;

                recreate();

            }

        } catch (Exception ignored) { }
    }


    /**
     * Back leaves through returnToMain, so ActivityMain receives the scroll position just as with
     * the back button.
     */
    @Override
    public void onBackPressed() {

        returnToMain();

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Applied on every resume, so a theme changed in another screen takes effect when the user
        // returns here.
        applyTheme();

        super.onResume();
    }

    @Override
    public void onDestroy() {

        try{

            // Cancelling stops further ticks, so no runnable touches the destroyed views or the
            // unbound service.
            timer.cancel();

        } catch (Exception ignored) { }

        super.onDestroy();
    }

    @Override
    public void onStart(){
        super.onStart();

        try{

            serviceIntent = new Intent(this, MainService.class);

            // From API 26 on, a service started from the app must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= 26){

                startForegroundService(serviceIntent);

            } else {

                startService(serviceIntent);
            }

            // The service is started as well as bound, so it keeps running after onStop unbinds.
            // Binding only when not already bound avoids a second connection.
            if(!serviceBound) {

                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            }

        } catch (Exception ignored) { }
    }

    @Override
    public void onStop(){


        // unbind from music service when activity closes
        try{

            if(serviceBound){

                // Clearing the flag makes the next onStart bind again, which runs
                // onServiceConnected and reloads the albums.
                unbindService(serviceConnection);
                serviceBound = false;
            }

        } catch (Exception ignored) { }



        super.onStop();
    }


}
