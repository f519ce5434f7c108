/*
 * Binds playlists, held as SongGroup objects, to rows that show the playlist's name and song
 * count. Each row also shows album art and gives the text area a color computed from that art.
 * getView sets the text at once and starts an AlbumArtTask. The task decodes the image and
 * computes the color in run(), then posts an AlbumArtUpdater through the shared handler. The
 * updater applies both only while the row's ViewHolder still holds the same album id.
 */
package renvania.musicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.model.SongGroup;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.task.AlbumArtTask;
import renvania.musicplayer.task.AlbumArtUpdater;

public class PlaylistAdapter extends BaseAdapter {
	final Context context;
	LayoutInflater inflater;
	/**
	 * May be null; getCount then reports zero rows.
	 */
	ArrayList<SongGroup> playlists = null;
	Handler handler;

	public PlaylistAdapter(Context context, ArrayList<SongGroup> playlists) {
		this.playlists = playlists;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		if ( playlists == null )
			return 0;
		return playlists.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; getItemId returns the playlist's album id, or -1 outside the
		// list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		if ( position >= 0 && position < playlists.size() )
			return playlists.get(position).getAlbumId();
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// Child views are looked up only when a row is first inflated, then kept in the tag.
		if ( convertView == null ) {
			convertView = inflater.inflate(R.layout.list_item_playlist, null);

			viewHolder = new ViewHolder();
			viewHolder.titleText = (TextView) convertView.findViewById(R.id.txt1);
			viewHolder.artistText = (TextView) convertView.findViewById(R.id.txt2);
			viewHolder.detailLayout = (LinearLayout) convertView.findViewById(R.id.txt_container);
			viewHolder.artwork = (ImageView) convertView.findViewById(R.id.img1);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final SongGroup playlist = playlists.get(position);

		try {
			String numOfSong = "";

			// Example: a count of 1 uses one_song; a count of 0 or 12 fills this_many_songs with
			// that number, formatted for the default locale.
			if ( playlist.getSongCount() == 1 )
				numOfSong = context.getString(R.string.one_song);
			else
				numOfSong = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), playlist.getSongCount());

			viewHolder.titleText.setText(playlist.getPath());
			viewHolder.artistText.setText(numOfSong);

			// Kept in the holder so that the posted updater can tell whether this row still
			// belongs to the same album.
			viewHolder.albumId = playlist.getAlbumId();
			viewHolder.album = playlist.getPath();

		} catch ( Exception e ) { }

		// Load the album art and its background color on a worker thread; apply them only if the row still shows the same album
		try {
			handler = new Handler();
			AlbumArtTask task = new AlbumArtTask(context, playlist.getAlbumId(), "", viewHolder.artwork, viewHolder.detailLayout) {

				@Override
				public void run() {

					try {
						imageUri = ContentUris.withAppendedId(albumArtUri, albumId);
						stream = resolver.openInputStream(imageUri);
						// Null decode options mean a full-size decode with default settings.
						bitmap = BitmapFactory.decodeStream(stream, null, null);
						stream.close();
					} catch ( Exception e ) {
						bitmap = null;
					}

					// The color is computed off the UI thread before posting, so the updater only
					// has to apply it.
					size = computeVibrantColor(bitmap);

					PlaylistAdapter.this.handler.post(new AlbumArtUpdater(bitmap, albumId, albumName, size, imageView, container) {

						@Override
						public void run() {
							try {
								if ( albumId == viewHolder.albumId ) {
									if ( bitmap != null )
										imageView.setImageBitmap(bitmap);
									else
										imageView.setImageDrawable(PlaylistAdapter.this.context.getResources().getDrawable(R.drawable.albumart_2));

									// This sits inside the album check, so a stale load does not
									// recolor a row that now shows another playlist.
									container.setBackgroundColor(color);
								}
							} catch ( Exception e ) { }
						}
					});
				}
			};
			task.start();
		} catch ( Exception e ) { }

		return  convertView;
	}
}
