package renvania.musicplayer;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.RemoveSongsTask;

class ActivityAlbumSongs$10$1 extends RemoveSongsTask {
    final ActivityAlbumSongs$10 this$0;

    ActivityAlbumSongs$10$1(ActivityAlbumSongs$10 task, int deletedCount, int failedCount, ArrayList deletedIds)
    {
        super(deletedCount, failedCount, deletedIds);
        this$0 = task;
    }

    @Override
    public void run()
    {
        this$0.dialog.cancel();
        if (deletedCount==0)
            Toast.makeText(this$0.activity.getApplicationContext(), this$0.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
        else {
            String message;
            if (failedCount!=0)
                message = String.format(Locale.getDefault(), this$0.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount);
            else
                message = this$0.activity.getString(R.string.deleted_successfully);
            Toast.makeText(this$0.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            this$0.activity.service.removeFromQueue(songIds);
            this$0.activity.service.loadLibrary();
            this$0.activity.finish();
        }
    }
}
