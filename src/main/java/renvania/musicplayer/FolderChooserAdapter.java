/*
 * Lists folders as rows with a value line, a label line and a checkbox for the
 * ActivityChooseFolders screen. On every bind the checkbox state is read from that activity, keyed
 * by the item's label, which is also stored as the holder's path.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.musicplayer.model.SelectableItem;
import renvania.musicplayer.model.ViewHolder;

/**
 * An adapter that shows a list of folders.
 */
public class FolderChooserAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<SelectableItem> folders;

    public FolderChooserAdapter(Context context, ArrayList<SelectableItem> folders) {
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
        // Row ids here are plain positions, with -1 outside the list.
        if (index >= 0 && index < folders.size())
            return index;
        else
            return -1;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder row = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_choose_folder, null);
            row = new ViewHolder();
            row.titleText = (TextView) convertView.findViewById(R.id.txt1);
            row.artistText = (TextView) convertView.findViewById(R.id.txt2);
            convertView.setTag(row);
        } else {
            row = (ViewHolder) convertView.getTag();
        }

        SelectableItem item = folders.get(index);
        // If the context is not ActivityChooseFolders, the cast throws and the exception is
        // swallowed, so the checkbox keeps its previous state.
        try {
            row.titleText.setText(item.getValue());
            row.artistText.setText(item.getLabel());
            row.path = item.getLabel();
            // The checkbox is looked up again on each bind rather than cached in the holder.
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkbox);
            // The check state is the inverse of the activity's flag for this folder
            cb.setChecked(!((ActivityChooseFolders) context).isFolderChecked(item.getLabel()));
        } catch (Exception ex) {
        }
        return convertView;
    }
}
