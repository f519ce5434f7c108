/*
 * Binds a list of Song objects to list_item_song rows for the multi-select screens. Each row shows
 * the title and artist and hides the menu button. The text colour depends on whether the hosting
 * activity reports the song as playing, and the row background on whether it reports it as
 * selected. Rows are recycled through a ViewHolder kept in the view's tag. Each getView starts an
 * AlbumArtTask whose bitmap is posted back through a Handler and applied only if the recycled row
 * still holds that album id.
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

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.task.AlbumArtTask;
import renvania.musicplayer.task.AlbumArtUpdater;

public class MultiSelectSongAdapter extends BaseAdapter
{
	/**
	 * The hosting activity; getView casts it to the concrete multi-select activity to ask about
	 * the playing and selected songs, so highlighting works only for those types.
	 */
	Context context;
	LayoutInflater inflater;
	/**
	 * Kept by reference as passed in, so later changes to the caller's list show up on the next
	 * redraw; a null list counts as empty in getCount.
	 */
	ArrayList<Song> songs;
	/**
	 * Replaced with a new Handler on every getView call; the art task reads this field only when
	 * it posts, so it uses whichever handler is current then, each created on the thread running
	 * getView.
	 */
	Handler handler;

	public MultiSelectSongAdapter(Context context, ArrayList<Song> songs)
	{
		this.songs = songs;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	public int getCount()
	{
		if(songs == null) return 0;
		return songs.size();
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		// Song ids serve as row ids; a position outside 0..size-1 gives -1, e.g. position 5 in a
		// 5-song list returns -1.
		if(position >= 0 && position < songs.size()) return songs.get(position).getId();
		return-1;
	}

		public View getView(final int position, View convertView, final ViewGroup parent)
	{
		ViewHolder viewHolder;
		// A row is inflated only when there is no view to recycle; its child views are looked up
		// once and cached in the holder stored as the tag, which the else branch reads back.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_song, null);
			viewHolder = new ViewHolder();

   			viewHolder.titleText = (TextView)convertView.findViewById(R.id.txt1);
			viewHolder.artistText = (TextView)convertView.findViewById(R.id.txt2);
			viewHolder.durationText = (TextView)convertView.findViewById(R.id.txt4);
			viewHolder.countText = (TextView)convertView.findViewById(R.id.txt5);
			viewHolder.artwork = (ImageView)convertView.findViewById(R.id.circle_img1);
		viewHolder.rowLayout = (LinearLayout)convertView.findViewById(R.id.root);
			viewHolder.menuButton = (ImageView)convertView.findViewById(R.id.menu_button);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}

		final ViewHolder vh = viewHolder;
		// Unlike getItemId, no range check is made here; the position is taken to lie in
		// 0..getCount()-1.
		final Song song = songs.get(position);

		try
		{
			vh.titleText.setText(song.getTitle());
			vh.artistText.setText(song.getArtist());
			// The ids are stored on the holder so the art callback can later tell whether this row
			// has been rebound to another album.
			vh.songId = song.getId();
			vh.albumId = song.getAlbumId();

			//hide menu button:
			vh.menuButton.setVisibility(View.GONE);

		}
		catch(Exception e)
		{

		}

		//highlight current song, and set selection background color:
		try
		{
			// Each branch asks its concrete host two things: isCurrentSong chooses
			// playingSongColor1/2 over songColor1/songColor3 for title and artist, and the
			// selection check chooses multiSelectedColor or multiUnselectedColor for the row
			// background; isCurrentSong is called once per text view.
			if(context instanceof ActivityMultiSelectArtistSongs)
			{
				vh.titleText.setTextColor((((ActivityMultiSelectArtistSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityMultiSelectArtistSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
				vh.rowLayout.setBackgroundResource((((ActivityMultiSelectArtistSongs)context).isSelected(song.getId())) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
			}
			else if(context instanceof ActivityMultiSelectAlbumSongs)
			{
				vh.titleText.setTextColor((((ActivityMultiSelectAlbumSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityMultiSelectAlbumSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
				vh.rowLayout.setBackgroundResource((((ActivityMultiSelectAlbumSongs)context).isSelected(song.getId())) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
			}
			else if(context instanceof ActivityMultiSelectGenreSongs)
			{
				vh.titleText.setTextColor((((ActivityMultiSelectGenreSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityMultiSelectGenreSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
				vh.rowLayout.setBackgroundResource((((ActivityMultiSelectGenreSongs)context).isSelected(song.getId())) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
			}
			else if(context instanceof ActivityMultiSelectFavoriteSongs)
			{
				vh.titleText.setTextColor((((ActivityMultiSelectFavoriteSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityMultiSelectFavoriteSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
				vh.rowLayout.setBackgroundResource((((ActivityMultiSelectFavoriteSongs)context).isSelected(song.getId())) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
			}
			else if(context instanceof ActivityMultiSelectPlaylistSongs)
			{
				vh.titleText.setTextColor((((ActivityMultiSelectPlaylistSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityMultiSelectPlaylistSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
				// This host exposes its selection check as isSongSelected rather than isSelected.
				vh.rowLayout.setBackgroundResource((((ActivityMultiSelectPlaylistSongs)context).isSongSelected(song.getId())) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
			}
			else if(context instanceof ActivityMultiSelectFolderSongs)
			{
				vh.titleText.setTextColor((((ActivityMultiSelectFolderSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityMultiSelectFolderSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
				vh.rowLayout.setBackgroundResource((((ActivityMultiSelectFolderSongs)context).isSelected(song.getId())) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
			}
			else if(context instanceof ActivityAddToPlaylist)
			{
				vh.titleText.setTextColor((((ActivityAddToPlaylist)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityAddToPlaylist)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
				vh.rowLayout.setBackgroundResource((((ActivityAddToPlaylist)context).isSelected(song.getId())) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
			}
			else if(context instanceof ActivityMultiSelectSearchSongs)
			{
				vh.titleText.setTextColor((((ActivityMultiSelectSearchSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityMultiSelectSearchSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
				vh.rowLayout.setBackgroundResource((((ActivityMultiSelectSearchSongs)context).isSelected(song.getId())) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
			}
			else if(context instanceof ActivityMultiSelect)
			{
				vh.titleText.setTextColor((((ActivityMultiSelect)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityMultiSelect)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
				vh.rowLayout.setBackgroundResource((((ActivityMultiSelect)context).isSelected(song.getId())) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
			}
			else //any other context is treated as ActivityMultiSelect
			{
				// If the context is not an ActivityMultiSelect this cast throws, the catch below
				// swallows it, and the recycled row keeps the colours and background it had
				// before.
				vh.titleText.setTextColor((((ActivityMultiSelect)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityMultiSelect)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
				vh.rowLayout.setBackgroundResource((((ActivityMultiSelect)context).isSelected(song.getId())) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
			}

		}
		catch(Exception e)
		{

		}

        //load album art asynchronously in background:
		try
		{
			// Created here, on the thread running getView, so the posted update runs on that same
			// thread.
			handler = new Handler();
			// The album name is passed as an empty string; overriding run means only the loading
			// code below runs once start() is called.
			new AlbumArtTask(context, song.getAlbumId(), "", vh.artwork, null)
			{
				public void run()
				{
					try
					{
						// The content URI is the inherited albumArtUri with the album id appended,
						// e.g. id 42 gives a URI ending in /42; the stream is decoded with the
						// task's options.
						imageUri = ContentUris.withAppendedId(albumArtUri, albumId);
						stream = resolver.openInputStream(imageUri);
						bitmap = BitmapFactory.decodeStream(stream, null, options);
						stream.close();
					}
					catch(Exception e)
					{
						// Any failure opening or decoding the art leaves bitmap null, which the
						// updater turns into the default drawable.
						bitmap = null;
					}

					// The result is handed back through the handler because the ImageView is
					// changed only on the thread that created it; the override below reads just
					// bitmap, albumId and imageView.
					MultiSelectSongAdapter.this.handler.post(new AlbumArtUpdater(bitmap, albumId, albumName, 0, imageView, null)
					{
							public void run()
							{
								try
								{
									//only set the art if the row still shows the same album
									if(albumId == vh.albumId)
									{
										// Example: the row was bound to album 7, then scrolled and
										// rebound to album 9 before this ran; vh.albumId is now 9,
										// so album 7's art is dropped. A null bitmap for a
										// matching row shows albumart_1.
										if(bitmap != null) imageView.setImageBitmap(bitmap);
										else imageView.setImageDrawable(MultiSelectSongAdapter.this.context.getResources().getDrawable(R.drawable.albumart_1));
									}
								}
								catch(Exception e)
								{

								}
							}
					});
				}
			}.start();
		}
		catch(Exception e)
		{

		}


		// Returned before its artwork has loaded, so the image view shows whatever it held until
		// the posted update runs.
		return convertView;
	}

}
