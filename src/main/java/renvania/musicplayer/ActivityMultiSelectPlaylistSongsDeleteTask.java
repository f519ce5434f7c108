/*
 * Deletes the selected song files on a worker run, then reports on the main thread through the
 * given handler. Each file that is deleted also has its media-store row removed and its id
 * collected; failures are only counted. The posted task closes the dialog, toasts the outcome,
 * and, when at least one file went, drops those ids from the queue, reloads the library and
 * returns to the playlist.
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

class ActivityMultiSelectPlaylistSongsDeleteTask extends FilesDeleteTask {
    final ActivityMultiSelectPlaylistSongs activity;
    final ArrayList selected;
    final Handler handler;
    final AlertDialog dialog;

    ActivityMultiSelectPlaylistSongsDeleteTask(ActivityMultiSelectPlaylistSongs activity, Context context, ArrayList songIds, ArrayList uris, ArrayList paths, String title, ArrayList selected, Handler handler, AlertDialog dialog) {
        super(context, songIds, uris, paths, title);
        this.activity = activity;
        this.selected = selected;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        ArrayList<Long> deletedIds = new ArrayList<>();
        int deletedCount = 0;
        int failedCount = 0;

        // paths, uris and songIds are read at the same index, so they must be in selection order
        // and at least as long as selected.
        for (int i = 0; i < selected.size(); i++) {
            boolean deleted = false;
            try {
                File file = new File(this.paths.get(i));
                // The media-store row is deleted only after the file itself was deleted.
                if (file.delete()) {
                    deletedCount++;
                    deleted = true;
                    this.context.getContentResolver().delete(this.uris.get(i), null, null);
                    deletedIds.add(this.songIds.get(i));
                }
            } catch (Exception e) {
                deleted = false;
            }
            if (!deleted) {
                failedCount++;
            }
        }

        handler.post(new RemoveSongsTask(deletedCount, failedCount, deletedIds) {
            @Override
            public void run() {
                dialog.cancel();
                // With nothing deleted the activity just finishes, leaving queue and library as
                // they were.
                if (this.deletedCount == 0) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    if (this.failedCount != 0) {
                        Toast.makeText(activity.getApplicationContext(), String.format(Locale.getDefault(), activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), this.failedCount), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                    }
                    // Removes the ids held by the posted task from the queue before reloading the
                    // library.
                    activity.service.removeFromQueue(this.songIds);
                    activity.service.loadLibrary();

                    activity.returnToPlaylist();
                }
            }
        });
    }
}
