/*
 * Shows the songs of one album, identified by the album_name, artist_name and album_id extras, and
 * lets the user select several of them. The selected songs can be played, queued, added to a
 * playlist, handed to the tag editor for merging, shared or deleted. MainService is bound in
 * onStart; once it connects, the album extras are read, the cover is loaded and reloadSongs fills
 * the list from the service. The tmp extras then restore the scroll position and an initial
 * selection. A 200 ms timer mirrors the service's play state and current song in the bottom bar.
 * Most actions end in goBackToAlbum, which reopens ActivityAlbumSongs with the scroll position and
 * finishes this screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelectAlbumSongs extends ThemedActivity {

    /**
     * bound lets onStart bind and onStop unbind only once per cycle. allSelected picks the
     * select-all menu title and the branch taken in toggleSelectAll. playing is the state last
     * drawn on the button, so the poll only touches the button when the service disagrees.
     */
    boolean bound=false,allSelected=false,playing=false;
    LayoutInflater inflater;
    ImageView playPauseButton,albumArtImage,albumArtView;
    Handler handler;
    /**
     * themeIndex is the "theme" preference: 0 to 7 picks a wallpaper, -1 a custom image file,
     * anything else falls back to the first wallpaper. lastTheme7 remembers the value this
     * instance was built with, so applyTheme can tell when it changed.
     */
    int themeIndex=0,lastTheme7=0;
    TimerTask pollTask;
    Timer timer;
    SharedPreferences settings;
    /**
     * currentSongId stays -1 until the poll copies the service's id; isCurrentSong compares
     * against it. albumId is overwritten from the album_id extra once the service connects.
     */
    long currentSongId=-1,albumId=0;
    ArrayList<Song> songs;
    /**
     * selectedIds holds the chosen song ids and is rewritten into list order by
     * syncSelectedWithSongs. pendingDeleteIds is a copy taken when the system delete request is
     * made, so onActivityResult removes exactly the ids that were submitted.
     */
    ArrayList<Long> selectedIds,pendingDeleteIds;
    MultiSelectSongAdapter songAdapter;
    ListView listView;
    LinearLayout root,header,bottomBar;
    TextView songNameView,artistNameView,headerText;
    String albumName="",artistName="";
    MainService service;
    Intent serviceIntent;
    /**
     * Scroll state saved across the adapter replacement in reloadSongs.
     */
    Parcelable listState;
    ViewPager pager;
    TabPagerAdapter pagerAdapter;

    /**
     * Indexed by themeIndex; eight entries, so indexes 0 to 7 are valid here.
     */
    int[] wallpapers={
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8
    };

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only views and the poll are set up here. The service is not bound yet, so the list stays
        // empty until onServiceConnected calls reloadSongs.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_album_songs);

        root=(LinearLayout) findViewById(R.id.root);
        header=(LinearLayout) findViewById(R.id.header);
        bottomBar=(LinearLayout) findViewById(R.id.bottom);

        // Pager setup
        inflater=LayoutInflater.from(this);
        // The list is inflated on its own rather than found in the layout, because it becomes the
        // single page handed to the pager.
        listView=(ListView) inflater.inflate(R.layout.listview, null);
        pager=(ViewPager) findViewById(R.id.viewpager);
        // One tab, titled with the songs string, whose only page is the list.
        pagerAdapter=new TabPagerAdapter(1,new String[]{getString(R.string.songs)},new View[]{listView});
        pager.setAdapter(pagerAdapter);
        ///////////////////////////////////////////////

        try{
            // settings must be set here because applyTheme in onResume reads it. If it stays null,
            // applyTheme's catch swallows the failure and no theme is applied.
            settings=getApplicationContext().getSharedPreferences("my_settings",Context.MODE_PRIVATE);
            themeIndex=settings.getInt("theme",0);
            // Seeding lastTheme7 with the same value keeps the first applyTheme from calling
            // recreate.
            lastTheme7=themeIndex;
        }catch(Exception e){}

        try{
            // The selection starts empty; onServiceConnected may add one id from the tmp3 extra.
            selectedIds=new ArrayList<Long>();
        }catch(Exception e){}

        albumArtImage=(ImageView) findViewById(R.id.album_art);
        headerText=(TextView) findViewById(R.id.header_txt);
        songNameView=(TextView) findViewById(R.id.song_name);
        artistNameView=(TextView) findViewById(R.id.artist_name);
        albumArtView=(ImageView) findViewById(R.id.img1);
        playPauseButton=(ImageView) findViewById(R.id.play_pause);

        // Timer runs its task on a background thread, so the Handler created here on the main
        // thread is used to run the view updates.
        timer=new Timer();
        handler=new Handler();
        pollTask=new TimerTask(){
            @Override
            public void run(){
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        // Before the service connects, service is null and these calls throw. The
                        // catch just skips that tick, so polling is harmless until binding
                        // completes.
                        try{
                            if(playing!=service.isPlaying()){
                                playing=service.isPlaying();
                                if(playing){
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                }else{
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            }
                        }catch(Exception e){}

                        try{
                            // Title, artist and art are refreshed only when the current song id
                            // changes, not on every 200 ms tick.
                            if(currentSongId!=service.getCurrentSongId()){
                                currentSongId=service.getCurrentSongId();

                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());

                                Bitmap bitmap=null;
                                // The cover is fetched from the media album-art content URI with
                                // the service's album art id appended.
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver resolver=getContentResolver();
                                Uri albumUri;
                                InputStream in;
                                BitmapFactory.Options options=new BitmapFactory.Options();
                                // An inSampleSize of 2 decodes at half width and half height; a
                                // 600x600 cover becomes 300x300, a quarter of the pixels, for the
                                // small bottom-bar image.
                                options.inSampleSize=2;
                                albumUri=ContentUris.withAppendedId(sArtworkUri,service.getAlbumArtId());
                                try{
                                    in=resolver.openInputStream(albumUri);
                                    bitmap=BitmapFactory.decodeStream(in,null,options);
                                    in.close();
                                }catch(Exception e){
                                    bitmap=null;
                                }
                                if(bitmap==null){
                                    albumArtImage.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                }else{
                                    albumArtImage.setImageDrawable(BitmapUtils.toRoundedDrawable(bitmap,getApplicationContext()));
                                }

                                // Rows are redrawn after currentSongId changes so that anything
                                // drawn from it follows the new song.
                                songAdapter.notifyDataSetChanged();
                            }
                        }catch(Exception e){}
                    }
                });
            }
        };
        // The first run comes after 100 ms, then one every 200 ms until onDestroy cancels the
        // timer.
        timer.schedule(pollTask,100,200);
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed(){
        // Back goes through goBackToAlbum, so the album screen receives the scroll position
        // instead of only finishing this one.
        goBackToAlbum();
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume(){
        // The theme is applied before super.onResume. If the stored theme differs from lastTheme7,
        // applyTheme calls recreate.
        applyTheme();
        super.onResume();
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause(){
        // The poll keeps running while paused; only onDestroy cancels the timer.
        super.onPause();
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onNewIntent(Intent intent){
        try{
            // The new intent replaces the old one so later getIntent calls in onServiceConnected,
            // after the rebind in onStart, read the newest extras. This matters when the screen is
            // brought forward with REORDER_TO_FRONT.
            setIntent(intent);
        }catch(Exception e){}
        super.onNewIntent(intent);
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy(){
        try{
            // Without cancel the timer thread would keep posting UI updates after the activity is
            // destroyed.
            timer.cancel();
        }catch(Exception e){}
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////

    ServiceConnection connection=new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName container,IBinder binder){
            try{
                MainService.LocalBinder mLocalBinder=(MainService.LocalBinder) binder;
                // The cast only works when the binder is MainService's LocalBinder in the same
                // process. On failure service stays null and bound stays false.
                service=mLocalBinder.getService();
                bound=true;
            }catch(Exception e){}

            try{
                // The extras are read on every connection rather than in onCreate, so an intent
                // delivered through onNewIntent takes effect. A missing album_id gives -1.
                albumName=getIntent().getStringExtra("album_name");
                artistName=getIntent().getStringExtra("artist_name");
                albumId=getIntent().getLongExtra("album_id",-1);
            }catch(Exception e){}

            try{
                Uri sArtworkUri=Uri.parse("content://media/external/audio/albumart");
                ContentResolver resolver=getContentResolver();
                Bitmap bitmap=null;
                Uri albumUri;
                InputStream in;
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inSampleSize=1;
                // The large header cover is decoded at full size; the album id is appended to the
                // album-art URI.
                albumUri=ContentUris.withAppendedId(sArtworkUri,albumId);
                try{
                    in=resolver.openInputStream(albumUri);
                    bitmap=BitmapFactory.decodeStream(in,null,null);
                    in.close();
                }catch(Exception e){
                    bitmap=null;
                }
                if(bitmap==null){
                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_2));
                }else{
                    albumArtView.setImageBitmap(bitmap);
                }
            }catch(Exception e){}

            // This runs after service, albumName and artistName are set, since reloadSongs queries
            // the service with them.
            reloadSongs();

            try{
                // tmp1 is the first visible row, tmp2 that row's top offset in pixels and tmp3 a
                // song id to preselect; -1 means absent. They are removed at once so a later
                // rebind after onStop and onStart does not apply them again.
                int tmp1=getIntent().getIntExtra("tmp1",-1);
                int tmp2=getIntent().getIntExtra("tmp2",-1);
                long tmp3=getIntent().getLongExtra("tmp3",-1);
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");
                if(tmp1!=-1 && tmp2!=-1){
                    // Places row tmp1 at tmp2 pixels from the top. For example, tmp1=12 and
                    // tmp2=-30 shows row 12 with 30 px scrolled off.
                    listView.setSelectionFromTop(tmp1,tmp2);
                }
                if(tmp3!=-1){
                    // The song the user started multi-select on arrives selected, and the header
                    // shows a count of 1.
                    selectedIds.add(tmp3);
                    songAdapter.notifyDataSetChanged();
                    headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
                }
            }catch(Exception e){}
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0){
            // The system calls this only when the connection is lost. bound goes false so the next
            // onStart binds again; the service field keeps its old reference.
            bound=false;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStart(){
        super.onStart();
        try{
            serviceIntent=new Intent(this,MainService.class);
            // On API 26 and up a service is started with startForegroundService, which expects the
            // service to promote itself to the foreground soon after. Older versions use plain
            // startService.
            if(Build.VERSION.SDK_INT>=26){
                startForegroundService(serviceIntent);
            }else{
                startService(serviceIntent);
            }
            // The service is started as well as bound, so it keeps running when onStop unbinds.
            if(!bound){
                bindService(serviceIntent,connection,Context.BIND_AUTO_CREATE);
            }
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStop(){
        try{
            if(bound){
                // Unbinding alone does not stop a service that was also started, so playback
                // continues after this screen stops.
                unbindService(connection);
                bound=false;
            }
        }catch(Exception e){}
        super.onStop();
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void reloadSongs(){

        try{
            // The scroll state is saved first because setAdapter below resets the list to the top.
            listState=listView.onSaveInstanceState();
        }catch(Exception e){}

        try{
            // A fresh list is made every time. If the service is null, addAll throws and songs
            // stays empty, so the list shows nothing.
            songs=new ArrayList<Song>();
            songs.addAll(service.getAlbumSongs(albumName,artistName));
        }catch(Exception e){}

        // Drops selected ids no longer in the album and refreshes the count, before the new
        // adapter draws the rows.
        pruneSelection();

        try{
            songAdapter=new MultiSelectSongAdapter(this,songs);
            listView.setAdapter(songAdapter);
        }catch(Exception e){}

        try{
            // Restores the scroll state saved above onto the new adapter.
            listView.onRestoreInstanceState(listState);
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void backClicked(View view){
        goBackToAlbum();
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void bottomClicked(View view){
        openPlayer();
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void playPauseButtonClicked(View view){
        try{
            // The icon is switched at once instead of waiting for the poll. On the next tick
            // playing already matches the service, so the poll leaves it alone.
            if(playing){
                playing=false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();
            }else{
                playing=true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void nextButtonClicked(View view){
        try{
            // The poll picks up the new title and art within about 200 ms.
            service.playNextSong();
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void songClicked(View view){
        try{
            // The row's tag is a ViewHolder carrying the song id. Only this row's background is
            // changed, without a full redraw.
            if(isSelected(((ViewHolder) view.getTag()).songId)){
                selectedIds.remove(((ViewHolder) view.getTag()).songId);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
            }else{
                selectedIds.add(((ViewHolder) view.getTag()).songId);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
            }
            // The selection is rewritten in list order, so actions act on songs in album order,
            // not click order. Clicking tracks 3 then 1 gives [id3,id1], which becomes [id1,id3].
            syncSelectedWithSongs();
            headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
            // Deselecting the last song leaves multi-select by returning to the album screen.
            if(selectedIds.size()==0){
                goBackToAlbum();
            }
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void menuButtonClicked(View anchor){
        try{
            PopupMenu menu=new PopupMenu(this,anchor);
            getMenuInflater().inflate(R.menu.menu_multi_select,menu.getMenu());

            // The first menu item's title switches between select all and deselect all according
            // to allSelected.
            if(allSelected){
                menu.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
            }else{
                menu.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
            }

            // These three entries of the shared multi-select menu are removed for this album
            // screen.
            menu.getMenu().removeItem(R.id.add_selected_to_favorites);
            menu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            menu.getMenu().removeItem(R.id.remove_selected_from_playlist);

            menu.show();

            // The listener is attached after show; clicks only happen later, so none are missed.
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem item){
                    try{
                        if(item.getItemId()==R.id.select_all){
                            toggleSelectAll();
                        }else if(item.getItemId()==R.id.play_selected){
                            playSelected();
                        }else if(item.getItemId()==R.id.play_selected_next){
                            playSelectedNext();
                        }else if(item.getItemId()==R.id.add_selected_to_queue){
                            addSelectedToQueue();
                        }else if(item.getItemId()==R.id.add_selected_to_playlist){
                            openPlaylistChooserSelectedSongs(anchor);
                        }else if(item.getItemId()==R.id.merge_albums_of_selected){
                            mergeAlbums();
                        }else if(item.getItemId()==R.id.merge_artists_of_selected){
                            mergeArtists();
                        }else if(item.getItemId()==R.id.merge_genres_of_selected){
                            mergeGenres();
                        }else if(item.getItemId()==R.id.share_selected){
                            shareSelected();
                        }else if(item.getItemId()==R.id.delete_selected){
                            deleteSelected();
                        }
                    }catch(Exception e){}
                    return false;
                }
            });
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void shuffleButtonClicked(View view){
        try{
            // Shuffle plays a random selected song. The queue becomes every selected id in list
            // order and is labelled as this album.
            if(selectedIds.size()>0){
                long[] longArray=new long[selectedIds.size()];
                for(int i=0;i<selectedIds.size();i++){
                    longArray[i]=selectedIds.get(i);
                }

                Random random=new Random();

                // nextInt(size) returns 0 to size-1; with 4 songs selected, any of indexes 0 to 3
                // can start.
                long song_id=selectedIds.get(random.nextInt(selectedIds.size()));

                service.playSong(song_id);
                service.replaceQueue(longArray);
                service.setQueueTitle(albumName+" : "+artistName);
                service.setQueueType(getString(R.string.album));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                service.setRepeatMode(3);

                goBackToAlbum();
            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void mergeAlbums(){
        // The same steps are used by mergeArtists and mergeGenres, with a different edit_type.
        try{
            if(selectedIds.size()>0){

                // finish() inside goBackToAlbum does not end this method. The queue is still set
                // and the tag editor opened, landing in front of the album screen.
                goBackToAlbum();

                // The ids reach the service through setQueueSongs; the intent itself only carries
                // edit_type.
                service.setQueueSongs(selectedIds);

                Intent intent=new Intent(this,ActivityEditTags2.class);
                intent.putExtra("edit_type","merge_albums");
                try{
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }catch(Exception e){}
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void mergeArtists(){
        try{
            if(selectedIds.size()>0){

                goBackToAlbum();

                service.setQueueSongs(selectedIds);

                Intent intent=new Intent(this,ActivityEditTags2.class);
                intent.putExtra("edit_type","merge_artists");
                try{
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }catch(Exception e){}
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void mergeGenres(){
        try{
            if(selectedIds.size()>0){

                goBackToAlbum();

                service.setQueueSongs(selectedIds);

                Intent intent=new Intent(this,ActivityEditTags2.class);
                intent.putExtra("edit_type","merge_genres");
                try{
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }catch(Exception e){}
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void shareSelected(){
        try{
            if(selectedIds.size()>0){

                goBackToAlbum();

                ArrayList<Uri> songUris=new ArrayList<>();
                for(int i=0;i<selectedIds.size();i++){
                    // Each id becomes a content URI in the external audio collection, which a
                    // receiving app can open as a stream.
                    Uri u=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,selectedIds.get(i));
                    songUris.add(u);
                }

                // ACTION_SEND_MULTIPLE with an EXTRA_STREAM list sends all the songs at once,
                // behind a chooser titled with the share_songs string.
                Intent share=new Intent(Intent.ACTION_SEND_MULTIPLE);
                share.setType("audio/*");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,songUris);
                startActivity(Intent.createChooser(share,getResources().getString(R.string.share_songs)));
            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void deleteSelected(){
        try{
            if(selectedIds.size()==0){
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
                return;
            }
            // On API 30 and up the system shows its own confirmation through
            // MediaStore.createDeleteRequest. Older versions show this screen's dialog and run the
            // delete task.
            if(Build.VERSION.SDK_INT>=30){
                deleteWithSystemDialog();
            }else{
                confirmDelete();
            }
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void confirmDelete(){
        try{
            if(selectedIds.size()>0){
                AlertDialog.Builder dialog=new AlertDialog.Builder(this);
                dialog.setTitle(getResources().getString(R.string.delete_songs));
                dialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int which){
                        dialog.cancel();
                        // deleteSongs receives the selectedIds list itself, not a copy.
                        deleteSongs(selectedIds);
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int which){
                        dialog.cancel();
                    }
                });
                dialog.show();
            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    private void deleteWithSystemDialog(){
        // The copy is taken before the system dialog opens, so the result handler has the ids even
        // after this screen has moved on.
        pendingDeleteIds=new ArrayList<Long>();
        pendingDeleteIds.addAll(selectedIds);
        ArrayList<Uri> songUris=new ArrayList<>();
        for(int i=0;i<selectedIds.size();i++){
            Uri u=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,selectedIds.get(i));
            songUris.add(u);
        }
        // The sublist covers the whole range, so every selected URI is in the request.
        List<Uri> subList=songUris.subList(0,songUris.size());
        if(Build.VERSION.SDK_INT>=30){
            // createDeleteRequest returns a PendingIntent that shows the system's delete
            // confirmation. Its result arrives in onActivityResult with request code 1236.
            PendingIntent pi=MediaStore.createDeleteRequest(getContentResolver(),subList);
            try{
                // 1236 must match the check in onActivityResult, or the result is ignored.
                startIntentSenderForResult(pi.getIntentSender(),1236,null,0,0,0);
            }catch(Exception e){}
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent intent){
        super.onActivityResult(requestCode,resultCode,intent);
        if(requestCode==1236){
            // Only a confirmed request reloads the library and removes the ids from the queue. A
            // cancelled one leaves the screen and the selection as they were.
            if(resultCode==RESULT_OK){
                try{
                    service.loadLibrary();
                    service.removeFromQueue(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    goBackToAlbum();
                    Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();
                }catch(Exception e){}
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void deleteSongs(ArrayList<Long> selected){
        // The waiting dialog cannot be cancelled by the user; it and a main-thread Handler are
        // handed to the delete task.
        LinearLayout v=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting,null);
        AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this);
        dialogBuilder.setView(v);
        dialogBuilder.setCancelable(false);
        final AlertDialog alertDialog=dialogBuilder.show();

        ArrayList<String> songNames=new ArrayList<String>();
        ArrayList<Uri> songUris=new ArrayList<Uri>();

        // Collects a title and a content URI for each id, index for index, for the delete task.
        for(int i=0;i<selected.size();i++){
            songNames.add(service.findSong(selected.get(i)).getTitle());
            Uri sArtworkUri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri u=ContentUris.withAppendedId(sArtworkUri,selected.get(i));
            songUris.add(u);
        }

        final Handler handler=new Handler();
        // The deletion itself is done by ActivityMultiSelectAlbumSongsDeleteTask; this method
        // returns right after starting it.
        new ActivityMultiSelectAlbumSongsDeleteTask(this,this,selected,songUris,songNames,"null",songNames,handler,alertDialog).start();
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void playSelected(){
        try{
            if(selectedIds.size()>0){
                // The Long list is copied into a long array because these service calls take
                // primitive arrays.
                long[] songIds=new long[selectedIds.size()];
                for(int i=0;i<selectedIds.size();i++){
                    songIds[i]=selectedIds.get(i);
                }
                // The first selected song in list order starts, then the queue is replaced with
                // the whole selection.
                service.playSong(songIds[0]);
                service.replaceQueue(songIds);
                service.setQueueTitle(albumName+" : "+artistName);
                service.setQueueType(getString(R.string.album));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                goBackToAlbum();
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.playing_selected_songs),Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void playSelectedNext(){
        try{
            if(selectedIds.size()>0){
                long[] songIds=new long[selectedIds.size()];
                for(int i=0;i<selectedIds.size();i++){
                    songIds[i]=selectedIds.get(i);
                }
                // The selection is inserted after the current song, while addSelectedToQueue
                // appends it at the end.
                service.addToQueueNext(songIds);
                goBackToAlbum();
            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void addSelectedToQueue(){
        try{
            if(selectedIds.size()>0){
                long[] songIds=new long[selectedIds.size()];
                for(int i=0;i<selectedIds.size();i++){
                    songIds[i]=selectedIds.get(i);
                }
                service.addToQueueLast(songIds);
                goBackToAlbum();
            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void prevButtonClicked(View view){
        try{
            service.skipPrevious();
        }catch(Exception e){}
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void pruneSelection(){
        try{
            int i=0;
            // The index only advances when an id is kept, because remove(i) shifts later items
            // left. With [a,b,c] and b missing: keep a at 0, remove b at 1, then check c, now at
            // 1.
            while(i<selectedIds.size()){
                if(!containsSong(selectedIds.get(i))){
                    selectedIds.remove(i);
                }else{
                    i++;
                }
            }
            headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
        }catch(Exception e){}
    }

    ///////////////////////////////////////////////////////////////////////////////

    public boolean containsSong(long id){
        try{
            // A linear scan per id, so pruning costs selected times songs comparisons. If songs is
            // null the catch makes it return false.
            for(int i=0;i<songs.size();i++){
                if(id==songs.get(i).getId()){
                    return true;
                }
            }
        }catch(Exception e){}
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void toggleSelectAll(){
        try{
            // Choosing the item while all songs are selected clears the selection and leaves
            // multi-select.
            if(allSelected){
                selectedIds.clear();
                allSelected=false;
                goBackToAlbum();
            }else{
                selectedIds.clear();
                // Adds every song id in list order, replacing any partial selection.
                for(int i=0;i<songs.size();i++){
                    selectedIds.add(songs.get(i).getId());
                }
                allSelected=true;
                songAdapter.notifyDataSetChanged();
            }
            syncSelectedWithSongs();
            headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
        }catch(Exception e){}
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void syncSelectedWithSongs(){
        try{
            // Keeps only the selected ids that occur in songs, in songs' order. An id selected
            // twice, for example through tmp3 and a click, ends up once if the song appears once.
            ArrayList<Long> tmp=new ArrayList<Long>();
            for(int i=0;i<songs.size();i++){
                if(isSelected(songs.get(i).getId())){
                    tmp.add(songs.get(i).getId());
                }
            }
            selectedIds.clear();
            selectedIds.addAll(tmp);
        }catch(Exception e){}
    }

    ///////////////////////////////////////////////////////////////////////////////

    public boolean isSelected(long songId){
        // contains compares boxed Long values with equals, so the scan checks values, not object
        // identity.
        return selectedIds.contains(songId);
    }

    ///////////////////////////////////////////////////////////////////////////////

    public boolean isCurrentSong(long songId){
        // Matches against the id copied by the poll; -1 until the first poll after connecting.
        return songId==currentSongId;
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void openPlayer(){
        try{
            Intent i=new Intent(getApplicationContext(),ActivityPlayer.class);
            try{
                // REORDER_TO_FRONT brings an existing player activity forward instead of stacking
                // a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch(Exception e){}
            startActivity(i);
        }catch(Exception e){}
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void goBackToAlbum(){
        try{
            // The scroll position goes back as tmp1 and tmp2, the same keys this screen reads.
            // With an empty list getChildAt(0) is null; the catch then skips starting
            // ActivityAlbumSongs.
            int tmp1=listView.getFirstVisiblePosition();
            int tmp2=listView.getChildAt(0).getTop();
            Intent i=new Intent(this.getApplicationContext(),ActivityAlbumSongs.class);
            try{
                i.putExtra("tmp1",tmp1);
                i.putExtra("tmp2",tmp2);
                // Besides the album identity, the intent marks its caller as
                // multiselect_album_songs.
                i.putExtra("intent_extra","multiselect_album_songs");
                i.putExtra("album_name",albumName);
                i.putExtra("artist_name",artistName);
                i.putExtra("album_id",albumId);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch(Exception e){}
            startActivity(i);
        }catch(Exception e){}
        // finish sits outside the try, so this screen closes even when building or starting the
        // intent fails.
        finish();
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void openSongMenu(View view){
        // The menu button sits inside the row, and its parent is the row whose tag songClicked
        // reads. Tapping it therefore toggles selection like tapping the row.
        View v=(View) view.getParent();
        songClicked(v);
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void openPlaylistChooserSelectedSongs(View anchor){
        try{

            if(selectedIds.size()>0){
                PopupMenu menu=new PopupMenu(this,anchor);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist,menu.getMenu());
                try{
                    for(int i=0;i<service.getPlaylists().size();i++){
                        // Each playlist gets item id i, equal to its index in getPlaylists, and
                        // order i+1. addToPlaylistAt uses that id as the index; the third playlist
                        // gets id 2.
                        menu.getMenu().add(1,i,i+1,getResources().getString(R.string.add_to)+"  :  "+service.getPlaylists().get(i).getPath());
                    }
                }catch(Exception e){}

                menu.show();

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item){
                        try{
                            // Any item other than make_playlist is taken as a playlist index.
                            if(item.getItemId()==R.id.make_playlist){
                                createPlaylistDialog();
                            }else{
                                addToPlaylistAt(item.getItemId());
                            }
                        }catch(Exception e){}
                        return false;
                    }
                });
            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void addToPlaylistAt(int i){
        try{
            // The index is looked up again in the service's current playlist list at click time.
            service.addAllToPlaylist(service.getPlaylists().get(i).getPath(),selectedIds);
            goBackToAlbum();
        }catch(Exception e){}
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void createPlaylistDialog(){
        try{
            LinearLayout layout=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist,null);
            final EditText editText=(EditText) layout.findViewById(R.id.edit_text);
            AlertDialog.Builder dialog=new AlertDialog.Builder(this);
            dialog.setView(layout);
            dialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog,int which){
                    // The name is trimmed, so an all-space name counts as empty; the dialog closes
                    // in both cases.
                    String name=editText.getText().toString().trim();
                    if(!name.isEmpty()){
                        service.createPlaylistWithSongs(selectedIds,name);
                        goBackToAlbum();
                    }else{
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog,int id){
                    dialog.cancel();
                }
            });
            dialog.show();
        }catch(Exception e){}
    }

    /////////////////////////////////////////////////////////////////////

    public void applyWallpaper(Activity activity){
        try{
            Window window=activity.getWindow();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the status and navigation bar
            // colours set next to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // 0 to 7 uses a bundled wallpaper. -1 loads the custom PNG from the app's files
            // directory, and leaves the background unchanged if the file is missing.
            if(themeIndex>=0 && themeIndex<wallpapers.length){
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            }else if(themeIndex==-1){
                File customWallpaper=new File(getFilesDir().getPath()+"/music_player/"+"custom_wallpaper_org.png");
                if(customWallpaper.exists()){
                    Bitmap bitmap=BitmapFactory.decodeFile(customWallpaper.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }else{
                // invalid wallpaper
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        }catch(Exception e){}
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void applyTheme(){
        try{
            // The preference is read again on every resume, so a theme chosen while this screen
            // was in the background is applied.
            themeIndex=settings.getInt("theme",0);
            applyWallpaper(this);
            // Theme 3 turns night mode off for the app; every other value turns it on.
            if(themeIndex==3){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // lastTheme7 is updated first; after recreate, the new instance's onCreate seeds it
            // from the same preference, so its own onResume does not recreate again.
            if(lastTheme7!=themeIndex){
                lastTheme7=themeIndex;
                recreate();
            }
        }catch(Exception e){}
    }

}
