package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.RemoveSongsTask;

class ActivityGenreSongsClosure13Result extends RemoveSongsTask {

    final ActivityGenreSongsClosure13 parent;

    ActivityGenreSongsClosure13Result(ActivityGenreSongsClosure13 closure, int i, int j, ArrayList arraylist)
    {
        super(i, j, arraylist);
        parent = closure;
    }

    public void run()
    {
        parent.dialog.cancel();
        if(deletedCount == 0)
        {
            Toast.makeText(parent.activity.getApplicationContext(), parent.activity.getString(R.string.delete_failed_permission_denied), 0).show();
        } else
        {
            String s;
            Context context;
            if(failedCount != 0)
            {
                context = parent.activity.getApplicationContext();
                s = String.format(Locale.getDefault(), parent.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), new Object[] {
                    Integer.valueOf(failedCount)
                });
            } else
            {
                context = parent.activity.getApplicationContext();
                s = parent.activity.getString(R.string.deleted_successfully);
            }
            Toast.makeText(context, s, 0).show();
            parent.activity.service.removeFromQueue(songIds);
            parent.activity.service.loadLibrary();
            parent.activity.reloadSongs();
        }
    }
}
