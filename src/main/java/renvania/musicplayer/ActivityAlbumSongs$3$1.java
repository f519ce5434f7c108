package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.task.FileDeletedTask;

class ActivityAlbumSongs$3$1 extends FileDeletedTask {
    final ActivityAlbumSongs$3 this$0;

    ActivityAlbumSongs$3$1(ActivityAlbumSongs$3 task, boolean deleted)
    {
        super(deleted);
        this$0 = task;
    }

    @Override
    public void run()
    {
        this$0.dialog.cancel();
        if (!deleted)
            Toast.makeText(this$0.activity.getApplicationContext(), this$0.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(this$0.activity.getApplicationContext(), this$0.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            this$0.activity.service.removeFromQueues(this$0.songId);
            this$0.activity.service.loadLibrary();
            this$0.activity.refreshSongs();
        }
    }
}
