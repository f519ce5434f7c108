/*
 * Deletes the song files behind the chosen folders and posts the tally to the folders result
 * runnable through a handler. Paths, content uris and song ids are parallel lists read at the same
 * index. A media store row is removed, and its id recorded, only after its file is gone.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import renvania.musicplayer.task.FilesDeleteTask;

class ActivityMultiSelectFoldersDeleteTask
  extends FilesDeleteTask
{
  final ActivityMultiSelectFolders activity;
  /**
   * Only its size is read, as the count of entries to process.
   */
  final ArrayList files;
  final Handler handler;
  final AlertDialog dialog;
  
  ActivityMultiSelectFoldersDeleteTask(ActivityMultiSelectFolders activity, Context context, ArrayList songIds, ArrayList uris, ArrayList paths, String title, ArrayList files, Handler handler, AlertDialog dialog)
  {
    super(context, songIds, uris, paths, title);
    this.activity = activity;
    this.files = files;
    this.handler = handler;
    this.dialog = dialog;
  }
  
  @Override
  public void run()
  {
    ArrayList deletedIds = new ArrayList();
    int deleted = 0;
    int failed = 0;
    // Delete each file and its media store entry, counting successes and failures
    for (int i = 0; i < this.files.size(); i++) {
      try
      {
        // File.delete returns false instead of throwing when removal fails, so this else branch
        // and the catch both count failures.
        if (new File(this.paths.get(i)).delete())
        {
          deleted++;
          this.context.getContentResolver().delete(this.uris.get(i), null, null);
          deletedIds.add(this.songIds.get(i));
        }
        else
        {
          failed++;
        }
      }
      catch (Exception e)
      {
        failed++;
      }
    }
    // Posting moves the dialog and UI work onto the handler's thread, and deletedIds carries only
    // removed songs.
    this.handler.post(new ActivityMultiSelectFoldersDeleteResult(this, deleted, failed, deletedIds));
  }
}
