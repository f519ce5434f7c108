/*
 * An Android screen that lists the library's songs as a selectable list and applies bulk actions
 * to the chosen MediaStore audio ids through a bound MainService: play, shuffle, queue, add to a
 * playlist, share, merge tags and delete. The selection lives in selectedIds and is reconciled
 * against songs by syncSelectedWithSongs and pruneSelection. After most changes the header count
 * is rewritten. The song list is only loaded once onServiceConnected fires, because refreshSongs
 * reads it from the service, and the list position and a preselected id are then restored from
 * intent extras. A Timer posts to the main thread every 200 ms to mirror the service's play state
 * and current song into the mini player. Most actions end in returnToMain, which sends the list's
 * scroll position back to ActivityMain and finishes this activity.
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
import renvania.musicplayer.model.SongGroup;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelect extends ThemedActivity {
	/**
	 * Null until onServiceConnected assigns it from the binder.
	 */
	MainService service;
    /**
     * Rebuilt by refreshSongs from service.getFilteredSongs and sorted there; it is the list the
     * adapter shows and the reference set for pruning the selection.
     */
    ArrayList<Song> songs;
	/**
	 * Set on connect and cleared in onStop and onServiceDisconnected; onStart binds only while it
	 * is false.
	 */
	boolean serviceBound=false;
	/**
	 * Changed only by toggleSelectAll; it decides whether the first menu entry reads select all or
	 * deselect all.
	 */
	boolean allSelected = false;
	/**
	 * Mirrors service.isPlaying through the timer, but playPauseButtonClicked flips it at once so
	 * the icon reacts before the next tick.
	 */
	boolean playing=false;
	/**
	 * Starts at -1 so the first timer tick loads the title and art, unless the service also
	 * reports -1.
	 */
	long currentSongId=-1;
	Handler handler;
    TimerTask updateTask;
	Timer timer;
	LinearLayout headerLayout;
	LinearLayout bottomLayout;
	LinearLayout rootLayout;
	TextView selectionCountText;
	LayoutInflater inflater;
	ViewPager viewPager;
	TabPagerAdapter pagerAdapter;
	MultiSelectSongAdapter adapter;
	ListView listView;
	/**
	 * Selected MediaStore audio ids. After syncSelectedWithSongs runs, their order follows the
	 * song list, and that order becomes the queue order in playSelected.
	 */
	ArrayList<Long> selectedIds;
	/**
	 * Snapshot of the selection sent to the system delete request, so onActivityResult removes
	 * exactly those songs from the queue.
	 */
	ArrayList<Long> pendingDeleteIds;
	SharedPreferences settings;
	/**
	 * The theme index read from preferences; appliedTheme is the index this instance was built
	 * with, and a mismatch makes applyTheme recreate the activity.
	 */
	int themeIndex=0;
	int appliedTheme=0;
	/**
	 * Scroll state saved before the adapter is replaced in refreshSongs and restored after.
	 */
	Parcelable listState;

	/** Mini player views */
	ImageView albumArt, playPauseButton;
	TextView songNameText, artistNameText;

    Intent serviceIntent;

    /**
     * Rebuilds the selection keeping only ids still present in songs, in song-list order. For
     * example, songs [5,9,2] with selection [2,7,5] give [5,2]. Each contains check is a linear
     * scan, so the cost grows with songs times selection. If songs is still null, the exception is
     * swallowed before clear, leaving the selection untouched.
     */
    public void syncSelectedWithSongs(){
		try{
			ArrayList<Long> syncedSelection = new ArrayList<>();
			for(int i=0;i<songs.size();i++){
				if(isSelected(songs.get(i).getId())){
					syncedSelection.add(songs.get(i).getId());
				}
			}
			selectedIds.clear();
			selectedIds.addAll(syncedSelection);
		}catch (Exception e){}
	}

	/**
	 * Shows a non-cancelable waiting dialog, then collects a path and a MediaStore content URI for
	 * each id. It passes both lists, the ids and the dialog to ActivityMultiSelectDeleteTask and
	 * starts it; nothing in this method dismisses the dialog.
	 */
	public void deleteSongs(final ArrayList<Long> ids){

		LinearLayout waitForDelete = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
		AlertDialog.Builder waitForDeleteBuilder = new AlertDialog.Builder(this);
		waitForDeleteBuilder.setView(waitForDelete);
		waitForDeleteBuilder.setCancelable(false);
		final AlertDialog waitForDeleteDialog = waitForDeleteBuilder.show();

		final ArrayList<String> deletedSongNames = new ArrayList<>();
		ArrayList<Uri> tmpPaths=new ArrayList<>();

		for(int i=0;i<ids.size();i++){
			// Despite the list's name, it holds the value of getPath() from service.findSong, not
			// a title.
			deletedSongNames.add(service.findSong(ids.get(i)).getPath());
			Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i));
			tmpPaths.add(contentUri);
		}

		final String retVal="null";

		// A Handler made with no looper argument binds to the calling thread's looper, here the UI
		// thread, so the task can post work back to it.
		final Handler handler = new Handler();

		// Same list object as deletedSongNames, not a copy.
		final ArrayList<String> deleteFilesTmp=deletedSongNames;
		new ActivityMultiSelectDeleteTask(this, this, ids, tmpPaths, deletedSongNames, retVal, deleteFilesTmp, handler, waitForDeleteDialog).start();

	}

	/**
	 * p1 is a list row whose tag is a ViewHolder. The id is toggled in the selection and the row's
	 * background is recolored directly, without notifying the adapter. An empty selection ends
	 * multi-select by returning to the main screen.
	 */
	public void songClicked(View p1){
		try{
		if(isSelected(((ViewHolder) p1.getTag()).songId)){
			// A long argument cannot narrow to int, so this resolves to remove(Object) and drops
			// the id by value, not by index.
			selectedIds.remove(((ViewHolder) p1.getTag()).songId);
			LinearLayout rt = (LinearLayout)p1.findViewById(R.id.root);
			rt.setBackgroundResource(R.color.multiUnselectedColor);
		}else{
			selectedIds.add(((ViewHolder) p1.getTag()).songId);
			LinearLayout rt = (LinearLayout)p1.findViewById(R.id.root);
			rt.setBackgroundResource(R.color.multiSelectedColor);
		}

		syncSelectedWithSongs();

		selectionCountText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));

		if(selectedIds.size()==0){
			returnToMain();
		}
		}catch (Exception e){}
	}

	public boolean isSelected(long id){
		return selectedIds.contains(id);
	}
	public boolean isCurrentSong(long id){
		return id==currentSongId;
	}
	/**
	 * Linear scan over songs; returns false if songs is null, because the exception is caught.
	 */
	public boolean songExists(long id){
		try {
			for (int i = 0; i < songs.size(); i++) {
				if (id == songs.get(i).getId()) {
					return true;
				}
			}
		}catch (Exception e){}
		return false;
	}
	/**
	 * Drops selected ids no longer in songs, then refreshes the count.
	 */
	public void pruneSelection(){
		try{
		// The index only advances when an id is kept, because remove(i) shifts later elements
		// left. For [3,8,4] with 8 missing: keep 3 (i=1), remove 8 leaving [3,4] with i still 1,
		// keep 4 (i=2), stop.
		for (int i = 0; i < selectedIds.size();) {
			if (!songExists(selectedIds.get(i))) {
				// Here the argument is an int, so this is remove by index.
				selectedIds.remove(i);
			} else {
				i++;
			}
		}
		selectionCountText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
		}catch (Exception e){}
	}
	/**
	 * Called from onResume before super. Theme 3 selects light night mode and every other index
	 * selects dark. appliedTheme is updated before recreate, so the new index is remembered and
	 * recreate is not requested again for the same index.
	 */
	public void applyTheme(){
		try{
			themeIndex = settings.getInt("theme", 0);
			applyWindowTheme(this);
			if (themeIndex == 3) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			}else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			}
			if(appliedTheme!=themeIndex){
				appliedTheme=themeIndex;
				recreate();
			}
		}catch (Exception e){}
	}

	/**
	 * Wallpapers chosen by theme index 0 to 7; out-of-range indexes other than -1 fall back to the
	 * first.
	 */
	int[] wallpaperResIds = {
			R.drawable.z_bk_1,
			R.drawable.z_bk_2,
			R.drawable.z_bk_3,
			R.drawable.z_bk_4,
			R.drawable.z_bk_5,
			R.drawable.z_bk_6,
			R.drawable.z_bk_7,
			R.drawable.z_bk_8
	};

	/**
	 * Sets the system bar colors from resources, then the window background. Index -1 loads the
	 * custom PNG from the app's files directory if it exists, otherwise the existing background
	 * stays. Any failure is swallowed.
	 */
	public void applyWindowTheme(Activity activity) {
		try {
			final Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
			if (themeIndex >= 0 && themeIndex < wallpaperResIds.length) {
				window.setBackgroundDrawableResource(wallpaperResIds[themeIndex]);
			} else if (themeIndex == -1) {
				File customWallpaperFile = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
				if (customWallpaperFile.exists()) {
					Bitmap bmp = BitmapFactory.decodeFile(customWallpaperFile.getAbsolutePath());
					Drawable drawable = new BitmapDrawable(bmp);
					window.setBackgroundDrawable(drawable);
				}
			} else {
				window.setBackgroundDrawableResource(wallpaperResIds[0]);
			}
		}catch (Exception e){}
	}


	/**
	 * Copies the selection into a queue array and starts a random member of it. nextInt(n) yields
	 * 0 to n-1, so with 4 selected, one of indexes 0 to 3 plays. It then replaces the queue, marks
	 * it as an unmodified selected-songs queue, sets repeat mode 3 and leaves multi-select.
	 */
	public void shuffleButtonClicked(View p1){
		try{
			if(selectedIds.size()>0) {
				long[] tmpQueue = new long[selectedIds.size()];
				for (int i = 0; i < selectedIds.size(); i++) {
					tmpQueue[i] = selectedIds.get(i);
				}
				Random rnd = new Random();
				long randomSongId = selectedIds.get(rnd.nextInt(selectedIds.size()));
				service.playSong(randomSongId);
				service.replaceQueue(tmpQueue);
				service.setQueueTitle("");
				service.setQueueType(getString(R.string.songs));
				service.setQueueModified(false);
				service.setQueueSelected(true);
				service.setRepeatMode(3);
				returnToMain();
			}else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){}
	}
	/**
	 * Passes the first visible position and its pixel offset so ActivityMain can restore the list.
	 * With an empty list, getChildAt(0) is null; the outer catch then skips startActivity, but
	 * finish still runs because it sits outside the try.
	 */
	public void returnToMain(){
		try{
		// Return to main, preserving scroll position
		int tmp1 = listView.getFirstVisiblePosition();
		int tmp2 = listView.getChildAt(0).getTop();
		Intent intent2;
		intent2 = new Intent(getApplicationContext(),ActivityMain.class);
		try{
			intent2.putExtra("tmp1", tmp1);
			intent2.putExtra("tmp2", tmp2);
			intent2.putExtra("intent_extra", "multiselect_songs");
			// REORDER_TO_FRONT brings an existing ActivityMain forward instead of stacking a new
			// one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			  }catch (Exception e){}

		startActivity(intent2);
        }catch (Exception e){}
		finish();
	}

	/**
	 * i is a playlist index into service.getPlaylists(); it matches the menu item id assigned in
	 * openPlaylistChooserSelectedSongs.
	 */
	public void addSelectedToPlaylist(int i){
		try{
		ArrayList<SongGroup> tmpPlaylists=service.getPlaylists();
		String playlistPath=tmpPlaylists.get(i).getPath();
			  service.addAllToPlaylist(playlistPath, selectedIds);
        	        returnToMain();
            	}catch (Exception e){}
	}
	/**
	 * returnToMain calls finish, which only schedules teardown, so the rest of this method still
	 * runs. The selection is handed to the service with setQueueSongs so ActivityEditTags2 can
	 * read it. The edit_type extra is the only thing that differs between the three merge methods.
	 */
	public void mergeAlbums(){
		try{
			if(selectedIds.size()>0){
				returnToMain();
				service.setQueueSongs(selectedIds);
				Intent intent = new Intent(this, ActivityEditTags2.class);
				intent.putExtra("edit_type", "merge_albums");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){}
	}
	public void mergeArtists(){
		try{
			if(selectedIds.size()>0){
				returnToMain();
				service.setQueueSongs(selectedIds);
				Intent intent = new Intent(this, ActivityEditTags2.class);
				intent.putExtra("edit_type", "merge_artists");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){}
	}
	public void mergeGenres(){
		try{
			if(selectedIds.size()>0){
				returnToMain();
				service.setQueueSongs(selectedIds);
				Intent intent = new Intent(this, ActivityEditTags2.class);
				intent.putExtra("edit_type", "merge_genres");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){}
	}	

	/**
	 * The first selected id starts playing and the whole selection becomes the queue. For example,
	 * a selection of [5,2] plays 5 with queue [5,2].
	 */
	public void playSelected(){
		try{
			if(selectedIds.size()>0) {
				long[] tmpQueue = new long[selectedIds.size()];
				for (int i = 0; i < selectedIds.size(); i++) {
					tmpQueue[i] = selectedIds.get(i);
				}
				service.playSong(tmpQueue[0]);
				service.replaceQueue(tmpQueue);
				service.setQueueTitle("");
				service.setQueueType(getString(R.string.songs));
				service.setQueueModified(false);
				service.setQueueSelected(true);
				returnToMain();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){}
	}
	/**
	 * Inserts the selection after the current song without changing what is playing.
	 */
	public void playSelectedNext(){
		try{
			if(selectedIds.size()>0) {
				long[] tmpQueue = new long[selectedIds.size()];
				for (int i = 0; i < selectedIds.size(); i++) {
					tmpQueue[i] = selectedIds.get(i);
				}
				service.addToQueueNext(tmpQueue);
				returnToMain();
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){}
	}
	public void addSelectedToQueue(){
		try{
			if(selectedIds.size()>0) {
				long[] tmpQueue = new long[selectedIds.size()];
				for (int i = 0; i < selectedIds.size(); i++) {
					tmpQueue[i] = selectedIds.get(i);
				}
				service.addToQueueLast(tmpQueue);
				returnToMain();
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){}
	}
	
	/**
	 * The name is trimmed before use. An empty name shows a toast, but the dialog still closes.
	 * selectedIds is read when OK is pressed, not when the dialog opens.
	 */
	public void showCreatePlaylistDialog(){
		try{
			LinearLayout tmpCreateDialog = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
			final EditText playlistNameEditText = (EditText) tmpCreateDialog.findViewById(R.id.edit_text);		
			AlertDialog.Builder createDialogBuilder = new AlertDialog.Builder(this);
			createDialogBuilder.setView(tmpCreateDialog);
			createDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {		
					String tmpPlaylistName=playlistNameEditText.getText().toString();
					tmpPlaylistName=tmpPlaylistName.trim();
						if(!tmpPlaylistName.isEmpty()){
							service.createPlaylistWithSongs(selectedIds,tmpPlaylistName);
							returnToMain();
						}else{
							Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
						}
					dialog.cancel();
				} });
			createDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});				
			createDialogBuilder.show();			
		}catch (Exception e){}
	}
	
	public void shareSelected(){
		try{
			if(selectedIds.size()>0){
				returnToMain();
				ArrayList<Uri> fileUris=new ArrayList<>();
				for(int i=0;i<selectedIds.size();i++){
					Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
					fileUris.add(contentUri);
				}
				Intent share_i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				share_i.setType("audio/*");
				share_i.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, fileUris);  
				startActivity(Intent.createChooser(share_i, getResources().getString(R.string.share_songs)));
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){}
	}

	/** Request Android to show confirmation for deleting selected songs (API 30+). */
	private void requestDelete(){
		// Copied before building the URIs, so later selection changes do not alter what
		// onActivityResult removes.
		pendingDeleteIds = new ArrayList<>(selectedIds);
		ArrayList<Uri> uris = new ArrayList<>();
		for (int i = 0; i < selectedIds.size(); i++) {
			Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedIds.get(i));
			uris.add(contentUri);
		}
		// subList over the full range is a view of the same list, not a copy.
		List<Uri> urisList = uris.subList(0, uris.size());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), urisList);
			try {
				// Request code 1236 is matched in onActivityResult; the system shows its own
				// confirmation and deletes the files only if the user approves.
				startIntentSenderForResult(pi.getIntentSender(), 1236, null, 0, 0, 0);
			}catch (Exception e){}
		}
	}
	/**
	 * On API 30 and up the system delete request is used; from KitKat up to 29 a local confirm
	 * dialog leads to deleteSongs; below KitKat nothing happens.
	 */
	public void deleteSelected(){
		try{
			if(selectedIds.size()==0){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				requestDelete();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				deleteSongsWithDialog();
			}
		}catch (Exception e){}
	}

	/**
	 * Only an approved 1236 request reloads the library and removes the deleted ids from the
	 * queue. A cancel leaves pendingDeleteIds in place until the next request overwrites it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1236 && resultCode == RESULT_OK) {
			try {
				service.loadLibrary();
				service.removeFromQueue(pendingDeleteIds);
				pendingDeleteIds.clear();
				returnToMain();
				Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {}
		}
	}

	/**
	 * Passes selectedIds itself, not a copy, to deleteSongs.
	 */
	public void deleteSongsWithDialog(){
		try{
			if(selectedIds.size()>0){
				AlertDialog.Builder tmpAlertDialogBuilder=new AlertDialog.Builder(this);
				tmpAlertDialogBuilder.setTitle(getResources().getString(R.string.delete_songs));
				tmpAlertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface p1,int p2){
							p1.cancel();
							deleteSongs(selectedIds);
						}
					});
				tmpAlertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface p1,int p2){	
							p1.cancel();
						}	
					});
				tmpAlertDialogBuilder.show();
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){}
	}
	/**
	 * Adds each playlist to the menu in group 1, with its list index as the item id and index+1 as
	 * its order. The create-playlist entry comes from the menu XML. Setting the listener after
	 * show still works, because taps arrive later on the UI thread.
	 */
	public void openPlaylistChooserSelectedSongs(View anchor){
		try{
			if(selectedIds.size()>0){
				PopupMenu tmpPm=new PopupMenu(this,anchor);
				getMenuInflater().inflate(R.menu.menu_add_to_playlist,tmpPm.getMenu());
				try{
				for(int i=0;i<service.getPlaylists().size();i++){
					tmpPm.getMenu().add(1,i,i+1,getResources().getString(R.string.add_to)+"  :  "+service.getPlaylists().get(i).getPath());
				}
				}catch (Exception e){}
				tmpPm.show();
				tmpPm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
						public boolean onMenuItemClick(MenuItem item){
							try{
							if(item.getItemId()==R.id.make_playlist){									
								showCreatePlaylistDialog();
							}else{
								int id2=item.getItemId();
								addSelectedToPlaylist(id2);
							}
							}catch (Exception e){}
							return false;
						}});
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){}
	}

	/**
	 * Deselecting all empties the selection and leaves multi-select. Selecting all fills the
	 * selection in song-list order and redraws the rows.
	 */
	public void toggleSelectAll(){
		try{
			if(allSelected){
				selectedIds.clear();
				allSelected=false;
				returnToMain();
			}else{
				selectedIds.clear();
				for(int i=0;i<songs.size();i++){
					selectedIds.add(songs.get(i).getId());
				}
				allSelected=true;
				adapter.notifyDataSetChanged();
			}
			syncSelectedWithSongs();
			selectionCountText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
		}catch (Exception e){}
	}
	
	/**
	 * Item 0 of the multi-select menu is relabeled to match allSelected. The favorites and
	 * playlist-removal entries are removed here, so they never appear on this screen.
	 */
	public void menuButtonClicked(View anchor){
		try{
			PopupMenu pm=new PopupMenu(this,anchor);
			getMenuInflater().inflate(R.menu.menu_multi_select,pm.getMenu());

			if(allSelected){
				pm.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
			}else{
				pm.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
			}
			pm.getMenu().removeItem(R.id.add_selected_to_favorites);
			pm.getMenu().removeItem(R.id.remove_selected_from_favorites);
			pm.getMenu().removeItem(R.id.remove_selected_from_playlist);
			pm.show();
			pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
					public boolean onMenuItemClick(MenuItem item){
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
								openPlaylistChooserSelectedSongs(anchor);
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
						}catch (Exception e){}
						
						return false;
					}});
			
		}catch (Exception e){}
	}
	public void bottomClicked(View view){
		openPlayer();
	}
	
	/**
	 * Opens the full player, reusing an existing instance if there is one.
	 */
	public void openPlayer(){
		try{
			Intent intent2;
			intent2 = new Intent(getApplicationContext(),ActivityPlayer.class);
			try{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
			  }catch (Exception e){}
			startActivity(intent2);
        }catch (Exception e){}
	}
	
	/**
	 * Saves the scroll state, reloads songs from the service and sorts them by title, then by the
	 * service's sort order. Collections.sort is stable, so songs tied on album or artist keep
	 * title order; the date sort puts newer dateAdded first. The selection is then pruned, and a
	 * new adapter is installed before the scroll state is restored.
	 */
	public void refreshSongs(){

		try{
			listState = listView.onSaveInstanceState();
		} catch(Exception e){}

		try {
			songs = new ArrayList<>();
			songs.addAll(service.getFilteredSongs());

			Collections.sort(songs, new Comparator() {
					public int compare(Object o1, Object o2) {
						return (int) (((Song) o1).getTitle().toUpperCase()).compareTo(((Song) o2).getTitle().toUpperCase());
					}});
			final String sortOrder=service.getSongSortOrder();

			if (sortOrder.equalsIgnoreCase("date")) {
				Collections.sort(songs, new Comparator() {
						public int compare(Object o1, Object o2) {
							return (int) (((Song) o2).getDateAdded() - ((Song) o1).getDateAdded());
						}});
			} else if (sortOrder.equalsIgnoreCase("album")) {
				Collections.sort(songs, new Comparator() {
						public int compare(Object o1, Object o2) {
							return (int) (((Song) o1).getAlbum().toUpperCase()).compareTo(((Song) o2).getAlbum().toUpperCase());
						}});
			}else if (sortOrder.equalsIgnoreCase("artist")) {
				Collections.sort(songs, new Comparator() {
						public int compare(Object o1, Object o2) {
							return (int) (((Song) o1).getArtist().toUpperCase()).compareTo(((Song) o2).getArtist().toUpperCase());
						}});
			}
		}catch (Exception e){}

		// Runs even if loading or sorting failed, so the selection matches whatever songs now
		// holds.
		pruneSelection();

		try {
			adapter = new MultiSelectSongAdapter(this, songs);
			listView.setAdapter(adapter);
		}catch (Exception e){}

		try {
			listView.onRestoreInstanceState(listState);
		} catch(Exception e){}
	}

	/**
	 * setIntent makes getIntent in onServiceConnected see the extras of the newest launch.
	 */
	@Override 
	protected void onNewIntent(Intent p1){
		try {
			setIntent(p1);
		}catch (Exception e){}
		super.onNewIntent(p1);
	}
	
	/**
	 * Does not call super; returnToMain handles navigation and finishes the activity.
	 */
	@Override
	public void onBackPressed(){
		returnToMain();
	}

	public void backClicked(View v){
		returnToMain();
    }

	public void nextButtonClicked(View v){
		try{
		service.playNextSong();
		}catch (Exception e){}
	}

	public void prevButtonClicked(View v){
		try{
		service.skipPrevious();
        	}catch (Exception e){}
        }

    /**
     * Updates the flag and icon immediately; the timer corrects them if the service state differs.
     */
    public void playPauseButtonClicked(View v) {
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
        }catch (Exception e){}
    }

	/**
	 * The service is started before binding so it keeps running after unbind. The bind flag value
	 * 1 is Context.BIND_AUTO_CREATE.
	 */
	@Override 
	public void onStart(){
		super.onStart();
		try {
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            }else{
                startService(serviceIntent);
            }
			if(!serviceBound){
				bindService(serviceIntent, serviceConnection, 1);
			}
		}catch (Exception e){}
	}

	/**
	 * Once bound, the list is loaded and the launch extras are applied. tmp1 and tmp2 restore the
	 * scroll position, and tmp3 preselects one song id. The extras are removed, so a rebind after
	 * onStop does not apply them again.
	 */
	ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name,IBinder binder){
			try{
			MainService.LocalBinder localBinder=(MainService.LocalBinder)binder;
			service=localBinder.getService();
			serviceBound=true;
}catch (Exception e){}
			refreshSongs();
			try{
				int tmp1=getIntent().getIntExtra("tmp1", -1);
				int tmp2=getIntent().getIntExtra("tmp2", -1);
				long tmp3=getIntent().getLongExtra("tmp3", -1);

				getIntent().removeExtra("tmp1");
				getIntent().removeExtra("tmp2");
				getIntent().removeExtra("tmp3");

				if(tmp1!=-1&&tmp2!=-1){
					listView.setSelectionFromTop(tmp1,tmp2);
				}
				if(tmp3!=-1){
					selectedIds.add(tmp3);
					adapter.notifyDataSetChanged();
					selectionCountText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
				}
				}catch (Exception e){}
			}

		@Override
		public void onServiceDisconnected(ComponentName name){
			serviceBound=false;
		}
	};
	
	/**
	 * The theme is applied before super.onResume, so a changed theme triggers recreate before this
	 * instance resumes.
	 */
	@Override 
	public void onResume(){
		applyTheme();
		super.onResume();
	}

	/**
	 * The song list is inflated on its own and given to the ViewPager as its only page. The timer
	 * starts here, 100 ms after creation, and then runs every 200 ms.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_select);
		rootLayout = (LinearLayout) findViewById(R.id.root);
		headerLayout = (LinearLayout) findViewById(R.id.header);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		selectionCountText = (TextView) findViewById(R.id.header_txt);

		// Set up ViewPager with the song list as its only page
		inflater = LayoutInflater.from(this);
		listView = (ListView) inflater.inflate(R.layout.listview, null);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new TabPagerAdapter(1,
			new String[]{getString(R.string.songs)},
			new View[]{listView});
		viewPager.setAdapter(pagerAdapter);

		// Read theme setting
		try{
			settings =getApplicationContext().getSharedPreferences("my_settings", 0);
			themeIndex=settings.getInt("theme", 0);
			appliedTheme=themeIndex;
		}catch(Exception e){}
		
		try{
			selectedIds=new ArrayList();
		}catch(Exception e){}

		// Album art and mini player
		albumArt=(ImageView) findViewById(R.id.album_art);
		songNameText=(TextView) findViewById(R.id.song_name);
		artistNameText=(TextView) findViewById(R.id.artist_name);
		playPauseButton=(ImageView) findViewById(R.id.play_pause);

		timer=new Timer();
		handler=new Handler();
		// TimerTask runs on the Timer's thread, so all view updates are posted through handler,
		// which was created on the UI thread.
		updateTask=new TimerTask(){
			public void run(){
				handler.post(new Runnable(){
						public void run(){
						try {
							try {
								if (playing != service.isPlaying()) {
									playing = service.isPlaying();
									if (playing) {
										playPauseButton.setImageResource(R.drawable.pause_selector);
									} else {
										playPauseButton.setImageResource(R.drawable.play_selector);
									}
								}
							}catch (Exception e){}

							try {
								if (currentSongId != service.getCurrentSongId()) {
									currentSongId = service.getCurrentSongId();
									songNameText.setText(service.getTitle());
									artistNameText.setText(service.getArtist());
									// Load album art
									Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
									ContentResolver res = getContentResolver();
									BitmapFactory.Options options = new BitmapFactory.Options();
									// inSampleSize 2 halves each dimension, so the decoded art has
									// a quarter of the pixels.
									options.inSampleSize = 2;
									InputStream in = null;
									Bitmap artwork = null;
									Uri uri2 = ContentUris.withAppendedId(sArtworkUri, service.getAlbumArtId());
									try {
										in = res.openInputStream(uri2);
										artwork = BitmapFactory.decodeStream(in, null, options);
										in.close();
									} catch (Exception e) {
										artwork = null;
									}
									// Missing art, or any failure opening or decoding it, falls
									// back to the bundled placeholder drawable.
									if (artwork == null) {
										albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
									} else {
										albumArt.setImageDrawable(BitmapUtils.toRoundedDrawable(artwork, getApplicationContext()));
									}
									// Redraws the list whenever the current song changes.
									adapter.notifyDataSetChanged();
								}
                            } catch (Exception e) {}
                        } catch (Exception e) {}
                        }
				    });
			}
		};
		timer.schedule(updateTask, (long)100, (long)200);
	}

	/**
	 * Cancelling the timer stops further ticks posting to a destroyed activity.
	 */
	@Override
	public void onDestroy(){
		try{
			timer.cancel();
			}catch(Exception e){}
		super.onDestroy();
	}
	
	@Override public void onPause(){
		super.onPause();
	}
	
	/**
	 * Unbinding here pairs with the bind in onStart; clearing the flag lets the next onStart bind
	 * again.
	 */
	@Override public void onStop(){
		try{
			if(serviceBound){
				unbindService(serviceConnection);
				serviceBound=false;
			}
			  }catch (Exception e){}
		super.onStop();
	}

    /**
     * Passes the row containing the tapped view, so it behaves like a tap on the row itself.
     */
    public void openSongMenu(View v){
        songClicked((View) v.getParent());
    }

    public void queueClicked(View v){
        try{
            Intent intentQueue;
            intentQueue = new Intent(getApplicationContext(),ActivityPlayingQueue.class);
            try{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intentQueue.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            }catch (Exception e){}
            startActivity(intentQueue);
        }catch (Exception e){}
    }

}
