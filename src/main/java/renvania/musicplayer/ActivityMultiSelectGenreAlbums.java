/*
 * Lets the user pick several albums within one genre and act on all their songs at once: play,
 * shuffle, play next, queue, add to a playlist, merge tags, share or delete. Once the bound
 * MainService connects, the genre's songs are fetched from it, grouped into albums and shown in a
 * one-page grid, and the selection is kept as two lists, the chosen albums and the song ids they
 * bring. Nearly every action passes the ids to the service and then goes back to
 * ActivityGenreSongs with the grid's scroll position, finishing this screen. A timer polls the
 * service five times a second to keep the bottom now-playing bar in step.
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

public class ActivityMultiSelectGenreAlbums extends ThemedActivity{

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    TextView headerText;

    Parcelable gridState;
    /**
     * Window backgrounds indexed by the saved theme value; applyWindowTheme falls back to entry 0
     * for any value outside 0..7 other than -1, which means the custom wallpaper file.
     */
    int[] wallpapers = {
            R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4,
            R.drawable.z_bk_5, R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8
    };
    /**
     * Snapshot of the selected song ids taken when the system delete request is sent, so
     * onActivityResult removes exactly those ids from the queue.
     */
    ArrayList<Long> pendingDeleteIds;

    /**
     * Null until onServiceConnected runs; calls on it sit inside try blocks, so an action made
     * before binding stops at its first service call.
     */
    MainService service;
    Intent serviceIntent;
    Timer timer;
    Handler handler;
    TimerTask timerTask;

    SharedPreferences prefs;

    GridView albumGridView;
    AlbumAdapter albumAdapter;

    ArrayList<Album> albums;
    /**
     * Kept in step with selectedSongIds by selectAlbum and deselectAlbum: each album here adds all
     * of its song ids to that list.
     */
    ArrayList<Album> selectedAlbums;
    ArrayList<Long> selectedSongIds;
    ArrayList<Song> songs;

    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;

    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    LinearLayout rootLayout;

    LayoutInflater inflater;
    /**
     * Set only by this activity's own bind and unbind steps, and read by onStart so it does not
     * bind twice.
     */
    boolean serviceBound = false;
    /**
     * True only after select all; it decides both the first menu entry's title and whether
     * selectAllAlbums selects or clears.
     */
    boolean multiSelectMode = false;
    boolean isPlaying = false;

    /**
     * Starts at -1 so the first timer tick that reads any other current song id fills in the
     * bottom bar.
     */
    long currentSongId = -1;

    /**
     * lastTheme is the theme this instance was built with; applyTheme recreates the activity when
     * the stored value differs from it.
     */
    int themeIndex = 0, lastTheme = 0;

    String genreName = "";


    //on service connected
    ServiceConnection serviceConnection = new ServiceConnection() {

        // onStart binds again after each onStop unbind, so this runs every time the screen returns
        // to the front and is where the grid is rebuilt from the current intent.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            //get service
            try {
                // If the binder is not a LocalBinder the cast throws, the catch swallows it and
                // serviceBound stays false.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                ActivityMultiSelectGenreAlbums.this.service = binder.getService();
                serviceBound = true;
            } catch (Exception ignore) {}

            //get extra
            try {
                // Read here rather than in onCreate so that an intent replaced by onNewIntent
                // supplies the genre.
                genreName = getIntent().getStringExtra("genre_name");
            } catch (Exception ignore) {}

            // Needs the service, which is why the grid is filled from this callback and not from
            // onCreate.
            reloadAlbums();

            //handle tmp extras for position
            try{

                // tmp1 is a grid position, tmp2 a pixel offset, and tmp3 and tmp4 the name and
                // artist of an album to preselect; -1 and null mean absent.
                int tmp1 = getIntent().getIntExtra("tmp1", -1);
                int tmp2 = getIntent().getIntExtra("tmp2", -1);
                String tmp3 = getIntent().getStringExtra("tmp3");
                String tmp4 = getIntent().getStringExtra("tmp4");

                //remove tmp extras
                getIntent().removeExtra("tmp1");
                // Removing the extras makes them apply once: selectAlbum does not check for an
                // existing entry, so a later reconnect with the same intent would otherwise add
                // the album and its ids again.
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");
                getIntent().removeExtra("tmp4");

                // Both values must be present, yet only tmp1 is used; the grid jumps to that item
                // without its pixel offset.
                if(tmp1 !=-1&&tmp2!=-1){
                    albumGridView.setSelection(tmp1);
                }

                //restore selected album
                if(tmp3!=null&&tmp4!=null){
                    // Runs after reloadAlbums so findAlbum can locate the album in the freshly
                    // built list.
                    selectAlbum(tmp3, tmp4);
                    albumAdapter.notifyDataSetChanged();
                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

                }
            }catch (Exception ignore){}

        }

        //on service disconnected
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the connection is lost, not after unbindService, which is why
            // onStop also clears the flag.
            serviceBound = false;
        }
    };







    //reload
    public void reloadAlbums(){

        //save gridview state
        try{
            // Saved before the adapter is replaced so the scroll position can be put back once the
            // new adapter is set.
            gridState =albumGridView.onSaveInstanceState();
        }catch (Exception ignore){}

        //load songs
        try{
            songs = new ArrayList<>();
            // With no service the call throws after songs was reset, leaving an empty list and so
            // an empty grid.
            songs.addAll(service.getGenreSongs(genreName));
        }catch (Exception ignore){}

        //load albums
        try{

            // Groups songs by album name and artist, matched without regard to case: songs on A/X,
            // B/Y and a/x give two albums, the first holding two songs.
            albums = new ArrayList<>();

            //loop through songs to find albums
            for (int i = 0; i < songs.size(); i++){
                // Each song scans the album list, twice when it finds a match, so grouping cost
                // grows with songs times albums.
                if(findAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist())!=null){
                    findAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist()).addSong(songs.get(i));
                }else{
                    // A new album takes its album id, name and artist from the first song met;
                    // later songs with differently cased names join it unchanged.
                    Album ab = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
                    ab.addSong(songs.get(i));
                    albums.add(ab);
                }
            }

            //sort albums
            Collections.sort(albums, new Comparator<Album>() {
                @Override
                public int compare(Album a1, Album a2) {
                    // Sorts by upper-cased name only; Collections.sort is stable, so two albums
                    // named alike by different artists keep the order in which their first songs
                    // appeared.
                    return a1.getName().toUpperCase().compareTo(a2.getName().toUpperCase());
                }
            });
        }catch (Exception ignore){}


        //check if selected albums still exist
        pruneSelection();

        //albums gridview
        try{
            // pruneSelection has already dropped selections whose album vanished, so the new
            // adapter never shows a selected album that is not in the grid.
            albumAdapter = new AlbumAdapter(ActivityMultiSelectGenreAlbums.this, albums);
            albumGridView.setAdapter(albumAdapter);
        }catch (Exception ignore){}

        //restore gridview position
        try{
            // gridState is null if saving failed; the catch covers that case.
            albumGridView.onRestoreInstanceState(gridState);
        }catch (Exception ignore){}
    }

    //play selected albums
    public void playSelectedAlbums(){
        try{
            // The gate is the album count; the ids come from the service per album in selectAlbum.
            if(selectedAlbums.size()>0){

                // The service takes a primitive long array, so the boxed list is copied in order.
                long[] idList = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++){
                    idList[i] = selectedSongIds.get(i);
                }

                // The first id in the list starts playing, then the whole list becomes the queue,
                // marked as an albums queue with an empty title and not modified.
                service.playSong(idList[0]);

                service.replaceQueue(idList);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                // The toast uses the application context, so it still shows after this activity
                // finishes.
                returnToGenreSongs();

                //toast
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            }else{
                //toast
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ignore){}
    }

    //play selected next
    public void playSelectedNext(){
        try{
            if(selectedAlbums.size()>0){

                long[] idList = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++){
                    idList[i] = selectedSongIds.get(i);
                }

                // Unlike play, the current queue is kept; the ids go to addToQueueNext and no
                // toast is shown.
                service.addToQueueNext(idList);

                returnToGenreSongs();

            }else{
                //toast
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ignore){}
    }

    //queue selected albums
    public void queueSelectedAlbums(){
        try{
            if(selectedAlbums.size()>0){

                long[] idList = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++){
                    idList[i] = selectedSongIds.get(i);
                }

                // Same as play next except the ids go to addToQueueLast.
                service.addToQueueLast(idList);

                returnToGenreSongs();

            }else{
                //toast
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ignore){}
    }

    //show create playlist dialog
    public void showCreatePlaylistDialog(){
        try{

            // Inflated without a parent because the dialog supplies its own container.
            LinearLayout createPlaylistDialog = (LinearLayout) LayoutInflater.from(ActivityMultiSelectGenreAlbums.this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) createPlaylistDialog.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectGenreAlbums.this);
            builder.setView(createPlaylistDialog);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //get text
                    String name = editText.getText().toString().trim();

                    // The name is trimmed first, so blanks alone count as empty; the dialog closes
                    // in both cases and must be reopened to retry.
                    if(!name.isEmpty()){
                        // The selection goes back after success, as every other action does.
                        service.createPlaylistWithSongs(selectedSongIds, name);
                        returnToGenreSongs();
                    }else{
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    //dismiss
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            dialog.cancel();
                        }
                    });

            builder.show();

        }catch (Exception ignore){}
    }

    //add selected to playlist
    public void addSelectedToPlaylist(int pos){

        try{

            // pos is an index into service.getPlaylists(), matching the item ids the chooser
            // assigns; an index that is out of range throws and is ignored.
            service.addAllToPlaylist(service.getPlaylists().get(pos).getPath(), selectedSongIds);
            returnToGenreSongs();

        }catch (Exception ignore){}
    }

    //playlist chooser for selected items
    public void openPlaylistChooserSelectedItems(View v){

        try{

            if(selectedAlbums.size()>0){

                PopupMenu popupMenu = new PopupMenu(ActivityMultiSelectGenreAlbums.this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

                try{
                    // Each playlist becomes an item whose id is its list index; the listener
                    // treats every id other than R.id.make_playlist as such an index.
                    for (int i = 0; i < service.getPlaylists().size(); i++){
                        popupMenu.getMenu().add(1, i , i+1, getResources().getString(R.string.add_to) + "  :  "+service.getPlaylists().get(i).getPath());
                    }
                }catch (Exception ignore){}

                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {

                        try{

                            if(item.getItemId()==R.id.make_playlist){
                                showCreatePlaylistDialog();
                            }else{
                                addSelectedToPlaylist(item.getItemId());
                            }


                        }catch (Exception ignore){}

                        // Returning false leaves the click unconsumed; the action has already run.
                        return false;
                    }
                });
            }else{

                //toast
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }



        }catch (Exception ignore){}
    }

    //merge selected albums
    public void mergeSelectedAlbums(){

        try{

            // Checks the song ids rather than the album count, unlike most other actions.
            if(selectedSongIds.size()>0){

                // returnToGenreSongs only calls finish(), which does not stop this method, so the
                // tag editor is still started, after ActivityGenreSongs.
                returnToGenreSongs();

                //edit selected
                service.setQueueSongs(selectedSongIds);

                Intent i = new Intent(ActivityMultiSelectGenreAlbums.this, ActivityEditTags2.class);
                i.putExtra("edit_type", "merge_albums");
                try{
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }catch (Exception ignore){}
                startActivity(i);


            }else{

                //toast
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ignore){}
    }

    //share selected
    public void shareSelectedAlbums(){

        try{

            if(selectedAlbums.size()>0){

                returnToGenreSongs();

                ArrayList<Uri> urisList = new ArrayList< >();

                for (int i = 0; i < selectedSongIds.size();i++){
                    // Each id becomes a content URI under the external audio collection, the form
                    // other apps receive through EXTRA_STREAM.
                    Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i));
                    urisList.add(contentUri);
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // A wildcard audio type lets any app that accepts audio appear in the chooser.
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisList);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));

            }else{

                //toast
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ignore){}
    }





    //delete selected albums
    public void deleteSelectedAlbums(){
        try{

            if(selectedAlbums.size()>0){

                // From API 30 the system shows its own consent dialog through MediaStore; both
                // lower branches use the same in-app confirmation.
                if(Build.VERSION.SDK_INT >= 30){
                    requestMediaDelete();
                }else if(Build.VERSION.SDK_INT >=23){
                    confirmDeleteAlbums();
                }else{
                    confirmDeleteAlbums();
                }

            }else{

                //toast
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ignore){}
    }

    //confirm and delete selected
    public void confirmDeleteAlbums(){

        try{

            // Checks the ids rather than the albums, yet reuses the no-album-selected message.
            if(selectedSongIds .size() > 0){

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectGenreAlbums.this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The dialog is closed before the delete starts, which shows its own
                        // waiting dialog.
                        dialog.cancel();

                        deleteAlbumSongs(selectedSongIds);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                builder.show();

            }else{
                //toast
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ignore){}
    }

    //select all
    public void selectAllAlbums(){
        try{
            // Acts as a toggle: when everything is already selected, the selection is cleared and
            // the screen returns.
            if(multiSelectMode){
                selectedAlbums.clear();
                selectedSongIds.clear();
                multiSelectMode = false;
                returnToGenreSongs();

            }else{

                selectedAlbums.clear();
                selectedSongIds.clear();
                for (int i = 0; i < albums.size();i++){
                    // selectAlbum takes ids straight from the service for each album, so both
                    // lists are filled in grid order.
                    selectAlbum(albums.get(i).getName(), albums.get(i).getArtist());
                }

                // Leaves one entry per album in grid order, matching the result of single clicks.
                rebuildSelection();

                multiSelectMode = true;
                albumAdapter.notifyDataSetChanged();
            }

            // Also runs in the clearing branch, after the return has begun, showing a count of
            // zero.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

        }catch (Exception ignore){}
    }



    //delete songs in background with a waiting dialog
    public void deleteAlbumSongs(final ArrayList<Long> songIds){

        LayoutInflater inflater = LayoutInflater.from(ActivityMultiSelectGenreAlbums.this);
        LinearLayout v =(LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectGenreAlbums.this);
        builder.setView(v);
        // The waiting dialog cannot be dismissed by back or outside taps; it is passed to the
        // delete task, which therefore decides when it closes.
        builder.setCancelable(false);
        // show() returns the built dialog, which is the reference handed to the task.
        final AlertDialog loadingDialog =builder.show();

        final ArrayList<String> songTitles = new ArrayList<>();
        ArrayList<Uri> idList = new ArrayList<>();

        for (int i = 0; i < songIds.size(); i++){
            // Titles and URIs are appended per id in the same order, so index i in each list names
            // the same song.
            songTitles.add(service.findSong(songIds.get(i)).getTitle());

            Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i));

            idList.add(contentUri);
        }

        // Created on the main thread, where this runs from a dialog click, so the task can post
        // back to the UI.
        final Handler handler = new Handler();

        new ActivityMultiSelectGenreAlbumsDeleteTask(ActivityMultiSelectGenreAlbums.this, ActivityMultiSelectGenreAlbums.this,
                songIds, idList, songTitles, "null", songTitles, handler, loadingDialog).start();
    }

    private void requestMediaDelete() {

        // A fresh list, so clearing it later does not touch selectedSongIds.
        pendingDeleteIds = new ArrayList<Long>();
        pendingDeleteIds.addAll(selectedSongIds);


        List<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < selectedSongIds.size(); i++)
        {
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
        }

        // createDeleteRequest exists only from API 30, so the call is guarded here as well as by
        // the caller.
        if(Build.VERSION.SDK_INT >= 30){
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uris.subList(0, uris.size()));
            try {
                // Request code 1236 is the value onActivityResult checks; if launching the system
                // dialog fails, the exception is swallowed and nothing is deleted.
                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, including a cancel, leaves pendingDeleteIds as it was until the next
        // request replaces it.
        if (requestCode == 1236) {

            if (resultCode == RESULT_OK) {

                try{

                    //reload library
                    service.loadLibrary();

                    //delete from queue
                    service.removeFromQueue(pendingDeleteIds);
                    // Cleared so a later result cannot remove the same ids again.
                    pendingDeleteIds.clear();

                    returnToGenreSongs();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

                }catch (Exception ignore){}

            }
        }
    }

    //return
    public void returnToGenreSongs() {

        try{
            //save album grid  position
            int pos = albumGridView.getFirstVisiblePosition();
            // With an empty grid getChildAt(0) returns null, the outer try is abandoned and no
            // intent is sent, but finish() below still runs.
            int top = albumGridView.getChildAt(0).getTop();

            Intent i = new Intent(getApplicationContext(), ActivityGenreSongs.class);

            try{
                i.putExtra("tmp1", pos);
                i.putExtra("tmp2", top);
                i.putExtra("intent_extra", "multiselect_genre_albums");
                i.putExtra("genre_name", genreName);
                // REORDER_TO_FRONT brings an existing ActivityGenreSongs forward instead of
                // stacking a new copy.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ignore){}

            startActivity(i);
        }catch (Exception ignore){}


        // Outside the try, so this screen always closes.
        finish();
    }

    public void selectAlbum(String name, String artist){
        // No duplicate check: selecting an album twice adds it and its ids twice; rebuildSelection
        // restores one entry per album.
        selectedAlbums.add( findAlbum(name, artist) );
        // Ids come from the service's album lookup by name and artist.
        selectedSongIds.addAll(service.getSongIdList(service.getAlbumSongs(name, artist)));
    }

    /**
     * Returns the first album matching name and artist without regard to case, or null when none
     * matches.
     */
    public Album findAlbum(String name, String artist){

        //search
        for (int i = 0; i < albums.size(); i++){
            if(albums.get(i).getName().equalsIgnoreCase(name) && albums.get(i).getArtist().equalsIgnoreCase(artist)){
                return albums.get(i);
            }
        }

        return null;
    }

    /**
     * Same search as findAlbum but over the selection, so it answers whether an album is currently
     * chosen.
     */
    public Album findSelectedAlbum(String name, String artist){

        //search
        for (int i = 0; i < selectedAlbums.size(); i++){
            if(selectedAlbums.get(i).getName().equalsIgnoreCase(name) && selectedAlbums.get(i).getArtist().equalsIgnoreCase(artist)){
                return selectedAlbums.get(i);
            }
        }

        return null;
    }

    public void deselectAlbum(String name, String artist){
        // remove(null) changes nothing, so an unselected album is a no-op here.
        selectedAlbums.remove( findSelectedAlbum(name, artist) );
        // removeAll drops every occurrence of each id, so duplicate entries vanish together.
        selectedSongIds.removeAll(service.getSongIdList(service.getAlbumSongs(name, artist)));
    }

    public boolean isAlbumSelected(String name, String artist){
        return findSelectedAlbum(name, artist)!=null;
    }

    /**
     * Same match as findAlbum, but reports false instead of throwing when albums has not been
     * built.
     */
    public boolean albumExists(String name, String artist){
        try {
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).getName().equalsIgnoreCase(name) && albums.get(i).getArtist().equalsIgnoreCase(artist)) {
                    return true;
                }
            }
        }catch (Exception ignore){}

        return false;
    }

    //open player
    public void openPlayer(){
        try {
            // REORDER_TO_FRONT reuses an existing player screen if one is in the task.
            Intent i = new Intent(getApplicationContext(), ActivityPlayer.class);

            try{
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ignore){}

            startActivity(i);
        }catch (Exception ignore){}
    }

    //check if selected albums still exist
    public void pruneSelection(){
        try{
            int i = 0;
            // The index only advances when an album is kept, because deselecting shifts later
            // entries down: with [A, B, C] and B gone, i stays 1 after removal and then checks C.
            while (i < selectedAlbums.size()){
                if(!albumExists(selectedAlbums.get(i).getName(), selectedAlbums.get(i).getArtist())){
                    deselectAlbum(selectedAlbums.get(i).getName(), selectedAlbums.get(i).getArtist());
                }else{
                    i++;
                }
            }

            //update title
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

        }catch (Exception ignore){}
    }

    /**
     * Keeps the set of selected albums but puts them in grid order with one entry each: a
     * selection [C, A, A] becomes [A, C], and the ids are rebuilt from the service for each.
     */
    public void rebuildSelection(){

        ArrayList<Album> selectedAlbumsBackup = new ArrayList<>();

        try{
            for (int i = 0; i < albums.size(); i++){
                if(findSelectedAlbum(albums.get(i).getName(), albums.get(i).getArtist()) != null) {
                    selectedAlbumsBackup.add(albums.get(i));
                }
            }

            selectedAlbums.clear();
            selectedSongIds.clear();

            for (int i = 0; i < selectedAlbumsBackup.size(); i++) {
                selectAlbum(selectedAlbumsBackup.get(i).getName(), selectedAlbumsBackup.get(i).getArtist());
            }
        }catch (Exception ignore){}
    }



    //menu clicked
    public void menuButtonClicked(final View v){

        try{
            PopupMenu popupMenu = new PopupMenu(ActivityMultiSelectGenreAlbums.this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select_albums, popupMenu.getMenu());

            // Item 0 is the select-all entry; its title reflects what the next tap will do.
            if(multiSelectMode) popupMenu.getMenu().getItem(0).setTitle( getResources().getString(R.string.deselect_all_in_this_list) );
            else popupMenu.getMenu().getItem(0).setTitle( getResources().getString(R.string.select_all_in_this_list) );

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {

                    try{

                        //select all
                        if(item.getItemId() == R.id.select_all) selectAllAlbums();

                            //play selected
                        else if(item.getItemId() == R.id.play_selected) playSelectedAlbums();

                            //play selected next
                        else if(item.getItemId() == R.id.play_selected_next) playSelectedNext();

                            //add selected to queue
                        else if(item.getItemId() == R.id.add_selected_to_queue) queueSelectedAlbums();

                            //add selected to playlist
                        else if(item.getItemId() == R.id.add_selected_to_playlist) openPlaylistChooserSelectedItems(v);

                            //edit merge selected
                        else if(item.getItemId() == R.id.merge_selected) mergeSelectedAlbums();

                            //share selected
                        else if(item.getItemId() == R.id.share_selected) shareSelectedAlbums();

                            //delete selected
                        else if(item.getItemId() == R.id.delete_selected) deleteSelectedAlbums();




                    }catch (Exception ignore){}

                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });

        }catch (Exception ignore){}
    }

    //shuffle
    public void shuffleButtonClicked(View v){
        try{
            if(selectedAlbums.size()>0){

                long[] idList = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++){
                    idList[i] = selectedSongIds.get(i);
                }

                Random random = new Random();
                // A random selected id starts playback, while the queue still holds the ids in
                // selection order.
                long randomId = selectedSongIds.get(random.nextInt(selectedSongIds.size()));

                service.playSong(randomId);

                service.replaceQueue(idList);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                // Unlike plain play, repeat mode 3 is set on the service.
                service.setRepeatMode(3);

                returnToGenreSongs();

            }else{
                //toast
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ignore){}
    }


    //back
    public void backClicked(View v){
        returnToGenreSongs();
    }

    //bottom bar
    public void bottomClicked(View v){
        openPlayer();
    }


    //play pause
    public void playPauseButtonClicked(View v){
        try{
            // The flag and icon flip at once; the timer later resets both from service.isPlaying()
            // if they disagree.
            if(isPlaying){
                isPlaying =false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();
            }else{
                isPlaying =true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        }catch (Exception ignore){}
    }


    //next
    public void nextButtonClicked(View v){
        try{
            service.playNextSong();
        }catch (Exception ignore){}
    }

    //prev
    public void prevButtonClicked(View v){
        try{
            service.skipPrevious();
        }catch (Exception ignore){}
    }

    //open queue
    public void queueClicked(View v){
        try{

            Intent i = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try{
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ignore){}

            startActivity(i);
        }catch (Exception ignore){}
    }

    //open album menu
    public void openAlbumMenu(View v){
        // Climbs three parents from the menu button to the grid item, the view that carries the
        // ViewHolder tag.
        albumClicked((View) v.getParent().getParent().getParent());
    }

    //album clicked: toggle selection
    public void albumClicked(View v){
        try{

            // The item's ViewHolder title and artist identify the album, the same pair used
            // everywhere in the selection.
            String name = ((ViewHolder) v.getTag()).title;
            String artist = ((ViewHolder) v.getTag()).artist;

            // The selector background is changed directly so the item updates without refreshing
            // the adapter.
            if(isAlbumSelected(name, artist)){
                deselectAlbum(name, artist);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            }else{
                selectAlbum(name, artist);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor2);
            }

            // Clicks can add albums in any order; rebuilding keeps the selection and its ids in
            // grid order.
            rebuildSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

            //return
            if(selectedAlbums.size()==0){
                // Clearing the last selection leaves multi-select and returns.
                returnToGenreSongs();
            }


        }catch (Exception ignore){}
    }




    //apply theme
    public void applyTheme(){
        try{

            // Reread on every resume so a theme chosen elsewhere is applied here.
            themeIndex = prefs.getInt("theme", 0);

            //apply theme
            applyWindowTheme(ActivityMultiSelectGenreAlbums.this);

            //night mode
            if(themeIndex ==3) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            // lastTheme is updated before recreate() so this instance does not recreate again for
            // the same value.
            if(lastTheme != themeIndex){
                lastTheme = themeIndex;
                recreate();
            }

        }catch (Exception ignore){}
    }

    //apply window theme
    public void applyWindowTheme(Activity activity){

        try{

            //status bar
            Window window = activity.getWindow();

            // Without this flag the window does not draw the bar backgrounds, and the status and
            // navigation colors below would have no effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // 0..7 pick a bundled wallpaper, -1 the user's file, and any other value entry 0.
            if(themeIndex >=0&&themeIndex<wallpapers.length){


                //WALLPAPER
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            }else if(themeIndex==-1){

                //CUSTOM WALLPAPER
                File customWallpaper = new File(getFilesDir().getPath() +"/music_player/custom_wallpaper_org.png");

                //load custom wallpaper
                try{
                    // If the file is missing, the window keeps its current background; the file is
                    // decoded at full size.
                    if(customWallpaper.exists()){
                        Bitmap bm = BitmapFactory.decodeFile(customWallpaper.getAbsolutePath());
                        Drawable bg =new BitmapDrawable(bm);
                        window.setBackgroundDrawable(bg);
                    }
                }catch (Exception ignore){}

            }else{
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        }catch(Exception ignore){}
    }

    //on new intent
    @Override
    protected void onNewIntent(Intent intent) {

        try{
            // Replaces the stored intent so the next onServiceConnected reads the new extras.
            setIntent(intent);
        }catch (Exception ignore){}

        super.onNewIntent(intent);
    }

    //on create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_genre_albums);

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);

        //inflaters
        inflater = LayoutInflater.from(ActivityMultiSelectGenreAlbums.this);

        //pager
        albumGridView = (GridView) inflater.inflate(R.layout.gridview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.albums)}, new View[]{albumGridView});
        viewPager.setAdapter(pagerAdapter);


        try{

            //preferences
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);

            //theme
            themeIndex = prefs.getInt("theme", 0);
            lastTheme = themeIndex;

        }catch (Exception ignore){}

        //init list
        try{
            // Created before any bind, since the selection methods assume both lists exist.
            selectedSongIds = new ArrayList<>();
            selectedAlbums = new ArrayList<>();
        }catch (Exception ignore){}

        //playing controls
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        //timer for updating gui
        timer = new Timer();
        // Created on the main thread, so posts through it run there.
        handler = new Handler();

        //task to be executed by timer
        timerTask = new TimerTask() {

            @Override
            public void run() {

                //run update ui
                handler.post(new Runnable() {
                    public void run() {

                        //change image resource
                        try{
                            // Icon updates only on a change in the service's state, which also
                            // corrects a local flip made by the play button.
                            if(isPlaying!= service.isPlaying()){
                                isPlaying = service.isPlaying();
                                if(isPlaying){
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                }else{
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            }
                        }catch (Exception ignore){}


                        //update songs info
                        try{
                            // Title, artist and art are reloaded only when the current song
                            // changes, not on every 200 ms tick.
                            if(currentSongId != service.getCurrentSongId()){
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());

                                //load album art
                                Uri contentUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = ActivityMultiSelectGenreAlbums.this.getContentResolver();

                                // Get the Uri of the album
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes at half width and height, a quarter of the pixels: a
                                // 600x600 cover becomes 300x300.
                                options.inSampleSize = 2;
                                // The album art id is appended to the albumart content URI to
                                // address that album's cover.
                                Uri uri = ContentUris.withAppendedId(contentUri, service.getAlbumArtId());
                                Bitmap art;
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    art = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                    art = null;
                                }
                                // Missing art or any read failure falls back to the bundled
                                // placeholder.
                                if (art == null) {

                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));

                                } else {
                                    albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(art, getApplicationContext()));
                                }

                                // Grid items are redrawn once per song change.
                                albumAdapter.notifyDataSetChanged();

                            }
                        }catch (Exception ignore){}


                    }
                });
            }

        };


        //schedule timer task
        timer.schedule(timerTask, 100, 200);


    }

    //on start
    @Override
    public void onStart() {

        super.onStart();

        try{
            //bind to service
            serviceIntent = new Intent(this, MainService.class);
            // The service is started as well as bound, so it keeps running after onStop unbinds;
            // API 26 and up require the foreground form.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            }else {
                startService(serviceIntent);
            }

            // Each onStart binds unless already bound, which triggers onServiceConnected and a
            // full reload.
            if(!serviceBound){
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception ignore){}

    }

    @Override
    public void onResume() {

        // Runs before super.onResume so a changed theme can recreate the activity early.
        applyTheme();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //on back pressed
    @Override
    public void onBackPressed() {
        // Back goes through the same return path as the actions, keeping the grid position.
        returnToGenreSongs();
    }

    //on stop
    @Override
    public void onStop() {

        try {
            // Pairs with the bind in onStart; the flag is cleared here because unbinding does not
            // call onServiceDisconnected.
            if(serviceBound){
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ignore) {}
        super.onStop();
    }

    //on destroy
    @Override
    public void onDestroy() {

        try{
            // Stops the polling task, which otherwise keeps posting updates to a destroyed
            // activity.
            timer.cancel();
        }catch (Exception ignore){}

        super.onDestroy();
    }
}
