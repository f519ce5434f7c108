/*
 * Builds genre rows, from Playlist objects, for the multi-select genre screen, showing the name,
 * song and album counts, and a background that marks whether ActivityMultiSelectGenres has the
 * genre selected. Child views, including root and menu_button, are cached in a ViewHolder tag. Row
 * ids are playlist ids, and a null list gives zero rows.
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

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.ViewHolder;

/**
 * An adapter that shows a list of genres with multi select highlighting
 */
public class SelectableGenreAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<Playlist> genres;

    public SelectableGenreAdapter(Context context, ArrayList<Playlist> genres) {
        this.genres = genres;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return genres == null ? 0 : genres.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        // The row id is the playlist id, or -1 for an index outside the list.
        if (index >= 0 && index < genres.size())
            return genres.get(index).getPlaylistId();
        else
            return -1;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder row = null;
        // Inflation and view lookups happen only for a new row; recycled rows reuse the tagged
        // holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_genre, null);
            row = new ViewHolder();
            row.titleText = (TextView) convertView.findViewById(R.id.txt1);
            row.artistText = (TextView) convertView.findViewById(R.id.txt2);
            row.rowLayout = (LinearLayout) convertView.findViewById(R.id.root);
            row.menuButton = (ImageView) convertView.findViewById(R.id.menu_button);
            convertView.setTag(row);
        } else {
            row = (ViewHolder) convertView.getTag();
        }

        Playlist item = genres.get(index);
        // Any exception is swallowed, which skips the remaining steps, including the highlight.
        try {
            String details;
            // Only a count of exactly 1 is singular. For example, 1 song and 4 albums give
            // one_song, the bullet, then this_many_albums formatted with 4.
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
            // songId carries the playlist id and genre the name.
            row.songId = item.getPlaylistId();
            row.genre = item.getName();
            // The menu button is hidden on every bind.
            row.menuButton.setVisibility(View.GONE);
            // Selection is looked up by genre name; selected rows get multiSelectedColor and the
            // others multiUnselectedColor, and any other context leaves the background as it was.
            if (context instanceof ActivityMultiSelectGenres) {
                row.rowLayout.setBackgroundResource(((ActivityMultiSelectGenres) context).isGenreSelected(item.getName()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            }
        } catch (Exception ex) {
        }
        return convertView;
    }
}
