/*
 * Deletes the selected folder songs and posts the tally to the handler as an
 * ActivityFolderSongsDeleteSongsResult. The loop count is taken from selected, while paths, uris
 * and songIds are read at the same index. All four lists must line up in order and length.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import renvania.musicplayer.task.FilesDeleteTask;

class ActivityFolderSongsDeleteSongsTask extends FilesDeleteTask {

    final ActivityFolderSongs activity;
    final ArrayList selected;
    final Handler handler;
    final AlertDialog dialog;

    public void run()
    {
        int deletedCount = 0;
        int failedCount = 0;
        ArrayList deletedIds = new ArrayList();
        for(int i = 0; i < selected.size(); i++)
        {
            try
            {
                // Any exception, including an index past a shorter list, is swallowed and counted
                // as a failure for that song.
                if((new File(paths.get(i))).delete())
                {
                    deletedCount++;
                    // The media store row goes only after the file was removed. If this throws,
                    // deletedCount has already risen, failedCount rises too and the id is not
                    // recorded.
                    context.getContentResolver().delete(uris.get(i), null, null);
                    deletedIds.add(songIds.get(i));
                    continue;
                }
            }
            catch(Exception exception) { }
            failedCount++;
        }
        // deletedIds carries only songs whose files were removed, so failed ones stay queued.
        handler.post(new ActivityFolderSongsDeleteSongsResult(this, deletedCount, failedCount, deletedIds));
    }

    ActivityFolderSongsDeleteSongsTask(ActivityFolderSongs screen, Context context, ArrayList songIds, ArrayList uris, ArrayList paths, String title, ArrayList selectedPaths, Handler uiHandler, 
            AlertDialog waitingDialog)
    {
        super(context, songIds, uris, paths, title);
        activity = screen;
        selected = selectedPaths;
        handler = uiHandler;
        dialog = waitingDialog;
    }
}
