/*
 * Deletes several song files in one pass and reports a combined result through the given Handler.
 * run walks the lists by index, deleting each file and, when that succeeds, its content-provider
 * row, while counting successes and failures and collecting deleted ids. The posted
 * RemoveSongsTask closes the dialog and shows one of three toasts: failure when nothing was
 * deleted, a partial message with the failure count, or success. In the last two cases it also
 * updates the service queue, reloads the library and rebuilds the search lists.
 */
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

class ActivitySearchDeleteSongsTask extends FilesDeleteTask {
            @Override
            public void run() {
                int count = 0;
                int failed = 0;
                // Raw list of the songIds entries whose files were deleted, handed to
                // RemoveSongsTask.
                ArrayList deletedIds = new ArrayList<Long>();
                // The bound comes from files, but each index also reads paths, uris and songIds,
                // so those lists need at least files.size() entries in matching order. An empty
                // files list gives count 0, which shows the failure toast.
                for (int i = 0; i < files.size(); i++) {
                    try {
                        boolean deleted = new File(paths.get(i)).delete();
                        if (deleted) {
                            count++;
                            // If this call throws, the file has already been counted in count and
                            // is then also counted in failed, and its id is not added.
                            context.getContentResolver().delete(uris.get(i), null, null);
                            deletedIds.add(this.songIds.get(i));
                        } else {
                            failed++;
                        }
                    } catch (Exception ex) {
                        failed++;
                    }
                }

                // Report the result back on the UI thread
                handler.post(new RemoveSongsTask(count, failed, deletedIds) {
                    @Override
                    public void run() {
                        dialog.cancel();
                        if (this.deletedCount == 0) {
                            Toast.makeText(searchActivity.getApplicationContext(),
                                    searchActivity.getString(R.string.delete_failed_permission_denied),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Example: 5 files with 2 failures gives count 3 and failed 2, so the
                            // formatted toast shows 2 and the library is still reloaded.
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
                            // this.songIds belongs to the posted RemoveSongsTask, not to the
                            // enclosing task.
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
	
        ActivitySearchDeleteSongsTask(ActivitySearch searchActivity, Context context, ArrayList songIds, ArrayList uris, ArrayList paths, String title,ArrayList files, Handler handler, AlertDialog dialog
           ) {
        	super(context, songIds, uris, paths, title);
        	this.searchActivity = searchActivity;
        	this.files = files;
        	this.handler = handler;
        	this.dialog = dialog;
        }	
}
