/*
 * Shows the tracks of one album, picked by the "album_name", "artist_name" and "album_id" intent
 * extras, and lets the user play, queue, share, sort, tag, add to playlists or delete them through
 * a bound MainService. onStart starts and binds the service, and onServiceConnected then reads the
 * extras, loads the cover and calls refreshSongs, which rebuilds albumSongs, the parallel songIds
 * array and the list adapter. User actions go through popup menus and dialogs to service calls. A
 * Timer polls the service every 200 ms to keep the now-playing bar in step. Deletion on API 30 and
 * later goes through a system delete request answered in onActivityResult; older versions delete
 * on a worker thread and report back through a main-thread Handler.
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
import android.support.v4.content.FileProvider;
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

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

/**
 * Nearly every method wraps its work in a catch-all block, so a call made before the service is
 * bound, or with a null field, ends quietly and does nothing. The album's content is reloaded each
 * time the service binds. onStop unbinds and onStart binds again, so returning to this screen runs
 * onServiceConnected and refreshSongs again.
 */
public class ActivityAlbumSongs extends ThemedActivity {

    /**
     * Reused by onCreate to inflate the song ListView on its own. The view pager then shows that
     * list as its only page.
     */
    LayoutInflater inflater;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    /**
     * The play/pause button and the three views below make up the now-playing bar. Only the timer
     * task in onCreate and playPauseButtonClicked change them.
     */
    ImageView playPauseButton;
    ImageView albumArt;
    TextView songNameView;
    TextView artistNameView;

    /**
     * Filled by requestDeleteAlbum or requestDeleteSong just before the system delete request
     * starts. onActivityResult reads it on RESULT_OK, removes those ids from the service queue,
     * then clears it. A new request replaces the list instead of adding to it.
     */
    ArrayList<Long> pendingDeleteIds;
    /**
     * Read by the 1239 result branch and by the deletion threads, which pass it to
     * removeFromQueues and then reset it to 0.
     */
    long pendingDeleteId;

    /**
     * Null until onServiceConnected runs. onServiceDisconnected does not clear it, so only
     * serviceBound shows whether the binding is live.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Holds the same ids as albumSongs, in the same order, and is rebuilt by every refreshSongs.
     * playSong, songClicked and shuffleButtonClicked hand it to replaceQueue, so the queue follows
     * the order shown on screen.
     */
    long[] songIds;
    /**
     * albumName and artistName together are the key passed to service.getAlbumSongs, and both go
     * into the queue title and the header text.
     */
    String albumName;
    String artistName;

    /**
     * Keeps onStart from binding a second time and onStop from unbinding a connection that does
     * not exist.
     */
    boolean serviceBound = false;
    /**
     * A local copy of service.isPlaying(). The timer changes the button icon only when this copy
     * differs from the service, so an unchanged state costs no view update.
     */
    boolean playing = false;

    /**
     * The id the now-playing bar was last filled for. It starts at -1, so the first tick that
     * reads a different id from the service fills the bar. isCurrentSong compares against this
     * value.
     */
    long currentSongId = -1;

    /**
     * The timer runs its task on its own background thread. handler belongs to the main thread, so
     * the task posts its view updates through it.
     */
    Timer timer;
    Handler handler;
    TimerTask timerTask;

    /**
     * The service's filtered library, sorted by title without regard to case. refreshSongs
     * rebuilds it from scratch on each call.
     */
    ArrayList<Song> allSongs;
    /**
     * The source for the list adapter and for every empty-album check. It is null until the first
     * refreshSongs call.
     */
    ArrayList<Song> albumSongs;

    ListView songListView;
    /**
     * refreshSongs shows songAdapter when the album has songs. Otherwise it shows emptyAdapter,
     * which has a single row holding an empty string.
     */
    SongListAdapter2 songAdapter;
    EmptyListAdapter emptyAdapter;

    ImageView albumArtImage;
    /**
     * Defaults to -1 when the extra is missing. It selects the cover URI in onServiceConnected and
     * is passed on to the multi-select screen.
     */
    long albumId;

    TextView headerText;

    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;

    SharedPreferences settings;

    /**
     * themeIndex is the "theme" preference as last read. appliedTheme is the value this instance
     * was built with. applyThemePreference recreates the activity when the two differ.
     */
    int themeIndex = 0;
    int appliedTheme = 0;
    /**
     * The list scroll state saved at the start of refreshSongs. It is restored at the end, after
     * the adapter has been replaced.
     */
    Parcelable listState = null;
    boolean listLoaded = false;

    /**
     * Eight window backgrounds, picked by themeIndex 0 to 7. applyTheme uses the first one for any
     * other index except -1, which means a custom image file.
     */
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
     * Runs on every bind, not only the first, so the extras are read from getIntent() each time.
     * An intent that onNewIntent swapped in is therefore picked up when the activity comes back.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // The cast to MainService.LocalBinder works only for a binder from a service in
                // the same process. If it fails, the exception is caught, service stays null and
                // serviceBound stays false.
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
            } catch (Exception e) {
            }
            try {
                // Read here rather than in onCreate, so the values follow whatever intent
                // setIntent last installed.
                albumName = getIntent().getStringExtra("album_name");
                artistName = getIntent().getStringExtra("artist_name");
                albumId = getIntent().getLongExtra("album_id",-1);
            }catch (Exception e){}

            try {
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                ContentResolver res = getContentResolver();
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = 1;
                Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
                Bitmap bm = null;
                try {
                    // openInputStream throws when the album has no cover. The catch leaves bm
                    // null, and the default drawable is used.
                    InputStream ins = res.openInputStream(uri);
                    bm = BitmapFactory.decodeStream(ins, null, null);
                    ins.close();
                } catch (Exception e) {
                }
                // albumart_2 is the fallback. The now-playing bar uses albumart_1 instead.
                if(bm==null) {
                    albumArtImage.setImageDrawable(getResources().getDrawable(R.drawable.albumart_2));
                }else{
                    albumArtImage.setImageBitmap(bm);
                }
            }catch (Exception e){}

            // Called only once the service is set, because every list is loaded from the service.
            refreshSongs();
            try{
            if(albumSongs.size() == 0 && !listLoaded) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 200);
            }
            }catch (Exception e){}

            try {
                    // tmp1 and tmp2 are the first visible position and its pixel offset, which
                    // openMultiSelect sends out. They are removed at once so that a later rebind
                    // does not scroll the list back again. The scroll is applied only when both
                    // are present.
                    int tmp1 = getIntent().getIntExtra("tmp1",-1);
                    int tmp2 = getIntent().getIntExtra("tmp2",-1);
                    getIntent().removeExtra("tmp1");
                    getIntent().removeExtra("tmp2");
                    if(tmp1!=-1 && tmp2!=-1){
                        songListView.setSelectionFromTop(tmp1,tmp2);
                    }
            }catch (Exception e){}
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the flag lets onStart bind again. The stale service reference is left in
            // place.
            serviceBound = false;
        }
    };

    /**
     * Builds a media-store URI for each song the service reports for this album, not from
     * albumSongs. On API 30 and later it asks the system to confirm deleting all of them under
     * request code 1237; on lower versions nothing happens here. onActivityResult finishes the
     * activity after a confirmed album delete, because the album no longer has songs.
     */
    private void requestDeleteAlbum() {
        String albumName = this.albumName;
        String artistName = this.artistName;
        ArrayList<Song> songs = service.getAlbumSongs(albumName,artistName);
        ArrayList<Long> songIds = service.getSongIdList(songs);
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(songIds);
        ArrayList<Uri> urisToDelete = new ArrayList<>();
        for (int i = 0; i < songIds.size(); i++) {
            urisToDelete.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i)));
        }
        // A view over the whole list, from index 0 to size. It holds the same URIs in the same
        // order.
        List<Uri> uris = urisToDelete.subList(0,urisToDelete.size());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uris);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1237, null, 0, 0, 0);
                }catch (Exception e){}
        }
    }

    /**
     * Asks the system to confirm deleting one song under request code 1236. Unlike the album
     * request, the result branch keeps the activity open and refreshes the list.
     */
    private void requestDeleteSong(long id) {
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.add(id);
        ArrayList<Uri> urisToDelete = new ArrayList<>();
        urisToDelete.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        List<Uri> uris = urisToDelete;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uris);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
            }catch (Exception e){}
        }
    }

    /**
     * Each step has its own catch, so one failure does not skip the rest. For example, with
     * service still null, albumSongs ends up as a new empty list, songIds gets length 0, and
     * emptyAdapter is shown under the header. The scroll state is saved first and restored last,
     * because setAdapter moves the list back to the top.
     */
    public void refreshSongs(){

        try {
            listState = songListView.onSaveInstanceState();
        }catch (Exception e){}

        try {
            allSongs = new ArrayList<>();
            allSongs.addAll(service.getFilteredSongs());
            // Titles are compared in upper case, so "apple" ("APPLE") sorts before "Banana"
            // ("BANANA"). A plain comparison would put every upper-case start first.
            Collections.sort(allSongs, new Comparator<Song>() {
                @Override
                public int compare(Song s1, Song s2) {
                    return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase());
                }
            });
        }catch (Exception e){}

        try {
            albumSongs = new ArrayList<>();
            albumSongs.addAll(service.getAlbumSongs(albumName,artistName));
        }catch (Exception e){}

        try {
            // The array follows the order of albumSongs. For rows with ids 12, 7 and 30, songIds
            // becomes {12, 7, 30}, so a queue built from it plays the songs in the order shown.
            songIds = new long[albumSongs.size()];
            for (int i = 0; i < albumSongs.size(); i++) {
                songIds[i] = albumSongs.get(i).getId();
            }
        }catch (Exception e){}

        try {
            songAdapter = new SongListAdapter2(this, albumSongs);
            // A new placeholder adapter is built on each refresh, even when songAdapter ends up
            // being shown.
            emptyAdapter = new EmptyListAdapter(this, new ArrayList<String>(Collections.singleton("")));
            songListView.setAdapter(albumSongs.size() > 0 ? songAdapter : emptyAdapter);
        }catch (Exception e){}

        try {
            // Shows the album string resource, the album name and the artist name, joined by " :
            // ".
            headerText.setText(getString(R.string.album) + " : " + albumName + " : " + artistName);
        }catch (Exception e){}
        try {
            // Must come after setAdapter. Restoring earlier would be undone when the new adapter
            // resets the list.
            songListView.onRestoreInstanceState(listState);
        }catch (Exception e){}
    }

    /**
     * The id is a playlist's position in service.getPlaylists(). showAddToPlaylistMenu and
     * openPlaylistChooserWholeList give each playlist item that position as its item id. The
     * playlist's path identifies it to the service.
     */
    public void addAllToPlaylist(int id){
        try {
            ArrayList<Long> songIds = new ArrayList<>();
            for (int i = 0; i < albumSongs.size(); i++) {
                songIds.add(albumSongs.get(i).getId());
            }
            service.addAllToPlaylist(service.getPlaylists().get(id).getPath(), songIds);
        }catch (Exception e){}
    }

    /**
     * Tapping the song that is already current resumes it if paused, instead of starting it over.
     * In either case the queue is replaced with this album's songIds and marked as an album queue
     * that is neither modified nor selected, so next and previous move through this album.
     */
    public void playSong(long id){
        try {
            if(service.getCurrentSongId() == id){
                if(service.isPlaying() == false){
                    service.resume();
                }
            }else {
                service.playSong(id);
            }
            service.replaceQueue(songIds);
            service.setQueueTitle(albumName + " : " + artistName);
            service.setQueueType(getString(R.string.album));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        }catch (Exception e){}
    }

    /**
     * playlistIndex is a position in service.getPlaylists(), taken from the popup item id.
     */
    public void addSongToPlaylist(long id, int playlistIndex){
        try {
            service.addToPlaylist(service.getPlaylists().get(playlistIndex).getPath(), id);
        }catch (Exception e){}
    }

    /**
     * The inflated menu supplies the "make playlist" entry. Each existing playlist is appended in
     * group 1 with item id i and order i + 1, labelled with the add_to string and the playlist
     * path. In the click listener, the make_playlist id opens the name dialog, and any other id is
     * treated as a playlist index.
     */
    public void showAddToPlaylistMenu(long id, View anchor){
        try {
            PopupMenu popup = new PopupMenu(this, anchor);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());
            try{
                for(int i=0;i<service.getPlaylists().size();i++){
                    popup.getMenu().add(1,i, i+1, getResources().getString(R.string.add_to) +"  :  "+ service.getPlaylists().get(i).getPath());
                }
            }catch (Exception e){}
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistWithSong(id);
                        } else {
                            addSongToPlaylist(id, item.getItemId());
                        }
                    }catch (Exception e){}
                    // Returning false tells the popup the click was not consumed here. The action
                    // has already run by then.
                    return false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Colours the status and navigation bars, then sets the window background from themeIndex. For
     * example, index 2 gives z_bk_3 and index 9 falls back to z_bk_1. Index -1 loads
     * custom_wallpaper_org.png from the app's files directory and returns early. If that file does
     * not exist, the background is left as it was.
     */
    public void applyTheme(Activity activity){
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int use = wallpaperIds[0];
            if(themeIndex>=0 && themeIndex<wallpaperIds.length){
                use = wallpaperIds[themeIndex];
            }
            else if(themeIndex==-1){
                try {
                    File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                    if (file.exists()) {
                        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                        BitmapDrawable bd = new BitmapDrawable(bm);
                        window.setBackgroundDrawable(bd);
                    }
                }catch (Exception e){}
                return;
            }
            window.setBackgroundDrawableResource(use);
        }catch (Exception e){}
    }

    /**
     * Only stores the order in the service. The list is re-sorted when the sort dialog's OK button
     * calls refreshSongs.
     */
    public void setSortOrder(String order){
        try {
            service.setAlbumTrackSortOrder(order);
        }catch (Exception e){}
    }

    /**
     * Must run on the main thread: it shows a waiting dialog that the user cannot dismiss and
     * creates a Handler tied to the calling thread's looper. Paths are looked up through
     * service.findSong before the thread starts. The worker thread then removes the files and
     * posts the outcome back through that Handler, and the dialog is closed from there.
     */
    public void confirmDeleteSongs(ArrayList<Long> ids) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setCancelable(false);
        AlertDialog dialog = alertDialogBuilder.show();
        ArrayList<Long> tempId = ids;
        ArrayList<String> path1 = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        for(int i=0;i<ids.size();i++){
            path1.add(service.findSong(ids.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }
        String path = "null";
        ArrayList<String> paths = path1;

        // Posts from the worker thread run on the thread that called this method, which for button
        // and dialog callbacks is the main thread.
        Handler handler = new Handler();
        // An anonymous Thread subclass whose init method stores the captured values and returns
        // itself. This lets construction, setup and start form one chain at the call site.
        Thread thread = new Thread(){
            boolean deleted = false;
            ArrayList<Long> ids;
            ArrayList<Uri> uris;
            ArrayList<String> paths;
            String path;
            Handler handler;
            AlertDialog dialog;
            Activity activity;

            public Thread init(
                    Activity activity,
                    ArrayList<Long> ids,
                    ArrayList<Uri> uris,
                    ArrayList<String> paths,
                    String path,
                    ArrayList<String> multiSelectedSongs,
                    Handler handler,
                    AlertDialog dialog
            ){
                this.activity = activity;
                this.ids = ids;
                this.uris = uris;
                this.paths = paths;
                this.path = path;
                this.handler = handler;
                this.dialog = dialog;
                return this;
            }

            // Outside the API 30 branch, each id is handled in turn. On API 28 and later the file
            // is removed through a FileProvider content URI. On API 28 alone a plain File.delete
            // follows, and if an exception is thrown, deletion is tried through the provider again
            // and then through the media-store URI. Below API 28 a plain File.delete is used.
            public void run(){
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        requestDeleteSong(getIntent().getLongExtra("sent_song_id", -1));
                    } else {
                        // deleted is never set back to false inside the loop, so it ends true if
                        // at least one song in the batch was removed.
                        for (int i = 0; i < ids.size(); i++) {
                        if(Build.VERSION.SDK_INT>=28) {
                            try {
                                File file = new File(service.findSong(ids.get(i)).getPath());
                                if (file.exists()){
                                    // The FileProvider authority string must match the provider
                                    // declared for this package, or getUriForFile throws and the
                                    // catch path runs.
                                    Uri photoUri = FileProvider.getUriForFile(activity,"renvania.musicplayer.provider", file);
                                    if (photoUri != null) {
                                        getContentResolver().delete(photoUri, null, null);
                                        deleted = true;
                                        Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                                        service.loadLibrary();
                                        service.removeFromQueues(pendingDeleteId);
                                        pendingDeleteId = 0;
                                        refreshSongs();
                                    }
                                }else{
                                    File file1 = new File(service.findSong(ids.get(i)).getPath());
                                    if (file1.exists()) {
                                        Uri photoUri = FileProvider.getUriForFile(activity,"renvania.musicplayer.provider", file1);
                                        if (photoUri != null) {
                                            getContentResolver().delete(photoUri, null, null);
                                            deleted = true;
                                            Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                                            service.loadLibrary();
                                            service.removeFromQueues(pendingDeleteId);
                                            pendingDeleteId = 0;
                                            refreshSongs();
                                        }
                                    }
                                }
                                // On API 28 only, a direct File.delete follows the provider
                                // attempt. The exists() check makes it a no-op if the provider
                                // already removed the file.
                                if (Build.VERSION.SDK_INT < 29) {
                                    File file2 = new File(service.findSong(ids.get(i)).getPath());
                                    if (file2.exists()) {
                                        if (file2.delete()) {
                                            deleted = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                try {
                                    File file1 = new File(service.findSong(ids.get(i)).getPath());
                                    if (file1.exists()) {
                                        Uri photoUri = FileProvider.getUriForFile(activity,"renvania.musicplayer.provider", file1);
                                        if (photoUri != null) {
                                            getContentResolver().delete(photoUri, null, null);
                                            deleted = true;
                                            Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                                            service.loadLibrary();
                                            service.removeFromQueues(pendingDeleteId);
                                            pendingDeleteId = 0;
                                            refreshSongs();
                                        }
                                    }
                                } catch (Exception e1) {
                                }
                                try {
                                    Uri photoUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i));
                                    if (photoUri != null) {
                                        getContentResolver().delete(photoUri, null, null);
                                        deleted = true;
                                        Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                                        service.loadLibrary();
                                        service.removeFromQueues(pendingDeleteId);
                                        pendingDeleteId = 0;
                                        refreshSongs();
                                    }
                                } catch (Exception e1) {
                                }
                            }
                        }else{
                            // Below API 28 the file is deleted straight from its path. deleted is
                            // set only when File.delete returns true.
                            File file2 = new File(service.findSong(ids.get(i)).getPath());
                            if (file2.exists()) {
                                if (file2.delete()) {
                                    deleted = true;
                                }
                            }
                        }
                        }

                        // The outcome goes back to the UI thread through the Handler. On success
                        // the library is reloaded, the list refreshed, the waiting dialog closed
                        // and a toast shown. On failure only the toast and the dialog close
                        // happen.
                        if (deleted) {
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        service.loadLibrary();
                                        service.removeFromQueues(pendingDeleteId);
                                        pendingDeleteId = 0;
                                        refreshSongs();
                                        dialog.cancel();
                                        Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                                    }catch (Exception e){}
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                    try {
                                        dialog.cancel();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                        deleted = true;
                    }
                }catch (Exception e){
                    deleted = false;
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(),getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                    try {
                        dialog.cancel();
                    }catch (Exception ex){}
                }
            }
        }.init(
                this,
                tempId,
                uris,
                path1,
                path,
                paths,
                handler,
                dialog
        );
        thread.start();
    }

    /**
     * The empty check uses albumSongs, but the ids actually queued are fetched again from the
     * service for the current album key.
     */
    public void addWholeListToQueue(View view){
        try{
            if(albumSongs.size()==0){
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }
            String albumName = this.albumName;
            String artistName = this.artistName;
            service.addToQueueLast(service.getSongIds(service.getAlbumSongs(albumName,artistName)));
        } catch (Exception e) {}
    }

    /**
     * Sets repeat mode 0, starts the first song of the service's album list and replaces the queue
     * with that whole list. The queue title here is the album name alone, while single-song taps
     * use album and artist.
     */
    public void playAll(){
        try{
            if(albumSongs.size()==0){
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }
            String albumName = this.albumName;
            String artistName = this.artistName;
            service.setRepeatMode(0);
            service.playSong(service.getAlbumSongs(albumName,artistName).get(0).getId());
            service.replaceQueue(service.getSongIds(service.getAlbumSongs(albumName,artistName)));
            service.setQueueTitle(albumName);
            service.setQueueType(getString(R.string.album));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            Toast.makeText(getApplicationContext(),getString(R.string.playing_this_list),Toast.LENGTH_SHORT).show();
        } catch (Exception e) {}
    }

    /**
     * enqueueNext places the song right after the current one. addSongToQueue uses enqueueLast to
     * put it at the end.
     */
    public void playNext(long id){
        try {
            service.enqueueNext(id);
        }catch (Exception e){}
    }

    /**
     * Takes a View so it can serve as a click handler. It closes this screen only.
     */
    public void backClicked(View view){
        try {
            finish();
        }catch (Exception e){}
    }

    public void bottomClicked(View view){
        try{
            openPlayer();
        }catch (Exception e){}
    }

    /**
     * Inserts the whole album right after the current song, where addWholeListToQueue appends it
     * at the end.
     */
    public void playAlbumNext(){
        try{
            if(albumSongs.size()==0){
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }
            String albumName = this.albumName;
            String artistName = this.artistName;
            service.addToQueueNext(service.getSongIds(service.getAlbumSongs(albumName,artistName)));
        } catch (Exception e) {}
    }

    public void addSongToQueue(long id){
        try {
            service.enqueueLast(id);
        }catch (Exception e){}
    }

    /**
     * The ids are collected when the dialog opens, so they are fixed at that point. The OK button
     * trims the typed name: "  Road  " becomes "Road", while "   " becomes empty and only shows
     * the empty_name toast. The dialog closes either way.
     */
    public void createPlaylistFromAlbum(){
        try {
            ArrayList<Long> songIds = new ArrayList<>();
            for(int i=0;i<albumSongs.size();i++){
                songIds.add(albumSongs.get(i).getId());
            }
            final LayoutInflater inflater1 = LayoutInflater.from(this);
            final LinearLayout layout = (LinearLayout) inflater1.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) layout.findViewById(R.id.edit_text);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(layout);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String result = editText.getText().toString().trim();
                    if (!result.isEmpty()) {
                        service.createPlaylistWithSongs(songIds,result);
                        refreshSongs();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.show();
        }catch (Exception e){}
    }

    /**
     * Same dialog flow as createPlaylistFromAlbum, but the new playlist holds only the one song id
     * given.
     */
    public void createPlaylistWithSong(long id){
        try {
            ArrayList<Long> songIds = new ArrayList<>();
            songIds.add(id);
            final LayoutInflater inflater1 = LayoutInflater.from(this);
            final LinearLayout layout = (LinearLayout) inflater1.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) layout.findViewById(R.id.edit_text);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(layout);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String result = editText.getText().toString().trim();
                    if (!result.isEmpty()) {
                        service.createPlaylistWithSongs(songIds,result);
                        refreshSongs();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.show();
        }catch (Exception e){}
    }

    /**
     * The ids are fetched when the confirm dialog opens. OK closes it and hands those ids to
     * confirmDeleteSongs. deleteAlbum uses this path below API 30.
     */
    public void deleteWholeList(View view){
        try{
            String albumName = this.albumName;
            String artistName = this.artistName;
            ArrayList<Long> ids = service.getSongIdList(service.getAlbumSongs(albumName,artistName));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    confirmDeleteSongs(ids);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.show();
        }catch (Exception e){}
    }

    public void shareAlbum(){
        try{
            if(albumSongs.size()==0){
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }
            String albumName = this.albumName;
            String artistName = this.artistName;
            ArrayList<Long> songIds = service.getSongIdList(service.getAlbumSongs(albumName,artistName));
            ArrayList<Uri> uris = new ArrayList<>();
            for(int i=0;i<songIds.size();i++){
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i));
                uris.add(uri);
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        }catch (Exception e){}
    }

    /**
     * From API 23 on, changing the ringtone needs the write-settings permission. Without it, the
     * user gets a long toast and is sent to this package's manage-write-settings screen, and the
     * ringtone stays unchanged. Below API 23 the method does nothing.
     */
    public void setRingtone(long songId){
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.System.canWrite(this)) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            this,
                            RingtoneManager.TYPE_RINGTONE,
                            ContentUris.withAppendedId(
                                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    songId));
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        }catch (Exception e){}
    }

    /**
     * Checks for an empty album first. It then picks the system delete request on API 30 and
     * later, or the confirm-and-delete-on-a-thread path on older versions.
     */
    public void deleteAlbum(){
        try{
            if(albumSongs.size()==0){
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                requestDeleteAlbum();
            }else{
                deleteWholeList(null);
            }
        } catch (Exception e) {}
    }

    /**
     * Shares one song by its media-store content URI through a chooser with the share_song title.
     */
    public void shareSong(long id){
        try {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
        }catch (Exception e){}
    }

    /**
     * Checks the radio button for the order the service holds now. Each change is saved to the
     * service at once. The dialog cannot be cancelled, so it can only close through OK, which also
     * refreshes the list in the new order.
     */
    public void showSortDialog(){
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.chooser_sort_album_songs, null);
            RadioGroup ratingsChooser = (RadioGroup) layout.findViewById(R.id.sort_album_songs_chooser);
            String sort = service.getAlbumTrackSortOrder();
            // "name" checks child 0 and "track_number" checks child 2, so the radio group layout
            // must keep those buttons at those child positions. Any other stored order leaves
            // nothing checked.
            if(sort.equalsIgnoreCase("name")){
                ((RadioButton) ratingsChooser.getChildAt(0)).setChecked(true);
            }
            else if(sort.equalsIgnoreCase("track_number")){
                ((RadioButton) ratingsChooser.getChildAt(2)).setChecked(true);
            }
            ratingsChooser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    if(id == R.id.name){
                        setSortOrder("name");
                    }
                    else if(id == R.id.track_no){
                        setSortOrder("track_number");
                    }
                }
            });
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(layout);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    refreshSongs();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.show();
        }catch (Exception e){}
    }

    /**
     * Shows title, album, artist, formatted duration, file path and size in a dialog. If findSong
     * returns null, nothing is shown.
     */
    public void showSongDetails(long id){
        try {
            Song song = service.findSong(id);
            if(song!=null){
                LayoutInflater inflater = LayoutInflater.from(this);
                final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_details, null);
                TextView nameText = (TextView) layout.findViewById(R.id.name);
                TextView albumText = (TextView) layout.findViewById(R.id.album);
                TextView artistText = (TextView) layout.findViewById(R.id.artist);
                TextView durationText = (TextView) layout.findViewById(R.id.dur);
                TextView filePathText = (TextView) layout.findViewById(R.id.file_path);
                TextView sizeText = (TextView) layout.findViewById(R.id.size);

                long duration = song.getDuration();

                // Each field is reduced to the remainder within its unit. For example, 3,725,000
                // ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, which prints as
                // "01:02:05".
                String durationString = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(duration),
                        TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1));
                nameText.setText(song.getTitle());
                albumText.setText(song.getAlbum());
                artistText.setText(song.getArtist());
                durationText.setText(durationString);
                filePathText.setText(song.getPath());

                File file = new File(song.getPath());

                // Size in MiB: 5,242,880 bytes / 1,048,576 = 5.0, shown as "5.0" plus the
                // megabytes_short string. A missing file has length 0 and shows "0.0".
                float megaBytes = (file.length())/(float)(1024*1024);

                sizeText.setText(String.format(Locale.getDefault(), "%.1f", megaBytes) + " " + getString(R.string.megabytes_short));

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setView(layout);

                AlertDialog alertDialog = alertDialogBuilder.show();
            }
        }catch (Exception e){}
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings a player activity that is already in the task to the
     * front, instead of stacking a new one.
     */
    public void openPlayer(){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception e){}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * On API 30 and later a system confirmation handles the delete. Older versions show this app's
     * own confirm dialog, which then leads to deleteSong.
     */
    public void removeSong(long id){
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                requestDeleteSong(id);
            } else {
                confirmDeleteSong(id);
            }
        }catch (Exception e){}
    }

    /**
     * Runs from onResume, so a theme changed in settings shows up when the user returns. Theme 3
     * selects MODE_NIGHT_NO and every other value selects MODE_NIGHT_YES. appliedTheme is updated
     * before recreate(), so the check does not fire again for the same value.
     */
    public void applyThemePreference(){
        try {
            themeIndex = settings.getInt("theme", 0);
            applyTheme(this);
            if(themeIndex==3){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            if(appliedTheme!=themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        }catch (Exception e){}
    }

    /**
     * OK closes the dialog and starts deleteSong. Cancel only closes it.
     */
    public void confirmDeleteSong(long id) {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    deleteSong(id);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.show();
        }catch (Exception e){}
    }

    /**
     * Works like confirmDeleteSongs, but for one song: the path and media-store URI are fixed on
     * the calling thread and the file is removed on a worker thread. deleted starts true, each
     * failure branch sets it to false and posts a failure toast, and the final check decides
     * whether the library is reloaded.
     */
    public void deleteSong(long songId) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setCancelable(false);
        AlertDialog dialog = alertDialogBuilder.show();
        String path = service.findSong(songId).getPath();
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        Handler handler = new Handler();
        Thread thread = new Thread(){
            boolean deleted = true;
            Uri uri;
            String path;
            Handler handler;
            AlertDialog dialog;
            long songId;
            Activity activity;

            public Thread init(
                    Activity activity,
                    Uri uri,
                    String path,
                    String path1,
                    Handler handler,
                    AlertDialog dialog,
                    long songId
            ){
                this.activity = activity;
                this.uri = uri;
                this.path = path;
                this.handler = handler;
                this.dialog = dialog;
                this.songId = songId;
                return this;
            }

            public void run(){
                // The row count returned by ContentResolver.delete. Only exactly 1 counts as a
                // success of the provider delete.
                int deleted_count = 0;
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        requestDeleteSong(songId);
                    } else {
                        // API 28 and 29 go through the FileProvider URI. Lower versions use the
                        // else branch, which calls File.delete on the path.
                        if(Build.VERSION.SDK_INT>=28) {
                            try {
                                File file = new File(path);
                                if (file.exists()) {
                                    Uri photoUri = FileProvider.getUriForFile(activity,"renvania.musicplayer.provider", file);
                                    if (photoUri != null) {
                                        deleted_count = 0;
                                        try {
                                            deleted_count = getContentResolver().delete(photoUri, null, null);
                                        } catch (Exception e) {
                                            deleted = false;
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                    try {
                                                        dialog.cancel();
                                                    }catch (Exception ex){}
                                                }
                                            });
                                        }
                                        // The empty branch is the success case. Any other count,
                                        // including 0 when the provider removed nothing, marks the
                                        // delete as failed.
                                        if (deleted_count == 1) {
                                        } else {
                                            deleted = false;
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                    try {
                                                        dialog.cancel();
                                                    }catch (Exception ex){}
                                                }
                                            });
                                        }
                                    }else{
                                        deleted = false;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                try {
                                                    dialog.cancel();
                                                }catch (Exception ex){}
                                            }
                                        });
                                    }
                                } else {
                                    File file1 = new File(path);
                                    if (file1.exists()) {
                                        Uri photoUri = FileProvider.getUriForFile(activity,"renvania.musicplayer.provider", file1);
                                        if (photoUri != null) {
                                            deleted_count = 0;
                                            try {
                                                deleted_count = getContentResolver().delete(photoUri, null, null);
                                            } catch (Exception e) {
                                                deleted = false;
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                        try {
                                                            dialog.cancel();
                                                        }catch (Exception ex){}
                                                    }
                                                });
                                            }
                                            if (deleted_count == 1) {
                                            } else {
                                                deleted = false;
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                        try {
                                                            dialog.cancel();
                                                        }catch (Exception ex){}
                                                    }
                                                });
                                            }
                                        }else{
                                            deleted = false;
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                    try {
                                                        dialog.cancel();
                                                    }catch (Exception ex){}
                                                }
                                            });
                                        }
                                    }else{
                                        deleted = false;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                try {
                                                    dialog.cancel();
                                                }catch (Exception ex){}
                                            }
                                        });
                                    }
                                }
                                // On API 28 only, if the provider delete did not report exactly
                                // one row, a direct File.delete is tried as well. Success there
                                // sets deleted back to true. For example, a count of 0 followed by
                                // a successful File.delete still ends in the success branch below.
                                if (Build.VERSION.SDK_INT < 29 && deleted_count != 1) {
                                    File file2 = new File(path);
                                    if (file2.exists()) {
                                        if (file2.delete()) {
                                            deleted = true;
                                        } else {
                                            deleted = false;
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                    try {
                                                        dialog.cancel();
                                                    }catch (Exception ex){}
                                                }
                                            });
                                        }
                                    } else {
                                        deleted = false;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                try {
                                                    dialog.cancel();
                                                }catch (Exception ex){}
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                // The fallback after an exception retries the provider URI, then
                                // deletes the media-store row for songId through the uri captured
                                // on the calling thread.
                                try {
                                    File file1 = new File(path);
                                    if (file1.exists()) {
                                        Uri photoUri = FileProvider.getUriForFile(activity,"renvania.musicplayer.provider", file1);
                                        if (photoUri != null) {
                                            deleted_count = 0;
                                            try {
                                                deleted_count = getContentResolver().delete(photoUri, null, null);
                                            } catch (Exception ex) {
                                                deleted = false;
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                        try {
                                                            dialog.cancel();
                                                        }catch (Exception ex){}
                                                    }
                                                });
                                            }
                                            if (deleted_count == 1) {
                                            } else {
                                                deleted = false;
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                        try {
                                                            dialog.cancel();
                                                        }catch (Exception ex){}
                                                    }
                                                });
                                            }
                                        }else{
                                            deleted = false;
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                    try {
                                                        dialog.cancel();
                                                    }catch (Exception ex){}
                                                }
                                            });
                                        }
                                    }else{
                                        deleted = false;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                                try {
                                                    dialog.cancel();
                                                }catch (Exception ex){}
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    deleted = false;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                            try {
                                                dialog.cancel();
                                            }catch (Exception ex1){}
                                        }
                                    });
                                }
                                try {
                                    deleted_count = getContentResolver().delete(uri, null, null);
                                } catch (Exception ex) {
                                    deleted = false;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                            try {
                                                dialog.cancel();
                                            }catch (Exception ex1){}
                                        }
                                    });
                                }
                            }
                        }else{
                            // Below API 28 the file is deleted straight from its path. A missing
                            // file or a false return marks the delete as failed.
                            File file2 = new File(path);
                            if (file2.exists()) {
                                if (file2.delete()) {
                                    deleted = true;
                                } else {
                                    deleted = false;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                            try {
                                                dialog.cancel();
                                            }catch (Exception ex){}
                                        }
                                    });
                                }
                            } else {
                                deleted = false;
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                        try {
                                            dialog.cancel();
                                        }catch (Exception ex){}
                                    }
                                });
                            }
                        }
                        // The final state decides the single success or failure report posted back
                        // to the UI thread.
                        if (deleted) {
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        service.loadLibrary();
                                        service.removeFromQueues(pendingDeleteId);
                                        pendingDeleteId = 0;
                                        refreshSongs();
                                        dialog.cancel();
                                        Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                                    }catch (Exception e){}
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                    try {
                                        dialog.cancel();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }
                }catch (Exception e){
                    deleted = false;
                    try {
                        dialog.cancel();
                    }catch (Exception ex){}
                }
            }
        }.init(
                this,
                uri,
                path,
                "null",
                handler,
                dialog,
                songId
        );
        thread.start();
    }

    public void editTags(long id){
        try {
            openEditTags(id);
        }catch (Exception e){}
    }

    /**
     * Opens the tag editor for one song, passing its id as "sent_song_id".
     */
    public void openEditTags(long songId){
        try{
            Intent intent = new Intent(this,ActivityEditTags.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception e){}
            intent.putExtra("sent_song_id",songId);
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Sends the first visible position and its pixel top as tmp1 and tmp2, plus the long-pressed
     * id as tmp3 and the album key and id. This lets the multi-select screen open at the same
     * scroll point, and a later intent carrying tmp1 and tmp2 back is restored in
     * onServiceConnected. With no rows, getChildAt(0) is null, the exception is caught and nothing
     * opens.
     */
    public void openMultiSelect(long songId){
        try{
            int index = songListView.getFirstVisiblePosition();
            int top = songListView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectAlbumSongs.class);

            try{
                intent.putExtra("tmp1",index);
                intent.putExtra("tmp2",top);
                intent.putExtra("tmp3", songId);
                intent.putExtra("intent_extra","album_songs");
                intent.putExtra("album_name",albumName);
                intent.putExtra("artist_name",artistName);
                intent.putExtra("album_id",albumId);
            }catch (Exception e){}

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception e){}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Album-wide menu. Each entry goes to the whole-album method of the same purpose, and the
     * add-to-playlist entry anchors its playlist popup on the same button.
     */
    public void menuButtonClicked(View v){
        try {
            final View anchor = v;
            PopupMenu popup = new PopupMenu(this, anchor);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_album_songs, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playAll();
                        } else if (item.getItemId() == R.id.play_next) {
                            playAlbumNext();
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            addWholeListToQueue(null);
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            openPlaylistChooserWholeList(anchor);
                        } else if (item.getItemId() == R.id.share) {
                            shareAlbum();
                        } else if (item.getItemId() == R.id.delete) {
                            deleteAlbum();
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Compares against the id last seen by the polling timer, so the answer can trail the service
     * by up to one 200 ms tick.
     */
    public boolean isCurrentSong(long songId){
        boolean val = false;
        if(songId==currentSongId) val = true;
        return val;
    }

    /**
     * Advances playback in the service. The now-playing bar catches up on the next timer tick.
     */
    public void nextButtonClicked(View v){
        try {
            service.playNextSong();
        }catch (Exception e){}
    }

    /**
     * Handles only RESULT_OK. A declined system request leaves pendingDeleteIds as it was until
     * the next request replaces it. 1236 refreshes the list after a single delete, 1237 finishes
     * the activity after an album delete, and 1239 deletes the pendingDeleteId row itself before
     * reloading.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (requestCode == 1236 && resultCode == RESULT_OK) {
                service.loadLibrary();
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                refreshSongs();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } else if (requestCode == 1237 && resultCode == RESULT_OK) {
                service.loadLibrary();
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } else if(requestCode == 1239 && resultCode == RESULT_OK) {
                Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingDeleteId);
                getContentResolver().delete(songUri, null, null);
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                service.loadLibrary();
                service.removeFromQueues(pendingDeleteId);
                pendingDeleteId = 0;
                refreshSongs();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the views and the timer but does not touch the service, which onStart binds later.
     * Until the bind, the timer's service calls throw and are caught, and the list stays empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_songs);

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);
        // Inflated without a parent, because the pager adds it as its only page instead of the
        // activity layout holding it.
        songListView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{songListView});
        viewPager.setAdapter(pagerAdapter);

        try {
            // Mode 0 is Context.MODE_PRIVATE. appliedTheme records the theme this instance is
            // built with, for the comparison in applyThemePreference.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
            appliedTheme = themeIndex;
        }catch (Exception e){}

        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        headerText = (TextView) findViewById(R.id.header_txt);

        albumArt = (ImageView) findViewById(R.id.album_art);

        albumArtImage = (ImageView) findViewById(R.id.img1);

        songNameView = (TextView) findViewById(R.id.song_name);

        artistNameView = (TextView) findViewById(R.id.artist_name);

        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The size check skips a long press on the empty placeholder row, whose view
                    // carries no ViewHolder with a song id.
                    if (albumSongs.size() > 0) {
                        openMultiSelect(((ViewHolder) view.getTag()).songId);
                    }
                }catch (Exception ex){}
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        // Periodically syncs the play button and now-playing views with the service
        timer = new Timer();
        handler = new Handler();
        // TimerTask.run executes on the Timer's own thread. Views may only be touched on the main
        // thread, so all work is posted through handler.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Play button
                        try {
                            // The icon is changed only when the service state differs from the
                            // local copy, which also undoes a local toggle that the service did
                            // not follow.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            }
                        }catch (Exception ex){}
                        //Song views
                        try {
                            // A song change refreshes the title, artist and cover, then calls
                            // notifyDataSetChanged so the rows are redrawn while currentSongId
                            // already holds the new id.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());

                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options option = new BitmapFactory.Options();
                                // inSampleSize 2 halves each dimension of the decoded cover. A
                                // 500×500 image decodes as 250×250, a quarter of the pixels, which
                                // is enough for the small bar icon.
                                option.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                Bitmap bm = null;
                                try {
                                    InputStream ins = res.openInputStream(uri);
                                    bm = BitmapFactory.decodeStream(ins, null, option);
                                    ins.close();
                                } catch (Exception e) {
                                }
                                if (bm == null) {
                                    albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArt.setImageDrawable(BitmapUtils.toRoundedDrawable(bm, getApplicationContext()));
                                }
                                songAdapter.notifyDataSetChanged();
                            }
                        }catch (Exception e){}
                    }
                });
            }
        };
        // The first run comes after 100 ms, then one every 200 ms, which is five polls per second.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops further ticks, so no task posts to the views of a destroyed
            // activity.
            timer.cancel();
        }catch (Exception e){}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the intent that onServiceConnected reads. The new album extras and any
            // tmp1/tmp2 scroll values take effect at the next bind.
            setIntent(intent);
        }catch (Exception e){}
        super.onNewIntent(intent);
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
        // Runs before super.onResume, so a changed theme recreates the activity before it is shown
        // again.
        applyThemePreference();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Starting the service as well as binding it keeps it running after onStop unbinds. From API
     * 26 on, startForegroundService is used, which requires the service to move itself to the
     * foreground soon after starting.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            }else{
                startService(serviceIntent);
            }
            if (serviceBound == false) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception e){}
    }

    /**
     * Unbinding here means the next onStart binds again, which runs onServiceConnected and reloads
     * the album.
     */
    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }catch (Exception e){}

        super.onStop();
    }

    /**
     * Same popup as showAddToPlaylistMenu, but for the whole album. It refuses an empty album and
     * joins the label with a single space instead of "  :  ".
     */
    public void openPlaylistChooserWholeList(View anchor){
        try {
            if(albumSongs.size()==0){
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }
            PopupMenu popup = new PopupMenu(this, anchor);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());
            try{
                for(int i=0;i<service.getPlaylists().size();i++){
                    popup.getMenu().add(1,i, i+1, getResources().getString(R.string.add_to) + " " + service.getPlaylists().get(i).getPath());
                }
            }catch (Exception e){}
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistFromAlbum();
                        } else {
                            addAllToPlaylist(item.getItemId());
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * The song id comes from the ViewHolder tag on the anchor's parent view, so the menu button
     * must be a direct child of the row view that carries the tag.
     */
    public void openSongMenu(View anchor){
        try {
            final View anchor1 = anchor;
            PopupMenu popup = new PopupMenu(this, anchor);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_song, popup.getMenu());
            popup.show();
            final long songId = ((ViewHolder)((View) anchor.getParent()).getTag()).songId;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                            showAddToPlaylistMenu(songId, anchor1);
                        } else if (item.getItemId() == R.id.set_ringtone) {
                            setRingtone(songId);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (item.getItemId() == R.id.details) {
                            showSongDetails(songId);
                        } else if (item.getItemId() == R.id.delete) {
                            removeSong(songId);
                        } else if(item.getItemId() == R.id.edit_tags){
                            editTags(songId);
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Button handler that only forwards to playAll.
     */
    public void playAllButtonClicked(View v){
        playAll();
    }

    /**
     * The flag and icon are flipped before the service is told, so the button reacts at once. If
     * the service ends in a different state, the next timer tick sets them back.
     */
    public void playPauseButtonClicked(View v){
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
        }catch (Exception e){}
    }

    /**
     * Steps back through the service. The now-playing bar updates on a later timer tick.
     */
    public void prevButtonClicked(View v){
        try {
            service.skipPrevious();
        }catch (Exception e){}
    }

    /**
     * Opens search. An existing search activity in the task is reordered to the front rather than
     * created again.
     */
    public void searchButtonClicked(View view){
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception e){}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Opens settings the same way. Theme changes made there are applied by applyThemePreference
     * when this activity resumes.
     */
    public void settingsButtonClicked(View view){
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception e){}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Starts at a random row: with 12 songs, nextInt(12) gives a position from 0 to 11. The queue
     * is still songIds in list order, and repeat mode 3 is set after the queue is replaced.
     */
    public void shuffleButtonClicked(View v){
        try {
            if(albumSongs.size()==0){
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }
            Random random = new Random();
            int pos = random.nextInt(albumSongs.size());
            long id = albumSongs.get(pos).getId();
            if(service.getCurrentSongId() == id){
                if(service.isPlaying() == false){
                    service.resume();
                }
            }else {
                service.playSong(id);
            }
            service.replaceQueue(songIds);
            service.setQueueTitle(albumName + " : " + artistName);
            service.setQueueType(getString(R.string.album));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);
            Toast.makeText(getApplicationContext(),getString(R.string.shuffling_this_list),Toast.LENGTH_SHORT).show();
        }catch (Exception e){}
    }

    /**
     * Same play-or-resume logic and queue setup as playSong, with the song id read from the tapped
     * row's ViewHolder tag.
     */
    public void songClicked(View view){
        try {
            if(service.getCurrentSongId() == ((ViewHolder) view.getTag()).songId){
                if(service.isPlaying() == false){
                    service.resume();
                }
            }else {
                service.playSong(((ViewHolder) view.getTag()).songId);
            }
            service.replaceQueue(songIds);
            service.setQueueTitle(albumName + " : " + artistName);
            service.setQueueType(getString(R.string.album));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        }catch (Exception e){}
    }

    /**
     * Only this method among the button handlers has no catch-all block around its body. It
     * refuses to sort an empty album.
     */
    public void sortButtonClicked(View v){
        if(albumSongs.size()==0){
            Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
            return;
        }
        showSortDialog();
    }
}
