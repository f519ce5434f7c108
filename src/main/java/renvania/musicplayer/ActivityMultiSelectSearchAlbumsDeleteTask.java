/*
 * Deletes a batch of song files and reports the tallies back through the handler. The parallel
 * songIds, uris and paths lists go to FilesDeleteTask, and run walks them by index, removing each
 * file before its content resolver entry and collecting the ids it removed.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import renvania.musicplayer.task.FilesDeleteTask;

class ActivityMultiSelectSearchAlbumsDeleteTask extends FilesDeleteTask
{
    final ActivityMultiSelectSearchAlbums activity;
    final ArrayList files;
    final Handler handler;
    final AlertDialog dialog;

    ActivityMultiSelectSearchAlbumsDeleteTask(ActivityMultiSelectSearchAlbums activity, Context context, ArrayList songIds, ArrayList uris, ArrayList paths, String title, ArrayList files, Handler handler, AlertDialog dialog)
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
        int deletedCount = 0;
        int failedCount = 0;
        ArrayList deletedIds = new ArrayList();

        // The bound is files.size(), yet paths, uris and songIds are read at the same index, so
        // each must be at least that long.
        for (int i = 0; i < files.size(); i++)
        {
            try
            {
                // The resolver row goes only after the file itself is gone: with three files where
                // the second delete returns false, the result is 2 deleted, 1 failed, ids from
                // positions 0 and 2.
                if (new File(paths.get(i)).delete())
                {
                    deletedCount++;

                    context.getContentResolver().delete(uris.get(i), null, null);
                    deletedIds.add(songIds.get(i));
                }
                else
                {
                    failedCount++;
                }
            }
            catch (Exception e)
            {
                failedCount++;
            }
        }

        // report the counts back on the handler's thread
        handler.post(new ActivityMultiSelectSearchAlbumsDeleteResult(this, deletedCount, failedCount, deletedIds));
    }
}
