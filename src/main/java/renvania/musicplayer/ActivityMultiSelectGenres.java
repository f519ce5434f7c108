/*
 * Shows the library's genres as a multi-select list and applies bulk actions to every song in the
 * chosen genres: play, shuffle, play next, enqueue, add to a playlist, merge tags, share or
 * delete. All data comes from the bound MainService. onStart starts and binds the service, and the
 * connection callback runs refreshLists to load and sort the genres and rebuild the adapter, then
 * consumes one-shot extras for scroll position and a preselected genre. selectedGenres and
 * selectedSongIds are shared state kept in step by selectGenre, deselectGenre and syncSelection.
 * Most actions end in returnToMain, which hands the scroll position back to ActivityMain and
 * finishes. A Timer keeps the bottom mini-player bar in sync with the service.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelectGenres extends ThemedActivity {
    /**
     * ListView scroll state captured in refreshLists before the adapter is replaced and restored
     * right after, so a refresh does not jump the list back to the top.
     */
    Parcelable listState;
    LayoutInflater inflater;
    SharedPreferences settings;
    LinearLayout rootLayout, headerLayout, bottomLayout;
    TextView headerText;
    ListView listView;
    ImageView playPauseButton;
    ViewPager viewPager;
    ImageView albumArt;
    TextView songNameText, artistText;
    /**
     * Full genre list from the service, re-read and re-sorted on each refreshLists; genre names
     * are the lookup key, compared case-insensitively.
     */
    ArrayList<Playlist> genres;
    /**
     * Playlist objects for the chosen genres. They are matched by name rather than by reference,
     * so entries survive a reload of genres.
     */
    ArrayList<Playlist> selectedGenres;
    /**
     * Concatenation of every selected genre's song ids. It is rebuilt in list order by
     * syncSelection after toggles and is what all bulk actions act on.
     */
    ArrayList<Long> selectedSongIds;
    ArrayList<Song> songs;
    TabPagerAdapter pagerAdapter;
    /**
     * Null until onServiceConnected runs; calls made before that throw and are swallowed by the
     * surrounding try blocks.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Guards bindService in onStart and unbindService in onStop so each happens at most once per
     * bind cycle.
     */
    boolean serviceBound = false;
    SelectableGenreAdapter adapter;
    /**
     * Decides which branch toggleSelectAll takes and which title the first popup menu item shows.
     */
    boolean allSelected = false;
    /**
     * Last play state shown on the button; the timer compares it with the service so the icon is
     * only swapped on a change.
     */
    boolean playing = false;
    Timer timer;
    Handler handler;
    TimerTask updateTask;
    /**
     * Starts at -1, so the first timer tick that reads a different id from the service fills the
     * bottom bar.
     */
    long currentSongId = -1;
    /**
     * Value of the "theme" preference. 0 to 7 index wallpapers, -1 selects the custom wallpaper
     * file, and any other value falls back to the first wallpaper.
     */
    int themeIndex = 0;
    /**
     * Theme in effect when the activity was built; applyTheme recreates the activity when the
     * preference no longer matches it.
     */
    int appliedTheme = 0;
    /**
     * Copy of the ids sent in the scoped delete request. It is kept until onActivityResult so they
     * can be removed from the queue once the system confirms.
     */
    ArrayList<Long> pendingDeleteIds;
    /**
     * Eight built-in backgrounds, indexed by themeIndex 0 to 7 in applyWindowTheme.
     */
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2,
            R.drawable.z_bk_3, R.drawable.z_bk_4, R.drawable.z_bk_5, R.drawable.z_bk_6,
            R.drawable.z_bk_7, R.drawable.z_bk_8};

    /**
     * Bound-service callback. It is the point where the screen first gets data, so list loading
     * and extras handling live here and not in onCreate.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder bind) {
            // If the cast fails, service and serviceBound keep their old values, but refreshLists
            // still runs and its own try blocks absorb the failure.
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) bind;
                service = binder.getService();
                serviceBound = true;
            } catch (Exception ex) {
            }
            // Must come before the extras: selectGenre looks names up in genres, and the adapter
            // notified below is created here.
            refreshLists();
            try {
                // tmp1 is a first-visible list position and tmp2 that row's top offset in pixels,
                // with -1 meaning absent; tmp3 names a genre to start selected.
                int tmp1 = getIntent().getIntExtra("tmp1", -1);
                int tmp2 = getIntent().getIntExtra("tmp2", -1);
                String tmp3 = getIntent().getStringExtra("tmp3");
                // Removing the extras makes them one-shot. A later rebind after onStop/onStart
                // would otherwise rescroll and call selectGenre again, adding the genre and its
                // ids a second time.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");
                // Both values are required, since a position without an offset, or the reverse,
                // cannot be restored.
                if ((tmp1 != -1) && (tmp2 != -1)) {
                    listView.setSelectionFromTop(tmp1, tmp2);
                }
                if (tmp3 != null) {
                    selectGenre(tmp3);
                    adapter.notifyDataSetChanged();
                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedGenres.size()));
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Scoped-storage delete: turns each selected id into an external audio content URI and asks
     * MediaStore to show the system confirmation. The outcome arrives in onActivityResult under
     * request code 1236.
     */
    private void deleteSongsScoped() {
        // Snapshot is taken before the request, so later changes to selectedSongIds do not affect
        // which ids are removed from the queue after confirmation.
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedSongIds);
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedSongIds.size(); i++) {
            uris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
        }
        uris = uris.subList(0, uris.size());
        // createDeleteRequest exists only from API 30 (R); deleteSelected only routes here on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pi = MediaStore.createDeleteRequest(
                    getContentResolver(), uris);
            try {
                // 1236 must match the request code checked in onActivityResult. A failure to
                // launch the sender is swallowed and nothing is deleted.
                startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reloads songs and genres from the service, drops selections whose genre vanished, and
     * installs a fresh adapter. Each stage has its own try, so a failure in one stage, for example
     * service still null, does not skip the others.
     */
    public void refreshLists() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            songs = new ArrayList<>();
            songs.addAll(service.getFilteredSongs());
            // Songs are first sorted by title. Collections.sort is stable, so each later sort by
            // date, album or artist keeps title order among equal keys: two songs on album "X"
            // titled "b" and "a" end up a, b.
            Collections.sort(songs, new Comparator<Song>() {
                public int byName(Song a, Song b) {
                    return (a.getTitle().toUpperCase()).compareTo(b.getTitle().toUpperCase());
                }

                @Override
                public int compare(Song o1, Song o2) {
                    return byName(o1, o2);
                }
            });
            String songSortOrder = service.getSongSortOrder();
            if (songSortOrder.equalsIgnoreCase("date")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int byDate(Song a, Song b) {
                        // Newest first. If a was added at 100 and b at 200, the result is 100,
                        // positive, so a sorts after b.
                        return (int)(b.getDateAdded()-a.getDateAdded());
                    }

                    @Override
                    public int compare(Song o1, Song o2) {
                        return byDate(o1, o2);
                    }
                });
            } else if (songSortOrder.equalsIgnoreCase("album")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int byAlbum(Song a, Song b) {
                        return (a.getAlbum().toUpperCase()).compareTo(b.getAlbum().toUpperCase());
                    }

                    @Override
                    public int compare(Song o1, Song o2) {
                        return byAlbum(o1, o2);
                    }
                });
            } else if (songSortOrder.equalsIgnoreCase("artist")) {
                Collections.sort(songs, new Comparator<Song>() {
                    public int byArtist(Song a, Song b) {
                        return (a.getArtist().toUpperCase()).compareTo(b.getArtist().toUpperCase());
                    }

                    @Override
                    public int compare(Song o1, Song o2) {
                        return byArtist(o1, o2);
                    }
                });
            }
        } catch (Exception e) {
        }
        try {
            genres = new ArrayList<>();
            genres.addAll(service.getGenreList());
            // Genres are sorted by name first, so the stable count sorts below leave name order
            // among genres with equal counts.
            Collections.sort(genres, new Comparator<Playlist>() {
                public int byName(Playlist a, Playlist b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }

                @Override
                public int compare(Playlist o1, Playlist o2) {
                    return byName(o1, o2);
                }
            });
            String genresSortOrder = service.getGenreSortOrder();
            if (genresSortOrder.equalsIgnoreCase("songs_count")) {
                Collections.sort(genres, new Comparator<Playlist>() {
                    public int bySongCount(Playlist a, Playlist b) {
                        // Descending by count. With a=3 songs and b=7 the result is 4, so the
                        // 7-song genre comes first.
                        return (b.getSongCount() - a.getSongCount());
                    }

                    @Override
                    public int compare(Playlist o1, Playlist o2) {
                        return bySongCount(o1, o2);
                    }
                });
            } else if (genresSortOrder.equalsIgnoreCase("albums_count")) {
                Collections.sort(genres, new Comparator<Playlist>() {
                    public int byAlbumCount(Playlist a, Playlist b) {
                        return (b.getAlbumCount() - a.getAlbumCount());
                    }

                    @Override
                    public int compare(Playlist o1, Playlist o2) {
                        return byAlbumCount(o1, o2);
                    }
                });
            }
        } catch (Exception e) {
        }
        // Runs after genres is reloaded and before the adapter is built, so rows never show a
        // selection for a genre that no longer exists.
        pruneDeselected();
        try {
            // A new adapter on every refresh, bound to the freshly sorted genres list.
            adapter = new SelectableGenreAdapter(this, genres);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }
        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    /**
     * index is a position in service.getPlaylists(); the chooser menu uses that position as the
     * item id. The playlist is addressed by its path. Leaves the screen on success; any failure is
     * swallowed and the screen stays open.
     */
    public void addSelectedToPlaylist(int index) {
        try {
            service.addAllToPlaylist(service.getPlaylists().get(index).getPath(), selectedSongIds);
            returnToMain();
        } catch (Exception ex) {
        }
    }

    /**
     * Colours the status and navigation bars and sets the window background from themeIndex; for
     * example themeIndex 2 gives wallpapers[2]. Any exception, such as a missing resource, leaves
     * the window as it was.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int statusBarColor = activity.getResources().getColor(R.color.topStatusBarColorMax);
            window.setStatusBarColor(statusBarColor);
            int bottomNavColor = activity.getResources().getColor(R.color.bottomNavColorMax);
            window.setNavigationBarColor(bottomNavColor);
            int customWallpaperId = 0;
            if ((themeIndex >= 0) && (themeIndex < wallpapers.length)) {
                customWallpaperId = wallpapers[themeIndex];
                window.setBackgroundDrawableResource(customWallpaperId);
            } else if (themeIndex == -1) {
                // Custom wallpaper file under the app's private files dir. If the file is absent,
                // the background is left unchanged rather than falling back to a built-in one.
                File wallpaperFile = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                if (wallpaperFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                    Drawable wallpaperDrawable = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(wallpaperDrawable);
                }
            } else {
                // Catch-all for out-of-range values such as 8 or -2.
                customWallpaperId = wallpapers[0];
                window.setBackgroundDrawableResource(customWallpaperId);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Delete path for versions below R. It shows a non-cancelable waiting dialog, gathers each
     * song's file path via service.findSong and its content URI, and hands everything to
     * ActivityMultiSelectGenresDeleteTask on its own thread. The dialog is passed along and is not
     * dismissed here.
     */
    public void deleteSongs(ArrayList<Long> selectedSongs) {
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(
                this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = dialogBuilder.show();
        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selectedSongs.size(); i++) {
            paths.add(service.findSong(selectedSongs.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongs.get(i)));
        }
        // Created here on the main thread, since this runs from a dialog click, so the task can
        // post work back to the UI thread.
        final Handler handler = new Handler();
        new ActivityMultiSelectGenresDeleteTask(this, this, selectedSongs, uris, paths, "null", paths, handler, alertDialog).start();
    }

    /**
     * Case-insensitive test against selectedGenres via findSelectedGenre.
     */
    public boolean isGenreSelected(String genreName) {
        Playlist find = findSelectedGenre(genreName);
        return find != null ? true : false;
    }

    /**
     * Toggles between nothing and everything. Deselecting all leaves the screen, because an empty
     * selection has no actions. Selecting all rebuilds both lists from scratch, so genres picked
     * earlier are not added twice.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedGenres.clear();
                selectedSongIds.clear();

                allSelected = false;
                returnToMain();
            } else {
                selectedGenres.clear();
                selectedSongIds.clear();

                for (int i = 0; i < genres.size(); i++) {
                    selectGenre(genres.get(i).getName());
                }
                syncSelection();
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            // Also runs in the deselect branch after returnToMain, since finish() does not end
            // this method.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedGenres.size()));
        } catch (Exception e) {
        }
    }

    /**
     * Case-insensitive membership test on the current genres list; returns false when genres is
     * null because the exception is caught.
     */
    public boolean containsGenre(String genre) {
        boolean b = false;
        try {
            for (int i = 0; i < genres.size(); i++) {
                if (genres.get(i).getName().equalsIgnoreCase(genre)) {
                    b = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return b;
    }

    public void backClicked(View view) {
        returnToMain();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Replaces the queue with every selected song id, in list order, and starts at the first one.
     */
    public void playSelected() {
        try {
            // Tests genres, not ids. If the selected genres hold no songs, tmpSongs[0] throws and
            // the catch ends the method with no toast.
            if (selectedGenres.size() > 0) {
                long[] tmpSongs = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    tmpSongs[i] = selectedSongIds.get(i);
                }
                // Playback starts with the first id before the queue is replaced; the queue is
                // then tagged with an empty title and the genres label, marked unmodified and
                // selected.
                service.playSong(tmpSongs[0]);
                service.replaceQueue(tmpSongs);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.genres));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToMain();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_genres), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends with no duplicate check, so callers must test isGenreSelected first (genreClicked)
     * or clear both lists first (toggleSelectAll, syncSelection). An unknown name adds null from
     * findGenre.
     */
    public void selectGenre(String genreName) {
        selectedGenres.add(findGenre(genreName));
        selectedSongIds.addAll(service.getSongIdList(service.getGenreSongs(genreName)));
    }

    /**
     * Inserts all selected ids after the current song without replacing the queue, then leaves.
     */
    public void playSelectedNext() {
        try {
            if (selectedGenres.size() > 0) {
                long[] tmpSongs = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    tmpSongs[i] = selectedSongIds.get(i);
                }
                service.addToQueueNext(tmpSongs);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * removeAll drops every occurrence of each of this genre's ids, including ids also owned by
     * another still-selected genre. Callers follow with syncSelection (genreClicked) to rebuild
     * the id list from the remaining genres.
     */
    public void deselectGenre(String genreName) {
        selectedGenres.remove(findSelectedGenre(genreName));
        selectedSongIds.removeAll(service.getSongIdList(service.getGenreSongs(genreName)));
    }

    /**
     * First genre whose name matches case-insensitively, or null.
     */
    public Playlist findGenre(String genreName) {
        for (int i = 0; i < genres.size(); i++) {
            if (genres.get(i).getName().equalsIgnoreCase(genreName))
                return genres.get(i);
        }
        return null;
    }

    /**
     * Appends all selected ids to the end of the queue, then leaves.
     */
    public void addSelectedToQueue() {
        try {
            if (selectedGenres.size() > 0) {
                long[] tmpSongs = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    tmpSongs[i] = selectedSongIds.get(i);
                }
                service.addToQueueLast(tmpSongs);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * First selected genre whose name matches case-insensitively, or null.
     */
    public Playlist findSelectedGenre(String genreName) {
        for (int i = 0; i < selectedGenres.size(); i++) {
            if (selectedGenres.get(i).getName().equalsIgnoreCase(genreName))
                return selectedGenres.get(i);
        }
        return null;
    }

    /**
     * Asks for a new playlist name and creates it from selectedSongIds. The name is trimmed, so
     * input of only spaces counts as empty and shows a toast instead. The dialog closes on either
     * button.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout inputLayout = (LinearLayout) LayoutInflater.from(
                    this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = (EditText) inputLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(inputLayout);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newName = input.getText().toString().trim();
                    if (!newName.isEmpty()) {
                        service.createPlaylistWithSongs(selectedSongIds, newName);
                        returnToMain();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialogBuilder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Hands the selected ids to ActivityEditTags2 through service.setQueueSongs, a shared channel
     * rather than an intent extra, with edit_type "merge_genres". returnToMain runs first, so
     * ActivityMain is started and this screen finished before the editor opens on top.
     */
    public void mergeSelected() {
        try {
            // Tests song ids rather than genres, so selected genres with no songs show the no-song
            // toast.
            if (selectedSongIds.size() > 0) {
                returnToMain();
                service.setQueueSongs(selectedSongIds);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "merge_genres");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } catch (Exception e) {
                }
                this.startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Row tap handler. The row's tag must be a ViewHolder whose genre field holds the name. The
     * row background is painted directly instead of through the adapter, and syncSelection then
     * restores ids a shared song may have lost in deselectGenre.
     */
    public void genreClicked(View view) {
        try {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            String genreName = viewHolder.genre;
            if (isGenreSelected(genreName)) {
                deselectGenre(genreName);
                LinearLayout layout = view.findViewById(R.id.root);
                layout.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectGenre(genreName);
                LinearLayout layout = view.findViewById(R.id.root);
                layout.setBackgroundResource(R.color.multiSelectedColor);
            }
            syncSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedGenres.size()));
            // An empty selection has no actions, so the screen closes itself.
            if (selectedGenres.size() == 0) {
                returnToMain();
            }
        } catch (Exception e) {
        }
    }

    public void shareSelected() {
        try {
            if (selectedGenres.size() > 0) {
                returnToMain();
                ArrayList<Uri> fileUris = new ArrayList<>();
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    fileUris.add(ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSongIds.get(i)));
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the delete path by platform: the system MediaStore request from R onward, otherwise
     * a confirmation dialog followed by a direct delete task.
     */
    public void deleteSelected() {
        try {
            if (selectedGenres.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                deleteSongsScoped();
            } else {
                showDeleteConfirm();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pre-R confirmation step. OK passes the live selectedSongIds list, not a copy, to
     * deleteSongs.
     */
    public void showDeleteConfirm() {
        try {
            if (selectedSongIds.size() > 0) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getResources().getString(R.string.delete_songs));
                dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        deleteSongs(selectedSongIds);
                    }
                });
                dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialogBuilder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the full player; CLEAR_TOP reuses an existing ActivityPlayer in the task instead of
     * stacking another.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(this.getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } catch (Exception e) {
            }
            this.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Drops selections whose genre is no longer in genres. The index only advances when an entry
     * is kept, because deselectGenre removes it and the rest shift down. With [Rock, Jazz, Pop]
     * and Jazz gone: i=0 keeps Rock, i=1 removes Jazz, and Pop, now at 1, is checked next.
     */
    public void pruneDeselected() {
        try {
            int i = 0;
            while (i < selectedGenres.size()) {
                if (!containsGenre(selectedGenres.get(i).getName())) {
                    deselectGenre(selectedGenres.get(i).getName());
                } else {
                    i++;
                }
            }
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedGenres.size()));
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the selection from the current genres list. Selected Pop then Jazz, with the list
     * sorted Jazz, Pop, yields Jazz's ids then Pop's. It also swaps in Playlist objects from the
     * latest genres and restores ids lost to removeAll in deselectGenre.
     */
    public void syncSelection() {
        try {
            ArrayList<Playlist> selections = new ArrayList<>();
            for (int i = 0; i < genres.size(); i++) {
                if (findSelectedGenre(genres.get(i).getName()) != null) {
                    selections.add(genres.get(i));
                }
            }
            selectedGenres.clear();
            selectedSongIds.clear();
            for (int i = 0; i < selections.size(); i++) {
                selectGenre(selections.get(i).getName());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Bulk-action popup. Item 0 is assumed to be select_all, since its title is switched between
     * select and deselect from allSelected. Each click dispatches to the matching method and
     * returns false.
     */
    public void menuButtonClicked(final View anchor) {
        try {
            PopupMenu popup = new PopupMenu(ActivityMultiSelectGenres.this, anchor);
            getMenuInflater().inflate(R.menu.menu_multi_select_genres, popup.getMenu());
            if (allSelected) {
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
            } else {
                popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelected();
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedNext();
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedToQueue();
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            // The anchor is passed on so the playlist chooser opens at the same
                            // place as this menu.
                            openPlaylistChooserSelectedItems(anchor);
                        } else if (item.getItemId() == R.id.merge_selected) {
                            mergeSelected();
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelected();
                        } else if (item.getItemId() == R.id.delete_selected) {
                            deleteSelected();
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Goes back to ActivityMain with this list's scroll position: the first visible row in tmp1
     * and its pixel offset in tmp2. An empty list makes getChildAt(0) null; the exception is
     * caught and ActivityMain is not started.
     */
    public void returnToMain() {
        try {
            int tmp1 = listView.getFirstVisiblePosition();
            int tmp2 = listView.getChildAt(0).getTop();
            Intent intent3 = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                intent3.putExtra("tmp1", tmp1);
                intent3.putExtra("tmp2", tmp2);
                intent3.putExtra("intent_extra", "multiselect_genres");
                intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } catch (Exception e) {
            }
            startActivity(intent3);
        } catch (Exception e) {
        }
        // Outside the try, so the activity always finishes, even when building or starting the
        // intent failed.
        finish();
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextSong();
        } catch (Exception e) {
        }
    }

    /**
     * Re-reads the theme preference on every resume. Index 3 turns night mode off and every other
     * index turns it on. When the preference changed since the activity was built, recreate()
     * rebuilds it with the new theme.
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
     * Result of the scoped delete request. Only a confirmed 1236 request reloads the library,
     * removes the deleted ids from the queue and leaves; a cancel keeps the selection and stays.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1236 && resultCode == RESULT_OK) {
            try {
                service.loadLibrary();
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                returnToMain();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        returnToMain();
    }

    /**
     * Builds the screen. The ListView is inflated on its own and hosted as the single page of a
     * ViewPager. Settings, the selection lists and the bottom-bar views are set up, and the
     * periodic UI update is scheduled. No data is loaded until the service connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_genres);
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        // setup list of tabs
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[]{
                getString(R.string.genres)
        }, new View[]{
                listView
        });
        viewPager.setAdapter(pagerAdapter);
        
        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
            // Seeding appliedTheme with the stored theme stops the first onResume from calling
            // recreate().
            appliedTheme = themeIndex;
        } catch (Exception e) {
        }

        // setup selected songs
        try {
            selectedSongIds = new ArrayList<>();
            selectedGenres = new ArrayList<>();
        } catch (Exception e) {
        }

        // setup bottom
        albumArt = (ImageView) findViewById(R.id.album_art);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistText = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        // setup timer task
        timer = new Timer();
        handler = new Handler();
        // Runs on the Timer's background thread, so all view work is posted to the Handler created
        // above on the main thread.
        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // play - pause button
                        try {
                            // Before the service is bound this throws and is swallowed, so the bar
                            // stays unchanged until the first tick after connection.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_selector);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_selector);
                                }
                            }
                        } catch (Exception e) {
                        }

                        // update bottom part
                        try {
                            // Title, artist and art are reloaded only when the current song id
                            // changes, not on every 200 ms tick.
                            if (currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();

                                songNameText.setText(service.getTitle());
                                artistText.setText(service.getArtist());
                                // Album art is read as the media album-art content URI with the
                                // service's art id appended.
                                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 2 decodes at half width and height, a quarter of
                                // the pixels, which is enough for the small thumbnail.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                Bitmap bitmap = null;
                                try {
                                    InputStream in = res.openInputStream(uri);
                                    bitmap = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                    bitmap = null;
                                }
                                // A missing or unreadable art stream leaves bitmap null and shows
                                // the bundled default image.
                                if (bitmap == null) {
                                    // set default album art
                                    albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArt.setImageDrawable(BitmapUtils.toRoundedDrawable(bitmap, getApplicationContext()));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }

                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms, until onDestroy cancels the timer.
        timer.schedule(updateTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        // Stops the periodic task so it no longer posts work after the activity is gone.
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * setIntent makes the next onServiceConnected read this intent's tmp1, tmp2 and tmp3 extras
     * rather than the old ones.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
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
        // applyTheme runs before super.onResume and may call recreate().
        applyTheme();
        super.onResume();
    }

    /**
     * Starts the service, as a foreground service on O and later, so it outlives the binding. It
     * binds only when not already bound. onStop unbinds, so onServiceConnected and refreshLists
     * run again each time the screen returns.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            // start service
            serviceIntent = new Intent(this, MainService.class);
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
            // Clearing serviceBound here lets the next onStart bind again.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) { }
        super.onStop();
    }

    /**
     * A child view's click is forwarded as a click on its parent row, so it toggles selection
     * exactly as tapping the row does.
     */
    public void openGenreMenu(View v) {
        genreClicked((View) v.getParent());
    }

    /**
     * Builds an add-to-playlist menu. The XML supplies the create-playlist item, and one item per
     * playlist is added in group 1 with its position i as id and i+1 as order. That id is passed
     * back to addSelectedToPlaylist as an index.
     */
    public void openPlaylistChooserSelectedItems(View anchor) {
        try {
            if (selectedGenres.size() > 0) {
                PopupMenu popup = new PopupMenu(this, anchor);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try {
                    // If the playlist list cannot be read, the catch still lets the menu show with
                    // only the create-playlist entry.
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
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
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The flag and icon are flipped at once for immediate feedback, and the service is told
     * afterward; the timer later corrects the icon if the service disagrees.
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
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.skipPrevious();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the playing queue; CLEAR_TOP reuses an existing instance in the task.
     */
    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(this.getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } catch (Exception e) {
            }
            this.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the queue with all selected ids in list order and starts at a randomly chosen one,
     * then sets the queue metadata as playSelected does.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedGenres.size() > 0) {
                long[] tmpSongs = new long[selectedSongIds.size()];
                for (int i = 0; i < selectedSongIds.size(); i++) {
                    tmpSongs[i] = selectedSongIds.get(i);
                }
                Random random = new Random();
                // nextInt(n) returns 0 to n-1, so with 5 ids any of the five can start. An empty
                // id list makes nextInt(0) throw, and the catch ends the method silently.
                long id = selectedSongIds.get(random.nextInt(selectedSongIds.size()));
                service.playSong(id);
                service.replaceQueue(tmpSongs);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.genres));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }
}
