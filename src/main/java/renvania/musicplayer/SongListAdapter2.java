/*
 * Binds Song objects to list_item_song rows for the regular song lists. Each row shows the title
 * and artist, coloured by whether the hosting activity reports the song as currently playing;
 * there is no selection state. Rows are recycled through a ViewHolder kept in the view tag. Each
 * getView starts an AlbumArtTask whose bitmap is posted back through a Handler and applied only
 * while the row still holds the same album id.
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
import android.widget.TextView;

import java.util.ArrayList;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.task.AlbumArtTask;
import renvania.musicplayer.task.AlbumArtUpdater;

public class SongListAdapter2 extends BaseAdapter
{
	/**
	 * The hosting activity, cast in getView to its concrete type so isCurrentSong can be asked.
	 */
	Context context;
	LayoutInflater inflater;
	ArrayList<Song> songs;
	/**
	 * Reassigned on every getView call; the art task reads it at post time, and every instance is
	 * created on the thread running getView.
	 */
	Handler handler;

	public SongListAdapter2(Context context, ArrayList<Song> songs)
	{
		this.songs = songs;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	public int getCount()
	{
		// A null list counts as empty.
		if(songs == null) return 0;
		return songs.size();
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		// Song ids serve as row ids; out-of-range positions, e.g. 5 in a 5-song list, give -1.
		if(position >= 0 && position < songs.size()) return songs.get(position).getId();
		return-1;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		// Views are looked up only for a freshly inflated row and cached in the tag's holder;
		// unlike the multi-select adapter, no row layout or menu button is cached.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_song, null);
			viewHolder = new ViewHolder();

			viewHolder.titleText = (TextView)convertView.findViewById(R.id.txt1);
			viewHolder.artistText = (TextView)convertView.findViewById(R.id.txt2);
			viewHolder.durationText = (TextView)convertView.findViewById(R.id.txt4);
			viewHolder.countText = (TextView)convertView.findViewById(R.id.txt5);
			viewHolder.artwork = (ImageView)convertView.findViewById(R.id.circle_img1);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}

		final ViewHolder vh = viewHolder;
		// No range check is made; the position is taken to lie in 0..getCount()-1.
		final Song song = songs.get(position);

		try
		{
			vh.titleText.setText(song.getTitle());
			vh.artistText.setText(song.getArtist());
			// Stored so the art callback can detect that the row was rebound.
			vh.songId = song.getId();
			vh.albumId = song.getAlbumId();


			//highlight currently playing song:
			if(context instanceof ActivityArtistSongs)
			{
				// isCurrentSong is called once per text view: playingSongColor1/2 for the playing
				// song, otherwise songColor1 and songColor3.
				vh.titleText.setTextColor((((ActivityArtistSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityArtistSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
			}
			else if(context instanceof ActivityAlbumSongs)
			{
				vh.titleText.setTextColor((((ActivityAlbumSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityAlbumSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
			}
			else if(context instanceof ActivityGenreSongs)
			{
				vh.titleText.setTextColor((((ActivityGenreSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityGenreSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
			}
			else if(context instanceof ActivityFolderSongs)
			{
				vh.titleText.setTextColor((((ActivityFolderSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityFolderSongs)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
			}
			else if(context instanceof ActivitySearch)
			{
				vh.titleText.setTextColor((((ActivitySearch)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivitySearch)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
			}
			else if(context instanceof ActivityMain)
			{
				vh.titleText.setTextColor((((ActivityMain)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityMain)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
			}
			else //any other context is treated as ActivityMain
			{
				// If the context is not an ActivityMain this cast throws and the catch swallows
				// it, so a recycled row keeps its previous colours.
				vh.titleText.setTextColor((((ActivityMain)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
				vh.artistText.setTextColor((((ActivityMain)context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
			}

		}
		catch(Exception e)
		{

		}

		//load album art asynchronously in a background thread:
		try
		{
			// Created on the thread running getView, which is where the art update will run.
			handler = new Handler();
			// The album name is passed as an empty string; the overridden run below is all that
			// executes once start() is called.
			new AlbumArtTask(context, song.getAlbumId(), "", vh.artwork, null)
			{
				public void run()
				{
					try
					{
						// The art URI is the inherited albumArtUri with the album id appended,
						// e.g. id 42 gives a URI ending in /42.
						imageUri = ContentUris.withAppendedId(albumArtUri, albumId);
						stream = resolver.openInputStream(imageUri);
						bitmap = BitmapFactory.decodeStream(stream, null, options);
						stream.close();
					}
					catch(Exception e)
					{
						// Any failure opening or decoding leaves bitmap null, so the default
						// drawable is used.
						bitmap = null;
					}

					// The bitmap is handed back through the handler so the ImageView is changed
					// only on its own thread.
					SongListAdapter2.this.handler.post(new AlbumArtUpdater(bitmap, albumId, albumName, 0, imageView, null)
					{
							public void run()
							{
								try
								{
									//only set the art if the row still shows the same album
									if(albumId == vh.albumId)
									{
										// If the row was rebound, say from album 7 to album 9,
										// vh.albumId is 9 and the art for 7 is dropped; a null
										// bitmap on a matching row shows albumart_1.
										if(bitmap != null) imageView.setImageBitmap(bitmap);
										else imageView.setImageDrawable(SongListAdapter2.this.context.getResources().getDrawable(R.drawable.albumart_1));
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

		// Returned before its artwork has loaded; the image view keeps its old content until the
		// posted update runs.
		return convertView;
	}
}
