package renvania.musicplayer;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.RemoveSongsTask;

class ActivityMultiSelectSearchArtists$3$1 extends RemoveSongsTask
{
    final ActivityMultiSelectSearchArtistsClosure3 parent;

    ActivityMultiSelectSearchArtists$3$1(ActivityMultiSelectSearchArtistsClosure3 parent, int start, int limit, ArrayList songIdToDelete)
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
            Toast.makeText(parent.artists.getApplicationContext(), parent.artists.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
            parent.artists.finish();
        }
        else 
        {
            String message;
            if (failedCount != 0)
            {
                message = String.format(Locale.getDefault(), parent.artists.getString(R.string.delete_failed_for_this_many_files_permission_denied), new Object[]{ Integer.valueOf(failedCount) });
            }
            else
            {
                message = parent.artists.getString(R.string.deleted_successfully);
            }

            Toast.makeText(parent.artists.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

            // drop the deleted songs and refresh
            parent.artists.service.removeFromQueue(songIds);
            parent.artists.service.loadLibrary();

            parent.artists.returnToSearch();
        }
    }
}
