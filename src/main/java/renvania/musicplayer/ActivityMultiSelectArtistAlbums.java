/*
 * Shows one artist's albums as a grid in a multi-select mode and applies bulk actions to the songs
 * of the chosen albums: play, shuffle, queue, add to a playlist, merge tags, share and delete. Two
 * lists hold the selection: the selected Album objects, and a flat list of the song IDs those
 * albums contain. rebuildSelection keeps both in grid order. Album data comes from the bound
 * MainService. Once onServiceConnected runs, reloadAlbums groups the artist's songs into albums,
 * and one-time extras from the launch intent can restore scroll and preselect an album. Nearly
 * every action reaches the service and swallows its failures, so actions do nothing until binding
 * completes. A 200 ms timer keeps the bottom now-playing bar in step with the service.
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

public class ActivityMultiSelectArtistAlbums extends ThemedActivity {
    /**
     * Preferences file "my_settings", read in onCreate and again in applyTheme for the "theme"
     * key.
     */
    SharedPreferences settings;
    LinearLayout rootLayout, headerLayout, bottomLayout;
    TextView headerText, artistNameView, songNameView;
    GridView gridView;
    /**
     * selectedSongIds holds the song IDs of every selected album in selection order.
     * pendingDeleteIds is a snapshot of those IDs taken while the system delete confirmation is
     * open, so onActivityResult can remove exactly them from the queue.
     */
    ArrayList<Long> selectedSongIds, pendingDeleteIds;
    /**
     * selectedAlbums holds the Album instances returned by findAlbum, so they are the same objects
     * held in albums. albums is the grid's data and is replaced on every reloadAlbums.
     */
    ArrayList<Album> selectedAlbums, albums;
    AlbumAdapter adapter;
    ImageView albumArtView, playPauseIcon;
    /**
     * themeIndex is the stored theme setting. appliedTheme is the theme this instance was built
     * with, and applyTheme recreates the activity when the two differ.
     */
    int themeIndex = 0, appliedTheme = 0;
    /**
     * Indexed by themeIndex: 0 to 7 picks a built-in background, -1 picks a custom image file, and
     * any other value falls back to entry 0.
     */
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4, R.drawable.z_bk_5, R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8};
    Intent serviceIntent;
    /**
     * Grid scroll state, saved before the adapter is replaced and restored after.
     */
    Parcelable gridState;
    MainService service;
    /**
     * playing mirrors the service's playback state for the play/pause icon. serviceBound makes
     * onStart bind only once and onStop unbind only when bound. allSelected makes the first menu
     * item toggle between select all and deselect all.
     */
    boolean playing = false, serviceBound = false, allSelected = false;
    ArrayList<Song> songs;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    LayoutInflater inflater;
    /**
     * Starts at -1, so the first timer tick that reads a different current song ID fills in the
     * title, the artist and the artwork.
     */
    long currentSongId = -1;
    /**
     * These extras are sent back to ActivityArtistSongs by returnToArtistSongs. ARTIST_NAME is
     * also read from the launch intent when the service connects.
     */
    public static final String INTENT_EXTRA = "intent_extra";
    public static final String ARTIST_NAME = "artist_name";
    public static final String INTENT_EXTRA_VALUE = "multiselect_artist_albums";
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    String artistName = "";
    /**
     * Request code of the MediaStore delete request, matched again in onActivityResult.
     */
    private static final int DELETE_REQUEST_CODE = 1236;

    /**
     * Turns every selected song ID into a media content URI. On Android 11 (R) and later it
     * launches the system's own delete confirmation through MediaStore.createDeleteRequest, and
     * the outcome arrives in onActivityResult. Below R nothing is launched; deleteSelected sends
     * those versions to confirmDelete instead.
     */
    private void requestDeleteSongs() {
        // The copy is taken before the dialog opens, so later edits to selectedSongIds cannot
        // change which IDs are dropped from the queue after the user confirms.
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedSongIds);
        ArrayList<Uri> deleteItems = new ArrayList<>();
        for (int i = 0; i < selectedSongIds.size(); i++) {
            deleteItems.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
        }
        List<Uri> deleteRequests = deleteItems.subList(0, deleteItems.size());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), deleteRequests);
            try {
                // If the launch fails, the error is ignored: pendingDeleteIds stays filled and the
                // screen stays open.
                startIntentSenderForResult(pendingIntent.getIntentSender(), DELETE_REQUEST_CODE, null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds albums from the service's songs for artistName, sorts them, prunes the selection
     * and installs a new adapter while keeping the scroll position. Each stage has its own try, so
     * one failing stage (for example, service still null) lets the later stages run on empty or
     * earlier data.
     */
    public void reloadAlbums() {
        try {
            // Saved before setAdapter, which would otherwise reset the grid to the top.
            gridState = gridView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            songs = new ArrayList<>();
            // If the service call throws, songs stays an empty list and the grid ends up empty.
            songs.addAll(service.getArtistSongs(artistName));
        } catch (Exception e) {
        }
        try {
            albums = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                // Groups songs by album name and artist, both compared case-insensitively through
                // findAlbum. For example, tracks on "Blue" and "BLUE" by the same artist land in
                // one Album, which takes its ID and name from the first track seen.
                if (findAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist()) != null) {
                    findAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist()).addSong(songs.get(i));
                } else {
                    Album album = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
                    album.addSong(songs.get(i));
                    albums.add(album);
                }
            }
            // Orders albums by upper-cased name in the default locale. Albums with equal names
            // keep their grouping order, because Collections.sort is stable.
            Collections.sort(albums, new Comparator<Album>() {
                public int compareAlbums(Album o1, Album o2) {
                    return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                }

                @Override
                public int compare(Album o1, Album o2) {
                    return compareAlbums(o1, o2);
                }
            });
        } catch (Exception e) {
        }
        // Runs after albums is rebuilt, so the selection is checked against the new list.
        pruneSelection();
        try {
            adapter = new AlbumAdapter(ActivityMultiSelectArtistAlbums.this, albums);
            gridView.setAdapter(adapter);
        } catch (Exception e) {
        }
        try {
            gridView.onRestoreInstanceState(gridState);
        } catch (Exception e) {
        }
    }

    /**
     * index is a position in service.getPlaylists(), used as the menu item ID by
     * openPlaylistChooserSelectedItems. An out-of-range index throws, is swallowed, and leaves the
     * screen open.
     */
    public void addSelectedToPlaylist(int index) {
        try {
            service.addAllToPlaylist(service.getPlaylists().get(index).getPath(), selectedSongIds);
            returnToArtistSongs();
        } catch (Exception e) {
        }
    }

    /**
     * Colors the status and navigation bars and sets the window background from themeIndex. For -1
     * it decodes the saved custom wallpaper, and leaves the background unchanged if that file is
     * absent.
     */
    public void applyWindowTheme(Activity win) {
        try {
            Window window = win.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(win.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(win.getResources().getColor(R.color.bottomNavColorMax));
            if (themeIndex >= 0 && themeIndex < wallpapers.length) {
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            } else if (themeIndex == -1) {
                File wallpaperFile = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                if (wallpaperFile.exists()) {
                    Bitmap wallpaperBitmap = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(wallpaperBitmap));
                }
            } else {
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a waiting dialog that cannot be cancelled, collects each song's title and media URI,
     * and hands them to ActivityMultiSelectArtistAlbumsDeleteTask together with the dialog. The
     * Handler is created here on the UI thread, so anything posted to it runs there.
     */
    public void deleteSongs(final ArrayList<Long> ids) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(layout);
        alertDialog.setCancelable(false);
        final AlertDialog alert = alertDialog.show();
        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            // Despite the list's name, it collects song titles, looked up one by one through the
            // service.
            paths.add(service.findSong(ids.get(i)).getTitle());
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }
        final Handler handler = new Handler();

        new ActivityMultiSelectArtistAlbumsDeleteTask(this, this, ids, uris, paths, "null", paths, handler, alert).start();
    }

    /**
     * Selection is matched by album name and artist, ignoring case, rather than by object
     * identity.
     */
    public boolean isAlbumSelected(String albumName, String artistName) {
        if (findSelectedAlbum(albumName, artistName) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Toggles the album whose title and artist are stored in the clicked cell's ViewHolder tag,
     * recolors that cell's selector and updates the header count. Deselecting the last album
     * leaves multi-select mode.
     */
    public void albumClicked(View view) {
        try {
            String name = ((ViewHolder) view.getTag()).title;
            String artist = ((ViewHolder) view.getTag()).artist;
            if (isAlbumSelected(name, artist)) {
                deselectAlbum(name, artist);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectAlbum(name, artist);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor2);
            }
            // Re-sorts the selection into grid order, so play actions follow the order shown
            // rather than the click order.
            rebuildSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            if (selectedAlbums.size() == 0) {
                returnToArtistSongs();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works as a toggle. When everything is selected, it clears both lists and leaves the mode at
     * once. Otherwise it selects every album in grid order and redraws all cells.
     */
    public void selectAll() {
        try {
            if (allSelected) {
                // Both lists are cleared before reselecting, because selectAlbum appends without
                // checking for duplicates.
                selectedAlbums.clear();
                selectedSongIds.clear();
                allSelected = false;
                returnToArtistSongs();
            } else {
                selectedAlbums.clear();
                selectedSongIds.clear();
                for (int i = 0; i < albums.size(); i++) {
                    selectAlbum(albums.get(i).getName(), albums.get(i).getArtist());
                }
                rebuildSelection();
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception e) {
        }
    }

    /**
     * Same match as findAlbum, but any exception (for example, albums still null) gives false.
     */
    public boolean containsAlbum(String name, String artist) {
        try {
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).getName().equalsIgnoreCase(name) && albums.get(i).getArtist().equalsIgnoreCase(artist)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void backClicked(View view) {
        returnToArtistSongs();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Replaces the queue with every selected song ID and starts the first, marking the queue as an
     * unmodified album selection with an empty title. For example, album A with IDs 5 and 6 and
     * album B with ID 9 give the queue [5, 6, 9], starting at 5.
     */
    public void playSelected() {
        try {
            if (selectedAlbums.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }
                // If the selected albums yield no song IDs, ids[0] throws and the catch skips all
                // the queue calls.
                service.playSong(ids[0]);
                service.replaceQueue(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToArtistSongs();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends the Album found by findAlbum and the service's song IDs for that name and artist.
     * Callers either clear both lists first or check isAlbumSelected, since nothing here prevents
     * duplicates.
     */
    public void selectAlbum(String name, String artist) {
        selectedAlbums.add(findAlbum(name, artist));
        selectedSongIds.addAll(service.getSongIdList(service.getAlbumSongs(name, artist)));
    }

    /**
     * Inserts the selected songs after the current one through the service, then leaves
     * multi-select mode.
     */
    public void playSelectedNext() {
        try {
            if (selectedAlbums.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }
                service.addToQueueNext(ids);
                returnToArtistSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * removeAll drops every occurrence of the album's song IDs, including any duplicates.
     */
    public void deselectAlbum(String name, String artist) {
        selectedAlbums.remove(findAlbum(name, artist));
        selectedSongIds.removeAll(service.getSongIdList(service.getAlbumSongs(name, artist)));
    }

    /**
     * Linear search that ignores case in both name and artist. Returns null when nothing matches.
     */
    public Album findAlbum(String name, String artist) {
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getName().equalsIgnoreCase(name) && albums.get(i).getArtist().equalsIgnoreCase(artist)) {
                return albums.get(i);
            }
        }
        return null;
    }

    /**
     * Appends the selected songs to the end of the queue, in grid order.
     */
    public void addSelectedToQueue() {
        try {
            if (selectedAlbums.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }
                service.addToQueueLast(ids);
                returnToArtistSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same search as findAlbum, but over the selection only.
     */
    public Album findSelectedAlbum(String name, String artist) {
        for (int i = 0; i < selectedAlbums.size(); i++) {
            if (selectedAlbums.get(i).getName().equalsIgnoreCase(name) && selectedAlbums.get(i).getArtist().equalsIgnoreCase(artist)) {
                return selectedAlbums.get(i);
            }
        }
        return null;
    }

    /**
     * Asks for a playlist name and creates the playlist from selectedSongIds. A blank or
     * whitespace-only name shows a toast and keeps the selection. The dialog closes either way.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) layout.findViewById(R.id.edit_text);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setView(layout);
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        service.createPlaylistWithSongs(selectedSongIds, name);
                        returnToArtistSongs();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Passes the selected IDs to the service as queue songs and opens ActivityEditTags2 in
     * "merge_albums" mode. returnToArtistSongs calls finish first, but finish does not stop this
     * method, so the tag editor still starts afterwards.
     */
    public void mergeSelected() {
        try {
            if (selectedSongIds.size() > 0) {
                returnToArtistSongs();
                service.setQueueSongs(selectedSongIds);
                Intent intent = new Intent(ActivityMultiSelectArtistAlbums.this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "merge_albums");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void shareSelected() {
        try {
            if (selectedAlbums.size() > 0) {
                returnToArtistSongs();
                ArrayList<Uri> files = new ArrayList<Uri>();
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    files.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                ActivityMultiSelectArtistAlbums.this.startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Android 11 and later need the system delete request. Earlier versions use the app's own
     * confirmation dialog and deleteSongs.
     */
    public void deleteSelected() {
        try {
            if (selectedAlbums.size() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requestDeleteSongs();
                } else {
                    confirmDelete();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Confirms with the user, then passes the live selectedSongIds list, not a copy, to
     * deleteSongs.
     */
    public void confirmDelete() {
        try {
            if (selectedSongIds.size() > 0) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.delete_songs));
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        deleteSongs(selectedSongIds);
                    }
                });
                alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing player instance forward instead of stacking a new one.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void pruneSelection() {
        try {
            // drop selected albums that are no longer in the album list
            for (int i = 0; i < selectedAlbums.size(); ) {
                // i only advances when an album is kept, because removing an element shifts the
                // following ones down into slot i.
                if (!containsAlbum(selectedAlbums.get(i).getName(), selectedAlbums.get(i).getArtist())) {
                    deselectAlbum(selectedAlbums.get(i).getName(), selectedAlbums.get(i).getArtist());
                    selectedAlbums.remove(i);
                } else {
                    i++;
                }
            }
            // The header count is refreshed even when nothing was removed.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception e) {
        }
    }

    /**
     * Recomputes the selection by walking albums in grid order and keeping every album that is
     * currently selected, then reselecting those from scratch. This drops entries that are no
     * longer in albums, removes duplicates, reorders, and re-reads song IDs from the service. For
     * example, a selection of [B, A] over the grid [A, B, C] becomes [A, B].
     */
    public void rebuildSelection() {
        try {
            ArrayList<Album> backups = new ArrayList<>();
            for (int i = 0; i < albums.size(); i++) {
                if (findSelectedAlbum(albums.get(i).getName(), albums.get(i).getArtist()) != null) {
                    backups.add(albums.get(i));
                }
            }
            selectedAlbums.clear();
            selectedSongIds.clear();
            for (int i = 0; i < backups.size(); i++) {
                selectAlbum(backups.get(i).getName(), backups.get(i).getArtist());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the action popup. Item 0 is retitled for select or deselect all, so the select-all
     * entry must stay first in the menu resource. Clicks are routed by item ID.
     */
    public void menuButtonClicked(final View view) {
        try {
            PopupMenu popup = new PopupMenu(ActivityMultiSelectArtistAlbums.this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_albums, popup.getMenu());
            if (allSelected) {
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
            } else {
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.select_all) {
                            selectAll();
                        } else if (menuItem.getItemId() == R.id.play_selected) {
                            playSelected();
                        } else if (menuItem.getItemId() == R.id.play_selected_next) {
                            playSelectedNext();
                        } else if (menuItem.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedToQueue();
                        } else if (menuItem.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedItems(view);
                        } else if (menuItem.getItemId() == R.id.merge_selected) {
                            mergeSelected();
                        } else if (menuItem.getItemId() == R.id.share_selected) {
                            shareSelected();
                        } else if (menuItem.getItemId() == R.id.delete_selected) {
                            deleteSelected();
                        }
                    } catch (Exception e) {
                    }
                    // Returning false marks the click as unconsumed; each branch has already done
                    // its work.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Reopens ActivityArtistSongs with the grid's first visible position and its pixel offset as
     * tmp1 and tmp2, the multi-select marker and the artist name, then finishes this activity.
     * With an empty grid, getChildAt(0) is null, so no intent is started, but finish still runs
     * because it sits outside the try.
     */
    public void returnToArtistSongs() {
        try {
            int index = gridView.getFirstVisiblePosition();
            int top = gridView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra(INTENT_EXTRA, INTENT_EXTRA_VALUE);
                intent.putExtra(ARTIST_NAME, artistName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
        ActivityMultiSelectArtistAlbums.this.finish();
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextSong();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the stored theme and applies the window background. Theme 3 forces light mode and
     * every other value forces dark. The activity is recreated only when the theme differs from
     * the one it was built with, and the new instance's onCreate records the current value, so it
     * does not loop.
     */
    public void applyTheme() {
        try {
            themeIndex = settings.getInt("theme", 0);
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
        } catch (Exception e) {

        }
    }

    /**
     * Handles only a confirmed system delete: it reloads the library, removes the deleted IDs from
     * the queue and leaves. A cancelled request changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DELETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                service.loadLibrary();
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                returnToArtistSongs();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Back goes through returnToArtistSongs, so the artist screen gets the scroll position and the
     * artist name.
     */
    @Override
    public void onBackPressed() {
        returnToArtistSongs();
    }

    /**
     * Inflates the layout, hosts the grid as the only page of the ViewPager, reads the theme,
     * creates empty selection lists and starts the now-playing timer. Albums are not loaded here;
     * that waits for the service connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_artist_albums);
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);
        // The grid is inflated without a parent, because the pager adapter attaches it.
        gridView = (GridView) inflater.inflate(R.layout.gridview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.albums)}, new View[]{gridView});
        viewPager.setAdapter(pagerAdapter);
        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
            // Records the theme this instance is built with, for the comparison in applyTheme.
            appliedTheme = themeIndex;
        } catch (Exception e) {
        }
        try {
            selectedSongIds = new ArrayList<Long>();
            selectedAlbums = new ArrayList<Album>();
        } catch (Exception e) {
        }
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseIcon = (ImageView) findViewById(R.id.play_pause);
        timer = new Timer();
        handler = new Handler();
        // The TimerTask runs on the timer's own thread. The Handler was created on the UI thread,
        // so the posted Runnable touches views safely there.
        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The icon is redrawn only when the state changes. While service is
                            // null the call throws and the catch leaves the bar untouched.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseIcon.setImageResource(R.drawable.pause_selector);
                                } else {
                                    playPauseIcon.setImageResource(R.drawable.play_selector);
                                }
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // Title, artist and artwork reload only when the current song ID
                            // changes, which keeps each 200 ms tick cheap.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameView.setText(service.getTitle());
                                artistNameView.setText(service.getArtist());
                                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 decodes the artwork at half width and half
                                // height, a quarter of the pixels.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                Bitmap cover;
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    cover = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                    cover = null;
                                }
                                // Unreadable or missing artwork falls back to the default album
                                // image.
                                if (cover == null) {
                                    albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(cover, getApplicationContext()));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // The first tick comes after 100 ms and the next ones every 200 ms, until onDestroy
        // cancels the timer.
        timer.schedule(updateTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Stops further ticks from posting updates to this destroyed activity's views.
            timer.cancel();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Later getIntent calls, such as those in onServiceConnected, then see the new
            // intent's extras.
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a theme changed on another screen takes effect on return.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Starts the service (as a foreground service on Android 8 and later) and binds it.
            // Binding later delivers onServiceConnected, which loads the data.
            serviceIntent = new Intent(ActivityMultiSelectArtistAlbums.this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            // Unbinds only when bound, and clears the flag so the next onStart binds again.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

    public void openAlbumMenu(View view) {
        // Climbs three parents from the tapped child to reach the grid cell that carries the
        // ViewHolder tag. The hop count is tied to the cell layout's nesting depth.
        View parent = (View) view.getParent().getParent().getParent();
        albumClicked(parent);
    }

    /**
     * Lists one popup entry per playlist after the menu resource's own items. Each entry's item ID
     * is the playlist's 0-based index, which addSelectedToPlaylist uses directly. The
     * make_playlist item opens the name dialog instead.
     */
    public void openPlaylistChooserSelectedItems(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                PopupMenu popup = new PopupMenu(ActivityMultiSelectArtistAlbums.this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        // Group 1, with order i + 1. For example, the playlist at index 2 gets ID
                        // 2, order 3 and the title "Add to  :  " followed by its path.
                        popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(i).getPath());
                    }
                } catch (Exception e) {
                }
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addSelectedToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The icon and flag are flipped before calling the service. If the service's real state
     * differs, the next timer tick corrects them.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (playing) {
                playing = false;
                playPauseIcon.setImageResource(R.drawable.play_selector);
                service.pause();
            } else {
                playing = true;
                playPauseIcon.setImageResource(R.drawable.pause_selector);
                service.resume();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipPrevious();
        } catch (Exception e) {
        }
    }

    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Queues all selected IDs in grid order but starts at a random one, then sets repeat mode 3.
     * For example, with three IDs, nextInt(3) picks index 0, 1 or 2.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedAlbums.size() > 0) {
                long[] ids = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    ids[i] = selectedSongIds.get(i);
                }
                Random random = new Random();
                long startSongId = selectedSongIds.get(random.nextInt(selectedSongIds.size()));
                service.playSong(startSongId);
                service.replaceQueue(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToArtistSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * On connect it keeps the service reference, reads the artist from the launch intent, loads
     * the albums, and then consumes the one-time extras tmp1 to tmp4. Removing them means a later
     * reconnect after onStop and onStart does not scroll back or preselect the album again.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
            } catch (Exception e) {

            }
            try {
                artistName = getIntent().getStringExtra(ARTIST_NAME);
            } catch (Exception e) {
            }
            reloadAlbums();
            try {
                int index = getIntent().getIntExtra("tmp1", -1);
                int top = getIntent().getIntExtra("tmp2", -1);
                String albumName = getIntent().getStringExtra("tmp3");
                String albumArtist = getIntent().getStringExtra("tmp4");
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");
                getIntent().removeExtra("tmp4");
                // Only the position is restored; the offset read from tmp2 just has to be present.
                if (index != -1 && top != -1) {
                    gridView.setSelection(index);
                }
                if (albumName != null && albumArtist != null) {
                    // Preselects the album named by the caller, then redraws the grid and updates
                    // the header count.
                    selectAlbum(albumName, albumArtist);
                    adapter.notifyDataSetChanged();
                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the old service reference stays in the field.
            serviceBound = false;
        }
    };
}
