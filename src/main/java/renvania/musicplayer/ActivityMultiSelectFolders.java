/*
 * Lets the user pick several music folders and act on all their songs at once: play, shuffle,
 * queue, add to a playlist, share or delete. Once the bound MainService connects, loadFolders
 * groups the service's filtered songs by parent path into Folder entries, sorts them and shows
 * them as the single page of a ViewPager. The selection lives in two lists, selectedFolders and
 * selectedSongIds, which selectFolder, deselectFolder and rebuildSelection keep in step, and the
 * actions read the song IDs. Most actions end in returnToMain, which hands the list scroll
 * position back to ActivityMain and finishes. A timer refreshes the now-playing bar every 200 ms
 * on the main thread.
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

import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelectFolders extends ThemedActivity
{
	LinearLayout root ;
	LinearLayout header ;
	LinearLayout bottomBar ;
	LayoutInflater inflater ;
	TextView headerText ;
	ListView listView ;
	ViewPager viewPager ;
	SelectableFolderAdapter adapter ;
	SharedPreferences settings ;
	MainService service ;
	Intent serviceIntent ;
	/**
	 * Service songs after sorting; loadFolders rebuilds this list and the folders list on each
	 * call.
	 */
	ArrayList<Song> songs;
	ArrayList<Folder> folders;
	/**
	 * Folders the user has picked, kept in the order of the folders list by rebuildSelection;
	 * matched by path, ignoring case.
	 */
	ArrayList<Folder> selectedFolders ;
	/**
	 * Song IDs of every selected folder, appended folder by folder, so the order follows
	 * selectedFolders.
	 */
	ArrayList<Long> selectedSongIds ;
	/**
	 * Copy of the selected IDs taken when a system delete request starts, so onActivityResult can
	 * remove exactly those songs from the queue.
	 */
	ArrayList<Long> pendingDeleteIds ;
	boolean serviceBound = false ;
	/**
	 * Drives the first menu entry's title and what toggleSelectAll does next.
	 */
	boolean allSelected = false ;

	ImageView playPauseButton ;
	ImageView albumArt ;
	TextView songName ;
	TextView artistName ;
	Timer timer ;
	Handler handler ;
	TimerTask updateTask ;
	boolean playing = false ;
	/**
	 * -1 means nothing is shown yet, so the first timer tick always fills in the title, artist and
	 * art.
	 */
	long currentSongId = -1 ;
	/**
	 * Theme read from settings; 0 to 7 index the wallpapers array, and -1 selects the custom
	 * wallpaper file.
	 */
	int themeIndex = 0 ;
	/**
	 * Theme the activity was built with; applyTheme recreates the activity when settings disagree
	 * with it.
	 */
	int appliedTheme = 0 ;
	
	TabPagerAdapter pagerAdapter ;

	/**
	 * Scroll state saved before loadFolders swaps the adapter and restored after, so reloading
	 * keeps the list position.
	 */
	Parcelable listState ;
	
	
	/**
	 * Bundled backgrounds indexed by themeIndex in applyWallpaper.
	 */
	int[] wallpapers = {
		R.drawable.z_bk_1,
		R.drawable.z_bk_2,
		R.drawable.z_bk_3,
		R.drawable.z_bk_4,
		R.drawable.z_bk_5,
		R.drawable.z_bk_6,
		R.drawable.z_bk_7,
		R.drawable.z_bk_8} ;

	
	/**
	 * Receives the MainService binder; nothing that needs the service can run before
	 * onServiceConnected.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
			try
			{
				MainService.LocalBinder b = (MainService.LocalBinder) binder;
				service = b.getService();
				serviceBound = true ;
			}
			catch (Exception ignore){}
			// Folders are loaded only here, because building them needs the service's song list.
			loadFolders() ;
			
			try
			{
				// Extras sent back by ActivityMain: tmp1 is the first visible row and tmp2 its top
				// offset in pixels, as written by returnToMain, and tmp3 is a folder path to
				// preselect.
				int pos1 = getIntent().getIntExtra("tmp1", -1) ;
				int pos2 = getIntent().getIntExtra("tmp2", -1) ;
				String folderPath = getIntent().getStringExtra("tmp3") ;

				// Removing the extras stops a later rebind from scrolling or selecting again.
				getIntent().removeExtra("tmp1") ;
				getIntent().removeExtra("tmp2") ;
				getIntent().removeExtra("tmp3") ;
				
				if(pos1 != -1 && pos2 != -1) listView.setSelectionFromTop(pos1 , pos2) ;
				
				// Preselects the folder the user started from; the adapter refresh paints its row
				// as selected.
				if(null != folderPath)
				{
					selectFolder(folderPath);
					adapter.notifyDataSetChanged() ;
					headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));
				}
			}
			catch (Exception ignore){}
	    }
	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        serviceBound = false;
	    }
	};
	
	
	/**
	 * Rebuilds the folder list from the service's current songs while keeping scroll position and
	 * dropping vanished selections; each stage has its own try so a failure in one still lets the
	 * later ones run.
	 */
	public void loadFolders()
	{
		try
		{
			listState = listView.onSaveInstanceState() ; 
		}
		catch (Exception ignore) {}
		
		try
		{
			songs = new ArrayList<Song>() ;
			songs.addAll(service.getFilteredSongs());
			// Title order first; Collections.sort is stable, so the key-based sorts below keep
			// title order among songs with equal keys.
			Collections.sort(songs , new Comparator<Song>()
			{
				public int compare(Song s1, Song s2) 
				{
					return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase()) ;
				}
			});
			
			String sortBy = service.getSongSortOrder() ;
			if(sortBy.equalsIgnoreCase("date"))
			{
				Collections.sort(songs , new Comparator<Song>()
				{
					public int compare(Song s1, Song s2) 
					{
						// Newest first: s2 minus s1 is positive when s1 was added earlier, so s1
						// moves after s2.
						return (int)(s2.getDateAdded()-s1.getDateAdded()) ;
					}
				});
			}
			else if(sortBy.equalsIgnoreCase("album"))
			{
				Collections.sort(songs , new Comparator<Song>()
				{
					public int compare(Song s1, Song s2) 
					{
						return s1.getAlbum().toUpperCase().compareTo(s2.getAlbum().toUpperCase()) ;
					}
				});
			}
			else if(sortBy.equalsIgnoreCase("artist"))
			{
				Collections.sort(songs , new Comparator<Song>()
				{
					public int compare(Song s1, Song s2) 
					{
						return s1.getArtist().toUpperCase().compareTo(s2.getArtist().toUpperCase()) ;
					}
				});
			}
		}
		catch (Exception ignore) {}
		
		try
		{
			folders = new ArrayList<Folder>() ;
			// Groups songs by parent path; the first song seen for a folder supplies the Folder's
			// album ID, later songs are only added to it.
			for(int a = 0 ; a < songs.size() ; a++)
			{
				if(findFolder(getParentPath(songs.get(a).getPath())) != null)
				{
					findFolder(getParentPath(songs.get(a).getPath())).addSong(songs.get(a));
				}
				else
				{
					Folder f = new Folder(songs.get(a).getAlbumId() , 
							getFolderName(getParentPath(songs.get(a).getPath())) , 
							getParentPath(songs.get(a).getPath())) ;
					f.addSong(songs.get(a));
					folders.add(f) ;
				}
			}
			// Name order first, so folders with equal song counts stay alphabetical after the
			// stable count sort.
			Collections.sort(folders , new Comparator<Folder>()
			{
				public int compare(Folder f1, Folder f2)
				{
					return f1.getName().toUpperCase().compareTo(f2.getName().toUpperCase()) ;
				}
			});
			
			String sortBy = service.getFolderSortOrder() ;
			if(sortBy.equalsIgnoreCase("songs_count"))
			{
				Collections.sort(folders , new Comparator<Folder>()
				{
					public int compare(Folder f1, Folder f2)
					{
						// Descending count: a folder with 12 songs sorts before one with 3, since
						// 3 minus 12 is negative.
						return f2.getSongCount()-f1.getSongCount() ;
					}
				});
			}
		}
		catch (Exception ignore) {}
		
		// prune away any folders that went missing since last selection
		pruneSelection();
		
		try
		{
			// A new adapter each time, because folders is a new list and the old adapter still
			// holds the previous one.
			adapter = new SelectableFolderAdapter(this , folders) ;
			listView.setAdapter(adapter);
		}
		catch (Exception ignore) {}
		
		try
		{
			listView.onRestoreInstanceState(listState) ; // restore the listview state to set cursor to same position
		}
		catch (Exception ignore) {}
	}
	

	/**
	 * Plays the first selected song and makes the whole selection the queue, marked as a folders
	 * queue with no custom title.
	 */
	public void playSelected()
	{
		try
		{
			if(selectedFolders.size() > 0)
			{
				// Copies the boxed IDs into the long array the service API takes.
				long[] songs = new long[selectedSongIds.size()] ;
				for(int a = 0 ; a < selectedSongIds.size() ; a++) 
				{
					songs[a] = selectedSongIds.get(a) ;
				}
				// Starts the song before replacing the queue; both come from the same selection,
				// so the queue contains the playing song.
				service.playSong(songs[0]) ;
				service.replaceQueue(songs) ;
				service.setQueueTitle("") ;
				service.setQueueType(getString(R.string.folders)) ;
				service.setQueueModified(false) ;
				service.setQueueSelected(true) ;
				returnToMain() ;
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_folders), Toast.LENGTH_SHORT).show() ;
			}
			else
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show() ;
			}
		}
		catch (Exception ignore) {}
	}

	
	/**
	 * Inserts the selected songs right after the current one in the queue without changing what
	 * plays.
	 */
	public void playSelectedNext()
	{
		try
		{
			if(selectedFolders.size() > 0)
			{
				long[] songs = new long[selectedSongIds.size()] ;
				for(int a = 0 ; a < selectedSongIds.size() ; a++) 
				{
					songs[a] = selectedSongIds.get(a) ;
				}
				service.addToQueueNext(songs) ;
				returnToMain() ;
			}
			else
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show() ;
			}
		}
		catch (Exception ignore) {}
	}
	

	/**
	 * Appends the selected songs at the end of the current queue.
	 */
	public void addSelectedToQueue()
	{
		try
		{
			if(selectedFolders.size() > 0)
			{
				long[] songs = new long[selectedSongIds.size()] ;
				for(int a = 0 ; a < selectedSongIds.size() ; a++) 
				{
					songs[a] = selectedSongIds.get(a) ;
				}
				service.addToQueueLast(songs) ;
				returnToMain() ;
			}
			else
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show() ;
			}
		}
		catch (Exception ignore) {}
	}
	

	/**
	 * Asks for a playlist name and creates it with all selected songs; a name that is empty after
	 * trimming only shows a toast, and the dialog closes in both cases.
	 */
	public void createPlaylist()
	{
		try
		{
			LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
			final EditText editText = (EditText) root.findViewById(R.id.edit_text);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setView(root);
			alert.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int arg1)
						{
							String name = editText.getText().toString().trim() ;
							if(!name.isEmpty())
							{
								service.createPlaylistWithSongs(selectedSongIds , name);
								returnToMain();
							}
							else
							{
								Toast.makeText(getApplicationContext(), getString(R.string.empty_name), 
										Toast.LENGTH_SHORT).show();
							}
							dialog.cancel();
						}
					});

			alert.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int arg1)
						{
							dialog.cancel();
						}
					});

			alert.show() ;
		}
		catch(Exception e){}
	}
		
		
	/**
	 * index is the playlist's position in service.getPlaylists(), which is what
	 * openPlaylistChooserSelectedItems uses as menu item ID.
	 */
	public void addSongsToPlaylist(int index)
	{
		try
		{
			service.addAllToPlaylist(service.getPlaylists().get(index).getPath() , selectedSongIds) ;
			returnToMain() ;
		}
		catch (Exception ignore){}
	}
		
	
	/**
	 * Sends every selected song as a MediaStore content URI in one multi-file share through the
	 * system chooser.
	 */
	public void shareSelected()
	{
		try
		{
			if(selectedFolders.size() > 0)
			{
				returnToMain();
				ArrayList<Uri> files = new ArrayList<Uri>() ;
				for(int a = 0 ; a < selectedSongIds.size() ; a++) 
				{
					files.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI , selectedSongIds.get(a)));
				}
				Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE) ;
				share.setType("audio/*") ;
				share.putParcelableArrayListExtra(Intent.EXTRA_STREAM , files) ;
				startActivity(Intent.createChooser(share, getResources().getString(R.string.share_songs))); 
			}
			else
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show() ;
			}
		}
		catch (Exception ignore) {}
	}

	
	/**
	 * Shuffle play: replaces the queue with the selection in folder order and starts at a randomly
	 * chosen selected song.
	 */
	public void shuffleButtonClicked(View view)
	{
		try
		{
			if(selectedFolders.size() > 0)
			{
				long[] songs = new long[selectedSongIds.size()] ;
				for(int a = 0 ; a < selectedSongIds.size() ; a++) 
				{
					songs[a] = selectedSongIds.get(a) ;
				}
				
				Random r = new Random() ;
				// nextInt(n) returns 0 to n-1, so with 5 selected songs any of the five can start.
				long start = selectedSongIds.get(r.nextInt(selectedSongIds.size())) ;
				service.playSong(start) ;
				service.replaceQueue(songs) ;
				service.setQueueTitle("") ;
				service.setQueueType(getString(R.string.folders)) ;
				service.setQueueModified(false) ;
				service.setQueueSelected(true) ;
				service.setRepeatMode(3) ;
				
				returnToMain() ;
			}
			else
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show() ;
			}
		}
		catch(Exception e){}
	}
	
	
	/**
	 * On API 30 and later the system must confirm deleting media the app does not own, so the
	 * request goes through MediaStore; older versions use the app's own confirm dialog and delete
	 * task.
	 */
	public void deleteSelected()
	{
		try
		{
			if(selectedFolders.size() == 0)
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show() ;
				return ;
			}
			if(Build.VERSION.SDK_INT >= 30)
			{
				requestDeleteSongs() ;
			}
			else
			{
				showDeleteConfirm() ;
			}
		}
		catch (Exception ignore) {}
	}
	

	/**
	 * Asks the system to delete the selected songs; the outcome arrives in onActivityResult under
	 * request code 1236.
	 */
	private void requestDeleteSongs()
	{
		pendingDeleteIds = new ArrayList<Long>() ;
		pendingDeleteIds.addAll(selectedSongIds) ;
		ArrayList<Uri> files = new ArrayList<Uri>() ;
		for(int a = 0 ; a < selectedSongIds.size() ; a++) 
		{
			files.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI , selectedSongIds.get(a)));
		}
		List<Uri> uris = files.subList(0 , files.size()) ;
		if(Build.VERSION.SDK_INT >= 30)
		{
			PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver() , uris) ;
			try 
			{
				// Request code 1236 must match the check in onActivityResult.
				startIntentSenderForResult(pi.getIntentSender() , 1236 , null , 0 , 0 , 0);
			} 
			catch (Exception ignore) {}
		}
	}
	
	/**
	 * Handles the system delete confirmation; on cancel or any other request code nothing changes.
	 */
	@Override
	public void onActivityResult(int reqCode , int resCode , Intent intent)
	{
		super.onActivityResult(reqCode , resCode , intent) ;
		if(reqCode == 1236 && resCode == RESULT_OK)
		{
			try
			{
				// Reloads the library so deleted songs leave the service's lists, then removes
				// them from the play queue.
				service.loadLibrary() ;
				service.removeFromQueue(pendingDeleteIds);
				pendingDeleteIds.clear() ;
				returnToMain();
				Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
			}
			catch(Exception ignore) {}
		}
	}
	

	/**
	 * Confirm dialog for the older delete path; OK hands the current selected song IDs to
	 * deleteSongs.
	 */
	public void showDeleteConfirm()
	{
		try
		{
			if(selectedSongIds.size() > 0)
			{
				AlertDialog.Builder ab = new AlertDialog.Builder(this) ;
				ab.setTitle(getResources().getString(R.string.delete_songs)) ;
				ab.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0 , int arg1)
					{
						arg0.cancel() ;
						deleteSongs(selectedSongIds) ;
					}
				}) ;
				ab.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0 , int arg1)
					{
						arg0.cancel() ;
					}
				}) ;
				ab.show() ;
			}
			else
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception ignore) {}
	}
	

	/**
	 * Shows a non-cancelable waiting dialog and starts a background delete task with the IDs,
	 * their content URIs and file paths.
	 */
	public void deleteSongs(ArrayList<Long> ids)
	{
		LayoutInflater inf = LayoutInflater.from(this) ;
		LinearLayout v = (LinearLayout) inf.inflate(R.layout.layout_delete_waiting , null) ;
		AlertDialog.Builder ab = new AlertDialog.Builder(this) ;
		ab.setView(v) ;
		ab.setCancelable(false) ; // user cannot hide this dialog using back key
		AlertDialog dialog = ab.show() ;
		ArrayList<String> paths = new ArrayList<String>() ;
		ArrayList<Uri> files = new ArrayList<Uri>() ;
		for(int a = 0 ; a < ids.size() ; a++)
		{
			// Paths are looked up before the task starts, while the service still knows the songs.
			paths.add(service.findSong(ids.get(a)).getPath()) ;
			files.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI , ids.get(a)));
		}

		// Created on the UI thread so the task can post its completion back to it.
		Handler handler = new Handler() ;
		new ActivityMultiSelectFoldersDeleteTask(this, this, ids, files, paths, "null", paths, handler, dialog).start();
	}
	
	
	public boolean isFolderSelected(String path)
	{
		return findSelectedFolder(path) != null ;
	}
	
	
	/**
	 * Toggles one folder from its row, repaints the row at once, and leaves the screen when the
	 * last folder is deselected.
	 */
	public void folderClicked(View v)
	{
		try
		{
			// Rows carry a ViewHolder tag holding the folder path; the clicked view must be the
			// row that owns that tag.
			String folderPath = ((ViewHolder)v.getTag()).path ;
			if(isFolderSelected(folderPath))
			{
				deselectFolder(folderPath) ;
				((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor) ;
			}
			else
			{
				selectFolder(folderPath) ;
				((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor) ;
			}
			// Re-sorts the selection into list order so queues built from selectedSongIds follow
			// the list, not click order.
			rebuildSelection() ;
			headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));
			if(selectedFolders.size() == 0) returnToMain() ;
		}
		catch (Exception ignore) {}
	}
	
	
	public void rebuildSelection()
	{
		try
		{
			// order in which folders were clicked is preserved in selectedFolders array list
			// but that order may be inconsistent with current folder list order
			// so first generate an array that follows order of current folder list
			// then clear the selection, and fill it again from that array
			ArrayList<Folder> newList = new ArrayList<Folder>() ;
			for(int a = 0 ; a < folders.size() ; a++)
			{
				if(findSelectedFolder(folders.get(a).getPath()) != null)
				{
					newList.add(folders.get(a)) ;
				}
			}
			selectedFolders.clear() ;
			selectedSongIds.clear() ;
			// Refills both lists together, so song IDs come out grouped by folder in list order.
			for(int a = 0 ; a < newList.size() ; a++)
			{
				selectFolder(newList.get(a).getPath()) ;
			}
		}
		catch (Exception ignore) {}
	}
	
	
	/**
	 * Adds the folder and all its songs' IDs; callers check first, as calling it twice adds the
	 * IDs twice.
	 */
	public void selectFolder(String path)
	{
		selectedFolders.add(findFolder(path)) ;
		selectedSongIds.addAll(service.getSongIdList(service.getFolderSongs(path)));
	}
	
	
	public void deselectFolder(String path)
	{
		selectedFolders.remove(findSelectedFolder(path)) ;
		// removeAll drops every copy of each of the folder's song IDs.
		selectedSongIds.removeAll(service.getSongIdList(service.getFolderSongs(path)));
	}
	

	/**
	 * Deselects any selected folder whose path is no longer in folders, then refreshes the header
	 * count.
	 */
	public void pruneSelection()
	{
		try
		{
			// The index advances only when a folder is kept, because deselecting removes the entry
			// at a and shifts the next one into place.
			for(int a = 0 ; a < selectedFolders.size() ; )
			{
				if(!containsFolder(selectedFolders.get(a).getPath()))
				{
					deselectFolder(selectedFolders.get(a).getPath()) ;
				}
				else
				{
					a++ ;
				}
			}
			headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));
		}
		catch (Exception ignore) {}
	}
	

	/**
	 * Case-insensitive path match against the current folder list; false when folders is not built
	 * yet.
	 */
	public boolean containsFolder(String folderPath)
	{
		try
		{
			for(int a = 0 ; a < folders.size() ; a++)
			{
				if(folders.get(a).getPath().equalsIgnoreCase(folderPath)) return true ;
			}
		}
		catch (Exception ignore) {}
		return false ;
	}
	

	/**
	 * Linear, case-insensitive lookup; returns null when no folder has that path.
	 */
	public Folder findFolder(String path)
	{
		for(int a = 0 ; a < folders.size() ; a++)
		{
			if(folders.get(a).getPath().equalsIgnoreCase(path)) return folders.get(a) ;
		}
		return null ;
	}
	
	
	/**
	 * Text after the last slash: storage/emulated/0/Music gives Music; a path with no slash is
	 * returned whole, as -1 + 1 is 0.
	 */
	public String getFolderName(String folderPath)
	{
		try
		{
			return folderPath.substring(folderPath.lastIndexOf("/")+1) ;
		}
		catch (Exception ignore) {}
		return "" ;		
	}
	
	
	/**
	 * Drops the first character and the file name: /storage/emulated/0/Music/a.mp3 gives
	 * storage/emulated/0/Music; this form is what folders store as their path.
	 */
	public String getParentPath(String songPath)
	{
		try
		{
			return songPath.substring(1 , songPath.lastIndexOf("/")) ;
		}
		catch (Exception ignore) {}
		return "" ;		
	}
	
	
	/**
	 * Shows the add-to-playlist menu: the inflated entries, including make_playlist, plus one
	 * entry per existing playlist.
	 */
	public void openPlaylistChooserSelectedItems(final View view)
	{
		try
		{
			if(selectedFolders.size() > 0)
			{
				PopupMenu popupMenu = new PopupMenu(this , view); // View anchors the menu to an anchor
				getMenuInflater().inflate(R.menu.menu_add_to_playlist , popupMenu.getMenu());
				try
				{
					for(int a = 0 ; a < service.getPlaylists().size() ; a++)
					{
						// Item ID is the playlist index a and order is a+1, so playlists follow
						// the inflated entries in list order.
						popupMenu.getMenu().add(1 , a , a+1 ,
								getResources().getString(R.string.add_to)
								+ "  :  " 
								+ service.getPlaylists().get(a).getPath()) ;
					}
				}
				catch (Exception ignore) {}
				popupMenu.show();
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						try
						{
							if(item.getItemId() == R.id.make_playlist)
							{
								createPlaylist();
							}
							else
							{
								addSongsToPlaylist(item.getItemId());
							}
						}
						catch (Exception ignore) {}
						return false;
					}
				});
			}
			else
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception ignore) {}
	}
	
	
	/**
	 * Goes back to ActivityMain with the current scroll position and a tag naming this screen,
	 * then closes.
	 */
	public void returnToMain()
	{
		try
		{
			int pos1 = listView.getFirstVisiblePosition() ;
			// Pixel offset of the first visible row's top; with no rows getChildAt(0) is null, the
			// throw skips starting ActivityMain, and finish still runs.
			int pos2 = listView.getChildAt(0).getTop() ;
			Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
			try 
			{
				intent.putExtra("tmp1" , pos1) ;
				intent.putExtra("tmp2" , pos2) ;
				intent.putExtra("intent_extra" , "multiselect_folders") ;
				// Brings an existing ActivityMain forward instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) ;
			}
			catch(Exception ignore) {}
			startActivity(intent);
		}
		catch (Exception ignore) {}
		// Outside the try so this screen always closes, even if starting ActivityMain failed.
		finish();
	}
	
	
	/**
	 * Shows the bulk-action menu; its first entry is retitled to select or deselect all by the
	 * current allSelected state.
	 */
	public void menuButtonClicked(final View view)
	{
		try
		{
			PopupMenu popupMenu = new PopupMenu(this , view); // View anchors the menu to an anchor
			getMenuInflater().inflate(R.menu.menu_multi_select_folders , popupMenu.getMenu());
			if(allSelected)
			{
				popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
			}
			else
			{
				popupMenu.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
			}
			popupMenu.show();
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					try
					{
						if(item.getItemId() == R.id.select_all)
						{
							toggleSelectAll();
						}
						else if(item.getItemId() == R.id.play_selected)
						{
							playSelected();
						}
						else if(item.getItemId() == R.id.play_selected_next)
						{
							playSelectedNext();
						}
						else if(item.getItemId() == R.id.add_selected_to_queue)
						{
							addSelectedToQueue();
						}
						else if(item.getItemId() == R.id.add_selected_to_playlist)
						{
							openPlaylistChooserSelectedItems(view) ;
						}
						else if(item.getItemId() == R.id.share_selected)
						{
							shareSelected() ;
						}
						else if(item.getItemId() == R.id.delete_selected)
						{
							deleteSelected();
						}
					}
					catch (Exception ignore) {}
					return false;
				}
			});
		}
		catch (Exception ignore) {}
	}
	

	/**
	 * Deselect-all clears both lists and leaves the screen; select-all selects every folder in
	 * list order and stays.
	 */
	public void toggleSelectAll()
	{
		try
		{
			if(allSelected)
			{
				// deselect all
				selectedFolders.clear() ;
				selectedSongIds.clear() ;
				allSelected = false ;
				returnToMain();
			}
			else
			{
				// select all
				selectedFolders.clear() ;
				selectedSongIds.clear() ;
				for(int a = 0 ; a < folders.size() ; a++)
				{
					selectFolder(folders.get(a).getPath()) ;
				}
				// The loop already selects in list order, so this pass only rebuilds the lists in
				// that same order.
				rebuildSelection() ;
				allSelected = true ;
				adapter.notifyDataSetChanged();
			}
			headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));
		}
		catch (Exception ignore) {}
	}
	
	
	public Folder findSelectedFolder(String path)
	{
		for(int a = 0 ; a < selectedFolders.size() ; a++)
		{
			if(selectedFolders.get(a).getPath().equalsIgnoreCase(path)) return selectedFolders.get(a) ;
		}
		return null ;
	}

	
	/**
	 * Builds the views and timer; folders are not loaded here because the service is bound later
	 * in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_select_folders);
		root = findViewById(R.id.root) ;
		header = findViewById(R.id.header) ;
		bottomBar = findViewById(R.id.bottom) ;
		headerText = findViewById(R.id.header_txt) ;
		inflater = LayoutInflater.from(this) ;
		// The list is inflated on its own and becomes the only page of the ViewPager.
		listView = (ListView) inflater.inflate(R.layout.listview, null);

		viewPager = findViewById(R.id.viewpager) ;
		pagerAdapter = new TabPagerAdapter(1 , new String[]{getString(R.string.folders)} , new View[]{listView}) ;
		viewPager.setAdapter(pagerAdapter);

		try
		{
			settings = getApplicationContext().getSharedPreferences("my_settings" , Context.MODE_PRIVATE) ;
			themeIndex = settings.getInt("theme", 0);
			appliedTheme = themeIndex ;
		}
		catch (Exception ignore) {}
		
		try
		{
			selectedSongIds = new ArrayList<Long>() ;
			selectedFolders = new ArrayList<Folder>() ;
		}
		catch (Exception ignore) {}
		
		albumArt = findViewById(R.id.album_art) ;
		songName = findViewById(R.id.song_name) ;
		artistName = findViewById(R.id.artist_name) ;
		playPauseButton = findViewById(R.id.play_pause) ;
		
		timer = new Timer() ;
		handler = new Handler() ;
		updateTask = new TimerTask()
		{

			@Override
			public void run()
			{
				// TimerTask runs on the timer's thread, so view updates are posted to the handler
				// created on the main thread.
				handler.post(new Runnable()
				{
					public void run()
					{
						try
						{
							// Updates the icon only when the service's playing state differs from
							// the local flag.
							if(playing != service.isPlaying())
							{
								playing = service.isPlaying() ;
								if(playing) playPauseButton.setImageResource(R.drawable.pause_selector) ;
								else playPauseButton.setImageResource(R.drawable.play_selector) ;
							}
						}
						catch(Exception e){}
						
						try
						{
							if(currentSongId != service.getCurrentSongId())
							{
								currentSongId = service.getCurrentSongId() ;
								songName.setText(service.getTitle());
								artistName.setText(service.getArtist());
								final Uri ART_URI = Uri.parse("content://media/external/audio/albumart") ;
								Bitmap bitmap ;
								ContentResolver res = getContentResolver() ;
								BitmapFactory.Options options = new BitmapFactory.Options();
								// Decodes the album art at half width and height to save memory.
								options.inSampleSize = 2;
			
								Uri uri = ContentUris.withAppendedId(ART_URI , service.getAlbumArtId()) ;
								try
								{ 
									InputStream in = res.openInputStream(uri);
									bitmap = BitmapFactory.decodeStream(in, null, options);
									in.close() ;
								}
								catch (Exception e)
								{
									bitmap = null ;
								}
								if(null == bitmap) albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
								else albumArt.setImageDrawable(BitmapUtils.toRoundedDrawable(bitmap, getApplicationContext()));
								// Refreshes rows when the current song changes.
								adapter.notifyDataSetChanged();
							}
						}
						catch(Exception e){}
					}
				});
			}
			
		};
		
		
		// First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
		timer.schedule(updateTask, 100L, 200L) ;
		
	}

	@Override
	public void onResume()
	{
		// Theme is checked on every resume, so a theme changed on another screen recreates this
		// one.
		applyTheme() ;
		super.onResume();
	}
	

	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			// Stores the new intent so onServiceConnected reads its tmp extras instead of the old
			// intent's.
			setIntent(intent);
		} 
		catch (Exception ignore) {}
		super.onNewIntent(intent);
	}
	
	
	/**
	 * Back behaves like the back button: return to ActivityMain and pass it the scroll position.
	 */
	@Override
	public void onBackPressed()
	{
		returnToMain() ;
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	
	@Override
	public void onDestroy()
	{
		try
		{
			// Stops further ticks so no more UI updates are posted for this activity.
			timer.cancel() ;
		}
		catch(Exception e){}
		super.onDestroy();
	}
	
	
	@Override
	public void onStart() 
	{
	    super.onStart();
		try
		{
			serviceIntent = new Intent(this , MainService.class) ;
			// Started before binding so the service keeps running after this screen unbinds; API
			// 26 and later require a foreground start.
			if(Build.VERSION.SDK_INT>=26) startForegroundService(serviceIntent) ;
			else startService(serviceIntent) ;
			if(!serviceBound)
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		catch (Exception ignore) {}
	}


	@Override
	public void onStop()
	{
		try
		{
			// Unbinds only if bound, and clears the flag so onStart binds again.
			if(serviceBound)
			{
				this.unbindService(serviceConnection);
				serviceBound = false ;
			}
		}
		catch (Exception ignore){}
	    super.onStop();
	}
	
	
	/**
	 * Colors the system bars and sets the window background from the theme: a bundled image for 0
	 * to 7, the saved custom image for -1, and the first image for any other value.
	 */
	public void applyWallpaper(Activity activity)
	{
		try
		{
			Window window = activity.getWindow() ;
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) ;
			window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax)) ;
			window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
			int image = wallpapers[0] ;
			if(themeIndex >= 0 && themeIndex < wallpapers.length) image = wallpapers[themeIndex] ; // bundled wallpapers
			else if(themeIndex == -1) // custom wallpaper
			{
				File bk = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png") ;
				if(bk.exists())
				{
					Bitmap bk_144 = BitmapFactory.decodeFile(bk.getAbsolutePath()) ;
					window.setBackgroundDrawable(new BitmapDrawable(bk_144));
				}
				// Returns so the bundled default is not applied; if the custom file is missing the
				// background stays as it was.
				return;
			}
			window.setBackgroundDrawableResource(image) ;
		}
		catch (Exception ignore) {}
	}


	/**
	 * Rereads the theme, applies wallpaper and night mode, and recreates the activity only when
	 * the theme changed since it was built.
	 */
	public void applyTheme()
	{
		try
		{
			themeIndex = settings.getInt("theme", 0);
			applyWallpaper(this) ;
			// Theme 3 is the only one that forces day mode; every other value forces night mode.
			if(themeIndex == 3) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO) ;
			else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES) ;
			if(appliedTheme != themeIndex)
			{
				appliedTheme = themeIndex ;
				recreate() ;
			}
		}
		catch (Exception ignore) {}
	}
	
	
	public void queueClicked(View view)
	{
		try
		{
			Intent intent = new Intent(getApplicationContext() , ActivityPlayingQueue.class) ;
			try
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) ;
			}
			catch(Exception e){}
			startActivity(intent) ;
		}
		catch(Exception e){}
	}

	
	public void openPlayer()
	{
		try
		{
	    	Intent i = new Intent(getApplicationContext() , ActivityPlayer.class) ;
	    	try
	    	{
		    	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) ;
	    	}
	    	catch(Exception e){}
	    	startActivity(i) ;
		}
		catch(Exception e)
		{
		}
	}
	
	
	/**
	 * Flips the local flag and icon before calling the service so the button responds at once; the
	 * timer corrects it if the service disagrees.
	 */
	public void playPauseButtonClicked(View view)
	{
		try
		{
			if(playing)
			{
				playing = false ;
				playPauseButton.setImageResource(R.drawable.play_selector);
				service.pause() ;
			}
			else
			{
				playing = true ;
				playPauseButton.setImageResource(R.drawable.pause_selector) ;
				service.resume() ;
			}
		}
		catch(Exception e)
		{
		}
	}
	
	
	public void nextButtonClicked(View view)
	{
		try
		{
			service.playNextSong() ;
		}
		catch(Exception e){}
	}

	
	public void bottomClicked(View view)
	{
		openPlayer() ;
	}
	
	
	public void backClicked(View view)
	{
		returnToMain() ;
	}
	
	
	public void prevButtonClicked(View view)
	{
		try
		{
			service.skipPrevious() ;
		}
		catch(Exception e){}
	}
	
	
	/**
	 * The clicked button sits inside the folder row, so its parent is passed on as the view that
	 * holds the ViewHolder tag.
	 */
	public void openFolderMenu(View v)
    {
        View vv = (View)v.getParent();
        folderClicked(vv) ;
    }
    

}
