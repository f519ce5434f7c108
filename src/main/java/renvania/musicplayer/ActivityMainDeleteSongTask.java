/*
 * Deletes one song file from the main screen and then its media store row. It then posts an inline
 * FileDeletedTask to the handler, which closes the waiting dialog and shows a toast. On success
 * that task removes the song from every queue of mainService, reloads the library and refreshes
 * the main lists. Unlike the other single-song deletes, this task builds its result itself instead
 * of using a separate result class.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;

import renvania.musicplayer.task.FileDeleteTask;
import renvania.musicplayer.task.FileDeletedTask;

class ActivityMainDeleteSongTask extends FileDeleteTask {
    final ActivityMain activity;
    final AlertDialog dialog;
    final Handler handler;
    final long songId;

    ActivityMainDeleteSongTask(ActivityMain activity, Context context, Uri fileUri, String filePath, String title, Handler handler, AlertDialog dialog, long songId) {
        super(context, fileUri, filePath, title);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.songId = songId;
    }

    @Override
    public void run() {
        // Stays false if an exception is thrown before File.delete returns, so the failure toast
        // is shown.
        boolean deleted = false;
        try {
            // The file is deleted before the media store row, so the row is only removed once the
            // file is really gone.
            deleted = new File(this.path).delete();
            if (deleted) {
                this.context.getContentResolver().delete(this.uri, null, null);
            }
        } catch (Exception ex) {
            // the result of the file deletion is kept even if the media store update fails
        }
        // The anonymous result reads dialog, activity and songId from this task through
        // ActivityMainDeleteSongTask.this, and reads its own inherited deleted flag through this.
        this.handler.post(new FileDeletedTask(deleted) {
            @Override
            public void run() {
                ActivityMainDeleteSongTask.this.dialog.cancel();
                // A failed delete only shows the permission toast; queues, library and lists are
                // left alone.
                if (!this.deleted) {
                    Toast.makeText(ActivityMainDeleteSongTask.this.activity.getApplicationContext(), ActivityMainDeleteSongTask.this.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ActivityMainDeleteSongTask.this.activity.getApplicationContext(), ActivityMainDeleteSongTask.this.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                    // Removal uses the songId kept by the task and happens before the library
                    // reload and the list refresh.
                    ActivityMainDeleteSongTask.this.activity.mainService.removeFromQueues(ActivityMainDeleteSongTask.this.songId);
                    ActivityMainDeleteSongTask.this.activity.mainService.loadLibrary();
                    ActivityMainDeleteSongTask.this.activity.refreshLists();
                }
            }
        });
    }
}
