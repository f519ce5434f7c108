package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;

import renvania.musicplayer.task.FileDeleteTask;
import renvania.musicplayer.task.FileDeletedTask;

class ActivityPlaylistSongsClosure2 extends FileDeleteTask
{
	final 	ActivityPlaylistSongs				activity;
	final 	Handler								handler;
	final 	AlertDialog 						dialog;
	final	long								songId;

	ActivityPlaylistSongsClosure2(ActivityPlaylistSongs a, Context context, Uri uri, String songName, String filePath,  Handler h, AlertDialog d, long songId)
	{
		super(context, uri, songName, filePath);
		activity = a;
		handler = h;
		dialog = d;
		this.songId = songId;
	}
	
	@Override
	public void run()
	{
		boolean enabled = false;
		try
		{
			// Delete the file, then drop its media store entry
			enabled = (new File(this.path)).delete();
			if (enabled)
			{
				context.getContentResolver().delete(uri, null, null);
			}
		} catch (Exception e)
		{
		}
		// Report the result back on the handler's thread
		handler.post(new FileDeletedTask(enabled)
		{
			@Override
			public void run()
			{
				ActivityPlaylistSongsClosure2.this.dialog.cancel();
				ActivityPlaylistSongs activity = ActivityPlaylistSongsClosure2.this.activity;
				if (this.deleted == false)
				{
					Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
					activity.service.removeFromQueues(ActivityPlaylistSongsClosure2.this.songId);
					activity.service.loadLibrary();
					activity.reloadSongs();
				}
			}
		});
	}
}
