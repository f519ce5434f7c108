/*
 * Shows themes as image tiles: each row's ImageView is set from the theme's image resource, and
 * the tile's holder records the theme's position, image resource and column.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import renvania.musicplayer.model.Theme;
import renvania.musicplayer.model.TileHolder;

public class ThemeListAdapter extends BaseAdapter {
	final Context context;
	LayoutInflater inflater;
	/**
	 * May be null; getCount then reports zero rows.
	 */
	ArrayList<Theme> themes = null;

	public ThemeListAdapter(Context context, ArrayList<Theme> themes) {
		this.themes = themes;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		if ( themes == null )
			return 0;
		return themes.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; getItemId returns the theme's column, or -1 outside the list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		if ( position >= 0 && position < themes.size() )
			return themes.get(position).getColumn();
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TileHolder tileHolder;

		// The ImageView is looked up once per inflated row and then reused from the tag.
		if ( convertView == null ) {
			convertView = inflater.inflate(R.layout.list_item_my_theme, null);

			tileHolder = new TileHolder();
			tileHolder.image = (ImageView) convertView.findViewById(R.id.img1);

			convertView.setTag(tileHolder);
		} else {
			tileHolder = (TileHolder) convertView.getTag();
		}

		final Theme theme = themes.get(position);
		try {
			tileHolder.position = theme.getPosition();
			tileHolder.row = theme.getImageRes();
			tileHolder.column = theme.getColumn();

			// If this throws, the exception is swallowed and a recycled tile keeps the image it
			// showed before.
			tileHolder.image.setImageResource(theme.getImageRes());
		} catch ( Exception e ) { }

		return  convertView;
	}
}
