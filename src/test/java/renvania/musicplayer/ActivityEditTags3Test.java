/*
 * Drives the album "change cover" flow end to end under Robolectric. It copies an untagged MP3
 * resource into two files of one album and starts the main screen. It then opens ActivityEditTags3
 * from the intent the album menu starts, and feeds it a 5x3 red PNG as the picker result. After
 * confirming the write request, it reads each file with jaudiotagger to check that the artwork was
 * stored.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ActivityEditTags3Test {

    @Test
    public void changeCoverWritesTheImageIntoEveryFileOfTheAlbum() throws Exception {
        Host host = new Host();
        // Both files and the picked image live in the app's external files directory, so
        // Uri.fromFile can hand the image back as the picker's answer.
        File dir = Host.app().getExternalFilesDir(null);
        File[] files = {new File(dir, "one.mp3"), new File(dir, "two.mp3")};
        for (int i = 0; i < files.length; i++) {
            // Each file gets a fresh copy of the resource; REPLACE_EXISTING lets a rerun overwrite
            // files left in the directory.
            try (InputStream in = getClass().getResourceAsStream("/silence.mp3")) {
                Files.copy(in, files[i].toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            host.addSong("Song " + i, "Artist", "Album", "Rock", i + 1, 180000, files[i].getPath());
        }
        // No tag before the edit, so any artwork found at the end can only have come from the
        // editor.
        assertNull(AudioFileIO.read(files[0]).getTag());
        ActivityMain main = (ActivityMain) host.start();

        // album menu "change cover": the album's songs go into the queue and ActivityEditTags3 opens
        main.changeAlbumCover("Album", "Artist");
        // The editor is built from the exact intent the main screen started, so it sees the same
        // extras a real launch would.
        Activity editor = Robolectric.buildActivity(ActivityEditTags3.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        Host.idle();

        // the user picks a 5x3 red image in the system picker
        File image = new File(dir, "cover.png");
        BufferedImage red = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
        // Every pixel is set to pure red, so any single pixel checked later after decoding must
        // read back as red.
        for (int x = 0; x < 5; x++) for (int y = 0; y < 3; y++) red.setRGB(x, y, 0xFF0000);
        ImageIO.write(red, "png", image);
        editor.findViewById(R.id.choose_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The result is delivered to the request the editor itself started, reusing its intent.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // hasNewArt is polled because the picked image is loaded off the main thread.
        waitFor(() -> ((ActivityEditTags3) editor).hasNewArt);

        // OK, then the user allows the write request as a phone does
        editor.findViewById(R.id.ok).performClick();
        Host.confirmLastRequest(editor);
        // The editor finishes only after the write completes, so waiting on isFinishing also waits
        // for the files to be written.
        waitFor(editor::isFinishing);

        assertEquals(editor.getString(R.string.edited_tags_successfully), ShadowToast.getTextOfLatestToast());
        for (File file : files) {
            // Reading both files proves the cover was written to every song of the album, not only
            // the first.
            Tag tag = AudioFileIO.read(file).getTag();
            BufferedImage art = ImageIO.read(new ByteArrayInputStream(tag.getFirstArtwork().getBinaryData()));
            assertEquals(5, art.getWidth());
            assertEquals(3, art.getHeight());
            // getRGB returns ARGB with a full alpha byte, so the mask keeps only RGB. (2, 1) is
            // the centre pixel of the 5x3 image.
            assertEquals(0xFF0000, art.getRGB(2, 1) & 0xFFFFFF);
        }
    }

    // runs the main looper until the background work of the screen has answered
    static void waitFor(BooleanSupplier done) throws Exception {
        // At most 100 rounds, each sleeping 50 ms of real time and advancing the main looper 100
        // ms. That gives background threads about 5 s and the looper 10 s before the final assert
        // fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }
}
