package renvania.musicplayer.task;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

public class ScanTask extends Thread {
    public Context context;
    public ArrayList<Uri> uris;
    public ArrayList<String> titles;
    public String path;
    public ArrayList<Long> songIds;

    public ScanTask(Context context, ArrayList<Long> songIds, ArrayList<Uri> uris, ArrayList<String> titles, String path) {
        this.path = path;
        this.context = context;
        this.titles = new ArrayList<String>();
        this.titles.addAll(titles);
        this.uris = new ArrayList<Uri>();
        this.uris.addAll(uris);
        this.songIds = new ArrayList<Long>();
        this.songIds.addAll(songIds);
    }

    @Override
    public void run() {
    }
}
