/*
 * Runnable that wraps one bitmap, given at construction, so it can be handed to code that runs it.
 */
package renvania.musicplayer.task;

import android.graphics.Bitmap;

public class BitmapTask implements Runnable {
    public Bitmap bitmap;

    public BitmapTask(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
    }
}
