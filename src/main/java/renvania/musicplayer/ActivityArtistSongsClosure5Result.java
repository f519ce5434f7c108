package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.task.FileDeletedTask;

class ActivityArtistSongsClosure5Result extends FileDeletedTask {
    final ActivityArtistSongsClosure5 outer;

    ActivityArtistSongsClosure5Result(ActivityArtistSongsClosure5 activityArtistSongsClosure5, boolean z) {
        super(z);
        this.outer = activityArtistSongsClosure5;
    }

    @Override
    public void run() {
        this.outer.dialog.cancel();
        if (this.deleted) {
            Toast.makeText(this.outer.songs.getApplicationContext(), this.outer.songs.getString(R.string.deleted_successfully), 0).show();
            this.outer.songs.service.removeFromQueues(this.outer.songId);
            this.outer.songs.service.loadLibrary();
            this.outer.songs.reloadSongs();
            return;
        }
        Toast.makeText(this.outer.songs.getApplicationContext(), this.outer.songs.getString(R.string.delete_failed_permission_denied), 0).show();
    }
}
