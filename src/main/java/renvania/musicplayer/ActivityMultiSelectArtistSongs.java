/*
 * Shows one artist's songs in a list where the user picks several songs at once, then hands the
 * chosen ids to the bound MainService to play, queue, add to a playlist, merge tags, share or
 * delete. onStart starts and binds MainService. onServiceConnected then reads the artist name from
 * the intent, loads that artist's songs through refreshSongs, restores the scroll position and
 * optionally preselects a song passed in the intent. Taps on rows add or remove ids in
 * selectedIds. Almost every action ends in returnToArtistSongs, which passes the scroll position
 * back to ActivityArtistSongs and finishes this screen. Separately, a Timer posts to the main
 * thread every 200 ms to keep the play/pause icon and the now-playing bar in step with the
 * service.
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

/**
 * Until onServiceConnected has run, service and songs are null. Methods that touch them then
 * throw, and their empty catch blocks turn the action into a silent no-op.
 */
public class ActivityMultiSelectArtistSongs extends ThemedActivity {

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    LayoutInflater inflater;

    LinearLayout rootLayout, headerLayout, bottomLayout;
    ListView listView;
    /**
     * Scroll state is captured in refreshSongs before the adapter is replaced and restored after
     * it, so reloading the list keeps the user's place instead of jumping to the top.
     */
    Parcelable listState;
    /**
     * Rebuilt on every refreshSongs. notifyDataSetChanged on it redraws the rows after the
     * selection or the current song changes.
     */
    MultiSelectSongAdapter adapter;

    ArrayList<Song> songs;
    TextView headerText, songNameText, artistNameText;
    ImageView albumArtView, playPauseButton;

    MainService service;
    boolean serviceBound = false;
    Intent serviceIntent;

    Timer timer;
    TimerTask refreshTask;
    Handler handler;

    /**
     * Ids of the selected songs, in order. songClicked re-sorts this list into list order after
     * every tap, and playSelected starts with its first element, so that order decides what plays
     * first.
     */
    ArrayList<Long> selectedIds;
    /**
     * Copy of the selection taken when the system delete request is launched. onActivityResult
     * uses it to drop the deleted ids from the queue once the user confirms.
     */
    ArrayList<Long> pendingDeleteIds;

    /**
     * allSelected changes only in toggleSelectAll and picks the title of the first menu item.
     * playing is the last play state the timer saw, so the icon is reset only when the service's
     * state actually changes.
     */
    boolean allSelected = false, playing = false;

    /**
     * Indexed by themeIndex in applyWindowTheme. Indexes 0 to 7 map directly, -1 means a custom
     * image file, and any other value falls back to the first entry.
     */
    int[] wallpaperIds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4, R.drawable.z_bk_5, R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8};

    /**
     * lastTheme9 holds the theme this instance was built with. applyTheme compares it with the
     * stored preference to decide whether to recreate the activity.
     */
    int themeIndex = 0, lastTheme9 = 0;
    SharedPreferences prefs;

    /**
     * -1 until the timer first reads the service. Each change triggers the now-playing refresh and
     * a list redraw.
     */
    long currentSongId = -1;

    String artistName = "";


    /**
     * The service is reached through an in-process binder. Connecting is what triggers the first
     * song load, because refreshSongs needs both the service and the artist name.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service2) {
            try
            {
                MainService.LocalBinder binder = (MainService.LocalBinder) service2;
                service     = binder.getService();
                serviceBound = true;
            }
            catch (Exception e)
            {
            }

            try
            {
                // The artist name is read at connection time, not in onCreate, so an intent
                // delivered later through onNewIntent is honoured when the service reconnects.
                artistName = getIntent().getStringExtra("artist_name");
            }
            catch (Exception e)
            {
            }


            refreshSongs();

            /**
             * repositions the list that was before slection
             */

            try
            {
                // tmp1 and tmp2 are the first visible position and its pixel offset, the same pair
                // returnToArtistSongs sends. tmp3 is a song id to start selected. -1 means the
                // extra is absent.
                int pos = getIntent().getIntExtra("tmp1", -1);
                int index = getIntent().getIntExtra("tmp2", -1);
                long songId = getIntent().getLongExtra("tmp3", -1);

                // The extras are removed because onStop unbinds and onStart binds again, which
                // runs this method a second time. Without the removal the same position would be
                // restored and the same id added again on every return to this screen.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");

                // Both values are needed to restore the position. For example, pos 12 with index
                // -30 puts row 12 at the top, scrolled 30 pixels up.
                if(pos != -1 && index != -1)
                    listView.setSelectionFromTop(pos, index);

                if(songId != -1)
                {
                    selectedIds.add(songId);
                    adapter.notifyDataSetChanged();
                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));

                }
            }
            catch (Exception e)
            {
            }
        }

        // Only the flag is cleared; the service field keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    /**
     * The list view is inflated on its own and hosted as the single page of the ViewPager through
     * TabPagerAdapter, with one title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_artist_songs);

        rootLayout = findViewById(R.id.root);
        headerLayout = findViewById(R.id.header);
        bottomLayout = findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);


        listView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);


        // Set the adapter
        pagerAdapter = new TabPagerAdapter(1,
                new String[]{getString(R.string.songs), },
                new View[]{listView });
        viewPager.setAdapter(pagerAdapter);

        try
        {
            // lastTheme9 starts equal to the stored theme, so the first onResume does not recreate
            // the activity.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = prefs.getInt("theme", 0);
            lastTheme9 = themeIndex;
        }
        catch (Exception e)
        {
        }

        try
        {
            selectedIds = new ArrayList<Long>();
        }
        catch (Exception e)
        {
        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        headerText = (TextView) findViewById(R.id.header_txt);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);


        // The TimerTask runs on the Timer's own thread. The Handler is created here on the main
        // thread, so every view update is posted back to the UI thread.
        timer = new Timer();
        handler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            // While the service is still null this throws and is caught, so the
                            // icon keeps its layout default until binding finishes.
                            if(playing != service.isPlaying())
                            {
                                playing = service.isPlaying();

                                if(playing)
                                    playPauseButton.setImageResource(R.drawable.pause_selector);

                                else
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                            }
                        }
                        catch (Exception e)
                        {

                        }

                        try
                        {
                            // Title, artist and album art are fetched only when the song id
                            // changes, so album art is not decoded on every 200 ms tick.
                            if(currentSongId != service.getCurrentSongId())
                            {
                                currentSongId = service.getCurrentSongId();

                                songNameText.setText(service.getTitle());
                                artistNameText.setText(service.getArtist());

                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                Uri uri = null;
                                Bitmap bitmap2 = null;

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 decodes the art at half width and half
                                // height, a quarter of the pixels; for example, 600x600 becomes
                                // 300x300.
                                options.inSampleSize = 2;


                                // The art is looked up by appending the service's album art id to
                                // the media album-art content URI. If opening or decoding fails,
                                // bitmap2 stays null and the default drawable is shown.
                                uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    bitmap2 = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                }

                                if (bitmap2 == null)
                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));

                                else
                                    albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(bitmap2, getApplicationContext()));

                                // Rows are redrawn after the current song changes.
                                adapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });
            }
        };
        // The first run comes after 100 ms, then one every 200 ms until onDestroy cancels the
        // timer.
        timer.schedule(refreshTask, 100, 200);
    }

    /**
     * The service is started and not only bound, so it keeps running after onStop unbinds. From
     * Android O on it has to be started as a foreground service.
     */
    @Override
    public void onStart() {
        super.onStart();
        try
        {
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                startForegroundService(serviceIntent);
            }
            else {
                startService(serviceIntent);

            }

            // The flag avoids binding twice when onStart runs while a connection is still open.
            if (!serviceBound)
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onStop() {
        try
        {
            // Clearing the flag lets the next onStart bind again, which reloads the songs through
            // onServiceConnected.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch (Exception e)
        {
        }

        super.onStop();
    }


    /**
     * The tapped view sits inside the row, and the parent is the row whose tag holds the
     * ViewHolder. A tap on the menu icon therefore toggles the selection exactly like a tap on the
     * row.
     */
    public void openSongMenu(View v1)
    {
        songClicked((View)v1.getParent());
    }


    public void songClicked(View v2)
    {
        try
        {

            // The row's ViewHolder tag carries the song id. The row background is changed
            // directly, so no adapter refresh is needed for this tap.
            if(isSelected(((ViewHolder)v2.getTag()).songId))
            {
                // Long.valueOf makes this call remove(Object), which removes by value. Passing the
                // raw long would not match remove(int index).
                selectedIds.remove(Long.valueOf(((ViewHolder)v2.getTag()).songId));
                ((LinearLayout)v2.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);

            }
            else
            {
                selectedIds.add(((ViewHolder)v2.getTag()).songId);
                ((LinearLayout)v2.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);

            }

            /**
             * make sure selected ids match existing songs
             */
            syncSelectionWithSongs();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));

            // Clearing the last selection leaves multi-select and goes back to the plain artist
            // list.
            if(selectedIds.size() == 0)
                returnToArtistSongs();

        }
        catch (Exception e)
        {
        }
    }



    /**
     * Rebuilds selectedIds in the order of songs and keeps only ids found there. For example,
     * songs 5, 7, 9 with selection 9, 3, 5 becomes 5, 9. The loop walks songs once, so a duplicate
     * id in the selection is kept only once (unless songs itself repeats an id). Each check is a
     * linear contains, so the cost grows with songs times selection.
     */
    public void syncSelectionWithSongs()
    {
        try
        {
            ArrayList<Long> tmp1 = new ArrayList<Long>();
            for(int j = 0; j < songs.size(); j++)
            {
                if(isSelected(songs.get(j).getId()))
                {
                    tmp1.add(songs.get(j).getId());
                }
            }
            selectedIds.clear();
            selectedIds.addAll(tmp1);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Unlike syncSelectionWithSongs, this drops unknown ids but keeps the selection's own order.
     * It then refreshes the header count.
     */
    public void pruneSelection() {
        try {
            for (int i = 0; i < selectedIds.size(); i++) {
                if (!containsSong(selectedIds.get(i))) {
                    // This is remove(int), a removal by index. The i-- makes the element that
                    // shifts into slot i get checked too. For example, with 3, 4, 5 where 3 and 4
                    // are gone, 3 is removed, i returns to 0 and 4 is removed next, leaving 5.
                    selectedIds.remove(i);
                    i--;
                }
            }

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
        } catch (Exception e) {
        }
    }





    /**
     * The order matters: the scroll state is saved before setAdapter resets the list and restored
     * after the new adapter is set.
     */
    public void refreshSongs()
    {
        try
        {
            listState = listView.onSaveInstanceState();
        }
        catch (Exception e)
        {
        }

        try
        {
            // songs is set to an empty list before the service call, so a failed load leaves an
            // empty list rather than null or stale data. pruneSelection then removes every
            // selected id.
            songs = new ArrayList<Song>();
            songs.addAll(service.getArtistSongs(artistName));
        }
        catch (Exception e)
        {
        }




        pruneSelection();

        try
        {
            adapter = new MultiSelectSongAdapter(this, songs);
            listView.setAdapter(adapter);
        }
        catch (Exception e)
        {
        }


        try
        {
            listView.onRestoreInstanceState(listState);
        }
        catch (Exception e)
        {
        }

    }



    /**
     * Linear scan of songs. If songs is null the exception is caught and the result is false.
     */
    public boolean containsSong(long id)
    {
        try
        {
            for(int i = 0; i < songs.size(); i++)
            {
                if(id == songs.get(i).getId())
                    return true;
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * The long is boxed to a Long, and contains compares by equals, that is, by value.
     */
    public boolean isSelected(long id)
    {
        return selectedIds.contains(id);
    }


    public boolean isCurrentSong(long id)
    {
        if(id == currentSongId)
            return true;

        else
            return false;

    }


    /**
     * In the selected-all state this clears the selection and leaves the screen. Otherwise it
     * selects every song id in list order and redraws the rows.
     */
    public void toggleSelectAll()
    {
        try
        {
            if(allSelected)
            {
                selectedIds.clear();
                allSelected = false;
                returnToArtistSongs();
            }

            else
            {
                selectedIds.clear();

                for(int i = 0; i < songs.size(); i++)
                {
                    selectedIds.add(songs.get(i).getId());
                }

                allSelected = true;
                adapter.notifyDataSetChanged();
            }

            // After a select-all the selection already matches songs, so this call changes nothing
            // there and the header then shows the full count.
            syncSelectionWithSongs();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));

        }
        catch (Exception e)
        {
        }
    }


    /**
     * Builds a popup from a menu resource that holds the make_playlist item. Each playlist is then
     * added in group 1 with item id i and order i + 1, so a clicked id is also the playlist's
     * index in getPlaylists().
     */
    public void openPlaylistChooserSelectedSongs(View view)
    {
        try
        {
            if(selectedIds.size() > 0)
            {
                final PopupMenu popupMenu = new PopupMenu(this, view);

                // Inflate our menu resource into the PopupMenu's Menu
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

                try
                {
                    for(int i = 0; i < service.getPlaylists().size(); i++)
                    {
                        popupMenu.getMenu().add(1, (i), (i + 1), getResources().getString(R.string.add_to)+"  :  "+service.getPlaylists().get(i).getPath());

                    }
                }
                catch (Exception e)
                {
                }



                popupMenu.show();

                // A make_playlist click opens the name dialog; any other id is treated as a
                // playlist index. Returning false does not consume the click.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try
                        {
                            if(menuItem.getItemId() == R.id.make_playlist)
                                showCreatePlaylistDialog();


                            else
                                addToPlaylistAt(menuItem.getItemId());

                        }
                        catch (Exception e)
                        {
                        }

                        return false;
                    }
                });

            }

            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

            }

        }
        catch (Exception e)
        {
        }
    }

    /**
     * pos is the index from the popup. It must still refer to the same playlist in getPlaylists()
     * as when the menu was built.
     */
    public void addToPlaylistAt(int pos)
    {
        try
        {
            service.addAllToPlaylist(service.getPlaylists().get(pos).getPath(), selectedIds);
            returnToArtistSongs();
        }
        catch (Exception e)
        {
        }
    }


    /**
     * The ids are copied into a long[] for the service. The first selected id starts playing, the
     * whole selection becomes the queue, and the queue is labelled with the artist name and the
     * artist type.
     */
    public void playSelected()
    {
        try
        {
            if(selectedIds.size() > 0)
            {
                long[] longs = new long[selectedIds.size()];

                for(int i = 0; i < selectedIds.size(); i++)
                {
                    longs[i] = selectedIds.get(i);
                }

                service.playSong(longs[0]);
                service.replaceQueue(longs);
                service.setQueueTitle(artistName);
                service.setQueueType(getString(R.string.artist));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                returnToArtistSongs();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();

            }

            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

            }
        }
        catch (Exception e)
        {
        }
    }



    /**
     * Same copy as playSelected, but the ids are inserted after the current song and playback is
     * not changed.
     */
    public void playSelectedNext()
    {
        try
        {
            if(selectedIds.size() > 0)
            {
                long[] longs = new long[selectedIds.size()];

                for(int i = 0; i < selectedIds.size(); i++)
                {
                    longs[i] = selectedIds.get(i);
                }

                service.addToQueueNext(longs);

                returnToArtistSongs();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same copy, but the ids are appended to the end of the queue.
     */
    public void addSelectedToQueue()
    {
        try
        {
            if(selectedIds.size() > 0)
            {
                long[] longs = new long[selectedIds.size()];

                for(int i = 0; i < selectedIds.size(); i++)
                {
                    longs[i] = selectedIds.get(i);
                }

                service.addToQueueLast(longs);

                returnToArtistSongs();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

            }
        }
        catch (Exception e)
        {
        }
    }







    /**
     * The name is trimmed, so a name of only spaces counts as empty. An empty name shows a toast,
     * and the dialog closes either way.
     */
    public void showCreatePlaylistDialog()
    {
        try
        {
            LinearLayout root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = (EditText)root.findViewById(R.id.edit_text);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(root)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            String text = editText.getText().toString().trim();

                            if(!text.isEmpty())
                            {
                                service.createPlaylistWithSongs(selectedIds, text);
                                returnToArtistSongs();
                            }

                            else
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();

                            dialog.cancel();


                        }

                    })

                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            alertDialogBuilder.show();
        }
        catch (Exception e)
        {
        }

    }




    /**
     * The selection goes to the editor through service.setQueueSongs, not through the intent, and
     * the edit_type extra picks the merge mode. returnToArtistSongs runs first, so the editor is
     * started after it and lands on top of the artist list.
     */
    public void mergeSelectedAlbums()
    {
        try
        {
            if(selectedIds.size() > 0)
            {
                returnToArtistSongs();

                service.setQueueSongs(selectedIds);

                Intent i = new Intent(ActivityMultiSelectArtistSongs.this, ActivityEditTags2.class);
                i.putExtra("edit_type", "merge_albums");

                try
                {
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                catch (Exception e)
                {
                }

                startActivity(i);
            }

            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Same steps as mergeSelectedAlbums, with edit_type merge_artists.
     */
    public void mergeSelectedArtists()
    {
        try
        {
            if(selectedIds.size() > 0)
            {
                returnToArtistSongs();

                service.setQueueSongs(selectedIds);


                Intent i = new Intent(ActivityMultiSelectArtistSongs.this, ActivityEditTags2.class);
                i.putExtra("edit_type", "merge_artists");

                try
                {
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                catch (Exception e)
                {
                }

                startActivity(i);
            }

            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Same steps as mergeSelectedAlbums, with edit_type merge_genres.
     */
    public void mergeSelectedGenres()
    {
        try
        {
            if(selectedIds.size() > 0)
            {
                returnToArtistSongs();

                service.setQueueSongs(selectedIds);

                Intent i = new Intent(ActivityMultiSelectArtistSongs.this, ActivityEditTags2.class);
                i.putExtra("edit_type", "merge_genres");

                try
                {
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                catch (Exception e)
                {
                }

                startActivity(i);
            }

            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

            }
        }
        catch (Exception e)
        {
        }
    }


    public void shareSelected()
    {
        try
        {
            if(selectedIds.size() > 0)
            {
                returnToArtistSongs();

                ArrayList<Uri> files = new ArrayList<>();

                for(int i = 0; i < selectedIds.size(); i++)
                {
                    files.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
                }


                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                sendIntent.setType("audio/*");
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_songs)));

            }

            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

            }
        }
        catch (Exception e)
        {
        }
    }
    /**
     * From API 30 on, the system delete request shows the confirmation itself. Older versions use
     * this activity's own dialog and deleteSongs.
     */
    public void deleteSelected()
    {
        try
        {
            if(selectedIds.size() == 0)
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

            else
            {
                if (Build.VERSION.SDK_INT >= 30)
                {
                    deleteSelectedScoped();
                }
                else
                {
                    deleteSelectedWithConfirm();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Nothing is deleted here: the system shows its prompt, and the follow-up work runs in
     * onActivityResult under request code 1236. The ids are copied first because they are needed
     * when that result comes back.
     */
    private void deleteSelectedScoped()
    {
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedIds);

        ArrayList<Uri> uris = new ArrayList<>();
        for(int i = 0; i < selectedIds.size(); i++)
        {
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i)));
        }
        // subList(0, size) is a view of the whole list.
        List<Uri> uriList=uris.subList(0,uris.size());
        if (Build.VERSION.SDK_INT>=30)
        {

            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uriList);

            try
            {
                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
            }
            catch (Exception e)
            {
            }
        }
    }



    /**
     * On OK the live selectedIds list itself is passed to deleteSongs.
     */
    public void deleteSelectedWithConfirm()
    {
        try
        {
            if(selectedIds.size() > 0)
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityMultiSelectArtistSongs.this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.delete_songs));

                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        deleteSongs(selectedIds);

                    }
                });

                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.show();

            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();


        }
        catch (Exception e)
        {
        }

    }



    /**
     * A non-cancelable waiting dialog is shown first and handed to the task. paths and uris are
     * filled in the same order as ids, so index i in each list refers to the same song.
     */
    public void deleteSongs(ArrayList<Long> ids)
    {
        LinearLayout root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(ActivityMultiSelectArtistSongs.this);
        alertDialogBuilder2.setView(root);
        alertDialogBuilder2.setCancelable(false);

        AlertDialog dialog = alertDialogBuilder2.show();

        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        for(int i = 0; i < ids.size(); i++)
            paths.add(service.findSong(ids.get(i)).getPath());

        for(int i = 0; i < ids.size(); i++)
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));

        // The Handler is created on the main thread, which lets the worker task post results back
        // to the UI thread.
        Handler handler = new Handler();
        String path = "null";

        // the deletion itself runs on a worker thread
        new ActivityMultiSelectArtistSongsDeleteTask(this, this, ids, uris, paths, path, paths, handler, dialog).start();

    }


    /**
     * Only a RESULT_OK for request 1236 acts. The library is reloaded, the deleted ids leave the
     * queue and the screen closes. On cancel the selection stays as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1236) {
            if (resultCode == RESULT_OK) {
                try
                {
                    service.loadLibrary();
                    service.removeFromQueue(pendingDeleteIds);
                    pendingDeleteIds.clear();
                    ActivityMultiSelectArtistSongs.this.returnToArtistSongs();
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

                }
                catch (Exception e)
                {
                }

            }
        }
    }


    /**
     * The first item of the menu resource gets a select or deselect title depending on
     * allSelected. The favorites and remove-from-playlist items are removed from this screen's
     * menu.
     */
    public void menuButtonClicked(View v4)
    {
        try
        {

            final PopupMenu popupMenu = new PopupMenu(this, v4);

            // Inflate our menu resource into the PopupMenu's Menu
            getMenuInflater().inflate(R.menu.menu_multi_select, popupMenu.getMenu());

            if(allSelected)
            {
                popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));

            }
            else
            {
                popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));

            }


            popupMenu.getMenu().removeItem(R.id.add_selected_to_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_playlist);

            popupMenu.show();

            // Each item id maps to one action method. Choosing add to playlist opens the playlist
            // popup anchored to the same menu button.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        }

                        else if (menuItem.getItemId() == R.id.play_selected)
                            playSelected();

                        else if(menuItem.getItemId() == R.id.play_selected_next)
                            playSelectedNext();

                        else if(menuItem.getItemId() == R.id.add_selected_to_queue)
                            addSelectedToQueue();


                        else if (menuItem.getItemId() == R.id.add_selected_to_playlist)
                            openPlaylistChooserSelectedSongs(v4);

                        else if (menuItem.getItemId() == R.id.merge_albums_of_selected)
                            mergeSelectedAlbums();

                        else if (menuItem.getItemId() == R.id.merge_artists_of_selected)
                            mergeSelectedArtists();

                        else if (menuItem.getItemId() == R.id.merge_genres_of_selected)
                            mergeSelectedGenres();


                        else if(menuItem.getItemId() == R.id.share_selected)
                            shareSelected();

                        else if (menuItem.getItemId() == R.id.delete_selected)
                            deleteSelected();

                    }
                    catch (Exception e)
                    {
                    }

                    return false;
                }
            });

        }
        catch (Exception e)
        {
        }
    }



    public void bottomClicked(View v4)
    {
        openPlayer();
    }


    /**
     * REORDER_TO_FRONT brings an existing player activity forward instead of stacking a new one.
     */
    public void openPlayer()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e)
            {
            }

            startActivity(intent);
        } catch (Exception e) {
        }
    }


    public void backClicked(View v3)
    {
        returnToArtistSongs();
    }


    /**
     * The flag and the icon are set at once, so on its next tick the timer finds them matching the
     * service and leaves them alone.
     */
    public void playPauseButtonClicked(View v4)
    {
        try
        {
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
        catch (Exception e)
        {
        }
    }


    public void nextButtonClicked(View v4)
    {
        try
        {
            service.playNextSong();
        }
        catch (Exception e)
        {
        }
    }


    public void prevButtonClicked(View v4)
    {
        try
        {
            service.skipPrevious();
        }
        catch (Exception e)
        {
        }
    }




    @Override
    public void onBackPressed() {
        returnToArtistSongs();
    }

    /**
     * The first visible position and the pixel offset of the top child are sent back as tmp1 and
     * tmp2, along with the artist name and a marker of where the call came from. When the list has
     * no rows, getChildAt(0) is null, the catch skips starting ActivityArtistSongs, and finish
     * alone closes this screen.
     */
    public void returnToArtistSongs()
    {
        try
        {
            int pos = listView.getFirstVisiblePosition();
            int index = listView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            try
            {
                intent.putExtra("tmp1", pos);
                intent.putExtra("tmp2", index);
                intent.putExtra("intent_extra", "multiselect_artist_songs");
                intent.putExtra("artist_name", artistName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e)
            {
            }

            startActivity(intent);
        }
        catch (Exception e)
        {
        }

        // Runs even if starting the other activity failed, so every path through this method ends
        // the screen.
        finish();
    }


    /**
     * The queue keeps the selection order, but playback starts at a random selected song. For
     * example, with 4 ids, nextInt(4) picks index 0 to 3. The repeat mode is set to 3.
     */
    public void shuffleButtonClicked(View v2)
    {
        try
        {
            Random random = new Random();

            if(selectedIds.size() > 0)
            {
                long[] longs = new long[selectedIds.size()];

                for(int i = 0; i < selectedIds.size(); i++)
                {
                    longs[i] = selectedIds.get(i);
                }

                long firstId = selectedIds.get(random.nextInt(selectedIds.size()));

                service.playSong(firstId);
                service.replaceQueue(longs);
                service.setQueueTitle(artistName);
                service.setQueueType(getString(R.string.artist));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);

                returnToArtistSongs();
            }

            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

        }
        catch (Exception e)
        {
        }
    }




    /**
     * Replacing the stored intent makes later getIntent calls, as in onServiceConnected, read the
     * newest extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try
        {
            setIntent(intent);
        }
        catch (Exception e)
        {
        }

        super.onNewIntent(intent);

    }

    /**
     * The theme is applied before super.onResume, so a recreate can happen before the screen
     * resumes.
     */
    @Override
    public void onResume()
    {
        applyTheme();

        super.onResume();

    }

    /**
     * The theme is read again from prefs. Night mode is switched off only for theme 3 and on for
     * every other value. A change since this instance was built triggers recreate.
     */
    public void applyTheme()
    {
        try
        {
            themeIndex = prefs.getInt("theme", 0);
            applyWindowTheme(this);

            if(themeIndex == 3)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            if(lastTheme9 != themeIndex)
            {
                lastTheme9 = themeIndex;
                recreate();
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Bar colors are set and the window background is picked from themeIndex. For -1, the custom
     * image is decoded from the app's files directory at full size, and if the file is missing the
     * background is left unchanged.
     */
    public void applyWindowTheme(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if(themeIndex >= 0 && themeIndex < wallpaperIds.length)
                window.setBackgroundDrawableResource(wallpaperIds[themeIndex]);

            else if(themeIndex == -1)
            {
                File outputFile = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                if (outputFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(myBitmap));
                }
            }
            else
                window.setBackgroundDrawableResource(wallpaperIds[0]);

        }
        catch (Exception e)
        {
        }
    }

    /**
     * Cancelling the timer stops the refresh task, which would otherwise keep posting updates that
     * touch this activity's views.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            timer.cancel();
        }
        catch (Exception e)
        {
        }

        super.onDestroy();
    }
}
