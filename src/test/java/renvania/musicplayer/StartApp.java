/*
 * Turns each line of the song file into a Host.addSong call, starts the app through Host, waits,
 * then walks the view tree to print the tab labels, every row of the songs list, and the bottom
 * bar's song and artist.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

// The start command (see README): not a test. It fills the media store with the songs of the file named by
// -Dsongs (one song a line: title|artist|album|genre|track|seconds|path), starts the program from its launcher
// and prints what the main screen shows.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Without -Dsongs the media store stays empty and the app starts with no songs.
        String songs = System.getProperty("songs");
        if (songs != null) {
            List<String> lines = Files.readAllLines(Paths.get(songs));
            for (String line : lines) {
                // Skips blank lines and lines whose first character is #; a # after leading spaces
                // does not make a comment line.
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                // The limit -1 keeps trailing empty fields, so a line ending in | still yields
                // seven. A line with fewer than seven fields throws
                // ArrayIndexOutOfBoundsException.
                String[] f = line.split("\\|", -1);
                // Track and seconds are trimmed and parsed, and seconds become milliseconds (215
                // gives 215000). A field that is not a number throws NumberFormatException and
                // ends the run.
                host.addSong(f[0], f[1], f[2], f[3], Integer.parseInt(f[4].trim()), Long.parseLong(f[5].trim()) * 1000, f[6]);
            }
        }
        Activity main = host.start();
        // Waits 400 ms of wall time, then idle runs the work that is still queued.
        Thread.sleep(400);
        Host.idle();
        StringBuilder out = new StringBuilder("== " + main.getClass().getSimpleName() + " ==\nTabs:");
        for (TextView tab : texts(main.findViewById(R.id.tabs))) out.append(" [").append(tab.getText()).append("]");
        out.append("\nSongs tab:\n");
        ListView songsList = ((ActivityMain) main).songsList;
        ListAdapter adapter = songsList.getAdapter();
        // With no adapter set, no song rows are printed.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.append("  ");
            for (TextView t : texts(adapter.getView(i, null, songsList))) out.append(t.getText()).append(" | ");
            out.append('\n');
        }
        out.append("Bottom bar: ").append(((TextView) main.findViewById(R.id.song_name)).getText())
                .append(" / ").append(((TextView) main.findViewById(R.id.artist_name)).getText()).append('\n');
        System.out.println(out);
    }

    /**
     * Collects visible TextViews depth-first in child order. Visibility is checked only on each
     * TextView itself, so a visible one inside a hidden group is still collected, and buttons
     * count because they are TextViews.
     */
    static java.util.ArrayList<TextView> texts(View v) {
        java.util.ArrayList<TextView> found = new java.util.ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) found.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return found;
    }
}
