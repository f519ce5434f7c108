/*
 * Applies one chosen picture as the cover art of every song queued in the service. loadSong copies
 * the queue and shows the first song's album name and art. okClicked checks that an image was
 * picked; from API 30 it asks the system for write access to all queued songs, otherwise it goes
 * straight to saveTags. saveTags shows a blocking dialog, has an ArtworkTask write the cover into
 * each file and rescan them, then reports on the UI handler half a second later and closes.
 */
package renvania.musicplayer;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.task.ArtworkTask;
import renvania.musicplayer.task.TagsSavedTask;

// Changes the cover of the songs in the service's queue (an album's, put there with setQueueSongs; extra
// edit_type = change_cover). The binding, theme, image picker (editButtonClicked, 1242) and the image loading
// (loadImageFromIntent) are ActivityEditTags's; the files are written with its writeArtwork.
public class ActivityEditTags3 extends ActivityEditTags {

    /**
     * A snapshot of the service queue taken by loadSong; requestWriteAccess and saveTags both
     * iterate it.
     */
    ArrayList<Song> songs;

    //the queued songs and their current cover; called once the service is bound
    @Override
    public void loadSong() {
        try {
            // A new list receives the queue's elements, so later structural changes to the
            // service's queue do not alter which files get the cover.
            songs = new ArrayList<>();
            songs.addAll(service.getQueueSongs());

            TextView albumName = findViewById(R.id.album_name);
            // An empty queue makes get(0) throw, and the catch then closes the screen.
            albumName.setText(songs.get(0).getAlbum());

            loadAlbumArt(songs.get(0).getAlbumId());
        } catch(Exception ignored) {
            finish();
        }
    }

    private void requestWriteAccess() {
        try {
            // Each queued song id becomes a content URI in the external audio collection, in queue
            // order.
            List<Uri> songUris = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++)
                songUris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        songs.get(i).getId()));

            // createWriteRequest exists only from API 30, which okClicked checks before calling
            // here. The user's answer to the system consent screen comes back through
            // onActivityResult with request code 1240.
            PendingIntent editPendingIntent = MediaStore.createWriteRequest(getContentResolver(), songUris);
            startIntentSenderForResult(editPendingIntent.getIntentSender(), 1240,
                    null, 0, 0, 0);
        } catch(Exception ignored) { }
    }

    //writes the chosen image as the artwork of every queued song's file
    @Override
    public void saveTags() {
        try {
            LinearLayout rl = (LinearLayout) LayoutInflater.from(ActivityEditTags3.this).inflate(
                    R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditTags3.this);
            builder.setView(rl);
            builder.setCancelable(false);
            // The dialog cannot be dismissed by the user; only the delayed result below cancels
            // it.
            final AlertDialog dialog = builder.show();

            // Created on the calling UI thread, so work posted to it runs there and may cancel the
            // dialog and show toasts.
            final Handler handler = new Handler();

            ArtworkTask artworkTask = new ArtworkTask(getApplicationContext(),
                    ((BitmapDrawable) albumArt.getDrawable()).getBitmap(), null, null, null, songs) {
                @Override
                public void run() {
                    boolean success = true;
                    // One slot per song for the rescan; if creating the artwork throws, every slot
                    // stays null.
                    String[] files = new String[songs.size()];

                    try {
                        // Puts jaudiotagger into its Android mode before the artwork is built and
                        // written.
                        TagOptionSingleton.getInstance().setAndroid(true);
                        Artwork artwork = createArtwork(context, bitmap);

                        for (int i = 0; i < songs.size(); i++) {
                            files[i] = songs.get(i).getPath();
                            // A failure on one file marks the whole run as failed, but the loop
                            // goes on, so the other files still receive the cover.
                            try {
                                writeArtwork(context, songs.get(i), artwork);
                            } catch(Exception e) {
                                success = false;
                            }
                        }
                    } catch(Exception e) {
                        success = false;
                    }

                    //scan files
                    try {
                        // Rescanning lets the media store pick up the rewritten files; the
                        // completion callback is left empty.
                        MediaScannerConnection.scanFile(context,
                                files, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) { }
                                });
                    } catch(Exception ignored) { }

                    // The result runs 500 ms later on the UI handler, with saved holding the
                    // success flag.
                    handler.postDelayed(new TagsSavedTask(success) {
                        @Override
                        public void run() {
                            dialog.cancel();

                            // One failed file is enough for the failure toast. Only full success
                            // reloads the library, and the screen closes in both cases.
                            if (!saved) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.editing_tags_failed_permission_denied),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.edited_tags_successfully),
                                        Toast.LENGTH_SHORT).show();

                                service.loadLibrary();
                            }

                            finish();
                        }
                    }, 500);
                }
            };
            artworkTask.start();
        } catch(Exception ignored) { }
    }

    @Override
    public void okClicked(View view) {
        // Without a newly loaded image, OK only shows the error toast and nothing is written.
        if (!hasNewArt) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_opening_image),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // API 30 and newer need the user's write consent for the songs first; older versions save
        // directly.
        if (Build.VERSION.SDK_INT >= 30)
            requestWriteAccess();
        else
            saveTags();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags_3);

        // These inherited views are looked up only after setContentView, because findViewById
        // needs the inflated layout.
        root = findViewById(R.id.root);
        header = findViewById(R.id.header);
        albumArt = findViewById(R.id.album_art);
    }
}
