/*
 * Shows the result of deleting one song from the artist screen. The waiting dialog is closed and a
 * toast reports the outcome. On success the song is removed from every queue, the library reloads
 * and the artist's song list is reloaded.
 */
package renvania.musicplayer;

import android.widget.Toast;

import renvania.musicplayer.task.FileDeletedTask;

class ActivityArtistSongsDeleteSongResult extends FileDeletedTask {
    final ActivityArtistSongsDeleteSongTask task;

    ActivityArtistSongsDeleteSongResult(ActivityArtistSongsDeleteSongTask deleteTask, boolean deleted) {
        super(deleted);
        this.task = deleteTask;
    }

    @Override
    public void run() {
        this.task.dialog.cancel();
        // The success branch returns early, so falling through to the last toast means the file
        // could not be deleted.
        if (this.deleted) {
            Toast.makeText(this.task.activity.getApplicationContext(), this.task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            this.task.activity.service.removeFromQueues(this.task.songId);
            this.task.activity.service.loadLibrary();
            this.task.activity.reloadSongs();
            return;
        }
        Toast.makeText(this.task.activity.getApplicationContext(), this.task.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
    }
}
