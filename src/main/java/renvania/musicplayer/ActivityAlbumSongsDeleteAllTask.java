/*
 * Deletes a batch of audio files and their media-store rows, then reports back through handler.
 * run walks parallel lists from the base task, counts successes and failures, collects the song
 * ids whose files were removed, and posts an ActivityAlbumSongsDeleteAllResult with these counts
 * and ids.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import renvania.musicplayer.task.FilesDeleteTask;

class ActivityAlbumSongsDeleteAllTask extends FilesDeleteTask {
    ActivityAlbumSongsDeleteAllTask(ActivityAlbumSongs activity, Context context, ArrayList songIds, ArrayList uris, ArrayList paths, String deleteTitle, ArrayList files, Handler handler, final AlertDialog dialog) {
        super(context, songIds, uris, paths, deleteTitle);
        this.activity = activity;
        this.files = files;
        this.handler = handler;
        this.dialog = dialog;
    }

    final ActivityAlbumSongs activity;
    final ArrayList files;
    final Handler handler;
    final AlertDialog dialog;

    @Override
    public void run()
    {
        ArrayList<Long> trackIds = new ArrayList<Long>();
        int successCount = 0;
        int failedCount = 0;
        // Loops over files.size() but reads paths, uris and songIds at the same index, so those
        // lists must be at least as long as files.
        for (int i=0; i<files.size(); i++) {
            try {
                File file = new File(paths.get(i));
                if (file.delete()) {
                    successCount += 1;
                    context.getContentResolver().delete(uris.get(i), null, null);
                    trackIds.add(songIds.get(i));
                    continue;
                }
            } catch (Exception ignored) {

            }
            // reached when the file was not deleted or cleanup afterwards failed
            failedCount += 1;
        }
        handler.post(new ActivityAlbumSongsDeleteAllResult(this, successCount, failedCount, trackIds));
    }
}
