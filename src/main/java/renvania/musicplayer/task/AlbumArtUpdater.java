/*
 * A Runnable that carries a cover bitmap, an album id and name, a colour, an image view and a
 * container as public fields, each set by the constructor.
 */
package renvania.musicplayer.task;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AlbumArtUpdater implements Runnable {
    public Bitmap bitmap;
    public long albumId;
    public String albumName;
    public int color;
    public ImageView imageView;
    public LinearLayout container;

    public AlbumArtUpdater(Bitmap bitmap, long albumId, String albumName, int color, ImageView imageView, LinearLayout container) {
        this.bitmap = bitmap;
        this.albumId = albumId;
        this.albumName = albumName;
        this.color = color;
        this.imageView = imageView;
        this.container = container;
    }

    @Override
    public void run() {
    }
}
