/*
 * Lets the user pick several songs out of a song search result and apply one batch action to the
 * picked set. Songs come from the bound MainService once onServiceConnected fires. refreshSongList
 * sorts them by title and keeps those whose title, artist or album matches searchQuery, either
 * directly or after transliterate. selectedIds is the shared state: row clicks, select-all and
 * menu actions read or rewrite it, and most actions hand it to the service and then call
 * returnToSearch. A 200 ms timer keeps the mini player strip in step with the service, and
 * onStart/onStop bind and unbind the service.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelectSearchSongs extends ThemedActivity {
	TabPagerAdapter pagerAdapter;
	ViewPager viewPager;
	LayoutInflater inflater;
	LinearLayout rootLayout, headerLayout, bottomLayout;
	TextView headerText, songNameView, artistNameView;
	ListView listView;
	MultiSelectSongAdapter adapter;
	/**
	 * Ids of the picked songs, kept in the order of the displayed list by keepSelectionInFiltered.
	 * pendingDeleteIds holds a copy of them while a system delete request is waiting for its
	 * result.
	 */
	ArrayList<Long> selectedIds, pendingDeleteIds;
	/**
	 * allSongs is the service's song list sorted by title; filteredSongs is the part of it that
	 * matches searchQuery and backs the adapter.
	 */
	ArrayList<Song> allSongs, filteredSongs;
	MainService service;
	Intent serviceIntent;
	Parcelable listState;
	Handler handler;
	Timer timer;
	TimerTask timerTask;
	/**
	 * playing mirrors the service's play state so the timer only swaps the play/pause icon when
	 * that state changes. selectAllMode decides which way toggleSelectAll goes.
	 */
	boolean playing = false, bound = false, selectAllMode = false;
	SharedPreferences settings;
	String searchQuery = "";
	/**
	 * Id of the song the mini player last showed; -1 until the first timer tick reads it from the
	 * service.
	 */
	long currentSongId = -1;
	int themeIndex = 0;
	/**
	 * Theme index in effect when the activity was built; applyTheme compares it with the stored
	 * setting to decide whether to recreate.
	 */
	int savedTheme = 0;
	ImageView playPauseButton, albumArtView;
	/**
	 * Request code that ties the system delete confirmation back to onActivityResult.
	 */
	private final static int REQUEST_CODE_DELETE = 1236;

	/**
	 * Everything that needs the service waits for this callback: the song list is only built once
	 * the binder is in hand.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName p1, IBinder binder) {
			try {
				MainService.LocalBinder b = (MainService.LocalBinder) binder;
				service = b.getService();
				bound = true;
			} catch (Exception e) {
			}

			// The query is re-read from the current intent on each connect; onNewIntent replaces
			// that intent, so a reopened screen filters by the new query.
			try {
				Intent intent = getIntent();
				searchQuery = intent.getStringExtra("search_query");
			} catch (Exception e) {
			}

			// Must run before the extras below are applied, because setSelectionFromTop and the
			// preselected row need the adapter and filteredSongs that this builds.
			refreshSongList();

			// tmp1/tmp2 are a scroll position (first visible row and its top offset) and tmp3 is a
			// song to preselect, e.g. the row that was long-pressed on the search screen.
			try {
				Intent intent = getIntent();
				int firstPosition = intent.getIntExtra("tmp1", -1);
				int topOffset = intent.getIntExtra("tmp2", -1);
				long songId = intent.getLongExtra("tmp3", -1);
				// The extras are removed once read, so a later reconnect after onStop/onStart
				// neither scrolls back nor adds the same song again.
				intent.removeExtra("tmp1");
				intent.removeExtra("tmp2");
				intent.removeExtra("tmp3");
				if (firstPosition != -1 && topOffset != -1) {
					listView.setSelectionFromTop(firstPosition, topOffset);
				}
				if (songId != -1) {
					selectedIds.add(songId);
					adapter.notifyDataSetChanged();
					headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName p1) {
			bound = false;
		}
	};

	/**
	 * Colours the system bars and sets the window background. themeIndex 0 to 7 picks one of the
	 * eight bundled wallpapers, -1 uses the custom picture saved under the app's files directory
	 * if it exists, and any other value falls back to the first wallpaper.
	 */
	public void applyWindowTheme(Activity activity) {
		try {
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
			window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

			int[] wallpapers = {
				R.drawable.z_bk_1,
				R.drawable.z_bk_2,
				R.drawable.z_bk_3,
				R.drawable.z_bk_4,
				R.drawable.z_bk_5,
				R.drawable.z_bk_6,
				R.drawable.z_bk_7,
				R.drawable.z_bk_8};

			if (themeIndex >= 0 && themeIndex < wallpapers.length) {
				window.setBackgroundDrawableResource(wallpapers[themeIndex]);
			} else if (themeIndex == -1) {
				// With -1 and no saved file, the background is simply left unchanged.
				File file = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
				if (file.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					Drawable d = new BitmapDrawable(myBitmap);
					window.setBackgroundDrawable(d);
				}
			} else {
				window.setBackgroundDrawableResource(wallpapers[0]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Used only on API 30 and above. It copies the selection into pendingDeleteIds and asks the
	 * system to confirm deleting the matching MediaStore audio items. The outcome arrives in
	 * onActivityResult under REQUEST_CODE_DELETE.
	 */
	private void requestMediaDelete() {
		// A copy is kept because selectedIds can still change before the result comes back.
		pendingDeleteIds = new ArrayList<Long>();
		pendingDeleteIds.addAll(selectedIds);

		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int i = 0; i < selectedIds.size(); i++) {
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
			uris.add(uri);
		}
		List<Uri> list = uris.subList(0, uris.size());

		if (Build.VERSION.SDK_INT >= 30) {
			PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), list);

			try {
				startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_DELETE, null, 0, 0, 0);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loosens spellings so a search can match alternative romanisations. The replacements run in
	 * order, and each one works on the output of the ones before it.
	 */
	public String transliterate(String s) {
		try {
			s = s.replace("-", " ");
			s = s.replace("_", " ");
			s = s.replace(".", " ");
			// Worked example: "shaadi" becomes "shadi" after the "aa" step and then "sadi" after
			// the "sh" step. "quiz" becomes "kuij" through the "q" and "z" steps.
			s = s.replace("au", "o");
			s = s.replace("aa", "a");
			s = s.replace("ee", "i");
			s = s.replace("oo", "u");
			s = s.replace("ai", "e");
			s = s.replace("sh", "s");
			s = s.replace("q", "k");
			s = s.replace("gh", "g");
			s = s.replace("z", "j");
			s = s.replace("ph", "f");
			s = s.replace("chh", "ch");
			s = s.replace("kkh", "kh");
			s = s.replace("in'", "ing");
			s = s.trim();
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Rebuilds allSongs and filteredSongs from the service, trims the selection to what is still
	 * shown, and sets a new adapter. The list's scroll state is saved first and restored last, so
	 * replacing the adapter does not jump back to the top.
	 */
	public void refreshSongList() {
		try {
			listState = listView.onSaveInstanceState();
		} catch (Exception e) {
		}

		try {
			allSongs = new ArrayList<Song>();
			allSongs.addAll(service.getFilteredSongs());

			// Sorting on upper-cased titles makes the order case-insensitive, so "apple" and
			// "Apple" sort together.
			Collections.sort(allSongs, new Comparator<Song>() {
					public int compareNames(Song song1, Song song2) {
						return song1.getTitle().toUpperCase().compareTo(song2.getTitle().toUpperCase());
					}

					@Override
					public int compare(Song song1, Song song2) {
						return compareNames(song1, song2);
					}
				});
		} catch (Exception e) {
		}

		try {
			// An empty searchQuery is contained in every string, so then every song passes the
			// filter.
			filteredSongs = new ArrayList<Song>();
			for (int i = 0; i < allSongs.size(); i++) {
				// A song is tested on its title, then its artist, then its album. Each field
				// matches if it contains the query as typed or after both sides go through
				// transliterate. The else-if chain means a song is added at most once from this
				// pass, and the isInFilteredList checks skip an id that is already in the list.
				if (allSongs.get(i).getTitle().toLowerCase().contains(searchQuery.toLowerCase()) || transliterate(allSongs.get(i).getTitle().toLowerCase()).contains(transliterate(searchQuery.toLowerCase()))) {
					filteredSongs.add(allSongs.get(i));
				} else if ((allSongs.get(i).getArtist().toLowerCase().contains(searchQuery.toLowerCase()) || transliterate(allSongs.get(i).getArtist().toLowerCase()).contains(transliterate(searchQuery.toLowerCase()))) && !isInFilteredList(allSongs.get(i).getId())) {
					filteredSongs.add(allSongs.get(i));
				} else if ((allSongs.get(i).getAlbum().toLowerCase().contains(searchQuery.toLowerCase()) || transliterate(allSongs.get(i).getAlbum().toLowerCase()).contains(transliterate(searchQuery.toLowerCase()))) && !isInFilteredList(allSongs.get(i).getId())) {
					filteredSongs.add(allSongs.get(i));
				}
			}
		} catch (Exception e) {
		}

		// Runs after filtering so that ids no longer shown are dropped and the header count
		// matches what is on screen.
		pruneSelection();

		try {
			adapter = new MultiSelectSongAdapter(ActivityMultiSelectSearchSongs.this, filteredSongs);
			listView.setAdapter(adapter);
		} catch (Exception e) {
		}

		try {
			listView.onRestoreInstanceState(listState);
		} catch (Exception e) {
		}
	}

	/**
	 * position is a playlist's index in service.getPlaylists(); openPlaylistChooserSelectedSongs
	 * uses that index as the menu item id.
	 */
	public void addSelectedToPlaylistAt(int position) {
		try {
			service.addAllToPlaylist(service.getPlaylists().get(position).getPath(), selectedIds);
			returnToSearch();
		} catch (Exception e) {
		}
	}

	/**
	 * The pre-API-30 delete path. It shows a waiting dialog that cannot be cancelled, collects a
	 * path (from service.findSong) and a MediaStore content URI for each id, and hands them with
	 * the dialog to ActivityMultiSelectSearchSongsDeleteTask.
	 */
	public void deleteSongs(ArrayList<Long> songIdsDelete) {
		LinearLayout layout2 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setView(layout2);
		alertBuilder.setCancelable(false);
		final AlertDialog dialog = alertBuilder.show();

		ArrayList<String> albumArts = new ArrayList<String>();
		ArrayList<Uri> myUris = new ArrayList<Uri>();
		for (int i = 0; i < songIdsDelete.size(); i++) {
			albumArts.add(service.findSong(songIdsDelete.get(i)).getPath());
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIdsDelete.get(i));
			myUris.add(uri);
		}

		// This Handler is created here on the UI thread, so the task can post work back to the UI
		// through it.
		Handler handler2 = new Handler();
		new ActivityMultiSelectSearchSongsDeleteTask(this, this, songIdsDelete, myUris, albumArts, "null", albumArts, handler2, dialog).start();
	}

	/**
	 * Linear scan of filteredSongs, so building the list this way is quadratic in the number of
	 * songs.
	 */
	public boolean isInFilteredList(long songId) {
		for (int i = 0; i < filteredSongs.size(); i++) {
			if (filteredSongs.get(i).getId() == songId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds selectedIds in the order of filteredSongs and drops ids that are not shown.
	 * Example: selectedIds [7, 3] with filteredSongs [3, 5, 7] becomes [3, 7]. Play and queue
	 * actions therefore follow list order, not click order.
	 */
	public void keepSelectionInFiltered() {
		try {
			ArrayList<Long> newSelectedIds = new ArrayList<>();
			for (int i = 0; i < filteredSongs.size(); i++) {
				if (isSelected(filteredSongs.get(i).getId())) {
					newSelectedIds.add(filteredSongs.get(i).getId());
				}
			}
			selectedIds.clear();
			selectedIds.addAll(newSelectedIds);
		} catch (Exception e) {
		}
	}

	/**
	 * Drops selected ids that are absent from filteredSongs, then refreshes the header count.
	 */
	public void pruneSelection() {
		try {
			// The index only moves on when an element is kept, because remove(i) shifts the next
			// element into slot i. Example: with [4, 9, 2] where 4 and 9 are gone, i stays 0
			// twice, and the result is [2].
			for (int i = 0; i < selectedIds.size(); ) {
				if (!containsSong(selectedIds.get(i).longValue())) {
					selectedIds.remove(i);
				} else {
					i = i + 1;
				}
			}
			headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
		} catch (Exception e) {
		}
	}

	/**
	 * Goes back to ActivitySearch and passes the first visible row and its pixel offset as
	 * tmp1/tmp2, with "intent_extra" naming this screen, then finishes. If the list has no rows,
	 * getChildAt(0) is null, the outer block stops before startActivity, and finish still runs.
	 */
	public void returnToSearch() {
		try {
			int position = listView.getFirstVisiblePosition();
			int top = listView.getChildAt(0).getTop();

			Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
			try {
				intent.putExtra("tmp1", position);
				intent.putExtra("tmp2", top);
				intent.putExtra("intent_extra", "multiselect_search_songs");
				// REORDER_TO_FRONT brings an existing search activity forward instead of stacking
				// a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception e) {
			}
			startActivity(intent);
		} catch (Exception e) {
		}

		finish();
	}

	/**
	 * The long argument is boxed to Long, so contains compares by value.
	 */
	public boolean isSelected(long songId) {
		return selectedIds.contains(songId);
	}

	/**
	 * Compares an id with the song the timer last saw playing.
	 */
	public boolean isCurrentSong(long songId) {
		return songId == currentSongId;
	}

	public boolean containsSong(long songId) {
		try {
			for (int i = 0; i < filteredSongs.size(); i++) {
				if (songId == filteredSongs.get(i).getId()) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * When all are selected, clears the selection and leaves the screen. Otherwise it selects
	 * every displayed id and enters select-all mode. keepSelectionInFiltered then puts the ids in
	 * list order, and the header count is updated.
	 */
	public void toggleSelectAll() {
		try {
			if (selectAllMode) {
				selectedIds.clear();
				selectAllMode = false;
				returnToSearch();
			} else {
				selectedIds.clear();
				for (int i = 0; i < filteredSongs.size(); i++) {
					selectedIds.add(filteredSongs.get(i).getId());
				}
				selectAllMode = true;
				adapter.notifyDataSetChanged();
			}
			keepSelectionInFiltered();
			headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));
		} catch (Exception e) { }
	}

	/**
	 * Replaces the service queue with the selected ids, starts the first one, and labels the queue
	 * with the search query as a search-results queue. A toast appears whether or not a song is
	 * selected.
	 */
	public void playSelected() {
		try {
			if (selectedIds.size() > 0) {
				long[] selected = new long[selectedIds.size()];
				for (int i = 0; i < selectedIds.size(); i++) {
					selected[i] = selectedIds.get(i);
				}
				// selected[0] is the first id in list order, thanks to keepSelectionInFiltered.
				service.playSong(selected[0]);
				service.replaceQueue(selected);
				service.setQueueTitle(searchQuery);
				service.setQueueType(getString(R.string.search_results));
				service.setQueueModified(false);
				service.setQueueSelected(true);
				returnToSearch();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) { }
	}

	/**
	 * Inserts the selected ids right after the current song in the service queue, in list order,
	 * then returns to search.
	 */
	public void playSelectedNext() {
		try {
			if (selectedIds.size() > 0) {
				long[] selected = new long[selectedIds.size()];
				for (int i = 0; i < selectedIds.size(); i++) {
					selected[i] = selectedIds.get(i);
				}
				service.addToQueueNext(selected);
				returnToSearch();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) { }
	}

	/**
	 * Appends the selected ids to the end of the service queue, then returns to search.
	 */
	public void addSelectedToQueue() {
		try {
			if (selectedIds.size() > 0) {
				long[] selected = new long[selectedIds.size()];
				for (int i = 0; i < selectedIds.size(); i++) {
					selected[i] = selectedIds.get(i);
				}
				service.addToQueueLast(selected);
				returnToSearch();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) { }
	}

	/**
	 * Asks for a playlist name and creates a playlist holding the selected ids. Leading and
	 * trailing spaces are trimmed first.
	 */
	public void createPlaylistDialog() {
		try {
			LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
			final EditText editText = (EditText)layout.findViewById(R.id.edit_text);
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setView(layout);
			alertBuilder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = editText.getText().toString().trim();
						// A name that is empty after trimming only shows a toast; the dialog is
						// closed either way.
						if (!name.isEmpty()) {
							service.createPlaylistWithSongs(selectedIds, name);
							returnToSearch();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
						}
						dialog.cancel();
					}
				});
			alertBuilder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			alertBuilder.show();
		} catch (Exception e) { }
	}

	/**
	 * Shares the selected songs as MediaStore audio content URIs through a chooser. The return to
	 * search starts first, so the chooser opens over the search screen.
	 */
	public void shareSelected() {
		try {
			if (selectedIds.size() > 0) {
				returnToSearch();
				ArrayList<Uri> uris = new ArrayList<>();
				for (int i = 0; i < selectedIds.size(); i++) {
					Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
					uris.add(contentUri);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.setType("audio/*");
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) { }
	}

	/**
	 * Confirmation dialog for the pre-API-30 path; OK hands the live selectedIds list to
	 * deleteSongs.
	 */
	public void confirmDelete() {
		try {
			if (selectedIds.size() > 0) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle(getResources().getString(R.string.delete_songs));
				alertBuilder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							deleteSongs(selectedIds);
						}
					});
				alertBuilder.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				alertBuilder.show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) { }
	}

	/**
	 * Picks the delete path by API level. On API 30 and above the system shows its own
	 * confirmation through requestMediaDelete. On older levels this screen asks and deletes
	 * through deleteSongs.
	 */
	public void deleteSelected() {
		try {
			if (selectedIds.size() == 0) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
				return;
			}
			if (Build.VERSION.SDK_INT >= 30) {
				requestMediaDelete();
			} else {
				int sdkVersion = Build.VERSION.SDK_INT;
				confirmDelete();
			}
		} catch (Exception e) { }
	}

	/**
	 * mergeAlbums, mergeArtists and mergeGenres differ only in the "edit_type" extra. Each one
	 * sets the service queue to the selected ids and opens ActivityEditTags2, which reads those
	 * songs from the service.
	 */
	public void mergeAlbums() {
		try {
			if (selectedIds.size() > 0) {
				returnToSearch();
				service.setQueueSongs(selectedIds);
				Intent intent = new Intent(ActivityMultiSelectSearchSongs.this, ActivityEditTags2.class);
				intent.putExtra("edit_type", "merge_albums");
				try {
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				} catch (Exception e) {
				}
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) { }
	}

	public void mergeArtists() {
		try {
			if (selectedIds.size() > 0) {
				returnToSearch();
				service.setQueueSongs(selectedIds);
				Intent intent = new Intent(ActivityMultiSelectSearchSongs.this, ActivityEditTags2.class);
				intent.putExtra("edit_type", "merge_artists");
				try {
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				} catch (Exception e) {
				}
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) { }
	}

	public void mergeGenres() {
		try {
			if (selectedIds.size() > 0) {
				returnToSearch();
				service.setQueueSongs(selectedIds);
				Intent intent = new Intent(ActivityMultiSelectSearchSongs.this, ActivityEditTags2.class);
				intent.putExtra("edit_type", "merge_genres");
				try {
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				} catch (Exception e) {
				}
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) { }
	}

	/**
	 * Toggles the row's id in the selection and recolours the row at once, without waiting for the
	 * adapter. The song id comes from the ViewHolder stored as the row view's tag.
	 */
	public void songClicked(View view) {
		try {
			if (isSelected(((ViewHolder)view.getTag()).songId)) {
				// Long.valueOf makes this remove(Object). A raw long would widen to remove(int
				// index) and remove the wrong element.
				selectedIds.remove(Long.valueOf(((ViewHolder)view.getTag()).songId));
				LinearLayout rowRoot = (LinearLayout)view.findViewById(R.id.root);
				rowRoot.setBackgroundResource(R.color.multiUnselectedColor);
			} else {
				selectedIds.add(((ViewHolder)view.getTag()).songId);
				LinearLayout rowRoot = (LinearLayout)view.findViewById(R.id.root);
				rowRoot.setBackgroundResource(R.color.multiSelectedColor);
			}
			// Re-sorts the selection into list order, so a newly picked song takes its place by
			// list position, not click order.
			keepSelectionInFiltered();
			headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedIds.size()));

			// Deselecting the last song leaves the screen, since there is nothing left to act on.
			if (selectedIds.size() == 0) {
				returnToSearch();
			}
		} catch (Exception e) { }
	}

	public void queueClicked(View v) {
		try {
			Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception e) {
			}
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a popup from menu_add_to_playlist plus one item per existing playlist. Each added
	 * item uses the playlist's index as its id and index + 1 as its order, so they follow the
	 * inflated items in playlist order.
	 */
	public void openPlaylistChooserSelectedSongs(View view) {
		try {
			if (selectedIds.size() > 0) {
				PopupMenu popup = new PopupMenu(ActivityMultiSelectSearchSongs.this, view);
				getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
				try {
					for (int i = 0; i < service.getPlaylists().size(); i++) {
						popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + "  :  " + service.getPlaylists().get(i).getPath());
					}
				} catch (Exception e) {
				}

				popup.show();
				// make_playlist opens the name dialog. Any other id is taken as a playlist index,
				// so clicking the third playlist gives id 2 and calls addSelectedToPlaylistAt(2).
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								if (item.getItemId() == R.id.make_playlist) {
									createPlaylistDialog();
								} else {
									addSelectedToPlaylistAt(item.getItemId());
								}
							} catch (Exception e) {
							}
							return false;
						}
					});
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) { }
	}

	/**
	 * Like playSelected, but it starts from a random selected song and sets repeat mode 3.
	 * nextInt(size) yields 0 to size - 1, so the pick is always a valid index.
	 */
	public void shuffleButtonClicked(View v) {
		try {
			if (selectedIds.size() > 0) {
				long[] selected = new long[selectedIds.size()];
				for (int i = 0; i < selectedIds.size(); i++) {
					selected[i] = selectedIds.get(i);
				}
				Random random = new Random();
				long randomSongId = selectedIds.get(random.nextInt(selectedIds.size()));
				service.playSong(randomSongId);
				service.replaceQueue(selected);
				service.setQueueTitle(searchQuery);
				service.setQueueType(getString(R.string.search_results));
				service.setQueueModified(false);
				service.setQueueSelected(true);
				service.setRepeatMode(3);
				returnToSearch();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The row's menu button acts as a click on its parent row, toggling that song's selection.
	 */
	public void openSongMenu(View view) {
		songClicked((View)view.getParent());
	}

	/**
	 * Updates the icon and the local flag at once, before the service acts, so the timer finds no
	 * change to apply on its next tick.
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
		} catch (Exception e) { }
	}

	public void prevButtonClicked(View view) {
		try {
			service.skipPrevious();
		} catch (Exception e) { }
	}

	public void nextButtonClicked(View view) {
		try {
			service.playNextSong();
		} catch (Exception e) { }
	}

	public void backClicked(View view) {
		returnToSearch();
	}

	public void bottomClicked(View view) {
		openPlayer();
	}

	public void openPlayer() {
		try {
			Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception e) {
			}
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the batch-action menu. Its first item is relabelled to match the current select-all
	 * state, and the favourites and remove-from-playlist items are removed from this screen's
	 * copy.
	 */
	public void menuButtonClicked(View v2) {
		try {
			final View v = v2;
			PopupMenu popup = new PopupMenu(ActivityMultiSelectSearchSongs.this, v2);
			getMenuInflater().inflate(R.menu.menu_multi_select, popup.getMenu());

			if (selectAllMode) {
				popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
			} else {
				popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
			}

			popup.getMenu().removeItem(R.id.add_selected_to_favorites);
			popup.getMenu().removeItem(R.id.remove_selected_from_favorites);
			popup.getMenu().removeItem(R.id.remove_selected_from_playlist);
			popup.show();
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try {
							if (item.getItemId() == R.id.select_all) {
								toggleSelectAll();
							} else if (item.getItemId() == R.id.play_selected) {
								playSelected();
							} else if (item.getItemId() == R.id.play_selected_next) {
								playSelectedNext();
							} else if (item.getItemId() == R.id.add_selected_to_queue) {
								addSelectedToQueue();
							} else if (item.getItemId() == R.id.add_selected_to_playlist) {
								openPlaylistChooserSelectedSongs(v);
							} else if (item.getItemId() == R.id.merge_albums_of_selected) {
								mergeAlbums();
							} else if (item.getItemId() == R.id.merge_artists_of_selected) {
								mergeArtists();
							} else if (item.getItemId() == R.id.merge_genres_of_selected) {
								mergeGenres();
							} else if (item.getItemId() == R.id.share_selected) {
								shareSelected();
							} else if (item.getItemId() == R.id.delete_selected) {
								deleteSelected();
							}
						} catch (Exception e) {
						}
						return false;
					}
				});
		} catch (Exception e) { }
	}

	/**
	 * Finishes the API 30+ delete only after the user has approved it in the system dialog. The
	 * library is reloaded, the deleted ids leave the queue, and the screen returns to search. A
	 * refusal changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_DELETE && resultCode == RESULT_OK) {
			try {
				service.loadLibrary();
				service.removeFromQueue(pendingDeleteIds);
				pendingDeleteIds.clear();
				returnToSearch();
				Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		returnToSearch();
	}

	/**
	 * Sets up the views, reads the stored theme, creates an empty selection, and starts the mini
	 * player timer. The song list itself waits for the service connection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_select_search_songs);

		rootLayout = (LinearLayout)findViewById(R.id.root);
		headerLayout = (LinearLayout)findViewById(R.id.header);
		bottomLayout = (LinearLayout)findViewById(R.id.bottom);
		headerText = (TextView)findViewById(R.id.header_txt);
		inflater = LayoutInflater.from(ActivityMultiSelectSearchSongs.this);
		// The ListView is inflated detached and shown as the only page of a single-tab ViewPager.
		listView = (ListView)inflater.inflate(R.layout.listview, null);
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		View[] listViews = {listView};
		String[] tabNames = {getString(R.string.songs)};
		pagerAdapter = new TabPagerAdapter(1, tabNames, listViews);
		viewPager.setAdapter(pagerAdapter);

		try {
			// Mode 0 is Context.MODE_PRIVATE.
			settings = getApplicationContext().getSharedPreferences("my_settings", 0);
			themeIndex = settings.getInt("theme", 0);
			savedTheme = themeIndex;
		} catch (Exception e) {
		}

		try {
			selectedIds = new ArrayList<Long>();
		} catch (Exception e) {
		}

		albumArtView = (ImageView)findViewById(R.id.album_art);
		songNameView = (TextView)findViewById(R.id.song_name);
		artistNameView = (TextView)findViewById(R.id.artist_name);
		playPauseButton = (ImageView)findViewById(R.id.play_pause);

		// The task runs on the timer's background thread, so it posts its work through a
		// main-thread Handler before touching any views.
		timer = new Timer();
		handler = new Handler();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// The icon only changes when the service's play state differs from
								// the cached flag.
								if (playing != service.isPlaying()) {
									playing = service.isPlaying();
									if (playing) {
										playPauseButton.setImageResource(R.drawable.pause_selector);
									} else {
										playPauseButton.setImageResource(R.drawable.play_selector);
									}
								}
							} catch (Exception e) {
							}

							try {
								// The title, artist and album art only reload when the current
								// song changes, not on every 200 ms tick.
								if (currentSongId != service.getCurrentSongId()) {
									currentSongId = service.getCurrentSongId();
									songNameView.setText(service.getTitle());
									artistNameView.setText(service.getArtist());
									Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
									ContentResolver resolver = getContentResolver();
									BitmapFactory.Options options;
									Bitmap bitmap;
									options = new BitmapFactory.Options();
									// inSampleSize 2 decodes the art at half its width and height,
									// so a quarter of the pixels.
									options.inSampleSize = 2;
									Uri albumArtUri = ContentUris.withAppendedId(artworkUri, service.getAlbumArtId());

									try {
										InputStream stream = resolver.openInputStream(albumArtUri);
										bitmap = BitmapFactory.decodeStream(stream, null, options);
										stream.close();
									} catch (Exception e) {
										bitmap = null;
									}

									// If the art can't be opened or decoded, a bundled placeholder
									// is shown.
									if (bitmap == null) {
										albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
									} else {
										albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(bitmap, getApplicationContext()));
									}

									// Redraws the rows so they reflect the new currentSongId.
									adapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
							}
						}
					});
			}
		};
		// First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
		timer.schedule(timerTask, 100, 200);
	}

	@Override
	public void onDestroy() {
		try {
			timer.cancel();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Storing the new intent lets the next onServiceConnected read its search query and tmp
	 * extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		try {
			setIntent(intent);
		} catch (Exception e) {
		}
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The theme is applied before super.onResume, so a changed setting triggers recreate before
	 * the screen resumes.
	 */
	@Override
	public void onResume() {
		applyTheme();
		super.onResume();
	}

	/**
	 * The service is started as well as bound, so it keeps running after onStop unbinds. API 26
	 * and above require startForegroundService for this.
	 */
	@Override
	public void onStart() {
		super.onStart();

		try {
			serviceIntent = new Intent(this, MainService.class);
			if (Build.VERSION.SDK_INT >= 26) {
				startForegroundService(serviceIntent);
			} else {
				startService(serviceIntent);
			}
			// The bound flag avoids binding a second time while a connection is still active.
			if (!bound) {
				bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Unbinding in onStop pairs with binding in onStart. bound is cleared here because
	 * onServiceDisconnected is not called for a normal unbind.
	 */
	@Override
	public void onStop() {
		try {
			if (bound) {
				unbindService(serviceConnection);
				bound = false;
			}
		} catch (Exception e) {
		}
		super.onStop();
	}

	/**
	 * Re-reads the theme setting and repaints the window. Index 3 selects day mode and every other
	 * index selects night mode. If the index differs from savedTheme, the activity is recreated so
	 * its views pick up the new mode.
	 */
	public void applyTheme() {
		try {
			themeIndex = settings.getInt("theme", 0);
			applyWindowTheme(this);
			if (themeIndex == 3) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			} else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			}
			if (savedTheme != themeIndex) {
				savedTheme = themeIndex;
				recreate();
			}
		} catch (Exception e) {
		}
	}
}
