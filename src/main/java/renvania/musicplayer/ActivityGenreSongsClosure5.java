package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;

import renvania.musicplayer.task.FileDeleteTask;

class ActivityGenreSongsClosure5 extends FileDeleteTask {

    final ActivityGenreSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final long songId;

    public void run()
    {
        boolean flag1 = false;
        try
        {
            flag1 = (new File(path)).delete();
            if(flag1)
                context.getContentResolver().delete(uri, null, null);
        }
        catch(Exception exception) { }
        handler.post(new ActivityGenreSongsClosure5Result(this, flag1));
    }

    ActivityGenreSongsClosure5(ActivityGenreSongs activitygenreSongs, Context context1, Uri uri1, String s, String s1, Handler handler1, AlertDialog alertdialog, long l)
    {
        super(context1, uri1, s, s1);
        activity = activitygenreSongs;
        handler = handler1;
        dialog = alertdialog;
        songId = l;
    }
}
