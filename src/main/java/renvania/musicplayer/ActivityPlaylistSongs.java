/*
 * Shows the songs of one playlist, whose name arrives in the "playlist_name" intent extra, in a
 * drag-sort list, and drives playback through the bound MainService. The service is started and
 * bound in onStart and unbound in onStop, and each connection reads the playlist name and calls
 * reloadSongs. reloadSongs copies the playlist into songs and songIds and rebuilds the adapter;
 * drags, removals and deletions change the stored playlist through the service and then call
 * reloadSongs. A timer asks the service every 200 ms for play state and current song and refreshes
 * the bottom bar on the main thread. Nearly every method swallows its exceptions, so a call made
 * before the service is bound simply does nothing.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongGroup;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityPlaylistSongs extends ThemedActivity
{
    /**
     * Set in onServiceConnected and null until then; methods that use it before binding fail into
     * their empty catch blocks and have no effect.
     */
    MainService service;
    /**
     * Checked in onStart so a second bind is not requested, and in onStop so unbindService is
     * called only while bound.
     */
    boolean serviceBound = false;
    Intent serviceIntent;
    
    long pendingDeleteId;
    /**
     * Filled by requestDeleteSong with a single id; the 1236 result branch removes these ids from
     * the service queue and then clears the list.
     */
    ArrayList<Long> pendingDeleteIds;
    
    /**
     * Last play state shown on playPauseButton. The timer compares it with the service so the icon
     * is reset only on a change, and playPauseButtonClicked flips it at once.
     */
    boolean playing = false;
    /**
     * Starts at -1, so the first timer tick fills the now-playing bar unless the service also
     * reports -1; isCurrentSong compares against it.
     */
    long currentSongId = -1;
    
    Timer timer;
    Handler handler;
    TimerTask updateTask;
   
    SongGroup playlist;
    /**
     * Copy of the playlist's songs; songIds below holds their ids in the same order, so index i in
     * both refers to the same song.
     */
    ArrayList<Song> songs;
    /**
     * The array handed to replaceQueue whenever playback starts from this screen, so the queue
     * follows the displayed order.
     */
    long[] songIds;
    /**
     * Every service call in this class identifies the playlist by this name.
     */
    String playlistName = "";    
    DragSortListView listView;
    ModifyPlaylistSongAdapter songsAdapter;
    /**
     * Backed by a single empty-string row, so an empty playlist shows one placeholder item rather
     * than a blank list.
     */
    EmptyListAdapter emptyAdapter;
    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView,artistNameView,headerText;
    LinearLayout rootLayout,headerLayout,bottomLayout;
    SharedPreferences preferences;
    
    LayoutInflater layoutInflater;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    
    /**
     * The "theme" preference. lastTheme16 holds the value this instance was built with, so
     * applyTheme recreates only when the two differ.
     */
    int themeIndex = 0;
    int lastTheme16 = 0;
    /**
     * Scroll state captured before reloadSongs swaps in a new adapter and restored after, so a
     * reload keeps the visible position.
     */
    Parcelable listState = null;
    boolean listLoaded = false;

    /**
     * Indexed by themeIndex in applyWindowStyle; indices 0 to 7 are valid here.
     */
    int[] themeBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4, R.drawable.z_bk_5,
            R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8};
    
    /**
     * On each connection: keep the service, read the playlist name, build the list, then apply any
     * pending scroll position.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
		{
			try
			{
				// If this cast fails, service stays null and serviceBound false, and the steps
				// below fail quietly.
				MainService.LocalBinder LocalBinder = (MainService.LocalBinder)binder;
				service = LocalBinder.getService();
				serviceBound = true;
			}
			catch (Exception e)
			{
			}

			try
			{
				// Read on every connection, not only in onCreate, so a name delivered through
				// onNewIntent (which calls setIntent) is used after the next stop and start.
				playlistName = getIntent().getStringExtra("playlist_name");
			}
			catch (Exception e)
			{
			}
			reloadSongs();

            try
            {
                if (songs.size()==0 && !listLoaded)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                        }
                    }, 200);
                }
            }
            catch(Exception e)
            {
            }

            try
            {
                // A list position and a pixel offset of that row's top, the same pair
                // openMultiSelect sends out. Both must be present, and they are removed after
                // reading so a later reconnect does not jump back to the same spot.
                int tmp1 = getIntent().getIntExtra("tmp1",-1);
                int tmp2 = getIntent().getIntExtra("tmp2",-1);
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                if (tmp1!=-1 && tmp2!=-1)
                {
                    listView.setSelectionFromTop(tmp1, tmp2);
                }
            }
            catch (Exception e)
            {
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
        }
    };

    /**
     * from and to are list positions. The service moves the entry in the stored playlist and the
     * whole list is rebuilt from the service rather than changed in place, so the display matches
     * what was stored.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener()
	{
        @Override
        public void drop(int from, int to)
		{
            try
            {
                service.movePlaylistItem(playlistName,from,to);
                reloadSongs();
            }
            catch(Exception e)
            {
            }
        }
    };

    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener()
	{
        @Override
        public void remove(int which)
		{
            try
            {
                // which is a row position; it indexes songs directly because the adapter was built
                // from songs in the same order.
                Song temp = songs.get(which);
                service.removeFromPlaylist(playlistName,temp.getId());
                reloadSongs();     
            }
            catch(Exception e)
            {
            }
        }
    };

	/**
	 * On API 30 and above asks the system to delete the song's media entry, which shows its own
	 * consent dialog. Below 30 this method does nothing; deleteSong sends those versions to
	 * confirmDeleteSong. The pending list is replaced, not appended, so only this id is handled
	 * when the result arrives.
	 */
	private void requestDeleteSong(long songId) {
		pendingDeleteIds = new ArrayList<>();
		pendingDeleteIds.add(songId);

		List<Uri> uris = Collections.singletonList(
				ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId
				)
		);

		if (Build.VERSION.SDK_INT >= 30) {
			PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uris);

			try {
				// Request code 1236 is matched in onActivityResult, which reloads the library and
				// list only when the user approves.
				startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
			} catch (Exception ignored) {
			}
		}
	}
    
    /**
     * Each step has its own try so one failure does not skip the rest. If the service call fails,
     * songs keeps its previous contents and the adapter is rebuilt from them; if getPlaylist
     * returns null, songs becomes empty and the placeholder is shown.
     */
    public void reloadSongs()
    {
		try
		{
			listState = listView.onSaveInstanceState();
		}
		catch (Exception e)
		{
		}

		try
		{
			playlist = service.getPlaylist(playlistName);
			songs = new ArrayList<>();
			songs.addAll(playlist.getSongs());
		}
		catch (Exception e)
		{
		}

		try
		{
			// Rebuilt from songs on every reload so the two stay index-aligned; a drag or removal
			// would otherwise leave the queue order stale.
			songIds = new long[songs.size()];

			for (int i=0;i< songs.size();i++)
			{
				songIds[i] = songs.get(i).getId();
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			// A fresh adapter resets the list's scroll, which is why the state saved at the start
			// is restored at the end.
			songsAdapter = new ModifyPlaylistSongAdapter(this,songs);
			ArrayList<String> tmp = new ArrayList<String>();
			tmp.add("");
			emptyAdapter = new EmptyListAdapter(this,tmp);
			// Chosen by size: zero songs shows the one-row placeholder. The long-click handler
			// checks songs.size so the placeholder cannot open multi-select.
			listView.setAdapter(songs.size()>0?songsAdapter:emptyAdapter);
		}
		catch (Exception e)
		{
		}

		try
		{
			headerText.setText(getString(R.string.playlist) + " : " + playlistName);
		}
		catch (Exception e)
		{
		}

		try
		{
			// Must run after setAdapter; restoring before the new adapter is attached would be
			// discarded by the swap.
			listView.onRestoreInstanceState(listState);
		}
		catch (Exception e)
		{
		}

    }
    
    /**
     * If the chosen song is already current it is only resumed when paused, not restarted;
     * otherwise the service starts it. The queue is then replaced with this playlist's ids in
     * display order, titled by the playlist name and flagged as unmodified and unselected.
     * songClicked and shuffleButtonClicked follow the same sequence.
     */
    public void playSong(long songId)
    {
		try
		{
			if (service.getCurrentSongId() == songId)
			{
				if (!service.isPlaying())
				{
					service.resume();
				}
			}
			else
			{
				service.playSong(songId);
			}

			service.replaceQueue(songIds);
			service.setQueueTitle(playlistName);
			service.setQueueType(getString(R.string.playlist));
			service.setQueueModified(false);
			service.setQueueSelected(false);
		}
		catch (Exception e)
		{
        }
    }

    /**
     * Colours the status and navigation bars, then sets the window background from themeIndex: 0
     * to 7 picks from themeBackgrounds, -1 loads a saved wallpaper file, any other value falls
     * back to the first background.
     */
    public void applyWindowStyle(Activity activity)
	{
		try
		{
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
			window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
			int selected = 0;

			try
			{
				selected = themeIndex;
			}
			catch (Exception e)
			{
			}

			if (selected >= 0 && selected < themeBackgrounds.length)
			{
				window.setBackgroundDrawableResource(themeBackgrounds[selected]);
			}
			else
			{
				// -1 selects the user's custom wallpaper
				if (selected == -1)
				{
					// If this file does not exist the window background is left as it was.
					File backup_file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
					if (backup_file.exists())
					{
						Bitmap myBitmap = BitmapFactory.decodeFile(backup_file.getAbsolutePath());
						Drawable d = new BitmapDrawable(myBitmap);
						window.setBackgroundDrawable(d);
					}
				}
				else
				{
					// Example: themeIndex 9 or -2 reaches here and shows themeBackgrounds[0].
					window.setBackgroundDrawableResource(themeBackgrounds[0]);
				}
			}
		}
		catch (Exception e)
		{
		}
    }

    /**
     * The add screen opens only when the service's filtered library has songs. The extras tell
     * ActivityAddToPlaylist which playlist to add to, and REORDER_TO_FRONT brings an existing
     * instance forward instead of starting another.
     */
    public void addSongsButtonClicked(View view)
	{
		try
		{
			if (service.getFilteredSongs().size() == 0)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.no_songs_found), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Intent i = new Intent(getApplicationContext(), ActivityAddToPlaylist.class);

				try
				{
					i.putExtra("intent_extra", "playlist_songs");
					i.putExtra("playlist_name", playlistName);
				}
				catch (Exception e)
				{
				}

				try
				{
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				catch (Exception ignored)
				{
				}

				startActivity(i);
			}
		}
		catch (Exception e)
		{
		}
    }

    /**
     * The empty check uses the local songs list as of the last reload, while the song to play and
     * the queue are fetched fresh from the service by playlist name. Playback always starts at the
     * playlist's first song, with repeat mode 0.
     */
    public void playPlaylist()
    {
		try
		{
			if (songs.size() == 0)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}

			String temp = playlistName;
			service.setRepeatMode(0);
			// The song is started before the queue is replaced, the same order used by the other
			// playback methods here.
			service.playSong(service.getPlaylistSongs(temp).get(0).getId());
			service.replaceQueue(service.getSongIds(service.getPlaylistSongs(temp)));
			service.setQueueTitle(temp);
			service.setQueueType(getString(R.string.playlist));
			service.setQueueModified(false);
			service.setQueueSelected(false);

			Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
		}
    }

    /**
     * Passes the single id to the service's enqueueNext; no empty check is needed because the id
     * comes from a row.
     */
    public void playSongNext(long songId)
    {
		try
		{
			service.enqueueNext(songId);
		}
		catch (Exception e)
		{
        }
    }

    public void backClicked(View view)
    {
        finish();
    }

    public void bottomClicked(View view)
    {
        openPlayer();
    }

    /**
     * Refuses an empty playlist with a toast, otherwise hands all of the playlist's ids, fetched
     * from the service, to addToQueueNext.
     */
    public void playNext()
    {
		try
		{
			if (songs.size() == 0)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}

			String playlistToQueue = playlistName;
			service.addToQueueNext(service.getSongIds(service.getPlaylistSongs(playlistToQueue)));
		}
		catch (Exception e)
		{
        }
    }

    /**
     * Appends one song through the service's enqueueLast.
     */
    public void addSongToQueue(long songId)
    {
		try
		{
			service.enqueueLast(songId);
		}
		catch (Exception e)
		{
        }
    }

    /**
     * Same empty check as playNext, then appends every id of the playlist with addToQueueLast.
     */
    public void addPlaylistToQueue()
    {
		try
		{
			if (songs.size() == 0)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}

			String temp = playlistName;
			service.addToQueueLast(service.getSongIds(service.getPlaylistSongs(temp)));
		}
		catch (Exception ignored)
		{
		}
    }

    /**
     * Removes by song id rather than by position, then rebuilds the list so songs and songIds
     * match the stored playlist.
     */
    public void removeSongFromPlaylist(long songId)
    {
		try
		{
			service.removeFromPlaylist(playlistName, songId);
			reloadSongs();
		}
		catch (Exception ignored)
		{
		}
    }

    public void sharePlaylist()
    {
		try
		{
			if (songs.size() == 0)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}

			String playlistToShare = playlistName;
			ArrayList<Long> songIds = service.getSongIdList(service.getPlaylistSongs(playlistToShare));
			ArrayList<Uri> uris = new ArrayList<>();

			for (int i = 0; i < songIds.size(); i++)
			{
				uris.add(ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i)));
			}

			Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
			i.setType("audio/*");
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivity(Intent.createChooser(i, getResources().getString(R.string.share)));
		}
		catch (Exception ignored)
		{
		}
    }

    /**
     * On API 23 and above, writing the default ringtone needs the WRITE_SETTINGS grant. Without it
     * the method shows a toast and opens the system screen for this package; the user must then
     * choose the menu item again. Below API 23 nothing is done.
     */
    public void setAsRingtone(long songId)
    {
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (Settings.System.canWrite(this))
				{
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
							ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));

					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:" + getPackageName()));
					startActivity(i);
				}
			}
		}
		catch (Exception ignored)
		{
		}
    }

    /**
     * On OK the playlist is deleted by name and the activity finishes, since there is nothing left
     * to show; Cancel only closes the dialog.
     */
    public void confirmDeletePlaylist()
    {
		try
		{
			LinearLayout dialogView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_delete_playlist,null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialogView);
			builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					service.deletePlaylist(playlistName);
					finish();
					Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
					dialog.cancel();
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});

			builder.show();
		}
		catch (Exception ignored)
		{
		}
    }

    /**
     * Shares a single MediaStore content URI for the song through an ACTION_SEND chooser.
     */
    public void shareSong(long songId)
    {
		try
		{
			Uri uri = ContentUris.withAppendedId(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("audio/*");
			i.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(i, getResources().getString(R.string.share_song)));
		}
		catch (Exception ignored)
		{
		}
    }
    
    /**
     * REORDER_TO_FRONT reuses a running player screen instead of stacking a new one.
     */
    public void openPlayer()
    {
		try
		{
			Intent i = new Intent(getApplicationContext(), ActivityPlayer.class);

			try
			{
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			catch (Exception ignored)
			{
			}

			startActivity(i);
		}
		catch (Exception e)
		{
        }
    }
    
    /**
     * Returns quietly when the service does not know the id; otherwise fills a dialog with the
     * song's tags, duration, path and file size.
     */
    public void showSongDetails(long songId)
    {
		try
		{
			Song temp = service.findSong(songId);

			if (temp == null)
			{
				return;
			}

			LinearLayout dialogView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_details,null);
			TextView name = (TextView)dialogView.findViewById(R.id.name);
			TextView album = (TextView)dialogView.findViewById(R.id.album);
			TextView artist = (TextView)dialogView.findViewById(R.id.artist);
			TextView dur = (TextView)dialogView.findViewById(R.id.dur);
			TextView file_path = (TextView)dialogView.findViewById(R.id.file_path);
			TextView size = (TextView)dialogView.findViewById(R.id.size);
			long temp_duration = temp.getDuration();

			// Example: 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds,
			// shown as "01:02:05".
			String duration = String.format(Locale.getDefault(), "%02d:%02d:%02d",
					TimeUnit.MILLISECONDS.toHours(temp_duration),
					TimeUnit.MILLISECONDS.toMinutes(temp_duration) % TimeUnit.HOURS.toMinutes(1),
					TimeUnit.MILLISECONDS.toSeconds(temp_duration) % TimeUnit.MINUTES.toSeconds(1));

			name.setText(temp.getTitle());
			album.setText(temp.getAlbum());
			artist.setText(temp.getArtist());
			dur.setText(duration);
			file_path.setText(temp.getPath());
			// Bytes divided by 1,048,576. Example: 5,242,880 bytes gives 5.0; a missing file has
			// length 0 and shows 0.0.
			float megabytes = new File(temp.getPath()).length() / (1024 * 1024f);
			size.setText(String.format(Locale.getDefault(), "%.1f", megabytes) + " " + (getString(R.string.megabytes_short)));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialogView);
			builder.show();
		}
		catch (Exception e)
		{
        }
    }
    
    /**
     * Runs on every resume so a theme chosen in settings applies on return. Only theme 3 selects
     * MODE_NIGHT_NO. lastTheme16 is updated before recreate so this instance does not recreate
     * again for the same value.
     */
    public void applyTheme()
    {
		try
		{
			themeIndex = preferences.getInt("theme", 0);
			applyWindowStyle(this);

			if (themeIndex == 3)
			{
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			}
			else
			{
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			}

			if (lastTheme16 != themeIndex)
			{
				lastTheme16 = themeIndex;
				recreate();
			}
		}
		catch (Exception e)
		{
        }
    }

	/**
	 * API 30 (R) and above go through the system delete request; older versions use this app's
	 * confirmation dialog and deletion task.
	 */
	public void deleteSong(long songId) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				requestDeleteSong(songId);
			} else {
				confirmDeleteSong(songId);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * OK closes this dialog first, then deleteSongFromDevice opens its own waiting dialog.
	 */
	public void confirmDeleteSong(long songId)
    {
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.delete_song));
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					deleteSongFromDevice(songId);
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});

			builder.show();
		}
		catch (Exception e)
		{
        }
    }
    
    /**
     * The waiting dialog is not cancelable, so the user cannot act on the list until the deletion
     * task closes it. The file path comes from the service's record of the song.
     */
    public void deleteSongFromDevice(final long songId)
    {
        LinearLayout dialogView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
        
        String path = service.findSong(songId).getPath();
        final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,songId);
        // Created on the calling main thread, so the background task can post its work back to the
        // main thread through it.
        final Handler handler = new Handler();
        
        // deletes the song in the background and closes the waiting dialog
        new ActivityPlaylistSongsDeleteSongTask(this, this, uri, path, "null", handler, dialog, songId).start();
    }
    
    /**
     * Delegates to openTagEditor, which passes the id as the "sent_song_id" extra.
     */
    public void editSongTags(long songId)
    {
		try
		{
			openTagEditor(songId);
		}
		catch (Exception e)
		{
        }
    }

    public void openTagEditor(long songId)
    {
		try
		{
			Intent i = new Intent(this, ActivityEditTags.class);
			i.putExtra("sent_song_id", songId);

			try
			{
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			catch (Exception ignored)
			{
			}

			startActivity(i);
		}
		catch (Exception e)
		{
        }
    }
    
    /**
     * currentSongId is refreshed only by the timer, so this can lag the service by up to one 200
     * ms tick; the timer calls notifyDataSetChanged when the id changes so rows are redrawn.
     */
    public boolean isCurrentSong(long songId)
    {
        return songId==currentSongId;
    }

    /**
     * Playlist-wide actions; each handler checks for an empty playlist itself, apart from delete,
     * which works on the playlist regardless of its songs.
     */
    public void menuButtonClicked(View v)
    {
		try
		{
			PopupMenu popupMenu = new PopupMenu(this, v);
			getMenuInflater().inflate(R.menu.menu_main_playlist_songs, popupMenu.getMenu());
			popupMenu.show();

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					try
					{
						if (item.getItemId() == R.id.play)
						{
							playPlaylist();
						}
						else if (item.getItemId() == R.id.play_next)
						{
							playNext();
						}
						else if (item.getItemId() == R.id.add_to_queue)
						{
							addPlaylistToQueue();
						}
						else if (item.getItemId() == R.id.share)
						{
							sharePlaylist();
						}
						else if (item.getItemId() == R.id.delete_playlist)
						{
							confirmDeletePlaylist();
						}
					}
					catch (Exception ignored)
					{
					}

					return false;
				}
			});
		}
		catch (Exception e)
		{
        }
    }
    
    /**
     * Skips through the service; the timer picks up the new song and updates the bottom bar on a
     * later tick.
     */
    public void nextButtonClicked(View v)
    {
		try
		{
			service.playNextSong();
		}
		catch (Exception ignored)
		{
		}
    }
    
    /**
     * On approval of request 1236 the library is reloaded so the deleted file disappears, the
     * pending ids are taken out of the queue, and the list is rebuilt. A cancelled request leaves
     * everything unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		try
		{
			if (requestCode == 1236 && resultCode == RESULT_OK)
			{
				service.loadLibrary();
				service.removeFromQueue(pendingDeleteIds);
				pendingDeleteIds.clear();
				reloadSongs();
				Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
			}
			else if (requestCode == 1237 && resultCode == RESULT_OK)
			{
				service.loadLibrary();
				service.removeFromQueue(pendingDeleteIds);
				pendingDeleteIds.clear();
				finish();
				Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
			}
			else if (requestCode == 1239)
			{
				if (resultCode == RESULT_OK)
				{
					Uri uri = ContentUris.withAppendedId(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingDeleteId);
					getContentResolver().delete(uri, null, null);
					Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
					service.loadLibrary();
					service.removeFromQueues(pendingDeleteId);
					pendingDeleteId = 0;
					reloadSongs();
					Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * The list view is inflated separately and becomes the only page of the ViewPager through
     * TabPagerAdapter with a count of 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_songs);
        rootLayout = (LinearLayout)findViewById(R.id.root);
		headerLayout = (LinearLayout)findViewById(R.id.header);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom);
        layoutInflater = LayoutInflater.from(this);
        listView = (DragSortListView)layoutInflater.inflate(R.layout.listview_dslv,null);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(1,new String[]{getString(R.string.songs)},new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        // Drops reorder the stored playlist and removals delete the entry from it; both then
        // reload from the service.
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        
        DragSortController controller = new DragSortController(listView);
        // Rows drag by the R.id.img1 view and are removed by a tap on R.id.remove (CLICK_REMOVE),
        // so a fling does not remove a row.
        controller.setDragHandleId(R.id.img1);
        controller.setClickRemoveId(R.id.remove);
        controller.setRemoveEnabled(true);
        controller.setRemoveMode(DragSortController.CLICK_REMOVE);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        controller.setBackgroundColor(getResources().getColor(R.color.shuffleBkColor5));
        
        // The controller must be both float-view manager and touch listener: it draws the dragged
        // row and needs the touches to start drags and removals.
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(4.0f);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // songClicked reads the ViewHolder from this view's parent tag, so the row layout
                // must keep text_container as a direct child of the tagged view.
                View v = view.findViewById(R.id.text_container);
                songClicked(v);
            }
        });     
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
				// Skips the one placeholder row of an empty list; returning true consumes the long
				// press so no click follows it.
				if (songs.size() > 0)
				{
					View v = view.findViewById(R.id.text_container);
					openMultiSelect(v);
				}

                return true;
            }
        });

		try
		{
			// Mode 0 is private to this app. lastTheme16 starts equal to the stored theme so the
			// first onResume does not recreate.
			preferences = getApplicationContext().getSharedPreferences("my_settings", 0);
			themeIndex = preferences.getInt("theme",0);
			lastTheme16 = themeIndex;
		}
		catch (Exception e)
		{
		}

		playPauseButton = (ImageView)findViewById(R.id.play_pause);
        albumArtView = (ImageView)findViewById(R.id.album_art);
		songNameView = (TextView)findViewById(R.id.song_name);
		artistNameView = (TextView)findViewById(R.id.artist_name);
		headerText = (TextView)findViewById(R.id.header_txt);

		// TimerTask runs on the Timer's background thread, so it posts to a main-thread Handler
		// before touching views. First run after 100 ms, then every 200 ms until onDestroy cancels
		// it; before binding, service is null and both blocks fail quietly.
		timer = new Timer();
		handler = new Handler();
		updateTask = new TimerTask()
		{
			public void run()
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						try
						{
							// The icon is set only when the state changes, not on every tick.
							if (playing!=service.isPlaying())
							{
								playing = service.isPlaying();
								playPauseButton.setImageResource(playing?R.drawable.pause_selector:R.drawable.play_selector);
							}
						}
						catch(Exception e)
						{
						}

						try
						{
							if (currentSongId!=service.getCurrentSongId())
							{
								currentSongId = service.getCurrentSongId();
								songNameView.setText(service.getTitle());
								artistNameView.setText(service.getArtist());

								Bitmap bm = null;

								Uri sArtworkUri = Uri
										.parse("content://media/external/audio/albumart");
								ContentResolver res = getContentResolver();
								InputStream in = null;
								BitmapFactory.Options options = new BitmapFactory.Options();
								// Decodes at half width and half height, a quarter of the pixels,
								// which is enough for the small thumbnail.
								options.inSampleSize = 2;

								// Album art is read from the media provider's albumart URI with
								// the current song's album art id appended.
								Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());

								try
								{
									in = res.openInputStream(uri);
									bm = BitmapFactory.decodeStream(in, null, options);
									in.close();
								}
								catch (Exception e)
								{
									bm = null;
								}
								
								// A failed open or decode leaves bm null and shows the bundled
								// placeholder.
								if (bm == null)
								{
									albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
								}
								else
								{ 
									albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(bm,getApplicationContext()));
								}
								
								// Redraws rows so they can reflect the new current song through
								// isCurrentSong.
								songsAdapter.notifyDataSetChanged();
							}
						}
						catch (Exception e)
						{
						}
					}
				});
			}
		};

        timer.schedule(updateTask, 100, 200);
    }
    
    @Override
    public void onDestroy()
    {
		// Stops further ticks; without this the timer thread would keep posting view updates after
		// the activity is destroyed.
		try
		{
			timer.cancel();
		}
		catch (Exception e)
		{
		}

		super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            // Makes getIntent return the latest extras, which onServiceConnected reads on the next
            // connection.
            setIntent(intent);
        }
        catch(Exception e)
        {
        }
        
        super.onNewIntent(intent);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
        // Called before super.onResume so a changed theme triggers recreate before the screen
        // resumes.
        applyTheme();     
        super.onResume();       
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        try
        {
            // The service is started as well as bound, so it keeps running after onStop unbinds;
            // on API 26 and above it must be started as a foreground service.
            serviceIntent = new Intent(this,MainService.class);
            
            if (Build.VERSION.SDK_INT >= 26)
            {
                startForegroundService(serviceIntent);
            }
            else
            {
                startService(serviceIntent);
            }
            
            // Binding only when not already bound avoids a second connection; BIND_AUTO_CREATE
            // creates the service if needed.
            if (!serviceBound)
            {
                bindService(serviceIntent,serviceConnection,Context.BIND_AUTO_CREATE);
            }
        }
        catch(Exception e)
        {
        }  
    }
    
    @Override
    public void onStop()
    {
        try
        {
            // Unbinds and clears the flag so the next onStart binds again and onServiceConnected
            // reloads the list.
            if (serviceBound)
            {
                unbindService(serviceConnection);
                serviceBound = false;
            } 
        }
        catch(Exception e)
        {
        }   
        
        super.onStop();
    }

    /**
     * Passes the first visible position and the top pixel offset of the first child so the
     * multi-select screen can open at the same scroll spot; tmp3 carries the long-pressed song id.
     * With no visible children getChildAt(0) is null and nothing opens.
     */
    public void openMultiSelect(View v)
    {
        try
        {
            ViewHolder vh = (ViewHolder)((View)v.getParent()).getTag();
            
            long songId = vh.songId;
            
            int currentPosition = listView.getFirstVisiblePosition();
            View currentChild = listView.getChildAt(0);
            int currentTop = currentChild.getTop();
            
            Intent i = new Intent(getApplicationContext(),ActivityMultiSelectPlaylistSongs.class);
            
            try
            {
                i.putExtra("tmp1",currentPosition);
                i.putExtra("tmp2",currentTop);
                i.putExtra("tmp3",songId);
                i.putExtra("intent_extra","playlist_songs");
                i.putExtra("playlist_name",playlistName);
            }
            catch(Exception e)
            {
            }
            
            try
            {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e)
            {
            }
            
            startActivity(i);
        }
        catch(Exception e)
        {
        }
    }

    public void openSongMenu(View v)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(this,v); 
            getMenuInflater().inflate(R.menu.menu_playlist_song,popupMenu.getMenu()); 
            popupMenu.show();
            
            // The song id is captured from the row's ViewHolder before the listener runs, so the
            // chosen action applies to the row the menu was opened from.
            ViewHolder vh = (ViewHolder)((View)v.getParent()).getTag();
            final long songId = vh.songId;
            
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.play)
                        {
                            playSong(songId);
                        }
                        else if (item.getItemId() == R.id.play_next)
                        {
                            playSongNext(songId);
                        }
                        else if (item.getItemId() == R.id.add_to_queue)
                        {
                            addSongToQueue(songId);
                        } 
                        else if (item.getItemId() == R.id.remove_from_playlist)
                        {
                            removeSongFromPlaylist(songId);
                        } 
                        else if (item.getItemId() == R.id.set_ringtone)
                        {
                            setAsRingtone(songId);
                        } 
                        else if (item.getItemId() == R.id.share)
                        {
                            shareSong(songId);
                        }
                        else if (item.getItemId() == R.id.details)
                        {
                            showSongDetails(songId);
                        }   
                        else if (item.getItemId() == R.id.delete)
                        {
                            deleteSong(songId);
                        } 
                        else if (item.getItemId() == R.id.edit_tags)
                        {
                            editSongTags(songId);
                        }          
                    }
                    catch(Exception e)
                    { 
                    }
                    
                    // Returning false leaves the click unreported as consumed; the action has
                    // already run above.
                    return false; 
                }  
            });      
        }
        catch(Exception e)
        {
        }
    }

    public void playAllButtonClicked(View v)
    {
        playPlaylist();
    }
    
    /**
     * Flips the local state and icon at once for immediate feedback; the next timer tick then
     * finds them equal to the service state and leaves them alone.
     */
    public void playPauseButtonClicked(View v)
    { 
        try
        {
            if (playing)
            {
                playing = false;
                playPauseButton.setImageResource(R.drawable.play_selector);
                service.pause();       
            }
            else
            {
                playing = true;
                playPauseButton.setImageResource(R.drawable.pause_selector);
                service.resume();
            } 
        }
        catch(Exception e)
        {
        }
    }
    
    public void prevButtonClicked(View v)
    {
		try
		{
			service.skipPrevious();
		}
		catch (Exception ignored)
		{
		}
    }
    
    public void searchButtonClicked(View v)
    {
		try
		{
			Intent i = new Intent(getApplicationContext(), ActivitySearch.class);

			try
			{
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			catch (Exception ignored)
			{
			}

			startActivity(i);
		}
		catch (Exception e)
		{
        }
    }
    
    public void settingsButtonClicked(View v)
    {
		try
		{
			Intent i = new Intent(getApplicationContext(), ActivitySettings.class);

			try
			{
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			catch (Exception ignored)
			{
			}

			startActivity(i);
		}
		catch (Exception e)
		{
		}
    }
    
    /**
     * Starts from a random song while the queue keeps the playlist order, with repeat mode 3.
     * Example: with 5 songs nextInt(5) yields 0 to 4, and that song is played or resumed.
     */
    public void shuffleButtonClicked(View v)
    {
		try
		{
			if (songs.size() == 0)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}

			Random random = new Random();
			long rand = songs.get(random.nextInt(songs.size())).getId();

			if (service.getCurrentSongId() == rand)
			{
				if (!service.isPlaying())
				{
					service.resume();
				}
			}
			else
			{
				service.playSong(rand);
			}

			service.replaceQueue(songIds);
			service.setQueueTitle(playlistName);
			service.setQueueType(getString(R.string.playlist));
			service.setQueueModified(false);
			service.setQueueSelected(false);
			service.setRepeatMode(3);

			Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
        }
    }
    
    /**
     * Same sequence as playSong, but the id comes from the ViewHolder tag on the parent of the
     * clicked text_container.
     */
    public void songClicked(View v)
    {
        try
        {
            View top = (View)v.getParent();
            
            if (service.getCurrentSongId()==((ViewHolder)top.getTag()).songId)
            {
                if (!service.isPlaying())
                {
                    service.resume();
                }
            }
            else
            {
                service.playSong(((ViewHolder)top.getTag()).songId); 
            }
            
            service.replaceQueue(songIds);
            service.setQueueTitle(playlistName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);   
        }
        catch(Exception e)
        {
        }
    }
}
