/*
 * Fills artist rows with the artist's name and a summary line of song and album counts, reusing
 * child views through a ViewHolder kept in the row's tag. getItemId maps positions to artist ids,
 * and getCount treats a null list as empty.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.ViewHolder;

/**
 * Artists details list view adapter.
 */
public class ArtistAdapter extends BaseAdapter {
    Context context;
    Random random;
    LayoutInflater inflater;
    ArrayList<Artist> items;

    public ArtistAdapter(Context context, ArrayList<Artist> items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.random = new Random();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        // The row id is the artist id, or -1 for a position outside the list.
        if (index >= 0 && index < items.size())
            return items.get(index).getArtistId();
        else
            return -1;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder row = null;
        // list_item_artist is inflated and its views cached only when there is no row to recycle.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_artist, null);
            row = new ViewHolder();
            row.titleText = (TextView) convertView.findViewById(R.id.txt1);
            row.artistText = (TextView) convertView.findViewById(R.id.txt2);
            row.detailLayout = (LinearLayout) convertView.findViewById(R.id.txt_container);
            row.artwork = (ImageView) convertView.findViewById(R.id.img1);
            convertView.setTag(row);
        } else {
            row = (ViewHolder) convertView.getTag();
        }

        Artist item = items.get(index);
        // Any exception while binding is swallowed, so the remaining steps are skipped and the row
        // is still returned.
        try {
            String details;
            // Only a count of exactly 1 takes the singular string; 0 and larger counts are
            // formatted. For example, 12 songs and 1 album give this_many_songs formatted with 12,
            // the bullet separator, then one_album.
            if (item.getSongCount() == 1) {
                details = context.getString(R.string.one_song);
            } else {
                details = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), item.getSongCount());
            }
            details += " \u2022 ";
            if (item.getAlbumCount() == 1) {
                details += context.getString(R.string.one_album);
            } else {
                details += String.format(Locale.getDefault(), context.getString(R.string.this_many_albums), item.getAlbumCount());
            }
            row.titleText.setText(item.getName());
            row.artistText.setText(details);
            row.artist = item.getName();
            // In this adapter the holder's albumId field carries the artist id.
            row.albumId = item.getArtistId();
        } catch (Exception ex) {
        }
        return convertView;
    }
}
