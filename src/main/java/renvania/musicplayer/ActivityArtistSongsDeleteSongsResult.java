/*
 * Reports the outcome of deleting several selected songs on the artist screen. It closes the
 * dialog and shows one toast. If anything was deleted, it removes those songs from the service
 * queue and reloads the library. Unlike the delete-all result, it keeps the screen open and
 * reloads its song list.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.RemoveSongsTask;

class ActivityArtistSongsDeleteSongsResult extends RemoveSongsTask {
    final ActivityArtistSongsDeleteSongsTask task;

    ActivityArtistSongsDeleteSongsResult(ActivityArtistSongsDeleteSongsTask deleteTask, int deletedCount, int failedCount, ArrayList deletedIds) {
        super(deletedCount, failedCount, deletedIds);
        this.task = deleteTask;
    }

    @Override
    public void run() {
        this.task.dialog.cancel();
        // With no file deleted, the permission toast is the only effect.
        if (this.deletedCount == 0) {
            Toast.makeText(this.task.activity.getApplicationContext(), this.task.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
        } else {
            // Partial failure formats failedCount into the message; for example, 1 failure out of
            // 3 selected reports 1. A full success uses the plain text.
            if (this.failedCount != 0) {
                Toast.makeText(this.task.activity.getApplicationContext(), String.format(Locale.getDefault(), this.task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), this.failedCount), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this.task.activity.getApplicationContext(), this.task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            this.task.activity.service.removeFromQueue(this.songIds);
            this.task.activity.service.loadLibrary();
            // The screen stays open, so its list is reloaded to drop the removed songs.
            this.task.activity.reloadSongs();
        }
    }
}
