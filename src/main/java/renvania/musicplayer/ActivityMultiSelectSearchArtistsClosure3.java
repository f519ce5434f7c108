package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import renvania.musicplayer.task.FilesDeleteTask;

class ActivityMultiSelectSearchArtistsClosure3 extends FilesDeleteTask
{
    final ActivityMultiSelectSearchArtists artists;
    final ArrayList files;
    final Handler handler;
    final AlertDialog dialog;

    ActivityMultiSelectSearchArtistsClosure3(ActivityMultiSelectSearchArtists artists, Context context, ArrayList fullPath, ArrayList uri, ArrayList songId, String message, ArrayList files, Handler handler, AlertDialog dialog)
    {
        super(context, fullPath, uri, songId, message);
        this.artists = artists;
        this.files = files;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void run()
    {
        int start = 0;
        int limit = 0;
        ArrayList songIdToDelete = new ArrayList();

        for (int i = 0; i < files.size(); i++)
        {
            try
            {
                if (new File(paths.get(i)).delete())
                {
                    start++;

                    context.getContentResolver().delete(uris.get(i), null, null);
                    songIdToDelete.add(songIds.get(i));
                }
                else
                {
                    limit++;
                }
            }
            catch (Exception e)
            {
                limit++;
            }
        }

        // report the counts back on the handler's thread
        handler.post(new ActivityMultiSelectSearchArtists$3$1(this, start, limit, songIdToDelete));
    }
}
