package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.musicplayer.model.ViewHolder;

/**
 * An adapter shown when the list is empty.
 */
public class EmptyListAdapter extends BaseAdapter {
    // The context from which this adapter has been created
    Context context;
    // For layout inflation
    LayoutInflater inflater;
    // The items that decide the row count
    ArrayList<String> items;

    public EmptyListAdapter(Context context, ArrayList<String> items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // Only the size of items matters. Their contents are never shown.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        // The id is just the position, since the rows carry no data.
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder row = null;
        if (convertView == null) {
            // The height is fixed only at inflation. A recycled row keeps the parent height
            // measured then, and gets 0 if the parent was not laid out yet.
            convertView = inflater.inflate(R.layout.list_item_empty, null);
            // Set the height of the list item equal to the height of the parent.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (parent.getHeight() / 1)));
            row = new ViewHolder();
            row.titleText = (TextView) convertView.findViewById(R.id.txt1);
            row.rowLayout = (LinearLayout) convertView.findViewById(R.id.root);
            convertView.setTag(row);
        } else {
            row = (ViewHolder) convertView.getTag();
        }
        // The message depends on the hosting activity. Search shows a no-match text, every other
        // host shows the empty-list text.
        String message = context instanceof ActivitySearch ? context.getString(R.string.no_match_found) : context.getString(R.string.this_list_is_empty);
        row.titleText.setText(message);
        return convertView;
    }

    @Override
    public boolean isEnabled(int index) {
        // Placeholder rows cannot be clicked or selected.
        return false;
    }
}
