package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import renvania.musicplayer.task.FilesDeleteTask;

class ActivityAlbumSongs$10 extends FilesDeleteTask {
    ActivityAlbumSongs$10(ActivityAlbumSongs activity, Context context, ArrayList paths1, ArrayList uris, ArrayList songIds, String deleteTitle, ArrayList files, Handler handler, final AlertDialog dialog) {
        super(context, paths1, uris, songIds, deleteTitle);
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
        int count = 0;
        for (int i=0; i<files.size(); i++) {
            try {
                File file = new File(paths.get(i));
                if (file.delete()) {
                    successCount += 1;
                    context.getContentResolver().delete(uris.get(i), null, null);
                    trackIds.add((Long) songIds.get(i));
                    continue;
                }
            } catch (Exception ignored) {

            }
            // reached when the file was not deleted or cleanup afterwards failed
            count += 1;
        }
        handler.post(new ActivityAlbumSongs$10$1(this, successCount, count, trackIds));
    }
}
