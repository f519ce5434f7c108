/*
 * Deletes one song file for the artist screen and then its media store row. Whether the file went
 * is posted to the handler as an ActivityArtistSongsDeleteSongResult, which carries songId for the
 * queue update.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;

import renvania.musicplayer.task.FileDeleteTask;

class ActivityArtistSongsDeleteSongTask extends FileDeleteTask {
    final AlertDialog dialog;
    final Handler handler;
    final long songId;
    final ActivityArtistSongs activity;

    ActivityArtistSongsDeleteSongTask(ActivityArtistSongs activity, Context context, Uri uri, String path, String title, Handler handler, AlertDialog dialog, long songId) {
        super(context, uri, path, title);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.songId = songId;
    }

    @Override
    public void run() {
        // Starts false, so an exception thrown before File.delete returns reports failure.
        boolean deleted = false;
        try {
            File file = new File(this.path);
            // The reported result is File.delete alone. An exception from the media store call
            // afterwards still leaves deleted true.
            deleted = file.delete();
            if (deleted) {
                this.context.getContentResolver().delete(this.uri, null, null);
            }
        } catch (Exception e) {
        }
        this.handler.post(new ActivityArtistSongsDeleteSongResult(this, deleted));
    }
}
