package renvania.musicplayer;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.RemoveSongsTask;

class ActivityMultiSelectSearchAlbums$3$1 extends RemoveSongsTask
{
    final ActivityMultiSelectSearchAlbumsClosure3 parent;

    ActivityMultiSelectSearchAlbums$3$1(ActivityMultiSelectSearchAlbumsClosure3 parent, int start, int limit, ArrayList songIdToDelete)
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
            Toast.makeText(parent.albums.getApplicationContext(), parent.albums.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
            parent.albums.finish();
        }
        else 
        {
            String message;
            if (failedCount != 0)
            {
                message = String.format(Locale.getDefault(), parent.albums.getString(R.string.delete_failed_for_this_many_files_permission_denied), new Object[]{ Integer.valueOf(failedCount) });
            }
            else
            {
                message = parent.albums.getString(R.string.deleted_successfully);
            }

            Toast.makeText(parent.albums.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

            // drop the deleted songs and refresh
            parent.albums.service.removeFromQueue(songIds);
            parent.albums.service.loadLibrary();

            parent.albums.returnToSearch();
        }
    }
}
