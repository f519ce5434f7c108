/*
 * Plain holder for one list row: its cached views plus the song's ids, title, artist, album, path
 * and genre.
 */
package renvania.musicplayer.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {
    public TextView titleText, artistText, durationText, countText;
    public ImageView artwork, menuButton;
    public LinearLayout rowLayout, detailLayout, actionLayout;
    public String title, artist, album, path, genre;
    public long songId, albumId;
}
