/*
 * Lets the user pick several artists from a search result and act on every song of those artists
 * at once: play, shuffle, queue, add to a playlist, merge tags, share or delete. When the bound
 * MainService connects, reloadArtists groups the service's filtered songs by artist and keeps
 * those that match searchQuery. Each tap then updates two parallel selections: selectedArtists,
 * and selectedIds, which holds the song ids of those artists. Every action reads selectedIds, and
 * most actions end in returnToSearch, which finishes this screen. A timer keeps the mini player's
 * play state, title and art in step with the service, and the theme wallpaper is applied again on
 * each resume.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelectSearchArtists extends ThemedActivity {
    LinearLayout rootLayout;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; onStart checks it
     * so the connection is bound just once.
     */
    boolean bound = false;

    LayoutInflater inflater;
    ListView listView;
    SelectableArtistAdapter adapter;
    /**
     * Every artist built from the service's filtered songs, one entry per case-insensitive artist
     * name, sorted by name.
     */
    ArrayList<Artist> artists;
    /**
     * The subset of artists whose name matches searchQuery; it backs the list adapter and is the
     * only list that selection draws from.
     */
    ArrayList<Artist> filteredArtists;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    /**
     * Artists the user has picked; rebuildSelection keeps them in the same order as
     * filteredArtists.
     */
    ArrayList<Artist> selectedArtists;
    ArrayList<Song> songs;
    /**
     * Song ids of every selected artist, concatenated in the order of selectedArtists; all play,
     * queue, share, playlist and delete actions use this list, not selectedArtists.
     */
    ArrayList<Long> selectedIds;
    /**
     * Set by toggleSelectAll and read by menuButtonClicked to choose the title of the first menu
     * item; single taps do not change it.
     */
    boolean allSelected = false;

    /**
     * Replaced by the "search_query" extra when the service connects; an empty query matches every
     * artist, because any string contains "".
     */
    String searchQuery = "";

    Intent serviceIntent;
    MainService service;
    ImageView albumArt, playPauseButton;
    TextView artistNameText, songNameText,headerText;

    /**
     * Local copy of the service's play state; the timer compares it with the service and redraws
     * the play/pause icon only when the two differ.
     */
    boolean playing = false;
    /**
     * Id of the song the mini player last drew; -1 makes the first timer tick draw the title and
     * art.
     */
    long lastSongId = -1;
    Timer timer;
    Handler handler;
    TimerTask updateTask;

    LinearLayout headerLayout;
    LinearLayout bottomLayout;

    /**
     * Theme read from settings; values 0 to 7 index wallpapers, -1 means a custom wallpaper file,
     * and 3 also selects light mode.
     */
    int themeIndex = 0;
    /**
     * Theme this activity instance was built with; applyTheme recreates the activity when the
     * stored theme no longer equals it.
     */
    int appliedTheme = 0;
    int[] wallpapers = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4, R.drawable.z_bk_5, R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8};
    SharedPreferences settings;
    /**
     * Scroll state taken from the list before a reload and restored after the new adapter is set,
     * so a reload keeps the user's place.
     */
    Parcelable listState;

    /**
     * Copy of selectedIds taken when the system delete request is made, so onActivityResult
     * removes exactly those songs from the queue even if the selection changes meanwhile.
     */
    ArrayList<Long> pendingDeleteIds;

    // Asks the system for permission to delete the selected songs; the result arrives in onActivityResult
    private void requestDeleteSongs() {
        // A new list, not a reference to selectedIds, because the selection is cleared or rebuilt
        // before the result comes back.
        pendingDeleteIds = new ArrayList<>();
        pendingDeleteIds.addAll(selectedIds);
        ArrayList<Uri> urisArrayList = new ArrayList<>();
        // Each song id becomes a MediaStore audio content URI, for example id 42 gives the
        // external audio URI ending in "/42".
        for (int i = 0; i < selectedIds.size(); i++) {
            long id = selectedIds.get(i);
            Uri mediaStoreUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            urisArrayList.add(mediaStoreUri);
        }
        List<Uri> movedList = urisArrayList.subList(0, urisArrayList.size());
        // Only API 30 and later offer MediaStore.createDeleteRequest; deleteSelected calls this
        // method only in that case.
        if (Build.VERSION.SDK_INT >= 30) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), movedList);
            try {
                // Request code 1236 must match the check in onActivityResult, which runs the
                // library reload and queue cleanup only for this code and RESULT_OK.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1236,
                        null, 0, 0, 0);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Every list operation needs the service, so the artist list is built here, after binding,
     * rather than in onCreate.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) localBinder;
                service = binder.getService();
                bound = true;
            } catch (Exception e) {
            }
            try {
                // getStringExtra gives null when the extra is absent; the filter in reloadArtists
                // then throws inside its try, and filteredArtists stays empty.
                searchQuery = getIntent().getStringExtra("search_query");
            } catch (Exception e) {
            }
            // Must come before the extras below: selectArtist looks the name up in
            // filteredArtists, which this call builds.
            reloadArtists();
            try {
                // tmp1 and tmp2 are the first visible position and its top offset, and tmp3 an
                // artist name to preselect; -1 or null means the extra was not sent.
                int tmp1 = getIntent().getIntExtra("tmp1", -1);
                int tmp2 = getIntent().getIntExtra("tmp2", -1);
                String tmp3 = getIntent().getStringExtra("tmp3");
                // The extras are removed once read, so a later reconnect, for example after onStop
                // and onStart, does not scroll or select again.
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");
                if (tmp1 != -1 && tmp2 != -1)
                    listView.setSelectionFromTop(tmp1, tmp2);
                if (tmp3 != null) {
                    // The artist passed in is preselected, so the screen opens with one item
                    // selected and the header reads one selected.
                    selectArtist(tmp3);
                    adapter.notifyDataSetChanged();
                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };

    /**
     * Matching is case-insensitive, so "ABBA" and "Abba" count as the same artist.
     */
    public boolean isSelected(String name) {
        return findSelected(name) != null;
    }

    /**
     * Toggles the tapped row; the view must be the row whose tag is a ViewHolder, and the row
     * colour is changed at once instead of waiting for the adapter to rebind.
     */
    public void artistClicked(View view) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            String name = holder.artist;
            if (isSelected(name)) {
                deselectArtist(name);
                LinearLayout itemRoot = view.findViewById(R.id.root);
                itemRoot.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectArtist(name);
                LinearLayout itemRoot = view.findViewById(R.id.root);
                itemRoot.setBackgroundResource(R.color.multiSelectedColor);
            }
            // Reorders the selection to list order and recomputes selectedIds, so the ids follow
            // list order and not tap order.
            rebuildSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
            // Clearing the last selection leaves multi-select and goes back to the search screen.
            if(selectedArtists.size() == 0)
                returnToSearch();
        } catch (Exception e) {
        }
    }

    /**
     * When allSelected is set, clears everything and leaves the screen; otherwise selects every
     * artist in filteredArtists, not in artists, so hidden artists are never included.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedArtists.clear();
                selectedIds.clear();
                allSelected = false;
                returnToSearch();
            } else {
                // Cleared first so artists that were already selected are not added twice and
                // their song ids are not duplicated.
                selectedArtists.clear();
                selectedIds.clear();
                for (int i = 0; i < filteredArtists.size(); i++) {
                    selectArtist(filteredArtists.get(i).getName());
                }
                rebuildSelection();
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
        } catch (Exception e) {
        }
    }

    /**
     * Adds the artist and all of its song ids as fetched from the service; name must be present in
     * filteredArtists, since findArtist searches only that list.
     */
    public void selectArtist(String name) {
        selectedArtists.add(findArtist(name));
        selectedIds.addAll(service.getSongIdList(service.getArtistSongs(name)));
    }

    /**
     * Removes the artist and every occurrence of its song ids; removeAll drops all copies of an
     * id.
     */
    public void deselectArtist(String name) {
        selectedArtists.remove(findSelected(name));
        selectedIds.removeAll(service.getSongIdList(service.getArtistSongs(name)));
    }

    /**
     * Linear scan with case-insensitive comparison; gives null when nothing matches, and callers
     * use that as "not selected".
     */
    public Artist findSelected(String name) {
        for (int i = 0; i < selectedArtists.size(); i++) {
            if (selectedArtists.get(i).getName().equalsIgnoreCase(name)) return selectedArtists.get(i);
        }
        return null;
    }

    /**
     * Searches only the filtered list, so an artist hidden by the query cannot be found here.
     */
    public Artist findArtist(String name) {
        for (int i = 0; i < filteredArtists.size(); i++) {
            if (filteredArtists.get(i).getName().equalsIgnoreCase(name)) return filteredArtists.get(i);
        }
        return null;
    }

    /**
     * The argument's equalsIgnoreCase is called, so name must not be null.
     */
    public Artist findInAll(String name) {
        for (int i = 0; i < artists.size(); i++) {
            if (name.equalsIgnoreCase(artists.get(i).getName())) return artists.get(i);
        }
        return null;
    }

    /**
     * Starts the first selected song, then makes the whole selection the queue and marks the queue
     * as an unmodified artist selection.
     */
    public void playSelected() {
        try {
            if (selectedArtists.size() > 0) {
                // The list of Long is copied into a long array because the service's queue methods
                // take long[].
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }
                // playSong runs before replaceQueue, so playback begins with ids[0], the first
                // song of the first selected artist in list order.
                service.playSong(ids[0]);
                service.replaceQueue(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToSearch();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_artists), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Inserts all selected songs right after the current song without changing what is playing.
     */
    public void playSelectedNext() {
        try {
            if (selectedArtists.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }
                service.addToQueueNext(ids);
                returnToSearch();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Appends all selected songs to the end of the current queue.
     */
    public void addSelectedToQueue() {
        try {
            if (selectedArtists.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }
                service.addToQueueLast(ids);
                returnToSearch();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * position is an index into service.getPlaylists(), the same index used as the item id when
     * the chooser menu is filled.
     */
    public void addSelectedToPlaylist(int position) {
        try {
            service.addAllToPlaylist(service.getPlaylists().get(position).getPath(), selectedIds);
            returnToSearch();
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a playlist name in a dialog and creates a playlist holding every selected song id.
     */
    public void createPlaylist() {
        try {
            LinearLayout editTextLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = editTextLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(editTextLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The name is trimmed, so input of only spaces counts as empty, shows a toast
                    // and keeps the selection.
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        service.createPlaylistWithSongs(selectedIds, name);
                        returnToSearch();
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    // The dialog is closed in both branches; after an empty name the user must
                    // open the chooser again.
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a popup with a fixed "make playlist" entry from the menu resource plus one entry per
     * existing playlist.
     */
    public void openPlaylistChooserSelectedItems(View v) {
        try {
            if (selectedArtists.size() > 0) {
                PopupMenu popup = new PopupMenu(this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try {
                    // Menu item id is the playlist index
                    for (int i = 0; i < service.getPlaylists().size(); ++i)
                        popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(i).getPath());
                } catch (Exception e) {
                }
                // The click listener is set after show(); it is still used because the popup only
                // reads it when an item is tapped.
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // The fixed entry has a resource id; any other item id is treated as a
                            // playlist index.
                            if (item.getItemId() == R.id.make_playlist) {
                                createPlaylist();
                            } else {
                                addSelectedToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    // Loosens spelling variants so transliterated names still match the search query
    public String normalizeName(String name) {
        // Replacements run in order and each works on the result of the one before, so order
        // changes the outcome; for example "aai" becomes "ai" by the "aa" rule and then "e" by the
        // "ai" rule.
        try {
            name = name.replace("-", " ");
            name = name.replace("_", " ");
            name = name.replace(".", " ");
            // Only lower-case patterns are replaced, so callers lower-case the text before passing
            // it in.
            name = name.replace("au", "o");
            name = name.replace("aa", "a");
            name = name.replace("ee", "i");
            name = name.replace("oo", "u");
            name = name.replace("ai", "e");
            name = name.replace("sh", "s");
            name = name.replace("q", "k");
            name = name.replace("gh", "g");
            name = name.replace("z", "j");
            name = name.replace("ph", "f");
            name = name.replace("chh", "ch");
            name = name.replace("kkh", "kh");
            name = name.replace("in'", "ing");
            // Trimmed last, so separators at the ends that turned into spaces are dropped; for
            // example "-shaan-" becomes " shaan " and then "san".
            name = name.trim();
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * Rebuilds artists, filteredArtists and the adapter from the service's current songs and
     * searchQuery, then drops selected artists that no longer match; needs the bound service.
     */
    public void reloadArtists() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            songs = new ArrayList<>();
            songs.addAll(service.getFilteredSongs());
            // Songs are sorted by upper-cased title first, so the songs inside each Artist end up
            // in title order.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song s1, Song s2) {
                    return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {
        }
        try {
            artists = new ArrayList<>();
            // Groups songs by case-insensitive artist name; the first song seen for a name
            // supplies the artist id, and later songs are added to that same Artist.
            for (int i = 0; i < songs.size(); i++) {
                // findInAll is a linear scan, called up to twice per song, so this loop costs
                // songs times artists comparisons.
                if (findInAll(songs.get(i).getArtist()) != null) {
                    findInAll(songs.get(i).getArtist()).addSong(songs.get(i));
                } else {
                    Artist item = new Artist(songs.get(i).getArtistId(), songs.get(i).getArtist());
                    item.addSong(songs.get(i));
                    artists.add(item);
                }
            }
            Collections.sort(artists, new Comparator<Artist>() {
                public int compare(Artist s1, Artist s2) {
                    return s1.getName().toUpperCase().compareTo(s2.getName().toUpperCase());
                }
            });
        } catch (Exception e) {
        }
        try {
            filteredArtists = new ArrayList<>();
            for (int j = 0; j < artists.size(); j++) {
                // An artist matches if its lower-cased name contains the query, or if the
                // normalized name contains the normalized query; for example the query "shaan"
                // normalizes to "san" and matches an artist named "Shan".
                if (artists.get(j).getName().toLowerCase().contains(searchQuery.toLowerCase()) || normalizeName(artists.get(j).getName().toLowerCase()).contains(normalizeName(searchQuery.toLowerCase()))) {
                    filteredArtists.add(artists.get(j));
                }
            }
        } catch (Exception e) {
        }
        // Runs before the new adapter is set, so selections for artists that the new filter hides
        // are removed together with their song ids.
        removeUnmatched();
        try {
            this.adapter = new SelectableArtistAdapter(ActivityMultiSelectSearchArtists.this, filteredArtists);
            listView.setAdapter(this.adapter);
        } catch (Exception e) {
        }
        try {
            // Restores the scroll state saved at the top of this method onto the new adapter.
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    /**
     * Case-insensitive membership test on filteredArtists; gives false if the list is null.
     */
    public boolean containsArtist(String name) {
        try {
            for (int i = 0; i < filteredArtists.size(); i++) {
                if (filteredArtists.get(i).getName().equalsIgnoreCase(name)) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Hands the selected song ids to the service as its queue songs and opens the tag editor in
     * "merge_artists" mode.
     */
    public void mergeSelected() {
        try {
            if (selectedIds.size() > 0) {
                // returnToSearch calls finish(), but finish does not end this method, so the steps
                // below still run.
                returnToSearch();
                service.setQueueSongs(selectedIds);
                Intent x = new Intent(this, ActivityEditTags2.class);
                x.putExtra("edit_type", "merge_artists");
                try {
                    x.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(x);
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Shares every selected song as a MediaStore content URI through a system chooser.
     */
    public void shareSelected() {
        try {
            if (selectedArtists.size() > 0) {
                returnToSearch();
                ArrayList<Uri> urisArrayList = new ArrayList<>();
                for (int i = 0; i < selectedIds.size(); i++) {
                    long id = selectedIds.get(i);
                    Uri mediaStoreUri = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                    urisArrayList.add(mediaStoreUri);
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                sharingIntent.setType("audio/*");
                sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisArrayList);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_songs)));
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    public void deleteSelected() {
        try {
            if (selectedArtists.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
                return;
            }
            // From API 30 (Build.VERSION_CODES.R) deletion goes through the system consent dialog;
            // older versions use this app's own confirmation and delete task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestDeleteSongs();
            } else if (Build.VERSION.SDK_INT >= 19) {
                confirmDelete();
            } else {
                confirmDelete();
            }
        } catch (Exception e) {
        }
    }
    /**
     * Shows an OK/cancel dialog; OK passes selectedIds itself, not a copy, to deleteSongs.
     */
    public void confirmDelete() {
        try {
            if (selectedIds.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        deleteSongs(selectedIds);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }
    /**
     * Shows a non-cancelable waiting dialog, collects a file path and a content URI for each id in
     * the same order, then starts the delete task.
     */
    public void deleteSongs(final ArrayList<Long> ids) {
        LinearLayout dialog = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialog);
        builder.setCancelable(false);
        final AlertDialog alerDialog = builder.show();
        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            // findSong must find every id; paths and uris stay index-aligned with ids.
            Song s = service.findSong(ids.get(i));
            paths.add(s.getPath());
            uris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }

        // Created on the main thread, so this Handler posts back to the main looper from the task.
        final Handler ha = new Handler();
        // Deletion runs on a background thread while the waiting dialog is shown
        new ActivityMultiSelectSearchArtistsDeleteTask(this, this, ids, uris, paths, "null", paths, ha, alerDialog).start();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only the system delete request uses code 1236; a cancelled request gives a different
        // resultCode and leaves the library and queue unchanged.
        if (requestCode == 1236 && resultCode == RESULT_OK) {
            try {
                // The library is reloaded first so the service no longer lists the deleted songs,
                // and then they are removed from the queue.
                service.loadLibrary();
                service.removeFromQueue(pendingDeleteIds);
                pendingDeleteIds.clear();
                returnToSearch();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Deselects every selected artist that is not in filteredArtists and updates the header count.
     */
    public void removeUnmatched() {
        try {
            int i = 0;
            // The index moves forward only when an artist is kept, because deselectArtist removes
            // the current element and shifts the next one into index i.
            while (i < selectedArtists.size()) {
                if (!containsArtist(selectedArtists.get(i).getName())) {
                    deselectArtist(selectedArtists.get(i).getName());
                } else i++;
            }
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
        } catch (Exception e) {
        }
    }

    /**
     * Keeps only selected artists that are still in filteredArtists, puts them in list order and
     * rebuilds selectedIds from the service; for example, selecting C then A in a list A, B, C
     * gives the order A, C.
     */
    public void rebuildSelection() {
        try {
            ArrayList<Artist> newselectedArtists = new ArrayList<Artist>();
            for (int i = 0; i < filteredArtists.size(); i++) {
                Artist a = findSelected(filteredArtists.get(i).getName());
                if (a != null) {
                    newselectedArtists.add(filteredArtists.get(i));
                }
            }
            // Both lists are emptied and refilled through selectArtist, so selectedIds never keeps
            // ids of artists that were dropped.
            selectedArtists.clear();
            selectedIds.clear();
            for (int z = 0; z < newselectedArtists.size(); z++)
                selectArtist(newselectedArtists.get(z).getName());
        } catch (Exception e) {
        }
    }

    /**
     * Opens the multi-select action menu; item 0 is retitled to select or deselect all according
     * to allSelected.
     */
    public void menuButtonClicked(View v) {
        try {
            PopupMenu popup = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select_artists, popup.getMenu());
            if (allSelected)
                popup.getMenu().getItem(0).setTitle((getResources().getString(R.string.deselect_all_in_this_list)));
            else
                popup.getMenu().getItem(0).setTitle((getResources().getString(R.string.select_all_in_this_list)));
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                            openPlaylistChooserSelectedItems(v);
                        } else if (item.getItemId() == R.id.merge_selected) {
                            mergeSelected();
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelected();
                        } else if (item.getItemId() == R.id.delete_selected) {
                            deleteSelected();
                        }
                    } catch (Exception e) {
                    }
                    // Returning false does not claim the click; each action is already started
                    // above.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void openPlayer() {
        try {
            Intent x = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                x.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(x);
        } catch (Exception e) {
        }
    }

    /**
     * Mini player controls pass straight to the service; the timer redraws the title and art after
     * the song changes.
     */
    public void prevButtonClicked(View v) {
        try {
            service.skipPrevious();
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            service.playNextSong();
        } catch (Exception e) {
        }
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    public void queueClicked(View v) {
        try {
            Intent x = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                x.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(x);
        } catch (Exception e) {
        }
    }

    /**
     * Flips the icon and local flag at once for quick feedback; the timer sets them back if the
     * service reports a different state.
     */
    public void playPauseButtonClicked(View v) {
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

    public void backClicked(View v) {
        returnToSearch();
    }

    // Goes back to the search screen, passing the list scroll position along
    public void returnToSearch() {
        try {
            int tmp1 = listView.getFirstVisiblePosition();
            // With an empty list getChildAt(0) is null, so the intent is never started, but
            // finish() below still runs because it is outside the try.
            int tmp2 = listView.getChildAt(0).getTop();
            Intent go = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                go.putExtra("tmp1", tmp1);
                go.putExtra("tmp2", tmp2);
                go.putExtra("intent_extra", "multiselect_search_artists");
                go.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(go);
        } catch (Exception e) {
        }
        finish();
    }
    /**
     * Plays a random selected song, makes the whole selection the queue and passes repeat mode 3
     * to the service.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (selectedArtists.size() > 0) {
                long[] ids = new long[selectedIds.size()];
                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }
                Random random = new Random();
                // nextInt(n) gives 0 to n-1, so the pick is always a valid index; for example with
                // 5 ids it picks one of indexes 0 to 4.
                long itemId = selectedIds.get(random.nextInt(selectedIds.size()));
                service.playSong(itemId);
                service.replaceQueue(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToSearch();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves through returnToSearch, so the scroll position is passed on just as with the
        // back button in the layout.
        returnToSearch();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_search_artists);
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = findViewById(R.id.header);
        bottomLayout = findViewById(R.id.bottom);
        headerText = findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        // The list is inflated on its own and handed to a single-page TabPagerAdapter as its only
        // page.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.artists)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
            appliedTheme = themeIndex;
        } catch (Exception e) {
        }
        try {
            // Created here, before the service binds, because onServiceConnected may call
            // selectArtist right away.
            selectedIds = new ArrayList<>();
            selectedArtists = new ArrayList<>();
        } catch (Exception e) {
        }
        albumArt = findViewById(R.id.album_art);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        timer = new Timer();
        handler = new Handler();
        // Polls the service to keep the mini player in sync
        updateTask = new TimerTask() {
            // TimerTask runs on the timer's own thread, so all view work is posted to the
            // main-thread handler.
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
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
                        try {
                            // Title, artist and art are reloaded only when the current song id
                            // changes, not on every tick.
                            if (lastSongId != service.getCurrentSongId()) {
                                lastSongId = service.getCurrentSongId();
                                songNameText.setText(service.getTitle());
                                artistNameText.setText(service.getArtist());
                                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 2 decodes at half width and half height, a quarter
                                // of the pixels.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
                                InputStream in = null;
                                Bitmap artwork = null;
                                try {
                                    in = res.openInputStream(uri);
                                    artwork = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                } catch (Exception e) {
                                    artwork = null;
                                }
                                if (artwork == null) {
                                    // If the album has no artwork, the stream cannot be opened or
                                    // decoding gives null, a built-in placeholder is shown.
                                    albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                } else {
                                    albumArt.setImageDrawable(BitmapUtils.toRoundedDrawable(artwork, getApplicationContext()));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 100L, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops further ticks, so no posted update keeps running for a destroyed
            // activity.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Stores the new intent so the next getIntent() reads its extras, such as search_query
            // and tmp1 to tmp3, when the service connects again.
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
        // Runs on each resume, so a theme changed on another screen takes effect when the user
        // comes back here.
        applyTheme();
        super.onResume();
    }

    /**
     * Colors the system bars and sets the window background from themeIndex.
     */
    public void applyWallpaper(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Values 0 to 7 are built-in wallpapers, -1 loads the saved custom image, and any
            // other value falls back to the first wallpaper.
            if (themeIndex >= 0 && themeIndex < wallpapers.length) {
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            } else if (themeIndex == -1) {
                File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                // If the custom file is missing, the background keeps whatever it had before.
                if (file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(myBitmap));
                }
            } else {
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the stored theme, applies its wallpaper and night mode, and recreates the activity
     * once when the stored theme differs from the one it was built with.
     */
    public void applyTheme() {
        try {
            themeIndex = settings.getInt("theme", 0);
            applyWallpaper(this);
            if (themeIndex == 3) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // appliedTheme is updated before recreate(), so the new instance does not recreate
            // again; for example a change from 0 to 3 recreates just once.
            if (appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The service is started as well as bound, so it keeps running after onStop unbinds;
            // API 26 and later need startForegroundService.
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
            // Each successful bind calls onServiceConnected again, which reloads the artist list.
            if (!bound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            // Unbinding in onStop pairs with binding in onStart, and bound is reset so the next
            // onStart binds again.
            if (bound) {
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }
    /**
     * Menu buttons sit inside the row, so the parent view, which holds the ViewHolder tag, is
     * passed to artistClicked.
     */
    public void openArtistMenu(View v) {
        artistClicked((View) v.getParent());
    }
}
