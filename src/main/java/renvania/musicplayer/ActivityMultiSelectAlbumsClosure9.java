package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.FilesDeleteTask;
import renvania.musicplayer.task.RemoveSongsTask;

class ActivityMultiSelectAlbumsClosure9 extends FilesDeleteTask {
    final ActivityMultiSelectAlbums activity;
    final AlertDialog dialog;
    final Handler handler;
    final ArrayList songs;

    ActivityMultiSelectAlbumsClosure9(ActivityMultiSelectAlbums activityMultiSelectAlbums, Context context, ArrayList artistTitles, ArrayList arrayList, ArrayList genreAlbumIds, String artistName, ArrayList songs, Handler handler, AlertDialog alertDialog) {
        super(context, artistTitles, arrayList, genreAlbumIds, artistName);
        this.activity = activityMultiSelectAlbums;
        this.songs = songs;
        this.handler = handler;
        this.dialog = alertDialog;
    }

    @Override
    public void run() {
        ArrayList arrayList = new ArrayList();
        int deleted = 0;
        int failed = 0;

        for (int i = 0; i < this.songs.size(); i++) {
            try {
                if (new File(this.paths.get(i)).delete()) {
                    deleted++;
                    this.context.getContentResolver().delete(this.uris.get(i), null, null);
                    arrayList.add((Long) this.songIds.get(i));
                } else {
                    failed++;
                }
            } catch (Exception ex) {
                failed++;
            }
        }

        this.handler.post(new RemoveSongsTask(deleted, failed, arrayList) {
            @Override
            public void run() {
                ActivityMultiSelectAlbumsClosure9.this.dialog.cancel();
                ActivityMultiSelectAlbums activity = ActivityMultiSelectAlbumsClosure9.this.activity;
                if (this.deletedCount == 0) {
                    Toast.makeText(activity.getApplicationContext(),
                            activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    Toast.makeText(activity.getApplicationContext(),
                            this.failedCount != 0 ? String.format(Locale.getDefault(),
                                    activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), Integer.valueOf(this.failedCount))
                                    : activity.getString(R.string.deleted_successfully),
                            Toast.LENGTH_SHORT).show();
                    activity.service.removeFromQueue(this.songIds);
                    activity.service.loadLibrary();
                    activity.returnToMain();
                }
            }
        });
    }
}
