package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.task.FilesDeleteTask;
import renvania.musicplayer.task.RemoveSongsTask;

class ActivitySearchClosure22 extends FilesDeleteTask {
            @Override
            public void run() {
                int count = 0;
                int failed = 0;
                ArrayList songIds = new ArrayList<Long>();
                for (int i = 0; i < files.size(); i++) {
                    try {
                        boolean deleted = new File(paths.get(i)).delete();
                        if (deleted) {
                            count++;
                            context.getContentResolver().delete(uris.get(i), null, null);
                            songIds.add(this.songIds.get(i));
                        } else {
                            failed++;
                        }
                    } catch (Exception ex) {
                        failed++;
                    }
                }

                // Report the result back on the UI thread
                handler.post(new RemoveSongsTask(count, failed, songIds) {
                    @Override
                    public void run() {
                        dialog.cancel();
                        if (this.deletedCount == 0) {
                            Toast.makeText(searchActivity.getApplicationContext(),
                                    searchActivity.getString(R.string.delete_failed_permission_denied),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (this.failedCount != 0) {
                                Toast.makeText(searchActivity.getApplicationContext(),
                                        String.format(Locale.getDefault(),
                                                searchActivity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                                                this.failedCount), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(searchActivity.getApplicationContext(),
                                        searchActivity.getString(R.string.deleted_successfully),
                                        Toast.LENGTH_SHORT).show();
                            }
                            searchActivity.service.removeFromQueue(this.songIds);
                            searchActivity.service.loadLibrary();
                            searchActivity.loadLists();
                        }
                    }
                });
            }
        
    	final ActivitySearch searchActivity;
    	final ArrayList files;
    	final Handler handler;
    	final AlertDialog dialog;
	
        ActivitySearchClosure22(ActivitySearch searchActivity0, Context context, ArrayList uris, ArrayList titles, ArrayList ids, String path,ArrayList files0, Handler handler0, AlertDialog dialog0
           ) {
        	super(context, uris, titles, ids, path);
        	searchActivity = searchActivity0;
        	files = files0;
        	handler = handler0;
        	dialog = dialog0;
        }	
}
