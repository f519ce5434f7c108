/*
 * Deletes a song's file for an ActivityPlaylistSongs screen and reports back to it. run removes
 * the file at path and, only if that succeeds, the media entry at uri. It then posts a
 * FileDeletedTask to the handler, which closes the dialog, shows a result toast and, on success,
 * drops the song from the service queues and reloads the library and the list.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;

import renvania.musicplayer.task.FileDeleteTask;
import renvania.musicplayer.task.FileDeletedTask;

class ActivityPlaylistSongsDeleteSongTask extends FileDeleteTask
{
	final 	ActivityPlaylistSongs				activity;
	final 	Handler								handler;
	final 	AlertDialog 						dialog;
	final	long								songId;

	ActivityPlaylistSongsDeleteSongTask(ActivityPlaylistSongs activity, Context context, Uri uri, String path, String title,  Handler handler, AlertDialog dialog, long songId)
	{
		super(context, uri, path, title);
		this.activity = activity;
		this.handler = handler;
		this.dialog = dialog;
		this.songId = songId;
	}
	
	@Override
	public void run()
	{
		boolean deleted = false;
		try
		{
			// Delete the file, then drop its media store entry
			deleted = (new File(this.path)).delete();
			if (deleted)
			{
				context.getContentResolver().delete(uri, null, null);
			}
		} catch (Exception e)
		{
		}
		// Report the result back on the handler's thread
		handler.post(new FileDeletedTask(deleted)
		{
			@Override
			public void run()
			{
				ActivityPlaylistSongsDeleteSongTask.this.dialog.cancel();
				ActivityPlaylistSongs activity = ActivityPlaylistSongsDeleteSongTask.this.activity;
				// deleted is false both when File.delete returns false and when it throws, so both
				// cases show the permission-denied toast.
				if (this.deleted == false)
				{
					Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
					activity.service.removeFromQueues(ActivityPlaylistSongsDeleteSongTask.this.songId);
					activity.service.loadLibrary();
					activity.reloadSongs();
				}
			}
		});
	}
}
