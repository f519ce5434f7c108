/*
 * Runnable that holds counts of deleted and failed items plus its own copy of the affected song
 * ids.
 */
package renvania.musicplayer.task;

import java.util.ArrayList;

public class RemoveSongsTask implements Runnable {
    public int deletedCount, failedCount;
    public ArrayList<Long> songIds;

    public RemoveSongsTask(int deletedCount, int failedCount, ArrayList<Long> songIds) {
        this.deletedCount = deletedCount;
        this.failedCount = failedCount;
        // Copied so that later changes to the caller's id list do not reach this task.
        this.songIds = new ArrayList<Long>();
        this.songIds.addAll(songIds);
    }

    @Override
    public void run() {
    }
}
