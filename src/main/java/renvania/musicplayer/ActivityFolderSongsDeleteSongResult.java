/*
 * Shows the result of deleting one song from the folder screen. The waiting dialog is closed and a
 * toast is shown. On success the song leaves every queue, the library reloads and the folder's
 * song list is reloaded.
 */
package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.task.FileDeletedTask;

class ActivityFolderSongsDeleteSongResult extends FileDeletedTask {

    final ActivityFolderSongsDeleteSongTask task;

    ActivityFolderSongsDeleteSongResult(ActivityFolderSongsDeleteSongTask deleteTask, boolean deleted)
    {
        super(deleted);
        task = deleteTask;
    }

    public void run()
    {
        task.dialog.cancel();
        // A failed delete shows the permission toast and changes nothing else.
        if(!deleted)
        {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
        } else
        {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            // The single songId kept by the task is what gets removed from the queues.
            task.activity.service.removeFromQueues(task.songId);
            task.activity.service.loadLibrary();
            task.activity.reloadSongs();
        }
    }
}
