package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import renvania.musicplayer.task.FilesDeleteTask;

class ActivityArtistSongsClosure13 extends FilesDeleteTask {
    final AlertDialog dialog;
    final ArrayList files;
    final Handler handler;
    final ActivityArtistSongs songs;

    ActivityArtistSongsClosure13(ActivityArtistSongs activityArtistSongs, Context context, ArrayList arrayList, ArrayList arrayList2, ArrayList arrayList3, String str, ArrayList arrayList4, Handler handler, AlertDialog alertDialog) {
        super(context, arrayList, arrayList2, arrayList3, str);
        this.songs = activityArtistSongs;
        this.files = arrayList4;
        this.handler = handler;
        this.dialog = alertDialog;
    }

    @Override
    public void run() {
        ArrayList<Long> arrayList = new ArrayList();
        int i = 0;
        int i2 = 0;
        for (int i3 = 0; i3 < this.files.size(); i3++) {
            try {
                File file = new File(this.paths.get(i3));
                if (file.delete()) {
                    i2++;
                    this.context.getContentResolver().delete(this.uris.get(i3), null, null);
                    arrayList.add((Long) this.songIds.get(i3));
                    continue;
                }
            } catch (Exception e) {
            }
            i++;
        }
        this.handler.post(new ActivityArtistSongsClosure13Result(this, i2, i, arrayList));
    }
}
