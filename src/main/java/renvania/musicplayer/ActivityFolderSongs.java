/*
 * Shows the songs of one folder, read from the bound MainService, with a small now-playing bar and
 * menus to play, queue, add to playlists, share, tag, set as ringtone or delete them. onStart
 * starts and binds the service. onServiceConnected then reads the folder path from the intent,
 * calls reloadSongs to fill songs, trackIds, the list adapter and the header, and restores a
 * scroll position passed in extras. A Timer posts to the main thread every 200 ms to refresh the
 * play/pause icon and the current song's title, artist and album art when they change. On API 30+,
 * deletes go through MediaStore.createDeleteRequest and finish in onActivityResult under request
 * codes 1236 and 1237. Older versions use a confirmation dialog and a background task thread.
 * Almost every method assumes service and songs are set and swallows any exception.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

/**
 * Keeps the folder's songs and ids, plus the last playback state shown in the bar (playing,
 * currentSongId), so the timer can update views only when the service reports something different.
 */
public class ActivityFolderSongs extends ThemedActivity {
	TextView artistNameText, headerText;
	String folderPath;
	/**
	 * Ids whose deletion has been requested through the system dialog; onActivityResult removes
	 * them from the play queue and then clears the list.
	 */
	ArrayList<Long> songIds;
	/**
	 * Read by the 1239 result branch to build the content Uri to delete, and reset to 0
	 * afterwards.
	 */
	long pendingDeleteId;
	MainService service;
	Intent serviceIntent;
	/**
	 * Song ids in the same order as songs; click handlers pass it to replaceQueue so the queue
	 * follows the list order.
	 */
	long[] trackIds;
	Timer timer;
	Handler handler;
	TimerTask updateTask;
	ArrayList<Song> songs;
	ListView listView;
	SongListAdapter2 songAdapter;
	EmptyListAdapter emptyAdapter;
	LinearLayout rootLayout, headerLayout, bottomLayout;
	SharedPreferences preferences;
	LayoutInflater layoutInflater;
	ViewPager viewPager;
	TabPagerAdapter pagerAdapter;
	ImageView playPauseButton, albumArtView;
	TextView songNameText;
	boolean bound = false, playing = false;
	/**
	 * -1 means nothing is shown yet, so the first timer tick fills the bar unless the service
	 * itself reports -1.
	 */
	long currentSongId = -1;
	/**
	 * themeIndex is the stored preference; appliedTheme is the theme this instance was built with,
	 * and applyTheme recreates the activity when the two differ.
	 */
	int themeIndex = 0, appliedTheme = 0;
	/**
	 * Saved at the start of reloadSongs and restored at its end, so rebuilding the adapter keeps
	 * the scroll position.
	 */
	Parcelable listState = null;
	String folderName = "";
	boolean loading = false;
	/**
	 * Indexed by themeIndex 0 to 7; applyWindowTheme handles -1 as a custom image and uses the
	 * first entry for any other value.
	 */
	int[] wallpapers = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4, R.drawable.z_bk_5, R.drawable.z_bk_6, R.drawable.z_bk_7, R.drawable.z_bk_8};
	ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			try {
				// The cast only succeeds for a same-process LocalBinder. If it throws, service
				// stays null and later calls fail into their catch blocks.
				MainService.LocalBinder binder2 = (MainService.LocalBinder) binder;
				service = binder2.getService();
				bound = true;
			} catch (Exception e) {
			}
			try {
				Intent intent = getIntent();
				// Read on every connect rather than in onCreate, so an intent delivered through
				// onNewIntent (which calls setIntent) takes effect when onStart rebinds.
				folderPath = intent.getStringExtra("folder_path");
			} catch (Exception e) {
			}
			// Needs the service, so the list can only be loaded here, after binding.
			reloadSongs();
			try {
				if (songs.size() == 0 && !loading) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
						}
					}, 200);
				}
			} catch (Exception e) {
			}
			try {
				Intent intent = getIntent();
				// First visible position and its top offset, as written by openMultiSelect. For
				// example, 12 and -30 put row 12 at the top, shifted 30 px up.
				int scrollPos = intent.getIntExtra("tmp1", -1);
				int scrollTop = intent.getIntExtra("tmp2", -1);
				// Removed at once so a later reconnect with the same intent does not jump back to
				// this position.
				intent.removeExtra("tmp1");
				intent.removeExtra("tmp2");
				if (scrollPos != -1 && scrollTop != -1) {
					listView.setSelectionFromTop(scrollPos, scrollTop);
				}
			} catch (Exception e) {
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Only clears the flag; the stale service reference is kept, and onStart rebinds when
			// bound is false.
			bound = false;
		}
	};

	/**
	 * API 30+ only: asks the user, through the system dialog, to delete every song the service
	 * lists for this folder. Below 30 it does nothing; deleteFolder sends those versions to
	 * confirmDeleteFolder instead.
	 */
	private void requestDeleteFolderSongs() {
		String folderPath = this.folderPath;
		ArrayList<Song> folderSongs = this.service.getFolderSongs(folderPath);
		ArrayList<Long> ids = this.service.getSongIdList(folderSongs);
		// Kept in a field so onActivityResult can drop exactly these ids from the queue once the
		// user confirms.
		this.songIds = new ArrayList<>();
		this.songIds.addAll(ids);
		List<Uri> uriList = new ArrayList<>();
		for (int i = 0; i < ids.size(); i++) {
			uriList.add(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
		}
		List<Uri> uris = uriList.subList(0, uriList.size());
		if (Build.VERSION.SDK_INT >= 30) {
			PendingIntent pendingIntent = MediaStore.createDeleteRequest(this.getContentResolver(), uris);
			try {
				// 1237 marks a whole-folder delete, and onActivityResult closes the screen on
				// success; 1236 is used for a single song.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1237, null, 0, 0, 0);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Single-song version of the system delete request; a successful 1236 result reloads the list
	 * instead of finishing.
	 */
	private void requestDeleteSong(long id) {
		this.songIds = new ArrayList<>();
		songIds.add(id);
		Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		List<Uri> uris = Collections.singletonList(uri);
		if (Build.VERSION.SDK_INT >= 30) {
			PendingIntent pendingIntent = MediaStore.createDeleteRequest(this.getContentResolver(), uris);
			try {
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1236, null, 0, 0, 0);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each step has its own try, so a failure in one does not skip the others. The order matters:
	 * save the scroll state, load songs, derive trackIds, set the adapter, set the header, restore
	 * the state.
	 */
	public void reloadSongs() {
		try {
			this.listState = listView.onSaveInstanceState();
		} catch (Exception e) {
		}
		try {
			// The new list is assigned before addAll, so if the service is missing, songs ends up
			// empty rather than null, and the size checks elsewhere still work.
			this.songs = new ArrayList<>();
			this.songs.addAll(service.getFolderSongs(folderPath));
		} catch (Exception e) {
		}
		try {
			// Built from songs in the same pass, so trackIds[i] is always the id of songs.get(i).
			long[] trackIds = new long[this.songs.size()];
			for (int i = 0; i < songs.size(); i++) {
				trackIds[i] = songs.get(i).getId();
			}
			this.trackIds = trackIds;
		} catch (Exception e) {
		}
		try {
			this.songAdapter = new SongListAdapter2(this, songs);
			// One placeholder item so EmptyListAdapter has a single row to render.
			ArrayList els = new ArrayList<>(Collections.singleton(""));
			this.emptyAdapter = new EmptyListAdapter(this, els);
			// With 0 songs the placeholder adapter is shown; with 5 songs the real adapter is
			// shown. Long-press checks songs.size() for the same reason.
			this.listView.setAdapter(songs.size() > 0 ? this.songAdapter : this.emptyAdapter);
		} catch (Exception e) {
		}
		try {
			// The name is the text after the last slash: "/sdcard/Music" gives "Music". With no
			// slash, lastIndexOf returns -1 and the whole path is kept.
			String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
			this.folderName = folderName;
			this.headerText.setText(getString(R.string.folder) + " : " + folderName);
		} catch (Exception e) {
		}
		try {
			// Restored after setAdapter, because setting a new adapter resets the list to the top.
			this.listView.onRestoreInstanceState(listState);
		} catch (Exception e) {
		}
	}

	/**
	 * itemId is the playlist's index in getPlaylists(), because the chooser menus add each
	 * playlist with item id i. Songs are added in the displayed order.
	 */
	public void addFolderToPlaylist(int itemId) {
		try {
			ArrayList<Long> songIds = new ArrayList<>();
			for (int i = 0; i < songs.size(); i++) {
				songIds.add(songs.get(i).getId());
			}
			service.addAllToPlaylist(service.getPlaylists().get(itemId).getPath(), songIds);
		} catch (Exception e) {
		}
	}

	/**
	 * If the song is already current, it is only resumed instead of restarted. Either way the
	 * queue is then replaced with the whole folder, so next and previous move within it.
	 */
	public void playFolderFrom(long songId) {
		try {
			if (service.getCurrentSongId() == songId) {
				if (!service.isPlaying()) {
					service.resume();
				}
			} else {
				service.playSong(songId);
			}
			// The queue title is the full folder path and the type is the localized folder label.
			// Both flags are cleared so the queue counts as an unedited folder queue.
			service.replaceQueue(trackIds);
			service.setQueueTitle(folderPath);
			service.setQueueType(getString(R.string.folder));
			service.setQueueModified(false);
			service.setQueueSelected(false);
		} catch (Exception e) {
		}
	}

	public void addSongToPlaylist(long songId, int itemId) {
		try {
			service.addToPlaylist(service.getPlaylists().get(itemId).getPath(), songId);
		} catch (Exception e) {
		}
	}

	/**
	 * The inflated menu supplies the create-playlist entry. One item per playlist is appended with
	 * id equal to its index, and the click handler tells the two apart by R.id.make_playlist.
	 */
	public void showPlaylistMenu(final long songId, View view) {
		try {
			PopupMenu popupMenu = new PopupMenu(this, view);
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
			try {
				for (int i = 0; i < this.service.getPlaylists().size(); i++) {
					// Group 1 with order i+1 keeps the playlists in the service's order, after the
					// inflated items.
					popupMenu.getMenu().add(1, i, (i + 1), (getResources().getString(R.string.add_to) + "  :  " + this.service.getPlaylists().get(i).getPath()));
				}
			} catch (Exception e) {
			}
			popupMenu.show();
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						if (item.getItemId() == R.id.make_playlist) {
							createPlaylistWithSong(songId);
						} else {
							addSongToPlaylist(songId, item.getItemId());
						}
					} catch (Exception e) {
					}
					return false;
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Colors the status and navigation bars, then sets the window background. Theme 0 to 7 uses a
	 * bundled drawable. Theme -1 uses a custom image file in the app's files directory, and if
	 * that file is missing the background is left unchanged. Any other value uses the first
	 * drawable.
	 */
	public void applyWindowTheme(Activity activity) {
		try {
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
			window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
			int resId = 0;
			if (themeIndex >= 0 && themeIndex < wallpapers.length) {
				resId = wallpapers[themeIndex];
			} else if (themeIndex == -1) {
				File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
				if (file.exists()) {
					Bitmap backgroundBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					BitmapDrawable backgroundDrawable = new BitmapDrawable(backgroundBitmap);
					window.setBackgroundDrawable(backgroundDrawable);
				}
				// Returns early so the custom bitmap is not replaced by
				// setBackgroundDrawableResource with resId still 0.
				return;
			} else {
				resId = wallpapers[0];
			}
			window.setBackgroundDrawableResource(resId);
		} catch (Exception e) {
		}
	}

	/**
	 * Only stores the order in the service; the list is rebuilt when the sort dialog's OK button
	 * calls reloadSongs.
	 */
	public void setSortOrder(String sortOrder) {
		try {
			service.setFolderSongSortOrder(sortOrder);
		} catch (Exception e) {
		}
	}

	/**
	 * Path for versions below API 30. It shows a waiting dialog that cannot be cancelled, gathers
	 * the file path and MediaStore Uri for each id in the same order, and starts
	 * ActivityFolderSongsDeleteSongsTask with that dialog and a main-thread Handler.
	 */
	public void deleteSongs(final ArrayList<Long> songIds) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.show();
		final ArrayList<String> paths = new ArrayList<>();
		final ArrayList<Uri> ids = new ArrayList<>();
		for (int i = 0; i < songIds.size(); i++) {
			// Unlike most methods here there is no try/catch, so an exception from findSong or
			// getPath propagates to the caller.
			Song song = this.service.findSong(songIds.get(i));
			String path = song.getPath();
			paths.add(path);
			Uri id = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i));
			ids.add(id);
		}
		// Created on the UI thread, so it is bound to the main looper and the task can post UI
		// work through it.
		final Handler handler = new Handler();
		new ActivityFolderSongsDeleteSongsTask(this, this, songIds, ids, paths, "null", paths, handler, dialog).start();
	}

	/**
	 * Starts the first song the service returns for the folder, in its current sort order, with
	 * repeat mode 0, and queues the whole folder. The empty check uses the cached list, but the
	 * ids are fetched fresh from the service.
	 */
	public void playFolder() {
		try {
			if (songs.size() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}
			String folderPath = this.folderPath;
			service.setRepeatMode(0);
			service.playSong(service.getFolderSongs(folderPath).get(0).getId());
			service.replaceQueue(service.getSongIds(service.getFolderSongs(folderPath)));
			service.setQueueTitle(folderPath);
			service.setQueueType(getString(R.string.folder));
			service.setQueueModified(false);
			service.setQueueSelected(false);
			Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

	public void playSongNext(long songId) {
		try {
			service.enqueueNext(songId);
		} catch (Exception e) {
		}
	}

	public void backClicked(View rootView) {
		finish();
	}

	public void bottomClicked(View rootView) {
		openPlayer();
	}

	/**
	 * Inserts the folder's ids after the current song; the empty check uses the cached list.
	 */
	public void playFolderNext() {
		try {
			if (songs.size() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}
			service.addToQueueNext(service.getSongIds(service.getFolderSongs(folderPath)));
		} catch (Exception e) {
		}
	}

	public void addSongToQueue(long songId) {
		try {
			service.enqueueLast(songId);
		} catch (Exception e) {
		}
	}

	/**
	 * Collects the displayed songs' ids first, then asks for a name. A name that is blank after
	 * trimming, such as "   ", shows a toast and creates nothing.
	 */
	public void createPlaylistAndAddWholeList(View anchor) {
		try {
			ArrayList<Long> songIds = new ArrayList<>();
			for (int i = 0; i < songs.size(); i++) {
				songIds.add(songs.get(i).getId());
			}
			LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
			final EditText input = (EditText) layout.findViewById(R.id.edit_text);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String name = input.getText().toString().trim();
					if (!name.isEmpty()) {
						service.createPlaylistWithSongs(songIds, name);
						reloadSongs();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Same as playFolderNext, but appends the folder's ids at the end of the queue.
	 */
	public void addFolderToQueue() {
		try {
			if (songs.size() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}
			service.addToQueueLast(service.getSongIds(service.getFolderSongs(folderPath)));
		} catch (Exception e) {
		}
	}

	/**
	 * Same naming dialog as createPlaylistAndAddWholeList, but the new playlist gets only this one
	 * song id.
	 */
	public void createPlaylistWithSong(long songId) {
		try {
			final ArrayList<Long> songIds = new ArrayList<>();
			songIds.add(songId);
			LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
			final EditText input = (EditText) layout.findViewById(R.id.edit_text);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String name = input.getText().toString().trim();
					if (!name.isEmpty()) {
						service.createPlaylistWithSongs(songIds, name);
						reloadSongs();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} catch (Exception e) {
		}
	}

	public void shareFolder() {
		try {
			if (songs.size() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}
			String folderPath = this.folderPath;
			ArrayList<Song> songsList = service.getFolderSongs(folderPath);
			ArrayList<Long> songIds = service.getSongIdList(songsList);
			ArrayList<Uri> songUris = new ArrayList<>();
			for (int i = 0; i < songIds.size(); i++) {
				Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds.get(i));
				songUris.add(uri);
			}
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("audio/*");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, songUris);
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
		} catch (Exception e) {
		}
	}

	/**
	 * On API 23+ this needs the WRITE_SETTINGS grant checked by Settings.System.canWrite. Without
	 * it, the system grant screen opens for this package and the user must choose the song again
	 * afterwards. Below API 23 nothing happens.
	 */
	public void setAsRingtone(long songId) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.System.canWrite(this)) {
					Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Empty folder shows a toast. On API 30+ the system delete request is used; on older versions
	 * a confirmation dialog leads to deleteSongs.
	 */
	public void deleteFolder() {
		try {
			if (songs.size() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}
			String folderPath = this.folderPath;
			ArrayList<Song> songsList = service.getFolderSongs(folderPath);
			ArrayList<Long> songIds = service.getSongIdList(songsList);
			if (Build.VERSION.SDK_INT >= 30) {
				requestDeleteFolderSongs();
			} else confirmDeleteFolder();
		} catch (Exception e) {
		}
	}

	/**
	 * Shares one song by its MediaStore content Uri through a chooser.
	 */
	public void shareSong(long songId) {
		try {
			Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("audio/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
		} catch (Exception e) {
		}
	}

	/**
	 * The ids are captured when the dialog is built, so OK deletes the folder's contents as they
	 * were at that moment.
	 */
	public void confirmDeleteFolder() {
		try {
			String folderPath = this.folderPath;
			ArrayList<Song> songsList = this.service.getFolderSongs(folderPath);
			final ArrayList<Long> songIds = service.getSongIdList(songsList);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.delete));
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					deleteSongs(songIds);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows title, album, artist, path, duration and size in a dialog; nothing happens if findSong
	 * returns null.
	 */
	public void showSongDetails(long songId) {
		try {
			Song song = this.service.findSong(songId);
			if (song != null) {
				long millis = song.getDuration();
				String formattedDuration;
				// Formats as HH:MM:SS. For 3725000 ms: hours 1, minutes 62 % 60 = 2, seconds 3725
				// % 60 = 5, giving "01:02:05".
				formattedDuration = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
				LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);
				TextView titleTxt = (TextView) layout.findViewById(R.id.name);
				TextView albumTxt = (TextView) layout.findViewById(R.id.album);
				TextView artistTxt = (TextView) layout.findViewById(R.id.artist);
				TextView lengthTxt = (TextView) layout.findViewById(R.id.dur);
				TextView pathTxt = (TextView) layout.findViewById(R.id.file_path);
				TextView sizeTxt = (TextView) layout.findViewById(R.id.size);
				titleTxt.setText(song.getTitle());
				albumTxt.setText(song.getAlbum());
				artistTxt.setText(song.getArtist());
				lengthTxt.setText(formattedDuration);
				pathTxt.setText(song.getPath());
				File file = new File(song.getPath());
				long fileSizeBytes = file.length();
				// Bytes divided by 1048576: 5242880 bytes gives "5.0". File.length returns 0 for
				// an unreadable file, which shows "0.0".
				float sizeMB = (float) (fileSizeBytes / (1024.0 * 1024.0));
				sizeTxt.setText(String.format(Locale.getDefault(), "%.1f", sizeMB) + " " + getString(R.string.megabytes_short));
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(layout);
				builder.show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Pre-checks the radio button for the stored order and saves each new choice immediately
	 * through setSortOrder. The dialog cannot be cancelled, so it closes only through OK, which
	 * always reloads the list.
	 */
	public void showSortDialog() {
		try {
			LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_folder_songs, null);
			RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.sort_folder_songs_chooser);
			String sortOrder = service.getFolderSongSortOrder();
			if (sortOrder.equalsIgnoreCase("name")) {
				// Radio buttons are looked up at children 0, 2, 4 and 6, so the layout must keep
				// them at those positions. An unknown order leaves none checked.
				View radioButton = radioGroup.getChildAt(0);
				((RadioButton) radioButton).setChecked(true);
			} else if (sortOrder.equalsIgnoreCase("date")) {
				View radioButton = radioGroup.getChildAt(2);
				((RadioButton) radioButton).setChecked(true);
			} else if (sortOrder.equalsIgnoreCase("album")) {
				View radioButton = radioGroup.getChildAt(4);
				((RadioButton) radioButton).setChecked(true);
			} else if (sortOrder.equalsIgnoreCase("artist")) {
				View radioButton = radioGroup.getChildAt(6);
				((RadioButton) radioButton).setChecked(true);
			}
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.name) {
						setSortOrder("name");
					} else if (checkedId == R.id.date) {
						setSortOrder("date");
					} else if (checkedId == R.id.album) {
						setSortOrder("album");
					} else if (checkedId == R.id.artist) {
						setSortOrder("artist");
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					reloadSongs();
				}
			});
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Routes API 30+ to the system delete request and older versions to a confirmation dialog.
	 */
	public void deleteSong(long songId) {
		try {
			if (Build.VERSION.SDK_INT >= 30) {
				requestDeleteSong(songId);
			} else confirmDeleteSong(songId);
		} catch (Exception e) {
		}
	}

	public void openPlayer() {
		try {
			Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
			try {
				// REORDER_TO_FRONT brings an existing player activity forward instead of stacking
				// a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception e) {
			}
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * On OK, the dialog closes before performSongDelete shows its own waiting dialog.
	 */
	public void confirmDeleteSong(final long songId) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.delete_song));
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					performSongDelete(songId);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Re-reads the theme preference on each resume and repaints the window. Theme 3 selects light
	 * night mode and every other value selects dark.
	 */
	public void applyTheme() {
		try {
			themeIndex = preferences.getInt("theme", 0);
			applyWindowTheme(this);
			if (themeIndex == 3) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			} else
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			if (appliedTheme != themeIndex) {
				// Updated before recreate() so a later resume of this instance does not recreate
				// it again; the new instance reads both values again in onCreate.
				appliedTheme = themeIndex;
				recreate();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Single-song version of deleteSongs for versions below API 30. findSong must return a song,
	 * since there is no try/catch around getPath.
	 */
	public void performSongDelete(final long songId) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.show();
		final String path = this.service.findSong(songId).getPath();
		final Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
		final Handler handler = new Handler();
		new ActivityFolderSongsDeleteSongTask(this, this, uri, path, "null", handler, dialog, songId).start();
	}

	public void editSongTags(long songId) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				openEditTags(songId);
			} else
				openEditTags(songId);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the tag editor with the song id in the extra "sent_song_id".
	 */
	public void openEditTags(long songId) {
		try {
			Intent intent = new Intent(this, ActivityEditTags.class);
			intent.putExtra("sent_song_id", songId);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception e) {
			}
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the first visible row and the top of its view, plus the pressed song id and the folder
	 * path, into extras for the multi-select screen. onServiceConnected reads the same tmp1 and
	 * tmp2 names from whatever intent this activity is started with. If the list has no child
	 * view, getTop throws and nothing opens.
	 */
	public void openMultiSelect(long songId) {
		try {
			int scrollPos = listView.getFirstVisiblePosition();
			View scrollView = listView.getChildAt(0);
			int scrollTop = scrollView.getTop();
			Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectFolderSongs.class);
			try {
				intent.putExtra("tmp1", scrollPos);
				intent.putExtra("tmp2", scrollTop);
				intent.putExtra("tmp3", songId);
				intent.putExtra("intent_extra", "folder_songs");
				intent.putExtra("folder_path", folderPath);
			} catch (Exception e) {
			}
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception e) {
			}
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Folder-wide menu; each entry calls the matching folder method, and those methods check for
	 * an empty list themselves.
	 */
	public void menuButtonClicked(final View view) {
		try {
			PopupMenu popupMenu = new PopupMenu(this, view);
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.menu_main_folder_songs, popupMenu.getMenu());
			popupMenu.show();
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						if (item.getItemId() == R.id.play) {
							playFolder();
						} else if (item.getItemId() == R.id.play_next) {
							playFolderNext();
						} else if (item.getItemId() == R.id.add_to_queue) {
							addFolderToQueue();
						} else if (item.getItemId() == R.id.add_to_playlist) {
							// The menu button is passed on as the anchor for the playlist popup.
							openPlaylistChooserWholeList(view);
						} else if (item.getItemId() == R.id.share) {
							shareFolder();
						} else if (item.getItemId() == R.id.delete) {
							deleteFolder();
						}
					} catch (Exception e) {
					}
					return false;
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Answers from the id the timer caches, so it matches what the bar currently shows.
	 */
	public boolean isCurrentSong(long songId) {
		return songId == currentSongId;
	}

	public void nextButtonClicked(View view) {
		try {
			service.playNextSong();
		} catch (Exception e) {
		}
	}

	/**
	 * Handles the system delete confirmations. For 1236 and 1237, the library is reloaded and the
	 * requested ids are removed from the queue. A single delete then reloads the list, and a
	 * folder delete closes the screen. For 1239, the item is deleted through the ContentResolver
	 * first. Results other than RESULT_OK change nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (requestCode == 1236 && resultCode == RESULT_OK) {
				this.service.loadLibrary();
				this.service.removeFromQueue(songIds);
				songIds.clear();
				reloadSongs();
				Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
			} else if (requestCode == 1237 && resultCode == RESULT_OK) {
				this.service.loadLibrary();
				this.service.removeFromQueue(songIds);
				songIds.clear();
				// The folder's songs are gone, so the screen is closed rather than showing an
				// empty list.
				finish();
				Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
			} else if (requestCode == 1239 && resultCode == RESULT_OK) {
				Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pendingDeleteId);
				ContentResolver resolver = this.getContentResolver();
				resolver.delete(uri, null, null);
				Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
				this.service.loadLibrary();
				this.service.removeFromQueues(pendingDeleteId);
				pendingDeleteId = 0;
				reloadSongs();
				Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_songs);
		this.rootLayout = (LinearLayout) findViewById(R.id.root);
		this.headerLayout = (LinearLayout) findViewById(R.id.header);
		this.bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		this.layoutInflater = LayoutInflater.from(this);
		// The list is inflated on its own rather than found in the layout, because it becomes the
		// only page of the view pager.
		this.listView = (ListView) layoutInflater.inflate(R.layout.listview, null);
		this.viewPager = (ViewPager) findViewById(R.id.viewpager);
		this.pagerAdapter = new TabPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});
		viewPager.setAdapter(pagerAdapter);
		try {
			// Mode 0 is MODE_PRIVATE.
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("my_settings", 0);
			this.preferences = prefs;
			this.themeIndex = prefs.getInt("theme", 0);
			// Set equal to themeIndex so the applyTheme call from onResume recreates only if the
			// preference changes later.
			this.appliedTheme = themeIndex;
		} catch (Exception e) {
		}
		this.albumArtView = (ImageView) findViewById(R.id.album_art);
		this.songNameText = (TextView) findViewById(R.id.song_name);
		this.artistNameText = (TextView) findViewById(R.id.artist_name);
		this.headerText = (TextView) findViewById(R.id.header_txt);
		this.playPauseButton = (ImageView) findViewById(R.id.play_pause);
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignored while the placeholder row is shown, since that row carries no ViewHolder
				// tag. Returning true consumes the press so no click follows.
				if (songs.size() > 0)
					openMultiSelect(((ViewHolder) view.getTag()).songId);
				return true;
			}
		});
		this.timer = new Timer();
		this.handler = new Handler();
		this.updateTask = new TimerTask() {
			public void run() {
				// TimerTask runs on the timer's own thread, so all view and service work is posted
				// to the main-thread Handler.
				handler.post(new Runnable() {
					public void run() {
						try {
							// Compared first so the icon is set only when the state changes, not
							// on every tick.
							if (playing != service.isPlaying()) {
								playing = service.isPlaying();
								if (playing) {
									playPauseButton.setImageResource(R.drawable.pause_selector);
								} else
									playPauseButton.setImageResource(R.drawable.play_selector);
							}
						} catch (Exception e) {
						}
						try {
							// Title, artist and album art are reloaded only when the current song
							// changes, not every 200 ms.
							if (currentSongId != service.getCurrentSongId()) {
								currentSongId = service.getCurrentSongId();
								songNameText.setText(service.getTitle());
								artistNameText.setText(service.getArtist());
								Bitmap albumBitmap = null;
								final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
								ContentResolver contentResolver = getContentResolver();
								final BitmapFactory.Options options = new BitmapFactory.Options();
								// inSampleSize 2 halves each dimension, which is a quarter of the
								// pixels. Any failure opening or decoding the art falls back to
								// the default drawable.
								options.inSampleSize = 2;
								try {
									InputStream inputStream = contentResolver.openInputStream(ContentUris.withAppendedId(albumArtUri, service.getAlbumArtId()));
									albumBitmap = BitmapFactory.decodeStream(inputStream, null, options);
									inputStream.close();
								} catch (Exception e) {
									albumBitmap = null;
								}
								if (albumBitmap == null) {
									albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
								} else
									albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(albumBitmap, getApplicationContext()));
								// Redraws the rows so they can reflect the new current song.
								songAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
						}
					}
				});
			}
		};
		// First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
		timer.schedule(updateTask, 100, 200);
	}

	public void onDestroy() {
		try {
			// Cancelling stops the timer thread; without it, ticks would keep posting work for a
			// destroyed activity.
			timer.cancel();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	protected void onNewIntent(Intent intent) {
		try {
			// Replaces the stored intent so onServiceConnected reads the new extras.
			setIntent(intent);
		} catch (Exception e) {
		}
		super.onNewIntent(intent);
	}

	public void onPause() {
		super.onPause();
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		// May call recreate() when the theme preference has changed since this instance was built.
		applyTheme();
		super.onResume();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Starts the service so it outlives the binding, as a foreground service on API 26+, where
	 * MainService must then call startForeground as the platform requires. It binds only when not
	 * already bound.
	 */
	public void onStart() {
		super.onStart();
		try {
			serviceIntent = new Intent(this, MainService.class);
			if (Build.VERSION.SDK_INT >= 26) {
				startForegroundService(serviceIntent);
			} else
				startService(serviceIntent);
			if (!bound) {
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
		}
	}

	public void onStop() {
		try {
			if (bound) {
				// bound is cleared here because onServiceDisconnected is not called for an
				// explicit unbind.
				unbindService(serviceConnection);
				bound = false;
			}
		} catch (Exception e) {
		}
		super.onStop();
	}

	/**
	 * Whole-folder version of showPlaylistMenu: entries with id i add every displayed song to
	 * playlist i, and the create entry opens the naming dialog.
	 */
	public void openPlaylistChooserWholeList(View anchor) {
		try {
			if (songs.size() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}
			PopupMenu popupMenu = new PopupMenu(this, anchor);
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
			try {
				for (int i = 0; i < this.service.getPlaylists().size(); i++) {
					popupMenu.getMenu().add(1, i, (i + 1), (getResources().getString(R.string.add_to) + " " + service.getPlaylists().get(i).getPath()));
				}
			} catch (Exception e) {
			}
			popupMenu.show();
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						if (item.getItemId() == R.id.make_playlist) {
							createPlaylistAndAddWholeList(null);
						} else {
							addFolderToPlaylist(item.getItemId());
						}
					} catch (Exception e) {
					}
					return false;
				}
			});
		} catch (Exception e) {
		}
	}

	public void openSongMenu(final View view) {
		try {
			PopupMenu popupMenu = new PopupMenu(this, view);
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.menu_song, popupMenu.getMenu());
			popupMenu.show();
			// The song id comes from the ViewHolder tag of the clicked view's parent row, so the
			// menu button must be a direct child of that row. The variable named position holds
			// the song id, not a list index.
			final long position = ((ViewHolder) ((View) view.getParent()).getTag()).songId;
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						if (item.getItemId() == R.id.play) {
							playFolderFrom(position);
						} else if (item.getItemId() == R.id.play_next) {
							playSongNext(position);
						} else if (item.getItemId() == R.id.add_to_queue) {
							addSongToQueue(position);
						} else if (item.getItemId() == R.id.add_to_playlist) {
							showPlaylistMenu(position, view);
						} else if (item.getItemId() == R.id.set_ringtone) {
							setAsRingtone(position);
						} else if (item.getItemId() == R.id.share) {
							shareSong(position);
						} else if (item.getItemId() == R.id.details) {
							showSongDetails(position);
						} else if (item.getItemId() == R.id.delete) {
							deleteSong(position);
						} else if (item.getItemId() == R.id.edit_tags) {
							editSongTags(position);
						}
					} catch (Exception e) {
					}
					return false;
				}
			});
		} catch (Exception e) {
		}
	}

	public void playAllButtonClicked(View view) {
		playFolder();
	}

	/**
	 * Flips the local flag and icon immediately, then tells the service; the timer corrects the
	 * icon if the service state ends up different.
	 */
	public void playPauseButtonClicked(View view) {
		try {
			if (playing) {
				playing = false;
				playPauseButton.setImageResource(R.drawable.play_selector);
				service.pause();
			} else {
				playing = true;
				playPauseButton.setImageResource(R.drawable.pause_selector);
				service.resume();
			}
		} catch (Exception e) {
		}
	}

	public void prevButtonClicked(View view) {
		try {
			service.skipPrevious();
		} catch (Exception e) {
		}
	}

	public void searchButtonClicked(View view) {
		try {
			Intent openSearch = new Intent(getApplicationContext(), ActivitySearch.class);
			try {
				openSearch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception e) {
			}
			startActivity(openSearch);
		} catch (Exception e) {
		}
	}

	public void settingsButtonClicked(View view) {
		try {
			startActivity(new Intent(getApplicationContext(), ActivitySettings.class));
		} catch (Exception e) {
		}
	}

	/**
	 * Starts a random song from the list, queues the whole folder in list order and sets repeat
	 * mode 3. With 10 songs, nextInt(10) picks an index from 0 to 9.
	 */
	public void shuffleButtonClicked(View view) {
		try {
			if (songs.size() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
				return;
			}
			Random rand = new Random();
			long id = songs.get(rand.nextInt(songs.size())).getId();
			if (service.getCurrentSongId() == id) {
				if (!service.isPlaying()) {
					service.resume();
				}
			} else {
				service.playSong(id);
			}
			service.replaceQueue(trackIds);
			service.setQueueTitle(folderPath);
			service.setQueueType(getString(R.string.folder));
			service.setQueueModified(false);
			service.setQueueSelected(false);
			service.setRepeatMode(3);
			Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

	/**
	 * Same play-or-resume and queue logic as playFolderFrom, with the id taken from the clicked
	 * row's ViewHolder tag.
	 */
	public void songClicked(View view) {
		try {
			long songId = ((ViewHolder) view.getTag()).songId;
			if (service.getCurrentSongId() == songId) {
				if (!service.isPlaying()) {
					service.resume();
				}
			} else
				service.playSong(((ViewHolder) view.getTag()).songId);
			service.replaceQueue(trackIds);
			service.setQueueTitle(folderPath);
			service.setQueueType(getString(R.string.folder));
			service.setQueueModified(false);
			service.setQueueSelected(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the sort dialog only when there are songs; otherwise it shows the empty-list toast.
	 */
	public void sortButtonClicked(View view) {
		if (songs.size() == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
			return;
		}
		showSortDialog();
	}
}
