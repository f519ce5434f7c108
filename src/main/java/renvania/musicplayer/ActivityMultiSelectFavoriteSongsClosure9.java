package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import renvania.musicplayer.task.FilesDeleteTask;

class ActivityMultiSelectFavoriteSongsClosure9
  extends FilesDeleteTask
{
  final ActivityMultiSelectFavoriteSongs activity;
  final ArrayList files;
  final Handler handler;
  final AlertDialog dialog;
  
  ActivityMultiSelectFavoriteSongsClosure9(ActivityMultiSelectFavoriteSongs activity, Context context, ArrayList titles, ArrayList uris, ArrayList songIds, String label, ArrayList files, Handler handler, AlertDialog dialog)
  {
    super(context, titles, uris, songIds, label);
    this.activity = activity;
    this.files = files;
    this.handler = handler;
    this.dialog = dialog;
  }
  
  @Override
  public void run()
  {
    ArrayList deletedIds = new ArrayList();
    int i = 0;
    int j = 0;
    // Delete each file and its media store entry, counting successes and failures
    for (int k = 0; k < this.files.size(); k++) {
      try
      {
        if (new File(this.paths.get(k)).delete())
        {
          i++;
          this.context.getContentResolver().delete(this.uris.get(k), null, null);
          deletedIds.add((Long)this.songIds.get(k));
        }
        else
        {
          j++;
        }
      }
      catch (Exception e)
      {
        j++;
      }
    }
    this.handler.post(new ActivityMultiSelectFavoriteSongsDeleteResult(this, i, j, deletedIds));
  }
}
