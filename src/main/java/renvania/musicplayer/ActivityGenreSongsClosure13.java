package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import renvania.musicplayer.task.FilesDeleteTask;

class ActivityGenreSongsClosure13 extends FilesDeleteTask {

    final ActivityGenreSongs activity;
    final ArrayList selected;
    final Handler handler;
    final AlertDialog dialog;

    public void run()
    {
        int i = 0;
        int j = 0;
        ArrayList arraylist = new ArrayList();
        for(int k = 0; k < selected.size(); k++)
        {
            try
            {
                if((new File(paths.get(k))).delete())
                {
                    i++;
                    context.getContentResolver().delete(uris.get(k), null, null);
                    arraylist.add((Long)songIds.get(k));
                    continue;
                }
            }
            catch(Exception exception) { }
            j++;
        }
        handler.post(new ActivityGenreSongsClosure13Result(this, i, j, arraylist));
    }

    ActivityGenreSongsClosure13(ActivityGenreSongs activitygenreSongs, Context context1, ArrayList arraylist, ArrayList arraylist1, ArrayList arraylist2, String s, ArrayList arraylist3, Handler handler1, 
            AlertDialog alertdialog)
    {
        super(context1, arraylist, arraylist1, arraylist2, s);
        activity = activitygenreSongs;
        selected = arraylist3;
        handler = handler1;
        dialog = alertdialog;
    }
}
