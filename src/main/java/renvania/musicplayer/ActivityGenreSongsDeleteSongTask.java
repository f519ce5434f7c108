/*
 * Deletes one song file for the genre screen and then its media store row. Whether the file went
 * is posted to the handler as an ActivityGenreSongsDeleteSongResult.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;

import renvania.musicplayer.task.FileDeleteTask;

class ActivityGenreSongsDeleteSongTask extends FileDeleteTask {

    final ActivityGenreSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final long songId;

    public void run()
    {
        // Remains false when an exception comes before File.delete returns.
        boolean deleted = false;
        try
        {
            // The result reflects File.delete only; an exception from the resolver afterwards
            // keeps deleted true.
            deleted = (new File(path)).delete();
            if(deleted)
                context.getContentResolver().delete(uri, null, null);
        }
        catch(Exception exception) { }
        // The outcome is delivered through the handler, which runs the result on its thread.
        handler.post(new ActivityGenreSongsDeleteSongResult(this, deleted));
    }

    ActivityGenreSongsDeleteSongTask(ActivityGenreSongs screen, Context context, Uri uri, String path, String title, Handler uiHandler, AlertDialog waitingDialog, long targetSongId)
    {
        super(context, uri, path, title);
        activity = screen;
        handler = uiHandler;
        dialog = waitingDialog;
        songId = targetSongId;
    }
}
