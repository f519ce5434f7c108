/*
 * Shows the songs of one folder as a multi-selection list and runs bulk actions on the chosen
 * songs through the bound MainService: play, shuffle, queue, add to a playlist, merge tags, share
 * or delete. onStart starts and binds the service. onServiceConnected then reads the folder path,
 * loads that folder's songs and applies any scroll position and preselected song passed in the
 * intent. selectedIds is the shared state that every action reads. A timer polls the service every
 * 200 ms to keep the bottom play bar current. Most actions end in returnToFolderList, which hands
 * the scroll position back to ActivityFolderSongs and finishes this screen.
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

public class ActivityMultiSelectFolderSongs extends ThemedActivity
{
    /**
     * Null until onServiceConnected runs; calls made before then throw, and the surrounding catch
     * blocks swallow the exception.
     */
    MainService service;
    boolean serviceBound = false;
    Intent serviceIntent;
    /**
     * True after toggleSelectAll selects every song; menuButtonClicked uses it to pick the title
     * of the first menu item.
     */
    boolean allSelected = false;
    /**
     * Last play state shown on the button; the timer redraws the icon only when the service's
     * state differs from this.
     */
    boolean playing = false;

    Timer timer;
    Handler handler;
    TimerTask updateTask;

    /**
     * Id of the song last shown in the bottom bar; -1 forces the first timer tick whose service
     * call succeeds to fill in title, artist and art.
     */
    long currentSongId = -1;
    LinearLayout rootLayout;

    SharedPreferences settings;
    int themeIndex = 0;
    int lastTheme10 = 0;

    /**
     * Indexed by themeIndex in applyWindowTheme; indexes 0 to 7 map to these eight backgrounds.
     */
    int [] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4, R.drawable.z_bk_5, R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8};
    LinearLayout headerLayout;
    ListView songList;
    LinearLayout bottomLayout;
    ImageView albumArtView;
    TextView songNameText;
    TextView artistNameText;
    ImageView playPauseButton;
    LayoutInflater inflater;
    String folderPath;
    TabPagerAdapter pagerAdapter;
    ViewPager viewPager;

    MultiSelectSongAdapter adapter;

    ArrayList<Song> songs;

    /**
     * Ids of the chosen songs; syncSelectionWithSongs and pruneSelection keep it to ids present in
     * songs.
     */
    ArrayList<Long>selectedIds;
    TextView headerText;

    /**
     * Copy of the selection taken when the system delete request is sent, since the result arrives
     * later in onActivityResult.
     */
    ArrayList<Long> pendingDeleteIds;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles only request code 1236, which matches requestSystemDelete, and only when the
        // user approved the delete; a refusal leaves the screen and the selection unchanged.
        super.onActivityResult(requestCode, resultCode, data);

        // Android 11+ delete confirmation callback
        if (requestCode == 1236 && resultCode == RESULT_OK)
        {
            try
            {
                // Reloads the library first so the deleted files drop out of the service's song
                // data before the queue is trimmed.
                service.loadLibrary();

                // Removes the deleted ids from the play queue and then clears the saved copy so a
                // later result cannot act on it again.
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();

                returnToFolderList();

                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {  }
        }
    }

    /**
     * Builds one MediaStore audio content URI per selected id and asks the system to confirm
     * deleting them all; the outcome comes back through onActivityResult with request code 1236.
     */
    private void requestSystemDelete()
    {
        // The selection is copied rather than shared, so changes to selectedIds while the system
        // dialog is open do not alter what gets removed from the queue.
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedIds);

        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++)
        {
            long id = selectedIds.get(i);
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            uris.add(uri);
        }
        List<Uri> finalUris = uris.subList(0, uris.size());

        // Only API 30 and above have MediaStore.createDeleteRequest; below that this method sends
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            PendingIntent intent = MediaStore.createDeleteRequest(getContentResolver(), finalUris);
            try
            {
                startIntentSenderForResult(intent.getIntentSender(), 1236, null, 0, 0, 0);
            }
            catch (Exception sendEx) {  }
        }
    }

    /**
     * Runs each time the activity binds, which happens in every onStart while unbound, so songs
     * are reloaded after every return from the stopped state.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder service)
        {
            try
            {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                ActivityMultiSelectFolderSongs.this.service = binder.getService();
                serviceBound = true;
            }
            catch (Exception e) {  }

            try
            {
                // Read here rather than in onCreate so that an intent delivered through
                // onNewIntent is used on the next connection.
                folderPath = getIntent().getStringExtra("folder_path");
            }
            catch (Exception e) {  }

            reloadSongs();

            try
            {
                // tmp1 and tmp2 carry a list position and pixel offset, and tmp3 an id to
                // preselect; -1 marks a missing value.
                int tempIndex = getIntent().getIntExtra("tmp1", -1);
                int tempOffset = getIntent().getIntExtra("tmp2", -1);
                long selectedId = getIntent().getLongExtra("tmp3", -1);
                // The extras are removed once read, so a later rebind with the same intent does
                // not scroll back or select the same song again.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");

                // Example: tmp1 = 12 and tmp2 = -40 put row 12 at the top, shifted up by 40
                // pixels.
                if (tempIndex != -1 && tempOffset != -1)
                {
                    songList.setSelectionFromTop(tempIndex, tempOffset);
                }

                if (selectedId != -1)
                {
                    // The song is added without checking that it is in the folder list; the header
                    // count is set straight from the list size.
                    selectedIds.add(selectedId);

                    adapter.notifyDataSetChanged();

                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
                }
            }
            catch (Exception e) {  }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Replacing the stored intent makes getIntent return the newest extras when the service next
     * connects.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            setIntent(intent);
        }
        catch (Exception e) {  }

        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed()
    {
        returnToFolderList();
    }

    public void backClicked(View view)
    {
        returnToFolderList();
    }

    @Override
    public void onStart()
    {
        // On API 26 and above the service is started with startForegroundService; it is also bound
        // so this activity can call its methods directly.
        super.onStart();

        try
        {
            serviceIntent = new Intent(this, MainService.class);

            if (Build.VERSION.SDK_INT >= 26)
            {
                startForegroundService(serviceIntent);
            }
            else
            {
                startService(serviceIntent);
            }

            // The guard stops a second bind while a connection from an earlier onStart is still
            // held.
            if (!serviceBound)
            {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception e) {  }
    }

    @Override
    public void onStop()
    {
        try
        {
            // Unbinding in onStop pairs with the bind in onStart; the flag is reset so the next
            // onStart binds again.
            if(serviceBound)
            {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch (Exception e) { }

        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_folder_songs);

        rootLayout = (LinearLayout)findViewById(R.id.root);

        headerLayout = (LinearLayout)findViewById(R.id.header);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom);

        inflater = LayoutInflater.from(ActivityMultiSelectFolderSongs.this);

        // The list view is inflated on its own and handed to a one-page TabPagerAdapter instead of
        // being found in the activity layout.
        songList = (ListView)inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{songList});
        viewPager.setAdapter(pagerAdapter);

        try
        {
            // Mode 0 is Context.MODE_PRIVATE; the stored theme index drives applyTheme and
            // applyWindowTheme.
            settings = getApplicationContext().getSharedPreferences ("my_settings", 0);

            themeIndex = settings.getInt ("theme", 0);
            // Recording the start-up theme lets applyTheme recreate the activity only when the
            // setting changes later.
            lastTheme10 = themeIndex;
        }
        catch (Exception e) {  }

        try
        {
            selectedIds = new ArrayList<>();
        }
        catch (Exception e) {  }

        albumArtView = (ImageView)findViewById(R.id.album_art);
        headerText = (TextView)findViewById(R.id.header_txt);
        songNameText = (TextView)findViewById(R.id.song_name);
        artistNameText = (TextView)findViewById(R.id.artist_name);
        playPauseButton = (ImageView)findViewById(R.id.play_pause);

        // The Handler is created on the main thread in onCreate, so runnables posted to it from
        // the timer thread touch views on the UI thread.
        timer = new Timer();
        handler = new Handler();

        updateTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask.run executes on the Timer's own thread, so all view work is posted to
                // handler.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Comparing against the cached flag means the icon is set only when
                            // play state actually changes, not on every 200 ms tick.
                            if (playing != service.isPlaying())
                            {
                                playing = service.isPlaying();

                                if (playing)
                                {
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                }
                                else
                                {
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            }
                        }
                        catch (Exception e) {  }

                        try
                        {
                            // A song change refreshes title, artist and album art, then redraws
                            // the list so rows that depend on the current song update.
                            if (currentSongId != service.getCurrentSongId())
                            {
                                currentSongId = service.getCurrentSongId();

                                songNameText.setText(service.getTitle());
                                artistNameText.setText(service.getArtist());

                                Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver resolver = getContentResolver();

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 decodes every second pixel in each direction,
                                // so 600 by 600 stored art becomes a 300 by 300 bitmap.
                                options.inSampleSize = 2;

                                Uri albumArtThumbUri = ContentUris.withAppendedId(albumArtUri, service.getAlbumArtId());
                                InputStream input = null;
                                Bitmap bitmap = null;
                                try
                                {
                                    input = resolver.openInputStream(albumArtThumbUri);
                                    bitmap = BitmapFactory.decodeStream(input, null, options);
                                    input.close();
                                }
                                catch (Exception e) { bitmap = null; }

                                // A failed open or decode leaves bitmap null, and the bundled
                                // placeholder art is shown instead.
                                if (bitmap == null)
                                {
                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                }
                                else
                                {
                                    albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(bitmap, getApplicationContext()));
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception e) {  }
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 100, 200);
    }

    public boolean isSelected(long id)
    {
        // Linear search over the selection list; the list adapter calls this once per visible row.
        return selectedIds.contains(id);
    }

    /**
     * Linear scan of the folder's songs; if songs is still null the exception is caught and the
     * result is false.
     */
    public boolean containsSong(long songId)
    {
        try
        {
            for (int i = 0; i < songs.size(); i++)
            {
                if (songId == songs.get(i).getId())
                {
                    return true;
                }
            }
        }
        catch (Exception e) {  }

        return false;
    }

    public void prevButtonClicked(View view)
    {
        try
        {
            service.skipPrevious();
        }
        catch (Exception e) {  }
    }

    public void playPauseButtonClicked(View view)
    {
        try
        {
            // The flag and icon are flipped before calling the service, so the next timer tick
            // finds them already matching and does not redraw.
            if(playing)
            {
                playing = false;

                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();
            }
            else
            {
                playing = true;

                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        }
        catch (Exception e) {  }
    }

    public void nextButtonClicked(View view)
    {
        try
        {
            service.playNextSong();
        }
        catch (Exception e) {  }
    }

    public void reloadSongs()
    {
        try
        {
            // Saving the scroll state before the adapter is replaced lets the reload keep the
            // user's position.
            listState = songList.onSaveInstanceState();
        }
        catch (Exception e) {  }

        try
        {
            // The list is created before the service call, so if loading fails songs stays empty
            // rather than null.
            songs = new ArrayList<>();

            ArrayList<Song>allSongs = service.getFolderSongs(folderPath);
            songs.addAll(allSongs);
        }
        catch (Exception e) {  }

        // Removes selected ids that are not in the newly loaded folder list before the adapter
        // reads the selection.
        pruneSelection();

        try
        {
            adapter = new MultiSelectSongAdapter(this, songs);
            songList.setAdapter(adapter);
        }
        catch (Exception e) {  }

        try
        {
            songList.onRestoreInstanceState(listState);
        }
        catch (Exception e) {  }
    }

    Parcelable listState;

    public void songClicked(View view)
    {
        try
        {
            // The row's ViewHolder tag carries the song id; a selected row is deselected and an
            // unselected one is selected.
            if (isSelected(((ViewHolder) view.getTag()).songId))
            {
                selectedIds.remove(((ViewHolder) view.getTag()).songId);

                // The background is changed directly on the tapped row instead of redrawing the
                // whole list.
                LinearLayout l = (LinearLayout)view.findViewById(R.id.root);
                l.setBackgroundResource(R.color.multiUnselectedColor);
            }
            else
            {
                selectedIds.add(((ViewHolder) view.getTag()).songId);

                LinearLayout l = (LinearLayout) view.findViewById(R.id.root);
                l.setBackgroundResource(R.color.multiSelectedColor);
            }

            // Reorders the selection into list order, so later actions such as playSelected follow
            // the folder's order and not the order of taps.
            syncSelectionWithSongs();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));

            // Removing the last selected song leaves multi-select and goes back to the folder
            // list.
            if(selectedIds.size() == 0)
            {
                returnToFolderList();
            }
        }
        catch (Exception e) {  }
    }

    public void menuButtonClicked(final View view)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select, popupMenu.getMenu());

            // Item 0 of the menu is the select-all entry; its title shows the action a tap will
            // take next.
            if(allSelected)
            {
                popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
            }
            else
            {
                popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
            }

            // These three entries are removed, so they never appear in this screen's menu.
            popupMenu.getMenu().removeItem(R.id.add_selected_to_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_playlist);

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick(MenuItem aItem)
                {
                    try
                    {
                        if (aItem.getItemId() == R.id.select_all)
                        {
                            toggleSelectAll();
                        }
                        else if (aItem.getItemId() == R.id.play_selected)
                        {
                            playSelected();
                        }
                        else if (aItem.getItemId() == R.id.play_selected_next)
                        {
                            playSelectedNext();
                        }
                        else if (aItem.getItemId() == R.id.add_selected_to_queue)
                        {
                            addSelectedToQueue();
                        }
                        else if (aItem.getItemId() == R.id.add_selected_to_playlist)
                        {
                            openPlaylistChooserSelectedSongs(view);
                        }
                        else if (aItem.getItemId() == R.id.merge_albums_of_selected)
                        {
                            mergeAlbums();
                        }
                        else if (aItem.getItemId() == R.id.merge_artists_of_selected)
                        {
                            mergeArtists();
                        }
                        else if (aItem.getItemId() == R.id.merge_genres_of_selected)
                        {
                            mergeGenres();
                        }
                        else if (aItem.getItemId() == R.id.share_selected)
                        {
                            shareSelected();
                        }
                        else if (aItem.getItemId() == R.id.delete_selected)
                        {
                            deleteSelected();
                        }
                    }
                    catch (Exception e) {  }

                    // Returning false for every item leaves the event unconsumed; the chosen
                    // action has already run by then.
                    return false;
                }
            });
        }
        catch (Exception e) {  }
    }

    public void openPlaylistChooserSelectedSongs(View view)
    {
        try
        {
            // With an empty selection only a toast is shown and no menu opens.
            if (selectedIds.size() > 0)
            {
                PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

                int i;
                try
                {
                    for (i = 0; i < service.getPlaylists().size(); i++)
                    {
                        // Each playlist gets a menu item whose id is its index in
                        // service.getPlaylists(), in group 1 and ordered after it; playlist 0 gets
                        // id 0 and order 1.
                        popupMenu.getMenu().add(1, i, i+1, getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(i).getPath());
                    }
                }
                catch (Exception e) {  }

                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem aItem)
                    {
                        try
                        {
                            // The create entry comes from the menu resource, and every other id is
                            // a playlist index passed to playSongAt.
                            if(aItem.getItemId() == R.id.make_playlist)
                            {
                                showCreatePlaylistDialog();
                            }
                            else
                            {
                                playSongAt(aItem.getItemId());
                            }
                        }
                        catch (Exception e) {  }

                        return false;
                    }
                });
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {  }
    }

    public void showCreatePlaylistDialog()
    {
        try
        {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) layout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The name is trimmed, so input made only of spaces counts as empty and shows
                    // a toast instead of creating a playlist.
                    String val = editText.getText().toString().trim();
                    if (!val.isEmpty())
                    {
                        // Creates the playlist with all current selected ids, then leaves
                        // multi-select; the dialog is closed in both branches.
                        service.createPlaylistWithSongs(selectedIds, val);
                        returnToFolderList();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        }
        catch (Exception e) {  }
    }

    public void playSelectedNext()
    {
        try
        {
            if (selectedIds.size() > 0)
            {
                // The boxed ids are copied into a primitive array in selection order, which is
                // list order after syncSelectionWithSongs.
                long[] songsLongArray = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++)
                {
                    songsLongArray[i] = selectedIds.get(i);
                }

                // Queues the songs to play after the current one, then leaves multi-select.
                service.addToQueueNext(songsLongArray);

                returnToFolderList();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {  }
    }

    public void addSelectedToQueue()
    {
        try
        {
            if (selectedIds.size() > 0)
            {
                long[] songsLongArray = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++)
                {
                    songsLongArray[i] = selectedIds.get(i);
                }

                // Appends the songs to the end of the queue instead of after the current song.
                service.addToQueueLast(songsLongArray);

                returnToFolderList();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {  }
    }

    public void mergeAlbums()
    {
        try
        {
            if (selectedIds.size() > 0)
            {
                // returnToFolderList starts the folder screen and finishes this one, and the steps
                // below still run on the same call.
                returnToFolderList();

                // The selection is stored as the service queue before the tag editor opens with
                // edit_type merge_albums.
                service.setQueueSongs(selectedIds);

                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "merge_albums");
                try
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                catch (Exception e) {  }
                startActivity(intent);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {  }
    }

    public void mergeArtists()
    {
        try
        {
            if (selectedIds.size() > 0)
            {
                returnToFolderList();

                // Same flow as mergeAlbums, with edit_type merge_artists.
                service.setQueueSongs(selectedIds);

                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "merge_artists");
                try
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                catch (Exception e) {  }
                startActivity(intent);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {  }
    }

    public void mergeGenres()
    {
        try
        {
            if (selectedIds.size() > 0)
            {
                returnToFolderList();

                // Same flow as mergeAlbums, with edit_type merge_genres.
                service.setQueueSongs(selectedIds);

                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "merge_genres");
                try
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                catch (Exception e) {  }
                startActivity(intent);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {  }
    }

    public void shareSelected()
    {
        try
        {
            if (selectedIds.size() > 0)
            {
                returnToFolderList();

                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < selectedIds.size(); i++)
                {
                    long id = selectedIds.get(i);
                    // Songs are shared as MediaStore content URIs built from their ids, not as
                    // file paths.
                    Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                    uris.add(uri);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {  }
    }

    public void playSelected()
    {
        try
        {
            if (selectedIds.size() > 0)
            {
                long[] songsLongArray = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++)
                {
                    songsLongArray[i] = selectedIds.get(i);
                }

                // Plays the first selected song in list order, then replaces the queue with the
                // full selection labelled with the folder path and the folder type.
                service.playSong(songsLongArray[0]);
                service.replaceQueue(songsLongArray);
                service.setQueueTitle(folderPath);
                service.setQueueType(getString(R.string.folder));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                returnToFolderList();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {  }
    }

    public void deleteSelected()
    {
        try
        {
            // The empty check comes first so neither delete path runs without songs.
            if (selectedIds.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
                return;
            }

            // Android 11+: ask the system to confirm the delete
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                requestSystemDelete();
            }
            else
            {
                confirmDelete();
            }
        }
        catch (Exception e) {  }
    }

    public void confirmDelete()
    {
        try
        {
            if (selectedIds.size() > 0)
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.delete_songs));

                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        // Passes the live selectedIds list, so the delete task works on the
                        // selection as it stands when OK is tapped.
                        deleteSongs(selectedIds);
                    }
                });

                alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });

                alertDialog.show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {  }
    }

    /**
     * Shows a non-cancelable waiting dialog, gathers each song's file path and content URI, then
     * starts the delete task with them plus a main-thread Handler and the dialog.
     */
    public void deleteSongs(final ArrayList<Long>selectedIds)
    {
        LayoutInflater inflater = LayoutInflater.from(ActivityMultiSelectFolderSongs.this);
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMultiSelectFolderSongs.this);
        alertDialog.setView(view);
        alertDialog.setCancelable(false);

        AlertDialog dialog = alertDialog.show();

        ArrayList<String> filePaths = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++)
        {
            // The path comes from the service's song record; an id the service cannot find makes
            // findSong's result null and this line throw.
            filePaths.add(service.findSong(selectedIds.get(i)).getPath());

            Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
            uris.add(uri);
        }

        // Created on the calling UI thread, so the task can post work back to the main thread
        // through it.
        Handler handler1 = new Handler();
        new ActivityMultiSelectFolderSongsDeleteTask(this, this, selectedIds, uris, filePaths, "null", filePaths, handler1, dialog).start();
    }

    /**
     * True only for the id the timer last saw playing, so it reflects the most recent 200 ms tick.
     */
    public boolean isCurrentSong(long songId)
    {
        return songId == currentSongId;
    }

    public void toggleSelectAll()
    {
        try
        {
            // Deselecting all empties the selection and leaves multi-select, the same as removing
            // the last song by tapping.
            if (allSelected)
            {
                selectedIds.clear();

                allSelected = false;

                returnToFolderList();
            }
            else
            {
                // Selecting all replaces the selection with every song id in list order, so ids
                // selected earlier are not duplicated.
                selectedIds.clear();

                for (int i = 0; i < songs.size(); i++)
                {
                    selectedIds.add(songs.get(i).getId());
                }

                allSelected = true;

                adapter.notifyDataSetChanged();
            }

            syncSelectionWithSongs();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
        }
        catch (Exception e) {  }
    }

    // keeps only selected ids that are in the song list, in list order
    public void syncSelectionWithSongs()
    {
        try
        {
            ArrayList<Long>tmp = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++)
            {
                // Uses isSelected on the old list before clearing it, so the new list is built
                // entirely from songs.
                if (isSelected(songs.get(i).getId()))
                {
                    tmp.add(songs.get(i).getId());
                }
            }

            selectedIds.clear();
            selectedIds.addAll(tmp);
        }
        catch (Exception e) {  }
    }

    // drops selected ids whose songs are no longer in the list
    public void pruneSelection()
    {
        try
        {
            int i = 0;

            // The index only advances when an id is kept, because removing shifts the next id into
            // the same slot; for 5, 8, 2 with 8 gone, 2 is checked at index 1.
            while (i < selectedIds.size())
            {
                if (!containsSong(selectedIds.get(i)))
                {
                    // Removes by position; selectedIds.get(i) is a boxed id that containsSong
                    // unboxes for the comparison.
                    selectedIds.remove(i);
                }
                else
                {
                    i++;
                }
            }

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
        }
        catch (Exception e) {  }
    }

    /**
     * The argument is a playlist index from the chooser menu; all selected ids are added to that
     * playlist's path, then multi-select closes.
     */
    public void playSongAt(final int i)
    {
        try
        {
            service.addAllToPlaylist(service.getPlaylists().get(i).getPath(), selectedIds);

            returnToFolderList();
        }
        catch (Exception e) {  }
    }

    String searchText = "";

    public void returnToFolderList()
    {
        try
        {
            // The first visible row and its top offset are handed back as tmp1 and tmp2, so the
            // folder list can scroll to the same place.
            int tempIndex = songList.getFirstVisiblePosition();
            int tempOffset = songList.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityFolderSongs.class);

            try
            {
                intent.putExtra("tmp1", tempIndex);
                intent.putExtra("tmp2", tempOffset);
                intent.putExtra("intent_extra", "multiselect_artist_songs");
                intent.putExtra("folder_path", folderPath);
                // REORDER_TO_FRONT brings an existing folder list activity forward instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e) {  }

            startActivity(intent);
        }
        catch (Exception e) {  }

        // finish sits outside the try, so this screen closes even if building or starting the
        // intent throws.
        finish();
    }

    @Override
    public void onResume()
    {
        // The theme is applied before super.onResume, so a changed setting is picked up each time
        // the screen returns.
        applyTheme();

        super.onResume();
    }

    public void applyTheme()
    {
        try
        {
            themeIndex = settings.getInt ("theme", 0);

            applyWindowTheme(this);

            // Theme index 3 turns night mode off; every other index turns it on.
            if (themeIndex == 3)
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            else
            {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            // Comparing with the index recorded in onCreate means recreate runs only after the
            // setting changed, and updating it first stops the recreated instance from looping.
            if (lastTheme10 != themeIndex)
            {
                lastTheme10 = themeIndex;

                recreate();
            }
        }
        catch (Exception e) {  }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Cancelling the timer stops further posts to the handler after the views are gone.
            timer.cancel();
        }
        catch (Exception e) {  }

        super.onDestroy();
    }

    public void applyWindowTheme(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int wallpaperResource;
            // Indexes 0 to 7 pick a bundled wallpaper, -1 selects the custom image file, and any
            // other value falls back to the first wallpaper, so index 8 gives wallpapers[0].
            if (themeIndex >= 0 && themeIndex < wallpapers.length)
            {
                wallpaperResource = wallpapers[themeIndex];
            }
            else if (themeIndex == -1)
            {
                File imgFile = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                // If the custom image file is missing, the method returns without changing the
                // window background.
                if (imgFile.exists())
                {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(myBitmap));
                }
                return;
            }
            else
            {
                wallpaperResource = wallpapers[0];
            }

            window.setBackgroundDrawableResource(wallpaperResource);
        }
        catch (Exception e) {  }
    }

    public void openSongMenu(View view)
    {
        // The menu button sits inside a song row, so passing its parent makes a tap on it toggle
        // that row's selection.
        songClicked((View) view.getParent());
    }

    public void openPlayer()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e) {  }
            startActivity(intent);
        }
        catch (Exception e) {  }
    }
    public void bottomClicked(View view)
    {
        openPlayer();
    }

    public void shuffleButtonClicked(View view)
    {
        try
        {
            if (selectedIds.size() > 0)
            {
                long[] songsLongArray = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++)
                {
                    songsLongArray[i] = selectedIds.get(i);
                }

                Random rand = new Random();
                // The first song is chosen at random from the selection, while the queue keeps the
                // selection's list order.
                long playSongId = selectedIds.get(rand.nextInt(selectedIds.size()));

                service.playSong(playSongId);
                service.replaceQueue(songsLongArray);
                service.setQueueTitle(folderPath);
                service.setQueueType(getString(R.string.folder));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                // Repeat mode 3 is set on the service in addition to the queue settings used by
                // playSelected.
                service.setRepeatMode(3);

                returnToFolderList();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {  }
    }
}
