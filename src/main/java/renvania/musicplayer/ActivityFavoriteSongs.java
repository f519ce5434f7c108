/*
 * Shows the user's favorite songs as a drag-sortable list and acts on them through a bound
 * MainService. onStart starts and binds the service, and onServiceConnected calls reloadSongs,
 * which rebuilds songs and the parallel songIds array from the service's favorite ids and picks
 * either the song adapter or a placeholder. Row menus, whole-list menus and drag gestures play,
 * queue, share, add to playlists, remove favorites or delete songs through the service, then call
 * reloadSongs when the list changes. A Timer polls the service every 200 ms and posts to the main
 * thread to keep the play/pause icon and the bottom bar current. Deleting follows a separate path
 * per API level, and system consent results come back to onActivityResult keyed by request code.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityFavoriteSongs extends ThemedActivity {

        /**
         * Set only in onServiceConnected, so every callback that uses it depends on the bind
         * having completed; calls made earlier throw and are swallowed by the surrounding try
         * blocks.
         */
        MainService service;
        Intent serviceIntent;
        /**
         * Guards against binding twice in onStart and against unbinding in onStop when no bind is
         * held.
         */
        boolean serviceBound=false;

        /**
         * Rebuilds the list from the service's current favorites while keeping the scroll
         * position. Each step sits in its own try block, so a failure in one step still lets the
         * adapter and scroll restore run on whatever data exists.
         */
        public void reloadSongs()
        {
            try {
                // Captured before the adapter is replaced, because setAdapter resets the list to
                // the top.
                listState = listView.onSaveInstanceState();
            }catch(Exception e){}

            try{songs = new ArrayList<>();
                ArrayList<Long> favoriteIds =service.getFavorites();

                // Favorite ids that the service can no longer resolve to a song are skipped, so
                // songs can be shorter than the favorites list; for example, ids [5, 9, 12] with 9
                // no longer in the library yield two songs.
                for (int i = 0; i < favoriteIds.size(); ++i)
                    if((service.findSongById(favoriteIds.get(i)))!=null) {
                        songs.add((service.findSongById(favoriteIds.get(i))));
                    }
            }catch (Exception e){}

            try{//making songs id list for queue
                // Kept index-aligned with songs and handed to the service as the replacement play
                // queue by playSong, shuffleButtonClicked and songClicked.
                songIds = new long[songs.size()];
                for(int i=0;i<songs.size();++i)
                    songIds[i]=songs.get(i).getId();
                }catch (Exception e){}

            try{
                songAdapter=new ModifyPlaylistSongAdapter(this,songs);
                placeholderAdapter=new EmptyListAdapter(this,new ArrayList<>(Collections.singleton("")));
                // When there are no favorites, a one-item placeholder adapter built from a single
                // empty string is shown instead of an empty list.
                listView.setAdapter(songs.size()>0?songAdapter:placeholderAdapter);
            }catch (Exception e){}

            try{headerText.setText(getString(R.string.favorites));}catch (Exception e){}
            try {
                listView.onRestoreInstanceState(listState);
            }catch(Exception e){}
        }

        /**
         * Ordered exactly as the service returns favorites, so list positions from the drag and
         * remove listeners index directly into this list.
         */
        ArrayList<Song> songs;
        long[] songIds;
        Handler handler;
        Timer timer;
        TimerTask updateTask;
        DragSortListView listView;
        ModifyPlaylistSongAdapter songAdapter;
        EmptyListAdapter placeholderAdapter;
        TabPagerAdapter pagerAdapter;
        ViewPager viewPager;

        LinearLayout rootLayout,headerLayout,bottomLayout;
        SharedPreferences prefs;
        LayoutInflater layoutInflater;
        /**
         * Scroll state saved and restored around each adapter swap in reloadSongs.
         */
        Parcelable listState=null;
        boolean listLoaded=false;

        /**
         * Local mirror of the service's playing state; the timer task and playPauseButtonClicked
         * both write it, and the timer corrects it whenever it differs from the service.
         */
        boolean isPlaying=false;
        /**
         * Starts at -1, so the first timer tick that sees the service's current id fills the
         * bottom bar; isCurrentSong compares rows against this value.
         */
        long currentSongId=-1;
        ImageView playPauseButton,albumArtView;
        TextView songNameView,artistNameView,headerText;
        /**
         * themeIndex is the value read from preferences on each resume; appliedTheme is the value
         * the activity was last built with, and a mismatch between them triggers recreate.
         */
        int themeIndex=0,appliedTheme=0;
        /**
         * Indexed by themeIndex in applyWindowTheme: indices 0 to 7 pick a background, -1 selects
         * a custom wallpaper file, and any other out-of-range value falls back to the first entry.
         */
        int wallpaperResIds[]={R.drawable.z_bk_1,R.drawable.z_bk_2,R.drawable.z_bk_3,R.drawable.z_bk_4,
                R.drawable.z_bk_5,R.drawable.z_bk_6,R.drawable.z_bk_7,R.drawable.z_bk_8};

    /**
     * Ids handed to the system delete request on API 30+, kept so the request-code 1236 result can
     * also drop them from the service's queue.
     */
    ArrayList<Long> pendingDeleteIds;
    /**
     * Song id whose API 29 delete needed user consent, remembered until the request-code 1239
     * result retries the delete.
     */
    long pendingDeleteId;

        ServiceConnection serviceConnection=new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder b) {
                // The binder is cast to MainService.LocalBinder, so this connection only works
                // with the in-process service returned by MainService.
                try{MainService.LocalBinder binder = (MainService.LocalBinder) b;
                    service = binder.getService();
                    serviceBound = true;}catch(Exception e){}

                // Runs after every successful bind, so returning to the activity (onStop unbinds,
                // onStart rebinds) always refreshes the favorites.
                reloadSongs();

                try{if(songs.size()==0 && !listLoaded) {new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 200);
                }}catch (Exception e){}

                // tmp1 and tmp2 carry a list position and pixel offset, the same keys
                // openMultiSelect writes; both must be present for the scroll to be applied.
                try {int pos = getIntent().getIntExtra("tmp1", -1);
                    int offset = getIntent().getIntExtra("tmp2", -1);

                    // Removed right after reading, so a later rebind in this activity does not
                    // jump the list back to the same spot.
                    getIntent().removeExtra("tmp1");
                    getIntent().removeExtra("tmp2");

                    if (pos != -1 && offset != -1)
                        listView.setSelectionFromTop(pos, offset);
                    }catch(Exception e){}
                }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        @Override
        public void onStart() {
            super.onStart();
            // The service is started as well as bound so it keeps running after this activity
            // unbinds; on API 26+ it must be started as a foreground service.
            try{serviceIntent = new Intent(this, MainService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
                if (!serviceBound){
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);}
            }catch(Exception e){}
        }

        @Override
        public void onStop() {
            // Unbinding here pairs with the bind in onStart, so the service is only referenced
            // while the activity is visible.
            try{if (serviceBound) {
                    unbindService(serviceConnection);
                    serviceBound=false;
                }}catch(Exception e){}
            super.onStop();
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        //callbacks for songAdapter
        public void playSong(long songId)
        {
            try {
                if (service.getCurrentSongId() == songId) {
                    if (!service.isPlaying())
                        service.resume();
                } else
                    service.playSong(songId);

                // The queue and its metadata are set after playback starts; the queue type is the
                // localized favorites label, and the title is left empty.
                service.replaceQueue(songIds);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.favorites));
                service.setQueueModified(false);
                service.setQueueSelected(false);
            }catch(Exception e){}
        }

        /**
         * Inserts the song right after the current one in the service's queue without touching
         * playback.
         */
        public void playNext(long songId)
        {
            try {service.enqueueNext(songId);
            }catch (Exception e){}
        }

        /**
         * Appends the song to the end of the service's queue.
         */
        public void addToQueue(long songId)
        {
            try {service.enqueueLast(songId);
            }catch (Exception e){}
        }

        /**
         * Removes one favorite in the service and rebuilds the list so positions stay aligned with
         * the service's order.
         */
        public void removeFromFavorites(long songId)
        {
           try{ service.removeFavorite(songId);
                reloadSongs();}catch (Exception e){}
        }

        /**
         * Lets the adapter mark the row that matches the song the timer last saw playing.
         */
        public boolean isCurrentSong(long songId)
        {
            return (songId==currentSongId);
        }

        /**
         * Per-row popup menu. The song id comes from the ViewHolder tag on the parent of the
         * clicked view, so the menu button must be a direct child of the row view that carries
         * that tag.
         */
        public void openSongMenu(View view)
        {
            try{
                PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_favorite_song, popupMenu.getMenu());
                popupMenu.show();
                // Final so the anonymous listener can capture it after the method returns.
                final long songId=(((ViewHolder) ((View) view.getParent()).getTag())).songId;

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.play)
                                playSong(songId);
                            else if (item.getItemId() == R.id.add_to_queue)
                                addToQueue(songId);
                            else if (item.getItemId() == R.id.play_next)
                                playNext(songId);
                            else if(item.getItemId()==R.id.add_to_playlist){
                                showPlaylistMenu(songId,view); }
                            else if(item.getItemId() ==R.id.remove_from_favorites)
                                removeFromFavorites(songId);
                            else if (item.getItemId() == R.id.set_ringtone)
                                setAsRingtone(songId);
                            else if (item.getItemId() == R.id.delete)
                                deleteSong(songId);
                            else if (item.getItemId() == R.id.edit_tags)
                                openEditTags(songId);
                            else if (item.getItemId() == R.id.details)
                                showSongDetails(songId);
                            else if (item.getItemId() == R.id.share)
                                shareSong(songId);
                        }catch (Exception e){}
                        // Returning false reports the item as unhandled to PopupMenu; every action
                        // above has already run by this point.
                        return false;
                    }
                });}catch (Exception e){}
        }

        /**
         * Plays the whole list from its first song with repeat mode 0 and makes the list the
         * queue. An empty list only shows a toast.
         */
        public void playAll()
        {
            try {
                if (songs.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The repeat mode is set before playback starts, so it applies from the first
                // song.
                service.setRepeatMode(0);
                service.playSong(songs.get(0).getId());

                // Ids are rebuilt from songs by the service here instead of using songIds; both
                // come from the same list, so the order matches.
                service.replaceQueue(service.getSongIds(songs));
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.favorites));
                service.setQueueModified(false);
                service.setQueueSelected(false);

                Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
            }catch(Exception e){}
        }

        /**
         * Starts a random favorite and installs the list as the queue, then switches the service
         * to repeat mode 3.
         */
        public void shuffleButtonClicked(View view)
        {
            try {
                if (songs.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                Random rand = new Random();
                // nextInt excludes its bound, so with 5 songs the position is 0 to 4 and always a
                // valid index.
                int position = rand.nextInt(songs.size());
                long songId = songs.get(position).getId();

                // Same resume-or-play rule as playSong, so if the random pick is already current
                // it is not restarted.
                if (service.getCurrentSongId() == songId) {
                    if (!service.isPlaying())
                        service.resume();
                } else
                    service.playSong(songId);

                service.replaceQueue(songIds);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.favorites));
                service.setQueueModified(false);
                service.setQueueSelected(false);

                service.setRepeatMode(3);
                Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
            }catch(Exception e){}
        }

        /**
         * Inserts every listed song after the current one; playback and queue metadata are left as
         * they are.
         */
        public void playAllNext()
        {
            try {
                if (songs.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                service.addToQueueNext(service.getSongIds(songs));
            }catch(Exception e){}
        }

        /**
         * Appends every listed song to the end of the current queue.
         */
        public void queueAll()
        {
            try {if (songs.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                service.addToQueueLast(service.getSongIds(songs));
            }catch(Exception e){}
        }

        /**
         * Asks for confirmation, then removes every listed song from favorites. The songs
         * themselves are not deleted.
         */
        public void confirmClearList()
        {
            try {
                if (songs.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }

                LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_clear_this_list, null);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setView(view);
                builder2.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Uses the songs list as it is when OK is pressed, then reloads, which
                        // leaves the placeholder adapter showing.
                        service.removeFavorites(service.getSongIdList(songs));
                        reloadSongs();

                        dialog.cancel();
                    }
                });
                builder2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder2.show();
            }catch(Exception e){}
        }

        /**
         * Builds a MediaStore content URI by appending the id to the external audio URI (id 42
         * becomes .../audio/media/42) and offers it through the system chooser as audio.
         */
        public void shareSong(long songId) {
            try {
                Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_song)));
            }catch(Exception e){}
        }

        /**
         * Shares every listed song at once with ACTION_SEND_MULTIPLE, one content URI per song in
         * list order.
         */
        public void shareAll() {
            try {
                int size = songs.size();

                if (size == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }

                ArrayList<Uri> uriList = new ArrayList<>();
                ArrayList<Long> songIdList = service.getSongIdList(songs);
                for (int i = 0; i < songIdList.size(); ++i)
                    uriList.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (long) songIdList.get(i)));
                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("audio/*");
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
            }catch (Exception e){}
        }

        /**
         * Shows a details dialog for the song; nothing is shown when the service cannot find it.
         */
        public void showSongDetails(long songId)
        {
            try{Song songInfo = service.findSong(songId);
                if (songInfo != null) {
                    LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);
                    TextView name = (TextView) view.findViewById(R.id.name), album = (TextView) view.findViewById(R.id.album), artist = (TextView) view.findViewById(R.id.artist),
                            dur = (TextView) view.findViewById(R.id.dur), filePath = (TextView) view.findViewById(R.id.file_path), size = (TextView) view.findViewById(R.id.size);
                    long millis = songInfo.getDuration();
                    // Splits milliseconds into zero-padded hours, minutes and seconds; for
                    // example, 3725000 ms gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, printed
                    // as 01:02:05.
                    String duration = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));

                    name.setText(songInfo.getTitle());
                    album.setText(songInfo.getAlbum());
                    artist.setText(songInfo.getArtist());
                    dur.setText(duration);
                    filePath.setText(songInfo.getPath());

                    // Size in mebibytes read from the file on disk; 5242880 bytes gives 5.0. A
                    // missing file has length 0, so 0.0 is shown.
                    float fileSize = (new File(songInfo.getPath()).length()) / (1024f * 1024f);
                    size.setText(String.format(Locale.getDefault(), "%.1f", fileSize) + " " + getString(R.string.megabytes_short));

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(view);
                    builder.show();
                }}catch (Exception e){}
        }

        /**
         * Only acts on API 23 and above, where changing the default ringtone needs the
         * WRITE_SETTINGS grant. Without the grant, the user is sent to this app's settings page
         * and the ringtone is left unchanged.
         */
        public void setAsRingtone(long songId)
        {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                }
            }catch(Exception e){}
        }

        public void openEditTags(long songId)
        {
            try {
                launchEditTags(songId);
            }catch (Exception e){}
        }

        /**
         * Opens the tag editor; the song id travels in the sent_song_id extra.
         */
        public void launchEditTags(long songId)
        {
            try {
                Intent intent1 = new Intent(this, ActivityEditTags.class);
                intent1.putExtra("sent_song_id", songId);
                startActivity(intent1);
            }catch (Exception e){}
        }

        //callbacks for modification and deletion
        public void deleteSong(long songId)
        {
            try {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
                    deleteFromMediaStore(songId);
                else
                    confirmDelete(songId);

            }catch(Exception e){}
        }

    /**
     * Asks MediaStore to show its delete-consent dialog for one song. The result returns to
     * onActivityResult with request code 1236, which finishes the cleanup using pendingDeleteIds.
     */
    private void deleteFromMediaStore(long songId) {
        // Replaced on every call, so only the latest requested id is remembered.
        pendingDeleteIds=new ArrayList<>();
        pendingDeleteIds.add(songId);

        List<Uri> uris = Collections.singletonList(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,songId));

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            PendingIntent pendingIntent= MediaStore.createDeleteRequest(getContentResolver(),uris);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(),1236,null,0,0,0);
            } catch (Exception e) {}

        }
    }

        /**
         * Confirmation step for pre-API-30 deletes; only OK leads on to the actual delete.
         */
        public void confirmDelete(long songId) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_song));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        deleteSongWithDialog(songId);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }catch (Exception e){}
        }

        /**
         * Shows a non-cancelable waiting dialog and starts deleteSongThread, which closes that
         * dialog when it is done.
         */
        public void deleteSongWithDialog(long songId)
        {
            LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setCancelable(false);
            AlertDialog dialog = builder.show();

            // The file path is looked up before the worker starts because pre-API-29 deletion also
            // removes the file at that path.
            String path=service.findSong(songId).getPath();
            Uri uri=ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
            // Created on the calling thread, which is the main thread when this runs from the
            // confirm dialog, so the posted work runs on the main thread.
            Handler handler=new Handler();
            Thread deleteThread=new ActivityFavoriteSongs.deleteSongThread(this,uri,path,"null",handler,dialog,songId);
            deleteThread.start();
    }

    /**
     * Inner (non-static) class, so its body can call the activity's startIntentSenderForResult,
     * reloadSongs, service and sendBroadcast directly.
     */
    public class deleteSongThread extends Thread{

        Uri uri;String pathToDelete,folderPath;
        Handler handler;long songId;
        AlertDialog dialog;
        ContentResolver resolver;

        public deleteSongThread(Context mContext,Uri setUri,String set_path,String folder_path,Handler handler1,AlertDialog dialog1,long mSongId){
            resolver=mContext.getContentResolver();
            uri=setUri;
            pathToDelete=set_path;
            folderPath=folder_path;
            handler=handler1;
            dialog=dialog1;
            songId=mSongId;
        }

        /**
         * The whole deletion is posted back to the handler, so it runs on the handler's thread
         * rather than on this thread; that thread can show toasts and change views.
         */
        public void run(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Up to API 28 the MediaStore row is deleted directly; on API 29 the same call
                    // can require user consent for files this app does not own.
                    if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.P)
                        resolver.delete(uri,null,null);
                    else if(Build.VERSION.SDK_INT==Build.VERSION_CODES.Q) {
                        try {
                            resolver.delete(uri,null,null);
                        } catch (RecoverableSecurityException e) {
                            pendingDeleteId=songId;
                            try {
                                startIntentSenderForResult(e.getUserAction().getActionIntent().getIntentSender(),1239,null,0,0,0);
                            } catch (Exception e2) {}
                            dialog.cancel();
                            return;
                        }
                    }

                    // File removal and the scan broadcast happen only up to API 28; the broadcast
                    // asks the media scanner to update its entry for the removed path.
                    if((new File(pathToDelete).exists()) && (Build.VERSION.SDK_INT<=Build.VERSION_CODES.P)){
                        (new File(pathToDelete)).delete();
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(pathToDelete))));
                    }

                    // On API 30+, the delete goes through the system consent request, and its
                    // result is handled under request code 1236.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
                        deleteFromMediaStore(songId);

                    Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();

                    // The library is reloaded before the song is removed from the queues and the
                    // list is rebuilt, so reloadSongs no longer resolves the deleted id.
                    service.loadLibrary();
                    service.removeFromQueues(songId);

                    reloadSongs();
                    dialog.cancel();
                }
            });
        }
    }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // 1236 is the result of the API 30+ delete request; the system has already removed the
            // file, so only the library, queue and list are refreshed.
            try{if (requestCode == 1236 && resultCode == RESULT_OK)
                {service.loadLibrary();
                    service.removeFromQueue(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    reloadSongs();
                    Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();
                }
                else if (requestCode == 1237 && resultCode == RESULT_OK)
                {service.loadLibrary();
                    service.removeFromQueue(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    finish();
                    Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();
                }
                else if (requestCode == 1239 && resultCode == RESULT_OK)
                {
                    Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingDeleteId);
                    getContentResolver().delete(uri,null,null);
                    Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();

                    service.loadLibrary();
                    service.removeFromQueues(pendingDeleteId);
                    pendingDeleteId =0; //resetting
                    reloadSongs();
                    Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();
                }}catch(Exception e){}
        }

        //callbacks for multiselect
        public void openMultiSelect(View view)
        {
            try {
                long songId = ((ViewHolder) ((View) view.getParent()).getTag()).songId;

                int pos = listView.getFirstVisiblePosition();
                // Top of the first visible child; it is negative when that row is partly scrolled
                // off, which keeps the offset exact.
                int offset = listView.getChildAt(0).getTop();

                Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectFavoriteSongs.class);
                try {
                    intent.putExtra("tmp1", pos);
                    intent.putExtra("tmp2", offset);
                    intent.putExtra("tmp3", songId);

                    intent.putExtra("intent_extra", "fav_songs");
                }catch (Exception e){}

                startActivity(intent);
            }catch (Exception e){}
        }

        //click callbacks
        public void menuButtonClicked(View view)
        {
            try{PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_main_fav_songs, popupMenu.getMenu());
                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.play)
                                playAll();
                            else if (item.getItemId() == R.id.add_to_queue)
                                queueAll();
                            else if (item.getItemId() == R.id.play_next)
                                playAllNext();
                            else if(item.getItemId()==R.id.add_to_playlist){
                                openPlaylistChooserWholeList(view); }
                            else if (item.getItemId() == R.id.share)
                                shareAll();
                            else if (item.getItemId() == R.id.delete)
                                confirmClearList();
                        }catch (Exception e){}
                        return false;
                    }
                });}catch (Exception e){}
        }

        public void bottomClicked(View view){
            openPlayer();}

        public void backClicked(View view) {
           finish();}

        /**
         * REORDER_TO_FRONT brings an existing player activity forward instead of stacking a new
         * one.
         */
        public void openPlayer(){
            try{
                Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }catch (Exception e){}

                startActivity(intent);}catch(Exception e){}
        }

        public void nextButtonClicked(View view) {
            try {
                service.playNextSong();
            }catch (Exception e){}
        }

        public void playAllButtonClicked(View view) {
            playAll();}

        public void prevButtonClicked(View view) { //goto previous song
            try {service.skipPrevious();}catch (Exception e){}
        }

        /**
         * Flips the local state and icon at once so the tap feels immediate; the timer task
         * corrects both if the service ends up in a different state.
         */
        public void playPauseButtonClicked(View view)
        {
            try{if(isPlaying)
                {isPlaying=false;
                    playPauseButton.setImageResource(R.drawable.play_selector);
                    service.pause();
                }
                else
                {isPlaying=true;
                    playPauseButton.setImageResource(R.drawable.pause_selector);
                    service.resume();
                }}catch (Exception e){}
        }

        /**
         * Receives the row's text container (see onCreate's item click listener); its parent is
         * the row holding the ViewHolder tag. Otherwise behaves like playSong.
         */
        public void songClicked(View v){
            try {
                View view=(View)v.getParent();
                long songId=((ViewHolder) view.getTag()).songId;

                if (service.getCurrentSongId() == songId) {
                    if (!service.isPlaying())
                        service.resume();
                } else
                    service.playSong(songId);

                service.replaceQueue(songIds);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.favorites));
                service.setQueueModified(false);
                service.setQueueSelected(false);
            }catch(Exception e){}
        }

        public void searchButtonClicked(View view) {
            try {
                Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);

                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }catch (Exception e){}

                startActivity(intent);
            }catch (Exception e){}
        }

        public void settingsButtonClicked(View view) {
            try {
                startActivity(new Intent(getApplicationContext(), ActivitySettings.class));
            }catch (Exception e){}
        }

    //playlists
    public void openPlaylistChooserWholeList(View view)
    {
        try{
            int size=songs.size();

            if(size==0){
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }

            final PopupMenu popupMenu=new PopupMenu(this,view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist,popupMenu.getMenu());

            try {
                for (int i = 0; i < service.getPlaylists().size(); ++i) {
                    // Each added item's id is the playlist's index in service.getPlaylists(), so
                    // with three playlists the ids are 0, 1 and 2, and addAllToPlaylist uses the
                    // clicked id as that index.
                    popupMenu.getMenu().add(1, i, (i+1), getResources().getString(R.string.add_to) + " "
                            + service.getPlaylists().get(i).getPath());
                }
            }catch (Exception e){}

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // The make-playlist item is recognised by its resource id; any other id is
                        // treated as a playlist index.
                        if (item.getItemId() == R.id.make_playlist) {
                            showCreatePlaylistDialogForAll();
                        } else
                            addAllToPlaylist(item.getItemId());
                    }catch (Exception e){}

                    return false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Same playlist chooser as openPlaylistChooserWholeList, but for a single song; item ids are
     * again playlist indices.
     */
    public void showPlaylistMenu(long songId,View view)
    {
        try{
            PopupMenu popupMenu2=new PopupMenu(this,view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist,popupMenu2.getMenu());
            try {
                for (int i = 0; i < service.getPlaylists().size(); ++i) {
                    popupMenu2.getMenu().add(1, i, (i + 1), getResources().getString(R.string.add_to) + "  :  "
                            + service.getPlaylists().get(i).getPath());
                }
            }catch (Exception e){}

            popupMenu2.show();
            popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            showCreatePlaylistDialog(songId);
                        } else {
                            addSongToPlaylist(songId, item.getItemId());
                        }
                    }catch (Exception e){}
                    return false;
                }
            });}catch (Exception e){}
    }

    /**
     * Dialog that creates a new playlist holding every listed song.
     */
    public void showCreatePlaylistDialogForAll()
    {
        try {
            // Ids are collected when the dialog opens, so the playlist gets the list as it was
            // then, even if it changes while the dialog is showing.
            final ArrayList<Long> ids = new ArrayList<Long>();
            for (int i = 0; i < songs.size(); ++i) {
                ids.add(songs.get(i).getId());
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) view.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(view);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The name is trimmed, so a name made only of spaces counts as empty and is
                    // rejected with a toast.
                    String path = editText.getText().toString().trim();

                    if (!path.isEmpty()) {
                        service.createPlaylistWithSongs(ids, path);
                        reloadSongs();
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();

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
        }catch (Exception e){}
    }

    /**
     * index is a playlist position in service.getPlaylists(); the playlist is identified to the
     * service by its path.
     */
    public void addAllToPlaylist(int index)
    {
        try{
            ArrayList<Long> ids = new ArrayList<Long>();

            for (int i = 0; i < songs.size(); ++i) {
                ids.add(songs.get(i).getId());
            }

            service.addAllToPlaylist(service.getPlaylists().get(index).getPath(), ids);}catch (Exception e){}
    }

    /**
     * Adds one song to the playlist at the given position in service.getPlaylists().
     */
    public void addSongToPlaylist(long songId, int index)
    {
        try{
            service.addToPlaylist(service.getPlaylists().get(index).getPath(), songId);}catch (Exception e){}
    }


    /**
     * Same as showCreatePlaylistDialogForAll, but the new playlist starts with the one song only.
     */
    public void showCreatePlaylistDialog(long songId)
    {
        try {
            final ArrayList<Long> ids = new ArrayList<Long>();
            ids.add(songId);

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) view.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(view);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String path = editText.getText().toString().trim();

                    if (!path.isEmpty()) {
                        service.createPlaylistWithSongs(ids, path);
                        reloadSongs();
                    } else
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();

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
        }catch (Exception e){}
    }

    //for themes
        public void applyTheme(){
            try {
                themeIndex=prefs.getInt("theme",0);
                applyWindowTheme(this);

                // Theme 3 is the only value that selects day mode; every other value forces night
                // mode.
                if(themeIndex==3) //light mode
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                else
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

                if(appliedTheme!=themeIndex) {
                    appliedTheme = themeIndex;
                    recreate();
                }
            }catch (Exception e){}
        }

        /**
         * Colors the system bars and sets the window background from themeIndex.
         */
        public void applyWindowTheme(Activity mActivity){
            try {
                final Window window = mActivity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(mActivity.getResources().getColor(R.color.topStatusBarColorMax));
                window.setNavigationBarColor(mActivity.getResources().getColor(R.color.bottomNavColorMax));

                // Only -1 loads the saved custom wallpaper file; if that file is missing, the
                // window background is left unchanged. Other out-of-range values fall through to
                // the default below.
                if (themeIndex < 0 || themeIndex >= wallpaperResIds.length) {
                    if (themeIndex == -1) {
                        File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                        if (file.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                            Drawable d = new BitmapDrawable(myBitmap);
                            window.setBackgroundDrawable(d);
                        }
                        return;
                    }
                }

                // Maps the index to a background resource, falling back to the first entry; for
                // example, 5 gives the sixth background and 12 gives the first.
                window.setBackgroundDrawableResource((themeIndex < 0 || themeIndex >= wallpaperResIds.length ? wallpaperResIds[0] : wallpaperResIds[themeIndex]));
            }catch (Exception e){}
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_favorite_songs);

            rootLayout=(LinearLayout)findViewById(R.id.root);
            headerLayout=(LinearLayout)findViewById(R.id.header);
            bottomLayout=(LinearLayout)findViewById(R.id.bottom);

            layoutInflater=LayoutInflater.from(this);

            // The list is inflated separately and placed as the only page of the ViewPager, which
            // has a single tab.
            listView=(DragSortListView) layoutInflater.inflate(R.layout.listview_dslv,null);

            ArrayList<String> tabTitles=new ArrayList<>();
            tabTitles.add(getString(R.string.songs));

            ArrayList<View> viewList=new ArrayList<>();
            viewList.add(listView);

            viewPager = (ViewPager) findViewById(R.id.viewpager);

            pagerAdapter = new TabPagerAdapter(1, tabTitles.toArray(new String[tabTitles.size()]), viewList.toArray(new View[viewList.size()]));
            viewPager.setAdapter(pagerAdapter);

            listView.setDropListener(dropListener);
            listView.setRemoveListener(removeListener);

            // The controller handles both gestures: dragging by the img1 handle reorders rows, and
            // tapping the remove view deletes a row. Results reach dropListener and
            // removeListener.
            DragSortController controller = new DragSortController(listView);
            controller.setDragHandleId(R.id.img1);
            controller.setClickRemoveId(R.id.remove);
            controller.setRemoveEnabled(true);
            controller.setRemoveMode(DragSortController.CLICK_REMOVE);
            controller.setSortEnabled(true);
            controller.setDragInitMode(DragSortController.ON_DRAG);
            controller.setBackgroundColor(getResources().getColor(R.color.shuffleBkColor5));

            listView.setFloatViewManager(controller);
            listView.setOnTouchListener(controller);
            listView.setDragEnabled(true);
            listView.setMaxScrollSpeed(4.0f);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Passes the text container rather than the row, because songClicked reads the
                    // ViewHolder tag from the parent of the view it gets.
                    View itemTextContainerView = view.findViewById(R.id.text_container);
                    songClicked(itemTextContainerView);
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Skipped while the placeholder adapter is showing, since placeholder rows
                    // carry no song; returning true consumes the long press so no click follows
                    // it.
                    if(songs.size()>0) {
                        View itemTextContainerView=view.findViewById(R.id.text_container);
                        openMultiSelect(itemTextContainerView);
                    }
                    return true;
                }
            });

            try {
                // The theme index is read here so appliedTheme starts equal to it, as applyTheme
                // relies on.
                prefs=getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
                themeIndex=prefs.getInt("theme",0);
                appliedTheme=themeIndex;
            } catch (Exception e) {}

            playPauseButton=(ImageView) findViewById(R.id.play_pause);
            headerText=(TextView)findViewById(R.id.header_txt);

            albumArtView=(ImageView) findViewById(R.id.album_art);
            songNameView=(TextView)findViewById(R.id.song_name);artistNameView=(TextView)findViewById(R.id.artist_name);

            timer=new Timer();
            handler=new Handler();

            // Runs on the Timer's background thread and only posts to the main-thread handler,
            // because views may only be touched there.
            updateTask=new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        try {
                            // Updates the icon only when the service's state differs, which also
                            // corrects the local toggle made in playPauseButtonClicked.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                playPauseButton.setImageResource(isPlaying ? R.drawable.pause_selector : R.drawable.play_selector);
                            }
                        }catch (Exception e){}

                        try {
                            // The title, artist and artwork are reloaded only when the current
                            // song id changes, so artwork is not decoded again on every 200 ms
                            // tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();

                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());

                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                Bitmap albumArt = null;
                                ContentResolver res = getContentResolver();

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 2; //decode at half resolution

                                try {
                                    // Album art is read from the media provider's albumart URI for
                                    // the service's album art id; any failure leaves albumArt
                                    // null, and the default drawable is shown.
                                    Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                    InputStream in = res.openInputStream(uri);
                                    albumArt = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                    albumArt = null;
                                }

                                if (albumArt == null)
                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                else
                                    albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(albumArt,getApplicationContext()));

                                // Refreshes rows so the adapter's isCurrentSong check moves the
                                // highlight to the new song.
                                songAdapter.notifyDataSetChanged();;
                            }
                        }catch (Exception e){}
                        }
                    });
                }
            };

            // The first run comes after 100 ms and then every 200 ms until onDestroy cancels the
            // timer.
            timer.schedule(updateTask,100,200);

        }

    @Override
    public void onDestroy() {
        // Stops the polling task so it no longer posts updates for a destroyed activity.
        try {timer.cancel();}catch (Exception e){}
        super.onDestroy();
    }

        @Override
        protected void onNewIntent(Intent intent) {
            // Replaces the stored intent so onServiceConnected reads the scroll extras from the
            // newest launch.
            try{setIntent(intent);}catch(Exception e){}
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
            // The theme is applied before super.onResume so a changed theme triggers recreate
            // before the screen resumes.
            applyTheme();
            super.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        //callbacks for modification in draggable listview
        private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                try{service.moveFavorite(from, to);
                reloadSongs();}catch (Exception e){}
            }
        };

        private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // which is a position in songs, which matches the rows shown because the adapter
                // is built from the same list.
                try {service.removeFavorite(songs.get(which).getId());
                    reloadSongs();;
                }catch (Exception e){}
            }
        };
    }
