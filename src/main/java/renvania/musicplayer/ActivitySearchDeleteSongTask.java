/*
 * Deletes one song's file and reports the outcome through the given Handler, whose posted callback
 * runs on that handler's thread. run deletes the file at path and, only when File.delete returns
 * true, also deletes the content-provider row at uri. The posted FileDeletedTask closes the
 * progress dialog and shows a failure or success toast. On success it also removes songId from the
 * service queues, reloads the library and rebuilds the search lists.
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

class ActivitySearchDeleteSongTask extends FileDeleteTask {
            @Override
            public void run() {
                // Stays false if anything throws before File.delete returns, so that case gets the
                // permission-denied message.
                boolean deleted = false;
                try {
                    File file = new File(path);
                    deleted = file.delete();
                    if (deleted) {
                        // If this provider call throws, deleted is already true, so the UI still
                        // reports success and removes the song.
                        context.getContentResolver().delete(uri, null, null);
                    }
                } catch (Exception ex) {
                }
                // Report the result back on the UI thread
                handler.post(new FileDeletedTask(deleted) {
                    @Override
                    public void run() {
                        dialog.cancel();
                        if (!this.deleted) {
                            Toast.makeText(searchActivity.getApplicationContext(),
                                    searchActivity.getString(R.string.delete_failed_permission_denied),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(searchActivity.getApplicationContext(),
                                    searchActivity.getString(R.string.deleted_successfully),
                                    Toast.LENGTH_SHORT).show();
                            searchActivity.service.removeFromQueues(songId);
                            searchActivity.service.loadLibrary();
                            searchActivity.loadLists();
                        }
                    }
                });
            }

    	final ActivitySearch searchActivity;
    	final Handler handler;
    	final AlertDialog dialog;
    	final long songId;
	
        /**
         * context, uri, path and title go to the superclass, and run reads path, uri and context
         * from there; the remaining arguments are kept here for the result callback.
         */
        ActivitySearchDeleteSongTask(ActivitySearch searchActivity, Context context, Uri uri, String path, String title, Handler handler, AlertDialog dialog, long songId        	) {
        	super(context, uri, path, title);
        	this.searchActivity = searchActivity;
        	this.handler = handler;
        	this.dialog = dialog;
        	this.songId = songId;
        }
}
