package renvania.musicplayer;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.RemoveSongsTask;

class ActivityArtistSongsClosure20Result extends RemoveSongsTask {
    final ActivityArtistSongsClosure20 outer;

    ActivityArtistSongsClosure20Result(ActivityArtistSongsClosure20 activityArtistSongsClosure20, int i, int i2, ArrayList arrayList) {
        super(i, i2, arrayList);
        this.outer = activityArtistSongsClosure20;
    }

    @Override
    public void run() {
        this.outer.dialog.cancel();
        if (this.deletedCount == 0) {
            Toast.makeText(this.outer.songs.getApplicationContext(), this.outer.songs.getString(R.string.delete_failed_permission_denied), 0).show();
        } else {
            if (this.failedCount != 0) {
                Toast.makeText(this.outer.songs.getApplicationContext(), String.format(Locale.getDefault(), this.outer.songs.getString(R.string.delete_failed_for_this_many_files_permission_denied), new Object[]{Integer.valueOf(this.failedCount)}), 0).show();
            } else {
                Toast.makeText(this.outer.songs.getApplicationContext(), this.outer.songs.getString(R.string.deleted_successfully), 0).show();
            }
            this.outer.songs.service.removeFromQueue(this.songIds);
            this.outer.songs.service.loadLibrary();
            this.outer.songs.finish();
        }
    }
}
