package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;

import renvania.musicplayer.task.FileDeleteTask;
import renvania.musicplayer.task.FileDeletedTask;

class ActivitySearchClosure15 extends FileDeleteTask {
            @Override
            public void run() {
                boolean b = false;
                try {
                    File file = new File(path);
                    b = file.delete();
                    if (b) {
                        context.getContentResolver().delete(uri, null, null);
                    }
                } catch (Exception ex) {
                }
                // Report the result back on the UI thread
                handler.post(new FileDeletedTask(b) {
                    @Override
                    public void run() {
                        dialog.cancel();
                        if (!deleted) {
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
	
        ActivitySearchClosure15(ActivitySearch searchActivity0, Context context, Uri uri, String path, String title, Handler handler0, AlertDialog dialog0, long id        	) {
        	super(context, uri, path, title);
        	searchActivity = searchActivity0;
        	handler = handler0;
        	dialog = dialog0;
        	songId = id;
        }
}
