/*
 * Binds the playing queue's songs to rows of a multi-select list. Each row shows title and artist,
 * a color for the current song, a background showing whether the song is selected, and album art.
 * Text and colors come from the hosting activity, which is one of two queue activities. The art is
 * loaded by an AlbumArtTask started from getView, which posts an AlbumArtUpdater through the
 * shared handler. The updater applies the image only if the row's ViewHolder still holds the same
 * album id.
 */
package renvania.musicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.task.AlbumArtTask;
import renvania.musicplayer.task.AlbumArtUpdater;

public class MultiSelectPlayingSongAdapter extends BaseAdapter {
	final Context context;
	LayoutInflater inflater;
	/**
	 * May be null; getCount then reports zero rows.
	 */
	ArrayList<Song> songs = null;
	/**
	 * Replaced on each getView call; it attaches to the Looper of the thread running getView, so
	 * updaters run on that thread.
	 */
	Handler handler;

	public MultiSelectPlayingSongAdapter(Context context, ArrayList<Song> songs) {
		this.songs = songs;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		if ( songs == null )
			return 0;
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; getItemId gives the song id, or -1 outside the list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		if ( position >= 0 && position < songs.size() )
			return songs.get(position).getId();
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if ( convertView == null ) {
			convertView = inflater.inflate(R.layout.list_item_playing_song_multi, null);
			// With a null parent the root layout parameters are lost, so full width and content
			// height are set here.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

			viewHolder = new ViewHolder();
			viewHolder.titleText = (TextView) convertView.findViewById(R.id.txt1);
			viewHolder.artistText = (TextView) convertView.findViewById(R.id.txt2);
			viewHolder.durationText = (TextView) convertView.findViewById(R.id.txt4);
			viewHolder.artwork = (ImageView) convertView.findViewById(R.id.circle_img1);
			// The row's root layout, kept so that the selection background can be repainted on
			// each bind.
			viewHolder.rowLayout = (LinearLayout) convertView.findViewById(R.id.root);


			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final Song song = songs.get(position);

		try {
			viewHolder.titleText.setText(song.getTitle());
			viewHolder.artistText.setText(song.getArtist());
			viewHolder.songId = song.getId();
			// Recorded so that a late image load can tell whether this row still shows the same
			// album.
			viewHolder.albumId = song.getAlbumId();

			// Current-song colors: the playing colors when the activity reports this id as
			// current, and the regular colors otherwise.
			if ( context instanceof ActivityMultiSelectPlayingQueue ) {
				viewHolder.titleText.setTextColor(((ActivityMultiSelectPlayingQueue)context).isCurrentSong(song.getId())?context.getResources().getColor(R.color.playingSongColor1):context.getResources().getColor(R.color.songColor1));
				viewHolder.artistText.setTextColor(((ActivityMultiSelectPlayingQueue)context).isCurrentSong(song.getId())?context.getResources().getColor(R.color.playingSongColor2):context.getResources().getColor(R.color.songColor3));
			} else if ( context instanceof ActivityMultiSelectPlayingQueue2 ) {
				viewHolder.titleText.setTextColor(((ActivityMultiSelectPlayingQueue2)context).isCurrentSong(song.getId())?context.getResources().getColor(R.color.playingSongColor1):context.getResources().getColor(R.color.songColor1));
				viewHolder.artistText.setTextColor(((ActivityMultiSelectPlayingQueue2)context).isCurrentSong(song.getId())?context.getResources().getColor(R.color.playingSongColor2):context.getResources().getColor(R.color.songColor3));
			}

			// The selection background is set on every bind, so a recycled row does not keep the
			// previous song's selected state. Ids the activity reports as selected get
			// multiSelectedColor, and others get multiUnselectedColor.
			if ( context instanceof ActivityMultiSelectPlayingQueue )
				viewHolder.rowLayout.setBackgroundResource(((ActivityMultiSelectPlayingQueue)context).isSelected(song.getId())?R.color.multiSelectedColor:R.color.multiUnselectedColor);
			else if ( context instanceof ActivityMultiSelectPlayingQueue2 )
				viewHolder.rowLayout.setBackgroundResource(((ActivityMultiSelectPlayingQueue2)context).isSelected(song.getId())?R.color.multiSelectedColor:R.color.multiUnselectedColor);

		} catch ( Exception e ) { }

		// Load the album art on a worker thread; apply it only if the row still shows the same album
		try {
			handler = new Handler();
			AlbumArtTask task = new AlbumArtTask(context, song.getAlbumId(), "", viewHolder.artwork, null) {

				@Override
				public void run() {
					try {
						// Decoding happens in run(); any failure sets bitmap to null so the
						// updater falls back to the default artwork.
						imageUri = ContentUris.withAppendedId(albumArtUri, albumId);
						stream = resolver.openInputStream(imageUri);
						bitmap = BitmapFactory.decodeStream(stream, null, options);
						stream.close();
					} catch ( Exception e ) {
						bitmap = null;
					}

					MultiSelectPlayingSongAdapter.this.handler.post(new AlbumArtUpdater(bitmap, albumId, albumName, 0, imageView, null) {

						@Override
						public void run() {
							try {
								// Example: a row bound to album 3 is rebound to album 8 before
								// loading finishes. The stored id is 8, so the late image for
								// album 3 is ignored.
								if ( albumId == viewHolder.albumId ) {
									if ( bitmap != null )
										imageView.setImageBitmap(bitmap);
									else
										imageView.setImageDrawable(MultiSelectPlayingSongAdapter.this.context.getResources().getDrawable(R.drawable.albumart_1));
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
