package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.task.FileDeletedTask;

class ActivityFolderSongsClosure2Result extends FileDeletedTask {

    final ActivityFolderSongsClosure2 parent;

    ActivityFolderSongsClosure2Result(ActivityFolderSongsClosure2 activityfolderSongs, boolean flag)
    {
        super(flag);
        parent = activityfolderSongs;
    }

    public void run()
    {
        parent.dialog.cancel();
        if(!deleted)
        {
            Toast.makeText(parent.activity.getApplicationContext(), parent.activity.getString(R.string.delete_failed_permission_denied), 0).show();
        } else
        {
            Toast.makeText(parent.activity.getApplicationContext(), parent.activity.getString(R.string.deleted_successfully), 0).show();
            parent.activity.service.removeFromQueues(parent.songId);
            parent.activity.service.loadLibrary();
            parent.activity.reloadSongs();
        }
    }
}
