/*
 * Reports the outcome of deleting a batch of album songs. It closes the waiting dialog and shows
 * one toast. If at least one file went, it drops those songs from the player queue, reloads the
 * library and closes the album screen.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.RemoveSongsTask;

class ActivityAlbumSongsDeleteAllResult extends RemoveSongsTask {
    final ActivityAlbumSongsDeleteAllTask task;

    ActivityAlbumSongsDeleteAllResult(ActivityAlbumSongsDeleteAllTask deleteTask, int deletedCount, int failedCount, ArrayList deletedIds)
    {
        super(deletedCount, failedCount, deletedIds);
        task = deleteTask;
    }

    @Override
    public void run()
    {
        task.dialog.cancel();
        // If nothing was deleted, only the permission toast appears, and the queue, library and
        // screen are left as they were.
        if (deletedCount==0)
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
        else {
            String message;
            // On partial success the failure count goes into the message; for example, with 3 of 5
            // deleted, the toast reports 2.
            if (failedCount!=0)
                message = String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount);
            else
                message = task.activity.getString(R.string.deleted_successfully);
            Toast.makeText(task.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            // The queue update, library reload and finish run for any nonzero deletedCount, so
            // partial and full success take the same path.
            task.activity.service.removeFromQueue(songIds);
            task.activity.service.loadLibrary();
            task.activity.finish();
        }
    }
}
