/*
 * Deletes one audio file and, only once the file is gone, its media-store row, then posts an
 * ActivityAlbumSongsDeleteSongResult with the outcome through handler.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;

import renvania.musicplayer.task.FileDeleteTask;

class ActivityAlbumSongsDeleteSongTask extends FileDeleteTask {
    ActivityAlbumSongsDeleteSongTask(ActivityAlbumSongs activity, Context context, Uri uri, String path, String title, Handler handler, AlertDialog dialog, long songId) {
        super(context, uri, path, title);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.songId = songId;
    }

    final ActivityAlbumSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final long songId;

    @Override
    public void run()
    {
        boolean result = false;
        try {
            File file = new File(path);
            result = file.delete();
            // If File.delete throws, result stays false; if only the row deletion throws, result
            // stays true.
            if (result)
                context.getContentResolver().delete(uri, null, null);
        }
        catch (Exception ignored) {

        }
        handler.post(new ActivityAlbumSongsDeleteSongResult(this, result));
    }
}
