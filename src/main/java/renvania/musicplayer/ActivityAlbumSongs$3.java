package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;

import renvania.musicplayer.task.FileDeleteTask;

class ActivityAlbumSongs$3 extends FileDeleteTask {
    ActivityAlbumSongs$3(ActivityAlbumSongs activity, Context context1, Uri uri1, String path1, String title1, Handler handler, AlertDialog dialog, long songId) {
        super(context1, uri1, path1, title1);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.songId = songId;
    }

    final ActivityAlbumSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final long songId;

    @Override
    public void run()
    {
        boolean result = false;
        try {
            File file = new File(path);
            result = file.delete();
            if (result)
                context.getContentResolver().delete(uri, null, null);
        }
        catch (Exception ignored) {

        }
        handler.post(new ActivityAlbumSongs$3$1(this, result));
    }
}
