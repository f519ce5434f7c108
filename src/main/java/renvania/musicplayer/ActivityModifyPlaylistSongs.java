/*
 * Shows and edits one named playlist's songs in a drag-sort list, with a mini player bar and
 * per-song actions, all carried out through the bound MainService. Binding in onStart leads to
 * onServiceConnected, which reads the playlist name and scroll extras from the intent and calls
 * reloadPlaylist. reloadPlaylist rebuilds the song lists, the id array and the adapter from the
 * service. Drag, remove and menu edits go to the service first and are then re-read through
 * reloadPlaylist. A 100 ms timer posts to the UI thread to keep the play/pause icon, titles and
 * album art in step with the service.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most calls into musicService are guarded by serviceBound or wrapped in a catch, because the
 * service is only usable between onServiceConnected and onStop.
 */
public class ActivityModifyPlaylistSongs extends AppCompatActivity {

    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;

    LayoutInflater inflater;
    ViewPager viewPager;
    PlaylistPagerAdapter pagerAdapter;

    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;

    ImageView albumArtView;

    TextView songNameView;
    TextView artistNameView;
    TextView playlistNameView;

    /**
     * Set in onServiceConnected from the binder; before the first bind it is null, so calls on it
     * throw and are swallowed by the surrounding catch blocks.
     */
    MainService musicService;
    Intent serviceIntent;
    Intent launchIntent;
    Uri currentUri;
    /**
     * Starts at -1 so the first refresh tick differs from the service's id and fills in the title,
     * artist and art.
     */
    long currentSongId = -1L;
    /**
     * Ids of playlistSongs in list order, rebuilt by reloadPlaylist and handed to the service as
     * the queue when playback starts from this screen.
     */
    long[] songIds;

    Timer timer;
    Handler handler;
    TimerTask refreshTask;

    Playlist playlist;
    ArrayList<Song> allSongs;
    ArrayList<Song> playlistSongs;

    DragSortListView listView;
    SongAdapter songAdapter;
    String playlistName;
    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;
    ImageView backImage;
    Bitmap albumArt;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; onStart checks it
     * so it does not bind twice.
     */
    boolean serviceBound = false;
    /**
     * Local copy of the service's playing state; the play/pause button flips it at once, and the
     * refresh task overwrites it whenever the service reports otherwise.
     */
    boolean isPlaying = false;

    /**
     * First visible list position and its top offset in pixels, read from the "tmp1"/"tmp2"
     * extras; -1 means no pending restore.
     */
    int restorePosition = -1;
    int savedOffset = -1;
    /**
     * Copied from musicService.isUriPlayback() on each song change; when true, tapping the current
     * song restarts it through playSong instead of resuming.
     */
    boolean inPlaylistMode = false;
    /**
     * Playlist key passed to every service call; empty until onServiceConnected reads the
     * "playlistName" extra.
     */
    String requestedPlaylistName = "";
    int lastThemeIndex = 0;
    /**
     * List scroll state saved at the start of reloadPlaylist and reapplied after the adapter is
     * replaced, so an edit does not jump the list back to the top.
     */
    Parcelable listState = null;
    boolean artChanged = false;

    int counter = 0;

    boolean keepScreenOn = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on each bind, including after every onStop/onStart cycle. It takes the service from
        // the binder, reloads the playlist, then applies a pending scroll restore. The extras are
        // removed once read, so a later rebind with the same intent does not scroll again. The
        // restore runs after reloadPlaylist because the adapter must be set before
        // setSelectionFromTop has rows to move to.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                musicService = binder.getService();
            } catch (Exception e) {
            }

            try {
                requestedPlaylistName = getIntent().getStringExtra("playlistName");
            } catch (Exception e) {
            }

            // Needs musicService and requestedPlaylistName, which are both set just above.
            reloadPlaylist();

            try {
                restorePosition = getIntent().getIntExtra("tmp1", -1);
                savedOffset = getIntent().getIntExtra("tmp2", -1);
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
            } catch (Exception e) {
            }
            try {
                if (restorePosition != -1 && savedOffset != -1) {
                    listView.setSelectionFromTop(restorePosition, savedOffset);
                    restorePosition = -1;
                    savedOffset = -1;
                }
            } catch (Exception e) {
            }

            // Marked bound only after the reload, so guarded UI actions stay disabled while the
            // list is being built.
            serviceBound = true;
        }

        // Called when the service process stops unexpectedly, not on a normal unbind; the onStop
        // path clears the flag itself.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    int themeIndex = 0;

    /**
     * Wallpaper drawables chosen by the "theme" preference index 0 to 2 in applyTheme.
     */
    int themeBackgrounds[] = {
            R.drawable.z_theme_bk_1,
            R.drawable.z_theme_bk_2,
            R.drawable.z_theme_bk_3
    };

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        // Called by DragSortListView after a drag ends, with adapter positions from and to.
        // Because the adapter is built from playlistSongs in the same order, these positions are
        // also playlist indexes. The move is stored in the service, and reloadPlaylist then
        // rebuilds the adapter so the list shows the stored order.
        @Override
        public void drop(int from, int to) {
            try {
                musicService.moveSongInPlaylist(requestedPlaylistName, from, to);
                reloadPlaylist();
            } catch (Exception e) {
            }
        }
    };
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        // Called for a click on the row's remove view, with the row position i. It maps i to a
        // song id through playlistSongs, which is in adapter order, then asks the service to
        // remove that id and reloads the list.
        @Override
        public void remove(int i) {
            try {
                musicService.removeFromPlaylist(requestedPlaylistName, playlistSongs.get(i).getId());
                reloadPlaylist();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Supplies the single pager page. Each index yields the same listView instance, which was
     * inflated in onCreate before the pager adapter was set.
     */
    public View getPageView(int jj) {
        try {
            if (jj == 0) {

                return listView;

            } else {
                return listView;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds all list state from the service, with each step in its own try so a failure in one
     * does not skip the rest. If getPlaylist throws on the first load, playlistSongs stays null,
     * the id step fails, and an empty list is then shown. When the service's queue is named after
     * this playlist, the queue is replaced with the fresh ids so playback follows edits made here.
     * The scroll state saved at the start is put back at the end, after the new adapter is in
     * place.
     */
    public void reloadPlaylist() {

        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            // allSongs is used by showDetails to find a song by id, so it must hold the whole
            // library and not just this playlist.
            allSongs = musicService.getSongs();
            // Orders by title ignoring case by comparing upper-cased copies, e.g. "apple" sorts
            // before "Banana"; a song with a null title makes the sort throw, and the catch leaves
            // allSongs as returned.
            Collections.sort(allSongs, new Comparator() {
                public int compareSongs(Song w1, Song w2) {
                    return w1.getTitle().toUpperCase().compareTo(w2.getTitle().toUpperCase());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareSongs((Song) o1, (Song) o2);
                }
            });
        } catch (Exception e) {
        }

        try {
            playlist = musicService.getPlaylist(requestedPlaylistName);
            playlistSongs = playlist.getSongs();
        } catch (Exception e) {
        }

        try {
            // Copies ids in list order; e.g. songs with ids 7, 3, 9 give songIds {7, 3, 9}.
            songIds = new long[playlistSongs.size()];
            for (int i = 0; i < playlistSongs.size(); i++) {
                songIds[i] = playlistSongs.get(i).getId();
            }
            playlistName = requestedPlaylistName;
            // The queue name for this playlist is the playlist name, a space, then the playlist
            // string in parentheses; this same string is set by playSong, songclicked and
            // shuffleClicked.
            if (musicService.getQueueName().equals(playlistName + " (" + getString(R.string.playlist) + ")")) {
                musicService.updateQueue(songIds);
            }
        } catch (Exception e) {
        }

        try {
            // Keeps the adapter and the size checks below from failing when the playlist could not
            // be loaded.
            if (playlistSongs == null) {
                playlistSongs = new ArrayList<Song>();
            }

            songAdapter = new SongAdapter(this, playlistSongs);
            listView.setAdapter(songAdapter);
        } catch (Exception e) {
        }

        try {
            String playlistTextToShow = "";
            if (playlistSongs.size() == 1) {
                playlistTextToShow = Integer.toString(playlistSongs.size()) + " " + getResources().getString(R.string.song);
            } else {
                playlistTextToShow = Integer.toString(playlistSongs.size()) + " " + getResources().getString(R.string.songs);
            }
            playlistNameView.setText(playlistName + " (" + getString(R.string.playlist) + ")");
        } catch (Exception e) {
        }

        try {
            // Applies the state captured at the start; a null state from a failed save is passed
            // through and any throw is caught.
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    /**
     * Asks for confirmation before deleting a song by id. serviceBound is checked at click time,
     * not when the dialog opens, because the activity can be stopped and unbound while the dialog
     * is showing.
     */
    public void confirmDelete(final long idToModify) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (serviceBound) {
                        musicService.deleteSong(idToModify);
                        reloadPlaylist();
                    }
                    dialogInterface.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Non-cancelable prompt whose only button opens the system folder picker. The result comes
     * back to onActivityResult with request code 1001.
     */
    public void showExternalSdHelp() {
        try {
            LayoutInflater dialogInflater = LayoutInflater.from(this);
            LinearLayout optionsView = (LinearLayout) dialogInflater.inflate(R.layout.layout_dialog_external_sd_help, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.choose_external_sd_location));
            builder.setView(optionsView);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openDocumentTree();
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a details dialog for a song found in allSongs by id, and returns silently if the id
     * is missing. Duration comes from the song, while size, file name and folder come from the
     * file on disk. Sample rate and channel count come from the first track that MediaExtractor
     * reports, and the bitrate is computed from file size and duration. Any field that cannot be
     * read stays at its default of 0 or an empty string.
     */
    public void showDetails(final long idToModify) {
        try {
            Song thisSong = null;
            boolean foundSong = false;
            for (int i = 0; i < allSongs.size(); i++) {
                if (allSongs.get(i).getId() == idToModify) {
                    thisSong = allSongs.get(i);
                    foundSong = true;
                    break;
                }
            }

            if (!foundSong) {
                return;
            }

            LayoutInflater dialogInflater = LayoutInflater.from(this);
            LinearLayout layoutMsg = (LinearLayout) dialogInflater.inflate(R.layout.layout_dialog_details, null);
            String songDuration = "";
            String fileName = "";
            String directoryName = "";
            String songSize = "";
            TextView nameTextView = (TextView) layoutMsg.findViewById(R.id.name);
            TextView albumTextView = (TextView) layoutMsg.findViewById(R.id.album);
            TextView artistTextView = (TextView) layoutMsg.findViewById(R.id.artist);
            TextView durTextView = (TextView) layoutMsg.findViewById(R.id.dur);
            TextView samplerateTextView = (TextView) layoutMsg.findViewById(R.id.samplerate);
            TextView channelsTextView = (TextView) layoutMsg.findViewById(R.id.chnls);
            TextView bitrateTextView = (TextView) layoutMsg.findViewById(R.id.bitrate);
            TextView fileTextView = (TextView) layoutMsg.findViewById(R.id.file);
            TextView dirTextView = (TextView) layoutMsg.findViewById(R.id.dir);
            TextView sizeTextView = (TextView) layoutMsg.findViewById(R.id.size);
            int samplerate = 0;
            int channels = 0;
            int bitrate = 0;

            // Formats milliseconds as minutes and zero-padded seconds; e.g. 185000 ms is 185 s,
            // 185/60 = 3 and 185%60 = 5, which gives "3:05".
            long seconds = thisSong.getDuration() / 1000;
            String fs;
            if ((seconds % 60) < 10) {
                fs = Long.toString((long) (seconds / 60)) + ":0" + Long.toString((long) (seconds % 60));
            } else {
                fs = Long.toString((long) (seconds / 60)) + ":" + Long.toString((long) (seconds % 60));
            }
            songDuration = fs;

            File realFile = new File(thisSong.getPath());
            // File length in bytes, 0 if the file is absent. For example, 5242880 bytes gives
            // 5242880/104857 = 50 after integer division, then 50/10.0 = "5.0 MB".
            long size = realFile.length();

            // size in MB with one decimal
            String songSize2 = Float.toString((int) (size / 104857L) / 10.0F) + " MB";
            fileName = realFile.getName();
            directoryName = realFile.getParent();
            songSize = songSize2;

            // A failed setDataSource is ignored here; if getTrackFormat then throws, the outer
            // catch drops the whole dialog.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(thisSong.getPath());
            } catch (Exception e) {
            }
            MediaFormat mf = extractor.getTrackFormat(0);

            try {
                samplerate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) {
            }
            try {
                channels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e) {
            }

            try {
                // Average kbps, counting 1024 bits per kilobit: bytes*8 divided by seconds divided
                // by 1024. For example, 4800000 bytes over 240000 ms gives 38400000000/245760000 =
                // 156. A zero duration throws on the division and leaves bitrate at 0.
                bitrate = (int) ((size * 8000) / (thisSong.getDuration() * 1024));
            } catch (Exception e) {
            }

            samplerateTextView.setText(Integer.toString(samplerate) + " Hz");
            bitrateTextView.setText(Integer.toString(bitrate) + " kbps");
            channelsTextView.setText(Integer.toString(channels));

            nameTextView.setText(thisSong.getTitle());
            albumTextView.setText(thisSong.getAlbum());
            artistTextView.setText(thisSong.getArtist());
            durTextView.setText(songDuration);
            fileTextView.setText(fileName);
            dirTextView.setText(directoryName);
            sizeTextView.setText(songSize);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.details));
            builder.setView(layoutMsg);
            builder.show();
        } catch (Exception e) {
        }
    }

    public void backClicked(View view) {
        goBackToPlaylist();
    }

    /**
     * Opens the full player screen, bringing an existing instance forward instead of stacking a
     * new one.
     */
    public void bottomClicked(View view) {
        try {
            launchIntent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Request code 1001 is the one onActivityResult checks to accept the chosen tree.
     */
    public void openDocumentTree() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 1001);
        } catch (Exception e) {
        }
    }

    /**
     * Starts a song from this playlist. If it is already the current song and playback is not from
     * a URI, a paused song is resumed instead of restarted. The service queue is swapped to this
     * playlist's ids only when its name differs, so an existing queue for this playlist, which may
     * be shuffled or moved, is kept.
     */
    public void playSong(final long idToPlay) {
        try {
            if (serviceBound) {
                if (musicService.getCurrentSongId() == idToPlay && inPlaylistMode == false) {
                    if (musicService.isPlaying() == false) {
                        musicService.play();
                    }
                } else {
                    musicService.playSong(idToPlay);
                }
                if (!musicService.getQueueName().equals(playlistName + " (" + getString(R.string.playlist) + ")")) {
                    musicService.setQueue(songIds);
                    musicService.setQueueName(playlistName + " (" + getString(R.string.playlist) + ")");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same layout as showExternalSdHelp, shown after the picked folder did not match the external
     * card; it offers to pick again or cancel.
     */
    public void showWrongSdCardDialog() {
        try {
            LayoutInflater dialogInflater = LayoutInflater.from(this);
            LinearLayout optionsView = (LinearLayout) dialogInflater.inflate(R.layout.layout_dialog_external_sd_help, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.wrong_sd_card_location));
            builder.setView(optionsView);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openDocumentTree();
                    dialogInterface.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the system default ringtone to the song's MediaStore URI. On any failure, on API 23 and
     * above without permission to write system settings, it explains why and opens the settings
     * screen for this package. Below API 23 a failure shows nothing.
     */
    public void setAsRingtone(final long idToSet) {
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idToSet));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            try {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.System.canWrite(this)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:renvania.musicplayer"));
                        startActivity(intent);
                    }
                }
            } catch (Exception ee) {
            }
        }
    }

    public void doneClicked(View view) {
        goBackToPlaylist();
    }

    /**
     * Returns to the playlist view, passing the scroll position through "tmp1"/"tmp2" so that
     * screen can restore it. getChildAt(0) is null for an empty list, which throws and skips the
     * launch. finish() is outside the try, so this activity closes in either case.
     */
    public void goBackToPlaylist() {
        try {
            int position = listView.getFirstVisiblePosition();
            int scrollTop = listView.getChildAt(0).getTop();

            launchIntent = new Intent(getApplicationContext(), ActivityPlaylistSongs.class);
            launchIntent.putExtra("playlistName", requestedPlaylistName);
            try {
                launchIntent.putExtra("tmp1", position);
                launchIntent.putExtra("tmp2", scrollTop);
                launchIntent.putExtra("intentextra", "multiselectalbumsongs");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(launchIntent);
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * Sends the song's MediaStore content URI to a chooser with an audio MIME type.
     */
    public void shareSong(final long idToShare) {
        try {
            Uri uriToShare = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idToShare);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriToShare);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception e) {
        }
    }

    /**
     * Called from onResume, so a theme chosen on another screen shows when returning here. Indexes
     * 0 to 2 select a bundled wallpaper, -1 loads a custom image from external storage if the file
     * exists, and any other value falls back to the first wallpaper.
     */
    public void applyTheme() {
        try {
            themeIndex = themePrefs.getInt("theme", 0);
            if (themeIndex >= 0 && themeIndex < themeBackgrounds.length) {
                backImage.setImageResource(themeBackgrounds[themeIndex]);

            } else if (themeIndex == -1) {
                File customBack = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio_free/customwall.png");
                if (customBack.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(customBack.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bitmap));
                }

            } else {
                backImage.setImageResource(themeBackgrounds[0]);
            }

            if (lastThemeIndex != themeIndex) {
                lastThemeIndex = themeIndex;
            }
        } catch (Exception e) {
        }
    }


    /**
     * Asks the service to put the song right after the current one; nothing happens when unbound.
     */
    public void playNext(final long idToPlayNext) {
        try {
            if (serviceBound) {
                musicService.playNext(idToPlayNext);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the multi-select screen for this playlist, passing the scroll position and the
     * starting song id in "tmp3". multiClicked passes 0. As in goBackToPlaylist, an empty list
     * throws at getChildAt(0) and nothing opens.
     */
    public void openMultiSelect(long initialId) {
        try {
            int position = listView.getFirstVisiblePosition();
            int scrollTop = listView.getChildAt(0).getTop();

            launchIntent = new Intent(getApplicationContext(), ActivityMultiSelectPlaylistSongs.class);
            try {
                launchIntent.putExtra("tmp1", position);
                launchIntent.putExtra("tmp2", scrollTop);
                launchIntent.putExtra("tmp3", initialId);
                launchIntent.putExtra("intentextra", "playlist");
                launchIntent.putExtra("playlistName", requestedPlaylistName);
            } catch (Exception e) {
            }
            startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    /**
     * True when the id matches the song last seen by the refresh task, not necessarily the one the
     * service is playing right now.
     */
    public boolean isCurrentSong(long songId) {
        if (songId == currentSongId) {
            return true;
        }
        return false;
    }

    public void editTags(long songId) {
        try {
            launchIntent = new Intent(this, ActivityEditTags.class);
            try {
                launchIntent.putExtra("sent_song_id", songId);
            } catch (Exception e) {
            }
            startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Songs whose path starts with the service's external SD path need a persisted folder grant
     * before editing. If no persisted URI permission exists at all, the SD help dialog is shown
     * first. Any persisted grant, for whichever tree, lets editing go ahead.
     */
    public void checkAndEditTags(long idToModify) {
        try {
            boolean shouldShowExternalHelp = false;
            if (musicService.getSong(idToModify).getPath().startsWith(musicService.getExternalSdPath())) {
                List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
                if (permissions != null && permissions.size() > 0) {
                } else {
                    shouldShowExternalHelp = true;
                }
            }
            if (shouldShowExternalHelp) {
                showExternalSdHelp();
            } else {
                editTags(idToModify);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same gate as checkAndEditTags, leading to confirmDelete instead of the tag editor.
     */
    public void checkAndDelete(long idToModify) {
        try {
            boolean shouldShowExternalHelp = false;
            if (musicService.getSong(idToModify).getPath().startsWith(musicService.getExternalSdPath())) {
                List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
                if (permissions != null && permissions.size() > 0) {
                } else {
                    shouldShowExternalHelp = true;
                }
            }
            if (shouldShowExternalHelp) {
                showExternalSdHelp();
            } else {
                confirmDelete(idToModify);
            }
        } catch (Exception e) {
        }
    }

    public void multiClicked(View view) {
        openMultiSelect(0);
    }

    /**
     * Handles the folder picker result. For request 1001 with RESULT_OK, the string from
     * android.support.v4.e.a.a(this, treeUri).b() is compared case-insensitively with the
     * service's external SD name. On a match, read and write access to the tree is persisted; on a
     * mismatch, the wrong-card dialog is shown. Any other request code or result shows the
     * canceled toast, and a thrown exception, such as from null resultData, shows the error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            if (requestCode == 1001 && resultCode == RESULT_OK) {
                Uri treeUri = resultData.getData();
                if (!android.support.v4.e.a.a(this, treeUri).b().equalsIgnoreCase(musicService.getExternalSdName())) {
                    showWrongSdCardDialog();
                } else {
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.canceled), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        goBackToPlaylist();
    }

    /**
     * Sets up the views, the drag-sort controller, preferences, the player buttons and the refresh
     * timer. The list itself is filled later by onServiceConnected, because the playlist data
     * comes from the bound service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_playlist_songs);

        try {
            // Initial value that the refresh task compares against the service's current URI; when
            // the service reports this same value, artwork is looked up by the current album id.
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {
        }


        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        backImage = (ImageView) findViewById(R.id.back_img);

        inflater = LayoutInflater.from(this);

        // Inflated without a parent because the pager adapter adds it as its only page; it must
        // exist before the adapter is set.
        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new PlaylistPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);

        // The drag starts from the view with id img1 in each row, and a click on the view with id
        // remove triggers removeListener. The controller is installed both as the float view
        // manager and as the touch listener, since it handles both the drag visuals and the touch
        // events.
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.img1);
        controller.setClickRemoveId(R.id.remove);
        controller.setRemoveEnabled(true);
        controller.setRemoveMode(DragSortController.CLICK_REMOVE);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        controller.setBackgroundColor(Color.argb(40, 80, 80, 80));
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(1.0f);

        // Row taps go to songclicked with the row's text container, whose parent carries the
        // SongViewHolder tag.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                songclicked(view.findViewById(R.id.text_container));
            }
        });

        try {
            // Mode 0 is the same value as Context.MODE_PRIVATE used for the settings file below.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
            themeIndex = themePrefs.getInt("theme", 0);
            lastThemeIndex = themeIndex;

            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();

            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {
        }

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        musicService.previous();
                    }
                } catch (Exception e) {
                }
            }
        });
        // The icon and isPlaying change before the service call, and the refresh task corrects
        // both within 100 ms if the service ends up in a different state.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        if (isPlaying) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.play_selector);
                            musicService.pause();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pause_selector);
                            musicService.play();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (serviceBound) {
                        musicService.next();
                    }
                } catch (Exception e) {
                }
            }
        });

        albumArtView = (ImageView) findViewById(R.id.albumart);
        songNameView = (TextView) findViewById(R.id.songname);
        artistNameView = (TextView) findViewById(R.id.artistname);
        playlistNameView = (TextView) findViewById(R.id.this_playlist_txt);

        try {
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
        } catch (Exception e) {
        }


        // The Handler is created on the UI thread in onCreate, so the runnables posted from the
        // Timer thread update the views on that thread.
        timer = new Timer();
        handler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Skips all work until bound, because every check below reads from
                        // musicService.
                        if (serviceBound) {

                            try {
                                if (isPlaying != musicService.isPlaying()) {
                                    isPlaying = musicService.isPlaying();
                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pause_selector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.play_selector);
                                    }
                                }
                            } catch (Exception e) {
                            }

                            try {
                                // A song change is detected by either a new id or a new URI
                                // string. Only then are the labels and art reloaded, which keeps
                                // the 100 ms tick cheap while the same song plays.
                                if (currentSongId != musicService.getCurrentSongId() || !currentUri.toString().equals(musicService.getCurrentUri().toString())) {
                                    // Reset for each new song; nothing shown here reads it back.
                                    artChanged = false;
                                    currentSongId = musicService.getCurrentSongId();
                                    currentUri = musicService.getCurrentUri();
                                    inPlaylistMode = musicService.isUriPlayback();
                                    songNameView.setText(musicService.getCurrentTitle());
                                    artistNameView.setText(musicService.getCurrentArtist());

                                    // The artwork source depends on the URI. The sentinel value
                                    // uses the current album id, a content URI uses the service's
                                    // URI album id, a file URI uses the picture embedded in the
                                    // file, and anything else shows the default art.
                                    if (currentUri.toString().equals("one://one")) {
                                        try {

                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // A sample size of 2 halves each dimension, so the
                                            // decoded bitmap holds a quarter of the pixels.
                                            options.inSampleSize = 2;

                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, musicService.getCurrentAlbumId());
                                            try {
                                                InputStream in = res.openInputStream(uri);
                                                albumArt = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                            if (albumArt == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                            } else {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        } catch (Exception e) {
                                        }
                                    } else if (currentUri.getScheme().equals("content")) {


                                        // Any failure to open or decode the artwork stream leaves
                                        // albumArt null and shows the default image.
                                        try {

                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;

                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, musicService.getUriAlbumId());
                                            try {
                                                InputStream in = res.openInputStream(uri);
                                                albumArt = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                            if (albumArt == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                            } else {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        } catch (Exception e) {
                                        }

                                    } else if (currentUri.getScheme().equals("file")) {
                                        try {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                                            try {
                                                metadataRetriever.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                            }

                                            // getEmbeddedPicture returns null when the file has no
                                            // picture; artBytes.length then throws, and albumArt
                                            // falls back to null and the default image.
                                            byte[] artBytes = metadataRetriever.getEmbeddedPicture();
                                            try {
                                                albumArt = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
                                            } catch (Exception e) {
                                                albumArt = null;
                                            }
                                            if (albumArt == null) {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                            } else {
                                                albumArtView.setImageBitmap(albumArt);
                                            }
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                    }

                                    // Redraws the rows after currentSongId changes, so anything
                                    // derived from isCurrentSong is refreshed.
                                    songAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        };
        // First run after 10 ms, then every 100 ms until onDestroy cancels the timer.
        timer.schedule(refreshTask, 10, 100);
    }

    @Override
    public void onDestroy() {

        try {
            // Stops future ticks; a runnable already posted to the handler may still run once.
            timer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * Replaces the stored intent so that the next bind's onServiceConnected reads the new intent's
     * playlist name and scroll extras.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        try {
            setIntent(newIntent);
        } catch (Exception e) {
        }
        super.onNewIntent(newIntent);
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

        // Runs before super.onResume; this reloads the wallpaper each time the screen returns to
        // the front.
        applyTheme();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The service is started as well as bound, so it keeps running after onStop unbinds. On
     * Android O and later it must be started as a foreground service.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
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

    /**
     * Unbinding here means every return through onStart binds again, which runs onServiceConnected
     * and reloadPlaylist once more.
     */
    @Override
    public void onStop() {
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Shows the per-song menu for the row containing the tapped view. The song id comes from the
     * SongViewHolder tag on the view's parent, so the menu view must sit directly inside the
     * tagged row. Removing from the playlist reloads the list; the other items hand off to the
     * matching helper methods or service calls.
     */
    public void openMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_playlist_song, popup.getMenu());
            popup.show();
            final long songId = ((SongViewHolder) ((View) view.getParent()).getTag()).songId;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.play) {
                            playSong(songId);
                        } else if (menuItem.getItemId() == R.id.playnext) {
                            playNext(songId);
                        } else if (menuItem.getItemId() == R.id.addtoqueue) {
                            if (serviceBound) {
                                musicService.addToQueue(songId);
                            }
                        } else if (menuItem.getItemId() == R.id.remfromplaylist) {
                            if (serviceBound) {
                                musicService.removeFromPlaylist(requestedPlaylistName, songId);
                                reloadPlaylist();
                            }
                        } else if (menuItem.getItemId() == R.id.addtofav) {
                            if (serviceBound) {
                                musicService.addToFavorites(songId);
                            }
                        } else if (menuItem.getItemId() == R.id.setring) {
                            setAsRingtone(songId);
                        } else if (menuItem.getItemId() == R.id.share) {
                            shareSong(songId);
                        } else if (menuItem.getItemId() == R.id.details) {
                            showDetails(songId);
                        } else if (menuItem.getItemId() == R.id.delete) {
                            checkAndDelete(songId);
                        } else if (menuItem.getItemId() == R.id.edit_tags) {
                            checkAndEditTags(songId);
                        }
                    } catch (Exception e) {
                    }
                    // Returning false leaves the click open for other handlers; each action above
                    // has already run.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void queueClicked(View view) {
        try {
            launchIntent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Asks the service to rescan the library when bound, then re-reads the playlist whether or not
     * that happened.
     */
    public void refreshClicked(View view) {
        try {
            if (serviceBound) {
                musicService.reloadLibrary();
            }
            reloadPlaylist();
        } catch (Exception e) {
        }
    }

    public void searchClicked(View view) {
        try {
            launchIntent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Plays a random song from this playlist, makes this playlist the queue, and turns shuffle on.
     * random.nextInt(size) picks an index from 0 to size-1; an empty playlist makes nextInt(0)
     * throw, and nothing happens. The resume-or-play and queue-name steps follow the same rules as
     * playSong.
     */
    public void shuffleClicked(View view) {
        try {
            if (serviceBound) {
                Random random = new Random();
                long songToPlay = playlistSongs.get(random.nextInt(playlistSongs.size())).getId();
                if (musicService.getCurrentSongId() == songToPlay && inPlaylistMode == false) {
                    if (musicService.isPlaying() == false) {
                        musicService.play();
                    }
                } else {
                    musicService.playSong(songToPlay);
                }
                if (!musicService.getQueueName().equals(playlistName + " (" + getString(R.string.playlist) + ")")) {
                    musicService.setQueue(songIds);
                    musicService.setQueueName(playlistName + " (" + getString(R.string.playlist) + ")");
                }
                musicService.setShuffle(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called with the row's text container. Its parent carries the SongViewHolder tag whose songId
     * is played, using the same resume-or-play and queue rules as playSong.
     */
    public void songclicked(View view) {
        try {
            if (serviceBound) {
                View parent = (View) ((View) view.getParent());
                if (musicService.getCurrentSongId() == ((SongViewHolder) parent.getTag()).songId && inPlaylistMode == false) {
                    if (musicService.isPlaying() == false) {
                        musicService.play();
                    }
                } else {
                    musicService.playSong(((SongViewHolder) parent.getTag()).songId);
                }
                if (!musicService.getQueueName().equals(playlistName + " (" + getString(R.string.playlist) + ")")) {
                    musicService.setQueue(songIds);
                    musicService.setQueueName(playlistName + " (" + getString(R.string.playlist) + ")");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * One-page pager adapter that shows the activity's list view.
     */
    public class PlaylistPagerAdapter extends android.support.v4.view.PagerAdapter {

        @Override
        public CharSequence getPageTitle(int i) {
            return "";
        }

        @Override
        public int getCount() {
            // A single page, so the pager never asks for a second view.
            return 1;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position_a) {

            // Adds the view at child index 0 and returns the view itself as the page key;
            // isViewFromObject relies on this.
            View view1 = getPageView(position_a);
            ((ViewPager) container).addView(view1, 0);
            return view1;
        }

        public View getPageView(int foobar) {
            try {
                return ActivityModifyPlaylistSongs.this.getPageView(foobar);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public boolean isViewFromObject(View page, Object model) {
            // Matches by identity, since instantiateItem returns the page view as its key object.
            return page == (View) model;
        }
        /**
         * Removes the page view from the pager, undoing the addView in instantiateItem.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }
}
