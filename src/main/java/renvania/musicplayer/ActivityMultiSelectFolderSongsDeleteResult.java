/*
 * Runs on the handler's thread after a folder-songs delete task ends and reports its outcome. It
 * closes the progress dialog first, then either ends the activity when no file was removed, or
 * shows a summary, drops the removed song ids from the queue, reloads the library and returns to
 * the folder list.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.RemoveSongsTask;

class ActivityMultiSelectFolderSongsDeleteResult
  extends RemoveSongsTask
{
  final ActivityMultiSelectFolderSongsDeleteTask deleteTask;
  
  ActivityMultiSelectFolderSongsDeleteResult(ActivityMultiSelectFolderSongsDeleteTask deleteTask, int deletedCount, int failedCount, ArrayList songIds)
  {
    super(deletedCount, failedCount, songIds);
    this.deleteTask = deleteTask;
  }
  
  @Override
  public void run()
  {
    this.deleteTask.dialog.cancel();
    // Nothing could be deleted
    if (this.deletedCount == 0)
    {
      // An empty selection also ends up here, because zero deletions with zero failures still
      // shows this message and leaves the service untouched.
      Toast.makeText(this.deleteTask.activity.getApplicationContext(), this.deleteTask.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
      this.deleteTask.activity.finish();
    }
    else
    {
      if (this.failedCount != 0)
      {
        // For example, if 3 of 5 files are removed, failedCount is 2, and the message formats that
        // count with the default locale.
        Toast.makeText(this.deleteTask.activity.getApplicationContext(), String.format(Locale.getDefault(), this.deleteTask.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), this.failedCount), Toast.LENGTH_SHORT).show();
      }
      else
      {
        Toast.makeText(this.deleteTask.activity.getApplicationContext(), this.deleteTask.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
      }
      // songIds holds only the ids whose files were removed, so songs that failed stay in the
      // queue.
      this.deleteTask.activity.service.removeFromQueue(this.songIds);
      this.deleteTask.activity.service.loadLibrary();
      this.deleteTask.activity.returnToFolderList();
    }
  }
}
