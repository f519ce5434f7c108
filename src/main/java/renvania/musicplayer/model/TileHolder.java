/*
 * Plain holder caching a tile's grid row, column, list position and image view.
 */
package renvania.musicplayer.model;

import android.widget.ImageView;

public class TileHolder {
    public int row, column, position;
    public ImageView image;
}
