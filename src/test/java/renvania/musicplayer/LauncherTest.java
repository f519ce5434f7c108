package renvania.musicplayer;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherListsTheMediaStoreSongsByTitle() throws Exception {
        Host host = new Host();
        host.addSong("Zebra Walk", "Ann", "One", "Pop", 1, 200000, "/music/a/zebra.mp3");
        host.addSong("Apple Tree", "Bob", "Two", "Rock", 1, 180000, "/music/b/apple.mp3");
        ActivityMain main = (ActivityMain) host.start();

        ListAdapter songs = main.songsList.getAdapter();
        assertEquals(2, songs.getCount());
        assertEquals("Apple Tree", ((TextView) songs.getView(0, null, main.songsList).findViewById(R.id.txt1)).getText().toString());
        assertEquals("Zebra Walk", ((TextView) songs.getView(1, null, main.songsList).findViewById(R.id.txt1)).getText().toString());
    }
}
