/*
 * Shows the songs of one genre as a multi-select list and applies playback, queue, playlist,
 * tag-merge, share and delete actions to the ticked songs. onStart starts and binds MainService,
 * and only once it connects are the genre extras read, the list loaded and any passed scroll
 * position and preselected id applied. selectedIds is the shared selection that the rows, header
 * count and every action read. A Timer posts a refresh of the now-playing bar to the main thread
 * every 200 ms. Most actions end in returnToGenreSongs, which reopens ActivityGenreSongs at the
 * same scroll position and finishes this activity.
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
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.pager.TabPagerAdapter;

public class ActivityMultiSelectGenreSongs extends ThemedActivity
{
	/**
	 * Set only in onServiceConnected and null before that, so every call on it is wrapped in a try
	 * and does nothing until binding completes.
	 */
	MainService service;
	/**
	 * Guards bindService in onStart and unbindService in onStop, so the connection is made and
	 * released at most once per start/stop cycle.
	 */
	boolean bound=false;
	Intent _it;
	TextView headerText;
	Handler handler;
	Timer timer;
	TimerTask timerTask;
	SharedPreferences pref;
	/**
	 * Songs of the current genre, rebuilt by reloadList; each selection helper checks ids against
	 * this list.
	 */
	ArrayList<Song> songs;
	MultiSelectSongAdapter adapter;
	/**
	 * selectedIds is kept in list order by syncSelectedIds; pendingDeleteIds is a copy taken
	 * before a system delete request, so the result handler knows which ids to drop from the queue
	 * even if the selection changes.
	 */
	ArrayList<Long> selectedIds,pendingDeleteIds;
	/**
	 * Changed only by toggleSelectAll; it picks the label of the first menu item and which branch
	 * toggleSelectAll takes next.
	 */
	boolean allSelected=false;
	/**
	 * Play state the button currently shows; each timer tick compares it with the service and
	 * redraws the icon only when they differ.
	 */
	boolean playing=false;
	/**
	 * Starts at -1 so the first tick after binding always fills the now-playing bar; isCurrentSong
	 * also compares against it.
	 */
	long currentSongId=-1;
	int themeIndex=0;
	/**
	 * Theme index in effect when this instance was created; applyTheme recreates the activity once
	 * the stored preference differs from it.
	 */
	int lastTheme11=0;
	/**
	 * Only forwarded back to ActivityGenreSongs; the song query itself goes by genreName.
	 */
	long genreId=-1;
	String genreName="";
	
	LinearLayout rootLayout;
	LinearLayout headerLayout;
	LinearLayout bottomLayout;
	
	ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className,IBinder iservice)
		{
			try
			{
				MainService.LocalBinder binder = (MainService.LocalBinder)iservice;
				service=binder.getService();
				bound=true;
			}
			catch(Exception e){}
			
			//================
			try
			{
				// Read here rather than in onCreate because reloadList needs the bound service to
				// fetch the genre's songs.
				genreId=getIntent().getLongExtra("genre_id",-1);
				genreName=getIntent().getStringExtra("genre_name");
			}
			catch(Exception e){}
			reloadList();
			//================
			try
			{
				// tmp1 and tmp2 are the first visible row and its top offset; tmp3 is a song id to
				// preselect. They are removed right away because onStop unbinds and onStart
				// rebinds, which runs this callback again and would otherwise reapply the same
				// scroll and selection.
				int tmp1=getIntent().getIntExtra("tmp1",-1);
				int tmp2=getIntent().getIntExtra("tmp2",-1);
				long tmp3=getIntent().getLongExtra("tmp3",-1);
				getIntent().removeExtra("tmp1");
				getIntent().removeExtra("tmp2");
				getIntent().removeExtra("tmp3");
				// Scroll is restored only when both position and offset were passed.
				if(tmp1!=-1&&tmp2!=-1)
				{
					listView.setSelectionFromTop(tmp1,tmp2);
				}
				// Adds the passed id to the selection and refreshes the rows and the header count
				// so it shows as ticked.
				if(tmp3!=-1)
				{
					selectedIds.add(tmp3);
					adapter.notifyDataSetChanged();
					headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
				}
			}
			catch(Exception e){}
		}
		
		public void onServiceDisconnected(ComponentName arg0)
		{
			bound=false;
		}
	};
	
	TabPagerAdapter pagerAdapter;
	LayoutInflater inflater;
	ViewPager viewPager;
	ListView listView;
	
	/**
	 * Window backgrounds indexed by the stored theme: 0 to 7 pick an entry here, -1 means a custom
	 * image file, and any other value falls back to the first entry.
	 */
	int wallpapers[]={
	R.drawable.z_bk_1,
	R.drawable.z_bk_2,
	R.drawable.z_bk_3,
	R.drawable.z_bk_4,
	R.drawable.z_bk_5,
	R.drawable.z_bk_6,
	R.drawable.z_bk_7,
	R.drawable.z_bk_8};
	
	ImageView albumArtView;
	TextView songNameView;
	TextView artistNameView;
	ImageView playPauseButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_select_genre_songs);
		rootLayout=(LinearLayout)findViewById(R.id.root);
		headerLayout=(LinearLayout)findViewById(R.id.header);
		bottomLayout=(LinearLayout)findViewById(R.id.bottom);
		
		inflater=LayoutInflater.from(this);
		// The list is inflated on its own and handed to the pager as its single page.
		listView=(ListView)inflater.inflate(R.layout.listview,null);
		viewPager=findViewById(R.id.viewpager);
		pagerAdapter= new TabPagerAdapter(1,new String[]{getString(R.string.songs)},new View[]{listView});
		viewPager.setAdapter(pagerAdapter);
		//=====================
		try
		{
			pref = getApplicationContext().getSharedPreferences("my_settings",MODE_PRIVATE);
			themeIndex = pref.getInt("theme",0);
			// Recorded so applyTheme can tell whether the theme changed while this activity was
			// away.
			lastTheme11=themeIndex;
		}
		catch(Exception e){}
		//=====================
		try
		{
			selectedIds=new ArrayList<>();
		}
		catch(Exception e){};
		//=====================
		albumArtView=findViewById(R.id.album_art);
		headerText=(TextView)findViewById(R.id.header_txt);
		songNameView=findViewById(R.id.song_name);
		artistNameView=findViewById(R.id.artist_name);
		playPauseButton=findViewById(R.id.play_pause);
		//=====================
		timer = new Timer();
		handler = new Handler();
		//=======================
		timerTask=new TimerTask()
		{
			public void run()
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						try
						{
							// Each check has its own try, so a failure in one, such as the service
							// being null before binding, does not skip the other.
							if(playing!=service.isPlaying())
							{
								playing=service.isPlaying();
								playPauseButton.setImageResource(playing?R.drawable.pause_selector:R.drawable.play_selector);
							}
						}
						catch(Exception e){}
						try
						{
							// The artwork is decoded only when the song id changes, not on every
							// 200 ms tick.
							if(currentSongId!=service.getCurrentSongId())
							{
								currentSongId=service.getCurrentSongId();
								songNameView.setText(service.getTitle());
								artistNameView.setText(service.getArtist());
								//=====================
								Uri artworkUri=Uri.parse("content://media/external/audio/albumart");
								ContentResolver res=getContentResolver();
								InputStream in=null;
								BitmapFactory.Options options=new BitmapFactory.Options();
								// A sample size of 2 decodes at half width and half height, so a
								// 1000x1000 cover becomes 500x500, a quarter of the pixels.
								options.inSampleSize=2;
								Uri albumArtUri=ContentUris.withAppendedId(artworkUri,service.getAlbumArtId());
								Bitmap albumArt=null;
								try
								{
									in=res.openInputStream(albumArtUri);
									albumArt=BitmapFactory.decodeStream(in,null,options);
									in.close();
								}
								catch(Exception e){albumArt=null;}
								// Null means the album has no art or the stream could not be
								// opened, and the default drawable is shown instead.
								if(albumArt==null)
								albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
								else
								albumArtView.setImageDrawable(BitmapUtils.toRoundedDrawable(albumArt,getApplicationContext()));
								//=====================
								adapter.notifyDataSetChanged();
							}
						}
						catch(Exception e){}
					}
				});
			}
		};
		// The first tick comes after 100 ms and then one every 200 ms until onDestroy cancels the
		// timer.
		timer.schedule(timerTask, 100, 200);
	}
	
	public void reloadList()
	{
		try
		{
			// Scroll state is saved before the adapter is replaced, because setting a new adapter
			// resets the list to the top.
			listState=listView.onSaveInstanceState();
		}
		catch(Exception e){}
		//========================
		try
		{
			songs = new ArrayList<>();
			// If the service is not bound yet this throws and songs stays an empty list, so the
			// list shows no rows.
			songs.addAll(service.getGenreSongs(genreName));
		}
		catch(Exception e){}
		//========================
		removeStaleSelections();
		//========================
		try
		{
			adapter=new MultiSelectSongAdapter(ActivityMultiSelectGenreSongs.this,songs);
			listView.setAdapter(adapter);
		}
		catch(Exception e){}
		//========================
		try
		{
			listView.onRestoreInstanceState(listState);
		}
		catch(Exception e){}
	}
	
	/**
	 * Drops selected ids that are not in the freshly loaded songs and updates the header count.
	 */
	public void removeStaleSelections()
	{
		try
		{
			// The index advances only when an item is kept, because remove shifts the next items
			// left. With [5,9,7] and 9 missing: i=0 keeps 5, i=1 removes 9 giving [5,7], and i
			// stays 1 to check 7.
			for(int i=0;i<selectedIds.size();)
			{
				if(!containsSong(selectedIds.get(i)))
				{
					selectedIds.remove(i);
				}
				else
				{
					i++;
				}
			}
			headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
		}
		catch(Exception e){}
	}
	
	public void applyTheme()
	{
		try
		{
			themeIndex=pref.getInt("theme",0);
			applyWindowTheme(this);
			// Theme 3 is the only one that forces light mode; every other index forces night mode.
			if(themeIndex==3)
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			else
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			if(lastTheme11!=themeIndex)
			{
				// The new index is recorded before recreate so the next check does not trigger
				// another rebuild.
				lastTheme11=themeIndex;
				recreate();
			}
		}
		catch(Exception e){}
	}
	
	public void applyWindowTheme(Activity activity)
	{
		try
		{
			Window window = activity.getWindow();
			//========================
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
			window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
			//========================
			if(themeIndex>=0&&themeIndex<wallpapers.length)
			{
				window.setBackgroundDrawableResource(wallpapers[themeIndex]);
			}
			else if(themeIndex==-1)
			{
				// Theme -1 loads a custom wallpaper from the app's files directory; if the file is
				// absent, the window background is left as it was.
				File file3=new File(getFilesDir().getPath()+"/music_player/custom_wallpaper_org.png");
				if(file3.exists())
				{
					Bitmap bitmap=BitmapFactory.decodeFile(file3.getAbsolutePath());
					BitmapDrawable bd=new BitmapDrawable(bitmap);
					window.setBackgroundDrawable(bd);
				}
			}
			else
			{
				window.setBackgroundDrawableResource(wallpapers[0]);
			}
		}
		catch(Exception e){}
	}
	
	public void openSongMenu(View view)
	{
		// The menu button sits inside a row, so its parent is the row view and the tap is handled
		// as a row tap.
		songClicked((View)view.getParent());
	}
	
	/**
	 * Each row's tag is a ViewHolder holding its songId. The row background is repainted directly
	 * here instead of through the adapter.
	 */
	public void songClicked(View view)
	{
		try
		{
			if(isSelected(((ViewHolder)view.getTag()).songId))
			{
				// Long.valueOf makes this call remove(Object) and remove the id, not remove(int)
				// by index.
				selectedIds.remove(Long.valueOf(((ViewHolder)view.getTag()).songId));
				((LinearLayout)view.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
			}
			else
			{
				selectedIds.add(((ViewHolder)view.getTag()).songId);
				((LinearLayout)view.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
			}
			// Puts the selection back in list order after an append at the end.
			syncSelectedIds();
			headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
			// Unticking the last song leaves multi-select and goes back to the plain genre list.
			if(selectedIds.size()==0)
			{
				returnToGenreSongs();
			}
		}
		catch(Exception e){}
	}
	
	public void bottomClicked(View view)
	{
		openNowPlaying();
	}
	
	public void backClicked(View view)
	{
		returnToGenreSongs();
	}
	
	public void prevButtonClicked(View view)
	{
		try
		{
			service.skipPrevious();
		}
		catch(Exception e){}
	}
	
	public void nextButtonClicked(View view)
	{
		try
		{
			service.playNextSong();
		}
		catch(Exception e){}
	}
	
	public void playPauseButtonClicked(View view)
	{
		try
		{
			// The flag and icon flip at once for instant feedback; the next timer tick brings them
			// back in line with the service if they differ.
			if(playing)
			{
				playing=false;
				playPauseButton.setImageResource(R.drawable.play_selector);
				service.pause();
			}
			else
			{
				playing=true;
				playPauseButton.setImageResource(R.drawable.pause_selector);
				service.resume();
			}
		}
		catch(Exception e){}
	}
	
	//==========menu===================================
	
	public void menuButtonClicked(View v)
	{
		// The first menu item is relabelled as select or deselect all, and the favourites and
		// playlist-removal entries are removed from the shared multi-select menu.
		try
		{
			PopupMenu popup = new PopupMenu(this,v);
			getMenuInflater().inflate(R.menu.menu_multi_select,popup.getMenu());
			if(allSelected)
			{
				popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.deselect_all_in_this_list));
			}
			else
			{
				popup.getMenu().getItem(0).setTitle(getResources().getString(R.string.select_all_in_this_list));
			}
			popup.getMenu().removeItem(R.id.add_selected_to_favorites);
			popup.getMenu().removeItem(R.id.remove_selected_from_favorites);
			popup.getMenu().removeItem(R.id.remove_selected_from_playlist);
			popup.show();
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					try
					{
						if(item.getItemId()==R.id.select_all)
						{
							toggleSelectAll();
						}
						else if(item.getItemId()==R.id.play_selected)
						{
							playSelected();
						}
						else if(item.getItemId()==R.id.play_selected_next)
						{
							playSelectedNext();
						}
						else if(item.getItemId()==R.id.add_selected_to_queue)
						{
							addSelectedToQueue();
						}
						else if(item.getItemId()==R.id.add_selected_to_playlist)
						{
							openPlaylistChooserSelectedSongs(v);
						}
						else if(item.getItemId()==R.id.merge_albums_of_selected)
						{
							mergeAlbums();
						}
						else if(item.getItemId()==R.id.merge_artists_of_selected)
						{
							mergeArtists();
						}
						else if(item.getItemId()==R.id.merge_genres_of_selected)
						{
							mergeGenres();
						}
						else if(item.getItemId()==R.id.share_selected)
						{
							shareSelected();
						}
						else if(item.getItemId()==R.id.delete_selected)
						{
							deleteSelected();
						}
					}
					catch(Exception e){}
					// Returning false leaves the click marked as not consumed.
					return false;
				}
			});
		}
		catch(Exception e){}
	}
	//==========menu===================================
	//==========menu===================================
	
	public void syncSelectedIds()
	{
		// Rebuilds the selection in the order of songs and drops ids not in the list. With songs
		// [A,B,C] and selection [C,A], the result is [A,C].
		try
		{
			ArrayList<Long> tmpIds=new ArrayList<>();
			for(int i=0; i<songs.size(); i++)
			{
				if(isSelected(songs.get(i).getId()))
				{
					tmpIds.add(songs.get(i).getId());
				}
			}
			selectedIds.clear();
			selectedIds.addAll(tmpIds);
		}
		catch(Exception e){}
	}
	
	/**
	 * Scroll state carried between the save and restore steps of reloadList.
	 */
	Parcelable listState;
	public void addSelectedToPlaylist(int playlistIndex)
	{
		try
		{
			// playlistIndex is a position in service.getPlaylists(); the chooser uses that
			// position as each item's id.
			service.addAllToPlaylist(service.getPlaylists().get(playlistIndex).getPath(),selectedIds);
			returnToGenreSongs();
		}
		catch(Exception e){}
	}
	
	public void shuffleButtonClicked(View view)
	{
		try
		{
			// The queue is the whole selection in list order; only the starting song is picked at
			// random. With 4 selected, nextInt(4) yields 0 to 3.
			if(selectedIds.size()>0)
			{
				// Copies the boxed ids into a primitive array for the service's queue calls.
				long[] longIds=new long[selectedIds.size()];
				for(int j=0; j<selectedIds.size(); j++)
				{
					longIds[j]=selectedIds.get(j);
				}
				Random random = new Random();
				long id = selectedIds.get(random.nextInt(selectedIds.size()));
				service.playSong(id);
				service.replaceQueue(longIds);
				service.setQueueTitle(genreName);
				service.setQueueType(getString(R.string.genre));
				service.setQueueModified(false);
				service.setQueueSelected(true);
				// The queue is labelled with the genre name and type and marked unmodified and
				// selected before returning to the list.
				service.setRepeatMode(3);
				returnToGenreSongs();
			}
			else
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){}
	}
	
	public void playSelected()
	{
		try
		{
			if(selectedIds.size()>0)
			{
				long[] longIds=new long[selectedIds.size()];
				for(int j=0; j<selectedIds.size(); j++)
				{
					longIds[j]=selectedIds.get(j);
				}
				// Playback starts from the first selected song in list order, and the queue
				// becomes the whole selection.
				service.playSong(longIds[0]);
				service.replaceQueue(longIds);
				service.setQueueTitle(genreName);
				service.setQueueType(getString(R.string.genre));
				service.setQueueModified(false);
				service.setQueueSelected(true);
				returnToGenreSongs();
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.playing_selected_songs),Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){}
	}
	
	public void playSelectedNext()
	{
		try
		{
			if(selectedIds.size()>0)
			{
				long[] longIds=new long[selectedIds.size()];
				for(int j=0; j<selectedIds.size(); j++)
				{
					longIds[j]=selectedIds.get(j);
				}
				// Inserts the selection right after the current song instead of replacing the
				// queue.
				service.addToQueueNext(longIds);
				returnToGenreSongs();
			}
			else
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){}
	}
	
	public void addSelectedToQueue()
	{
		try
		{
			if(selectedIds.size()>0)
			{
				long[] longIds=new long[selectedIds.size()];
				for(int j=0; j<selectedIds.size(); j++)
				{
					longIds[j]=selectedIds.get(j);
				}
				// Appends the selection to the end of the existing queue.
				service.addToQueueLast(longIds);
				returnToGenreSongs();
			}
			else
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){}
	}
	
	public void showCreatePlaylistDialog()
	{
		try
		{
			LinearLayout ll=(LinearLayout)LayoutInflater.from(ActivityMultiSelectGenreSongs.this).inflate(R.layout.layout_dialog_create_playlist,null);
			final EditText input=ll.findViewById(R.id.edit_text);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMultiSelectGenreSongs.this);
			alertDialog.setView(ll);
			alertDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which)
				{
					// The name is trimmed, so an all-space entry counts as empty and only shows a
					// toast; the dialog closes in both cases.
					String name=input.getText().toString().trim();
					if(!name.isEmpty())
					{
						// Playlist creation gets the live selectedIds list, not a copy.
						service.createPlaylistWithSongs(selectedIds,name);
						returnToGenreSongs();
					}
					else
					{
						Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
					}
					dialog.cancel();
				}
			});
			alertDialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which)
				{
					dialog.cancel();
				}
			});
			alertDialog.show();
		}
		catch(Exception e){}
	}
	
	public void mergeAlbums()
	{
		try
		{
			if(selectedIds.size()>0)
			{
				// The genre list is started first and the tag editor second, so the editor lands
				// above it. The selection reaches the editor through the service's queue songs,
				// and the edit_type extra picks the merge kind.
				returnToGenreSongs();
				service.setQueueSongs(selectedIds);
				Intent intent2=new Intent(ActivityMultiSelectGenreSongs.this,ActivityEditTags2.class);
				intent2.putExtra("edit_type","merge_albums");
				try
				{
					intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				catch(Exception e){}
				startActivity(intent2);
			}
			else
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){}
	}
	
	public void mergeArtists()
	{
		try
		{
			if(selectedIds.size()>0)
			{
				returnToGenreSongs();
				service.setQueueSongs(selectedIds);
				Intent intent2=new Intent(ActivityMultiSelectGenreSongs.this,ActivityEditTags2.class);
				// Same flow as mergeAlbums, differing only in the edit_type value.
				intent2.putExtra("edit_type","merge_artists");
				try
				{
					intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				catch(Exception e){}
				startActivity(intent2);
			}
			else
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){}
	}
	
	public void mergeGenres()
	{
		try
		{
			if(selectedIds.size()>0)
			{
				returnToGenreSongs();
				service.setQueueSongs(selectedIds);
				Intent intent2=new Intent(ActivityMultiSelectGenreSongs.this,ActivityEditTags2.class);
				// Same flow as mergeAlbums, differing only in the edit_type value.
				intent2.putExtra("edit_type","merge_genres");
				try
				{
					intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				catch(Exception e){}
				startActivity(intent2);
			}
			else
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){}
	}
	
	public void shareSelected()
	{
		try
		{
			if(selectedIds.size()>0)
			{
				returnToGenreSongs();
				ArrayList<Uri> droppedUris=new ArrayList<>();
				for(int i=0; i<selectedIds.size(); i++)
				{
					// Each MediaStore id becomes an external audio content URI, which is what
					// ACTION_SEND_MULTIPLE expects in EXTRA_STREAM.
					Uri uri=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,selectedIds.get(i));
					droppedUris.add(uri);
				}
				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("audio/*");
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,droppedUris);
				startActivity(Intent.createChooser(intent,getResources().getString(R.string.share_songs)));
			}
			else
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){}
	}
	
	//==========menu===================================
	
	public void openPlaylistChooserSelectedSongs(View v)
	{
		// Builds a popup of the make-playlist entry plus one entry per existing playlist, which
		// leads to either the create dialog or addSelectedToPlaylist.
		try
		{
			if(selectedIds.size()>0)
			{
				PopupMenu popup = new PopupMenu(ActivityMultiSelectGenreSongs.this,v);
				getMenuInflater().inflate(R.menu.menu_add_to_playlist,popup.getMenu());
				try
				{
					for(int a=0; a<service.getPlaylists().size(); a++)
					{
						// Each item is in group 1 with its playlist index as id and order a+1, so
						// it sorts after the inflated entries and the click handler can pass the
						// id straight on as the index.
						popup.getMenu().add(1,a,a+1,getResources().getString(R.string.add_to)+"  :  "+service.getPlaylists().get(a).getPath());
					}
				}
				catch(Exception e){}
				popup.show();
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						try
						{
							if(item.getItemId()==R.id.make_playlist)
							{
								showCreatePlaylistDialog();
							}
							else
							{
								addSelectedToPlaylist(item.getItemId());
							}
						}
						catch(Exception e){}
						return false;
					}
				});
			}
			else
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){}
	}
	//==========menu===================================
	
	public boolean containsSong(long id)
	{
		// Linear scan of songs; it returns false on any exception, such as songs being null.
		try
		{
			for(int i=0; i<songs.size(); i++)
			{
				if(id==songs.get(i).getId())
				{
					return true;
				}
			}
		}
		catch(Exception e){}
		return false;
	}
	
	public boolean isSelected(long id)
	{
		// The id is boxed and matched with Long.equals, so value equality holds even for large
		// ids.
		return selectedIds.contains(id);
	}
	
	public boolean isCurrentSong(long id)
	{
		return id==currentSongId;
	}
	
	public void toggleSelectAll()
	{
		try
		{
			// Deselecting everything also leaves multi-select, just as unticking the last row
			// does.
			if(allSelected)
			{
				//deselect all
				selectedIds.clear();
				allSelected=false;
				returnToGenreSongs();
			}
			else
			{
				//select all
				selectedIds.clear();
				// Selects every song in the list, in list order.
				for(int i=0; i<songs.size(); i++)
				{
					selectedIds.add(songs.get(i).getId());
				}
				allSelected=true;
				adapter.notifyDataSetChanged();
			}
			syncSelectedIds();
			headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedIds.size()));
		}
		catch(Exception e){}
	}
	
	public void deleteSelected()
	{
		try
		{
			if(selectedIds.size()==0)
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Android 11 and later go through the system's MediaStore delete confirmation;
				// earlier versions use this activity's own dialog and delete task.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
				{
					requestMediaDelete();
				}
				else
				{
					confirmDeleteSongs();
				}
			}
		}
		catch(Exception e){}
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,final Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		// 1236 matches the request code passed in requestMediaDelete. Any result other than
		// RESULT_OK leaves the library, queue and selection unchanged.
		if(requestCode==1236)
		{
			//deleting songs permission
			if(resultCode==Activity.RESULT_OK)
			{
				//approved
				try
				{
					// The library is reloaded first so the service no longer lists the removed
					// files, then the same ids are taken out of the queue.
					service.loadLibrary();
					service.removeFromQueue(pendingDeleteIds);
					pendingDeleteIds.clear();
					returnToGenreSongs();
					Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();
				}
				catch(Exception e){}
			}
		}
	}
	
	private void requestMediaDelete()
	{
		// A snapshot of the selection, since onActivityResult uses this list and not selectedIds.
		pendingDeleteIds=new ArrayList<>();
		pendingDeleteIds.addAll(selectedIds);
		ArrayList<Uri> uriList=new ArrayList<>();
		for(int i=0; i<selectedIds.size(); i++)
		{
			Uri fileUri=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,selectedIds.get(i));
			uriList.add(fileUri);
		}
		// A view over the full range, so every built URI goes into the request.
		List<Uri> uris=uriList.subList(0,uriList.size());
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
		{
			PendingIntent editPendingIntent=MediaStore.createDeleteRequest(getContentResolver(),uris);
			try
			{
				// The result comes back to onActivityResult with request code 1236.
				startIntentSenderForResult(editPendingIntent.getIntentSender(),1236,null,0,0,0);
			}
			catch(Exception e){}
		}
	}
	
	public void confirmDeleteSongs()
	{
		try
		{
			if(selectedIds.size()>0)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMultiSelectGenreSongs.this);
				alertDialog.setTitle(getResources().getString(R.string.delete_songs));
				alertDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						dialog.cancel();
						// The dialog is closed before deletion starts, and the live selection list
						// is passed on.
						deleteSongs(selectedIds);
					}
				});
				alertDialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						dialog.cancel();
					}
				});
				alertDialog.show();
			}
			else
			{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e){}
	}
	
	public void deleteSongs(ArrayList<Long> longIds)
	{
		// The waiting dialog cannot be dismissed by the user; it is handed to the delete task
		// along with the ids.
		LinearLayout layout=(LinearLayout)LayoutInflater.from(ActivityMultiSelectGenreSongs.this).inflate(R.layout.layout_delete_waiting,null);
		AlertDialog.Builder alertDialog=new AlertDialog.Builder(ActivityMultiSelectGenreSongs.this);
		alertDialog.setView(layout);
		alertDialog.setCancelable(false);
		AlertDialog deletingDialog=alertDialog.show();
		ArrayList<String> selectedSongNames=new ArrayList<>();
		ArrayList<Uri> selectedUris=new ArrayList<>();
		for(int i=0; i<longIds.size(); i++)
		{
			// Paths come from the service's song records, and each id also becomes a MediaStore
			// content URI for the task.
			selectedSongNames.add(service.findSong(longIds.get(i)).getPath());
			Uri uri=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,longIds.get(i));
			selectedUris.add(uri);
		}
		// Created on the main thread, so the task can post its results back to it.
		Handler handler=new Handler();
		// deletion runs on a worker thread while the waiting dialog is shown
		new ActivityMultiSelectGenreSongsDeleteTask(this,this,longIds,selectedUris,selectedSongNames,"null",selectedSongNames,handler,deletingDialog).start();
	}
	
	public void openNowPlaying()
	{
		try
		{
			// REORDER_TO_FRONT brings an existing player activity forward instead of stacking a
			// new one.
			Intent intent=new Intent(getApplicationContext(),ActivityPlayer.class);
			try
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			catch(Exception e){}
			startActivity(intent);
		}
		catch(Exception e){}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back returns to the genre list with its scroll position instead of only finishing.
		returnToGenreSongs();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// The service is started as well as bound, so it keeps running after onStop unbinds;
			// Android 8 and later require the foreground-start call.
			_it=new Intent(this,MainService.class);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
			{
				startForegroundService(_it);
			}
			else
			{
				startService(_it);
			}
			if(!bound)
			bindService(_it,serviceConnection,BIND_AUTO_CREATE);
		}
		catch(Exception e){}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			// The new extras take effect on the next service connection, because
			// onServiceConnected is where they are read.
			setIntent(intent);
		}
		catch(Exception e){}
		super.onNewIntent(intent);
	}
	
	@Override
	public void onResume()
	{
		//applying theme after resume
		applyTheme();
		// applyTheme runs on every resume, so a theme changed elsewhere is applied when the user
		// comes back.
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		try
		{
			if(bound)
			{
				unbindService(serviceConnection);
				// Cleared so the next onStart binds again and onServiceConnected reloads the list.
				bound=false;
			}
		}
		catch(Exception e){}
		super.onStop();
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
			// Stops the ticks so they no longer touch the views of a destroyed activity.
			timer.cancel();
		}
		catch(Exception e){}
		super.onDestroy();
	}
	
	public void returnToGenreSongs()
	{
		try
		{
			// The first visible row and its top pixel offset let the target restore the exact
			// scroll. If the list has no rows, getChildAt(0) is null and the launch is skipped.
			int tmp1=listView.getFirstVisiblePosition();
			int tmp2=listView.getChildAt(0).getTop();
			Intent intent=new Intent(getApplicationContext(),ActivityGenreSongs.class);
			try
			{
				intent.putExtra("tmp1",tmp1);
				intent.putExtra("tmp2",tmp2);
				// The genre name and id go back with a marker telling the target that the call
				// came from multi-select.
				intent.putExtra("intent_extra","multiselect_genre_songs");
				intent.putExtra("genre_name",genreName);
				intent.putExtra("genre_id",genreId);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			catch(Exception e){}
			startActivity(intent);
		}
		catch(Exception e){}
		// Outside the try, so this activity always closes, even when the launch above fails.
		finish();
	}
}
