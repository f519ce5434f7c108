/*
 * Deletes all songs behind a multi-select of artists and reports back through a Handler. run
 * deletes files from paths by index and, for each success, removes the matching media-store uri
 * and records the matching song id. Every false return or exception counts as a failure. The
 * posted RemoveSongsTask cancels the dialog and shows a toast. It then finishes the activity when
 * nothing went, or otherwise removes the deleted ids from the service queue, reloads the library
 * and returns to the main screen.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.FilesDeleteTask;
import renvania.musicplayer.task.RemoveSongsTask;

class ActivityMultiSelectArtistsDeleteTask extends FilesDeleteTask {
    final ActivityMultiSelectArtists activity;
    final AlertDialog dialog;
    final Handler handler;
    /**
     * Used only as the loop bound; paths, uris and songIds are indexed up to its size, so each
     * must have at least that many items, or the extra index throws inside the try and counts as a
     * failure.
     */
    final ArrayList files;

    ActivityMultiSelectArtistsDeleteTask(ActivityMultiSelectArtists activity, Context context, ArrayList songIds, ArrayList uris, ArrayList paths, String title, ArrayList files, Handler handler, AlertDialog dialog) {
        super(context, songIds, uris, paths, title);
        this.activity = activity;
        this.files = files;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        ArrayList deletedIds = new ArrayList();
        int deleted = 0;
        int failed = 0;

        for (int i = 0; i < this.files.size(); i++) {
            try {
                if (new File(this.paths.get(i)).delete()) {
                    deleted++;
                    // The media-store row is removed only after the file delete has succeeded.
                    this.context.getContentResolver().delete(this.uris.get(i), null, null);
                    deletedIds.add(this.songIds.get(i));
                } else {
                    failed++;
                }
            } catch (Exception ex) {
                failed++;
            }
        }

        this.handler.post(new RemoveSongsTask(deleted, failed, deletedIds) {
            @Override
            public void run() {
                ActivityMultiSelectArtistsDeleteTask.this.dialog.cancel();
                ActivityMultiSelectArtists activity = ActivityMultiSelectArtistsDeleteTask.this.activity;
                // Example: 0 of 6 deleted shows the permission message and finishes the screen. 6
                // of 6 shows the success text, and the queue update uses the posted task's
                // songIds.
                if (this.deletedCount == 0) {
                    Toast.makeText(activity.getApplicationContext(),
                            activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    Toast.makeText(activity.getApplicationContext(),
                            this.failedCount != 0 ? String.format(Locale.getDefault(),
                                    activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), this.failedCount)
                                    : activity.getString(R.string.deleted_successfully),
                            Toast.LENGTH_SHORT).show();
                    activity.service.removeFromQueue(this.songIds);
                    activity.service.loadLibrary();
                    activity.returnToMain();
                }
            }
        });
    }
}
