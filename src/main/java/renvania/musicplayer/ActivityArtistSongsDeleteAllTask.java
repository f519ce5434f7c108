/*
 * Deletes a batch of an artist's song files, then posts the tally to the handler as an
 * ActivityArtistSongsDeleteAllResult, which updates the screen. The loop runs once per entry of
 * files but reads paths, uris and songIds at the same index. Those lists must therefore line up
 * with files and be at least as long.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import renvania.musicplayer.task.FilesDeleteTask;

class ActivityArtistSongsDeleteAllTask extends FilesDeleteTask {
    final AlertDialog dialog;
    final ArrayList files;
    final Handler handler;
    final ActivityArtistSongs activity;

    ActivityArtistSongsDeleteAllTask(ActivityArtistSongs activity, Context context, ArrayList songIds, ArrayList uris, ArrayList paths, String title, ArrayList files, Handler handler, AlertDialog dialog) {
        super(context, songIds, uris, paths, title);
        this.activity = activity;
        this.files = files;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        ArrayList<Long> deletedIds = new ArrayList();
        int failedCount = 0;
        int deletedCount = 0;
        for (int i = 0; i < this.files.size(); i++) {
            try {
                // Any exception, including one from reading past the end of a list, counts the
                // song as failed instead of stopping the batch.
                File file = new File(this.paths.get(i));
                if (file.delete()) {
                    deletedCount++;
                    // The media store row is removed only after the file itself is gone. If this
                    // call throws, deletedCount has already been raised, failedCount is raised as
                    // well and the id is not recorded.
                    this.context.getContentResolver().delete(this.uris.get(i), null, null);
                    deletedIds.add(this.songIds.get(i));
                    continue;
                }
            } catch (Exception e) {
            }
            failedCount++;
        }
        // The counts and ids cross to the handler's thread inside the result object.
        this.handler.post(new ActivityArtistSongsDeleteAllResult(this, deletedCount, failedCount, deletedIds));
    }
}
