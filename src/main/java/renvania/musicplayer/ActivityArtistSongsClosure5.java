package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;

import renvania.musicplayer.task.FileDeleteTask;

class ActivityArtistSongsClosure5 extends FileDeleteTask {
    final AlertDialog dialog;
    final Handler handler;
    final long songId;
    final ActivityArtistSongs songs;

    ActivityArtistSongsClosure5(ActivityArtistSongs activityArtistSongs, Context context, Uri uri, String str, String str2, Handler handler, AlertDialog alertDialog, long j) {
        super(context, uri, str, str2);
        this.songs = activityArtistSongs;
        this.handler = handler;
        this.dialog = alertDialog;
        this.songId = j;
    }

    @Override
    public void run() {
        boolean z = false;
        try {
            File file = new File(this.path);
            z = file.delete();
            if (z) {
                this.context.getContentResolver().delete(this.uri, null, null);
            }
        } catch (Exception e) {
        }
        this.handler.post(new ActivityArtistSongsClosure5Result(this, z));
    }
}
