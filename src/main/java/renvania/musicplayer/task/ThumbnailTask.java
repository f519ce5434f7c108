/*
 * Runnable carrying a bitmap and a flag named applied, both fixed at construction.
 */
package renvania.musicplayer.task;

import android.graphics.Bitmap;

public class ThumbnailTask implements Runnable {
    public boolean applied;
    public Bitmap bitmap;

    public ThumbnailTask(boolean applied, Bitmap bitmap) {
        this.applied = applied;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
    }
}
