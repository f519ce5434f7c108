/*
 * Shows each folder's name, path and song count in a row, reusing child views through a ViewHolder
 * held as the row's tag. Row ids come from the folder id, with -1 for positions outside the list,
 * and a null list yields no rows.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.ViewHolder;

/**
 * An adapter that shows a list of folder details.
 */
public class FolderAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<Folder> folders;

    public FolderAdapter(Context context, ArrayList<Folder> folders) {
        this.folders = folders;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return folders == null ? 0 : folders.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        if (index >= 0 && index < folders.size())
            return folders.get(index).getFolderId();
        else
            return -1;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder row = null;
        // The three text views are looked up once per inflated row; recycled rows skip the
        // lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_folder, null);
            row = new ViewHolder();
            row.titleText = (TextView) convertView.findViewById(R.id.txt1);
            row.artistText = (TextView) convertView.findViewById(R.id.txt2);
            row.durationText = (TextView) convertView.findViewById(R.id.txt4);
            convertView.setTag(row);
        } else {
            row = (ViewHolder) convertView.getTag();
        }


        Folder item = folders.get(index);
        // Exceptions here are swallowed, so if binding stops part way the row is still returned.
        try {
            String details;
            // A count of 1 uses one_song; any other count, zero included, formats this_many_songs
            // with the number, for example 7.
            if (item.getSongCount() == 1) {
                details = context.getString(R.string.one_song);
            } else {
                details = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), item.getSongCount());
            }
            row.titleText.setText(item.getName());
            // The second line shows the folder path, and the txt4 view holds the song count text.
            row.artistText.setText(item.getPath());
            row.durationText.setText(details);
            row.path = item.getPath();
        } catch (Exception ex) {
        }
        return convertView;
    }
}
