package renvania.musicplayer.task;

import java.util.ArrayList;

public class RemoveSongsTask implements Runnable {
    public int startIndex, count;
    public ArrayList<Long> songIds;

    public RemoveSongsTask(int startIndex, int count, ArrayList<Long> songIds) {
        this.startIndex = startIndex;
        this.count = count;
        this.songIds = new ArrayList<Long>();
        this.songIds.addAll(songIds);
    }

    @Override
    public void run() {
    }
}
