/*
 * Reports how a delete started from the multi-select album search screen ended and brings the app
 * up to date. run first closes the delete task's dialog, then branches on the counts given to the
 * RemoveSongsTask constructor. If nothing was deleted, it shows the permission-denied message and
 * finishes the activity. Otherwise it reports full or partial success, removes songIds from the
 * service's queue, reloads the library and goes back to search.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.RemoveSongsTask;

class ActivityMultiSelectSearchAlbumsDeleteResult extends RemoveSongsTask
{
    final ActivityMultiSelectSearchAlbumsDeleteTask deleteTask;

    ActivityMultiSelectSearchAlbumsDeleteResult(ActivityMultiSelectSearchAlbumsDeleteTask deleteTask, int deletedCount, int failedCount, ArrayList songIds)
    {
        super(deletedCount, failedCount, songIds);
        this.deleteTask = deleteTask;
    }

    @Override
    public void run()
    {
        deleteTask.dialog.cancel();
        // This path is taken even when failedCount is also zero; songIds is not used on it.
        if (deletedCount == 0)
        {
            Toast.makeText(deleteTask.activity.getApplicationContext(), deleteTask.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
            deleteTask.activity.finish();
        }
        else 
        {
            String message;
            if (failedCount != 0)
            {
                // Example: with 2 of 5 files refused, failedCount 2 fills the format string, using
                // the device locale.
                message = String.format(Locale.getDefault(), deleteTask.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount);
            }
            else
            {
                message = deleteTask.activity.getString(R.string.deleted_successfully);
            }

            Toast.makeText(deleteTask.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

            // drop the deleted songs and refresh
            deleteTask.activity.service.removeFromQueue(songIds);
            deleteTask.activity.service.loadLibrary();

            deleteTask.activity.returnToSearch();
        }
    }
}
