package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;

import renvania.musicplayer.task.FileDeleteTask;
import renvania.musicplayer.task.FileDeletedTask;

class ActivityMainClosure28 extends FileDeleteTask {
    final ActivityMain activity;
    final AlertDialog dialog;
    final Handler handler;
    final long songId;

    ActivityMainClosure28(ActivityMain activityMain, Context context, Uri fileUri, String filePath, String fileName, Handler handler, AlertDialog alertDialog, long songId) {
        super(context, fileUri, filePath, fileName);
        this.activity = activityMain;
        this.handler = handler;
        this.dialog = alertDialog;
        this.songId = songId;
    }

    @Override
    public void run() {
        boolean flag = false;
        try {
            flag = new File(this.path).delete();
            if (flag) {
                this.context.getContentResolver().delete(this.uri, null, null);
            }
        } catch (Exception ex) {
            // the result of the file deletion is kept even if the media store update fails
        }
        this.handler.post(new FileDeletedTask(flag) {
            @Override
            public void run() {
                ActivityMainClosure28.this.dialog.cancel();
                if (!this.deleted) {
                    Toast.makeText(ActivityMainClosure28.this.activity.getApplicationContext(), ActivityMainClosure28.this.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ActivityMainClosure28.this.activity.getApplicationContext(), ActivityMainClosure28.this.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                    ActivityMainClosure28.this.activity.mainService.removeFromQueues(ActivityMainClosure28.this.songId);
                    ActivityMainClosure28.this.activity.mainService.loadLibrary();
                    ActivityMainClosure28.this.activity.refreshLists();
                }
            }
        });
    }
}
