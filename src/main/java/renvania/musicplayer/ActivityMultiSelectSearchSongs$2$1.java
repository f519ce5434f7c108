package renvania.musicplayer;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.RemoveSongsTask;

class ActivityMultiSelectSearchSongs$2$1 extends RemoveSongsTask
{
    final ActivityMultiSelectSearchSongsClosure2 parent;

    ActivityMultiSelectSearchSongs$2$1(ActivityMultiSelectSearchSongsClosure2 parent, int start, int limit, ArrayList songIdToDelete)
    {
        super(start, limit, songIdToDelete);
        this.parent = parent;
    }

    @Override
    public void run()
    {
        parent.dialog.cancel();
        if (deletedCount == 0)
        {
            Toast.makeText(parent.songs.getApplicationContext(), parent.songs.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
            parent.songs.finish();
        }
        else 
        {
            String message;
            if (failedCount != 0)
            {
                message = String.format(Locale.getDefault(), parent.songs.getString(R.string.delete_failed_for_this_many_files_permission_denied), new Object[]{ Integer.valueOf(failedCount) });
            }
            else
            {
                message = parent.songs.getString(R.string.deleted_successfully);
            }

            Toast.makeText(parent.songs.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

            // drop the deleted songs and refresh
            parent.songs.service.removeFromQueue(songIds);
            parent.songs.service.loadLibrary();

            parent.songs.returnToSearch();
        }
    }
}
