/*
 * Carries an album id, album name and target views, along with a content resolver and decode
 * options, for loading album art on its own thread. computeVibrantColor derives an accent color
 * from a bitmap. It averages every pixel, rescales the averages to a fixed total, pushes each
 * channel away from mid-gray and clamps each to 0..255.
 */
package renvania.musicplayer.task;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

public class AlbumArtTask extends Thread {
    public BitmapFactory.Options options;
    public Uri albumArtUri, imageUri;
    public InputStream stream;
    public Bitmap bitmap;
    public Context context;
    public ContentResolver resolver;
    public String albumName;
    public long albumId;
    public int size;
    public ImageView imageView;
    public LinearLayout container;

    public AlbumArtTask(Context context, long albumId, String albumName, ImageView imageView, LinearLayout container) {
        this.context = context;
        this.albumId = albumId;
        this.albumName = albumName;
        this.imageView = imageView;
        this.container = container;
        // Base content URI for album art in external media storage.
        albumArtUri = Uri.parse("content://media/external/audio/albumart");
        resolver = this.context.getContentResolver();
        options = new BitmapFactory.Options();
        // A sample size of 1 decodes the image at full resolution.
        options.inSampleSize = 1;
    }

    // Average color of the bitmap, normalized and contrast-boosted; gray if it cannot be computed.
    public int computeVibrantColor(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The totals are long because 255 times the pixel count passes the int range above
            // roughly 8.4 million pixels.
            long redTotal = 0;
            long greenTotal = 0;
            long blueTotal = 0;

            for (int i = 0; i < pixels.length; i++) {
                redTotal += Color.red(pixels[i]);
                greenTotal += Color.green(pixels[i]);
                blueTotal += Color.blue(pixels[i]);
            }

            // A bitmap with zero pixels makes this division throw ArithmeticException, so the gray
            // fallback is returned. A null bitmap throws earlier and ends the same way.
            int redAverage = (int) (redTotal / pixels.length);
            int greenAverage = (int) (greenTotal / pixels.length);
            int blueAverage = (int) (blueTotal / pixels.length);
            // A zero sum, as from an all-black image, makes the divisions below throw, which also
            // yields the gray fallback.
            int sum = (redAverage + greenAverage + blueAverage);
            // Rescales the channels so they sum to about 270. For example, averages (100, 50, 30)
            // sum to 180 and become (150, 75, 45).
            redAverage = (redAverage * 270) / sum;
            greenAverage = (greenAverage * 270) / sum;
            blueAverage = (blueAverage * 270) / sum;
            int saturation = 150;
            // Stretches each channel 1.5 times away from 128, with integer division truncating
            // toward zero. For example, (150, 75, 45) becomes (161, 49, 4).
            redAverage = (((redAverage - 128) * saturation) / 100) + 128;
            greenAverage = (((greenAverage - 128) * saturation) / 100) + 128;
            blueAverage = (((blueAverage - 128) * saturation) / 100) + 128;

            // Stretching can leave the 0..255 range, so each channel is clamped. For example, 270
            // becomes 341 and 0 becomes -64 before clamping.
            if (redAverage > 255) {
                redAverage = 255;
            } else if (redAverage < 0) {
                redAverage = 0;
            }

            if (greenAverage > 255) {
                greenAverage = 255;
            } else if (greenAverage < 0) {
                greenAverage = 0;
            }

            if (blueAverage > 255) {
                blueAverage = 255;
            } else if (blueAverage < 0) {
                blueAverage = 0;
            }

            return Color.argb(0xFF, redAverage, greenAverage, blueAverage);
        } catch (Exception e) {
            return Color.argb(0xFF, 0x60, 0x60, 0x60);
        }
    }

    @Override
    public void run() {
    }
}
