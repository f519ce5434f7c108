/*
 * Helpers for a thread that looks for audio files. It copies a list of known paths at construction
 * and can find the primary storage root and the root of the first removable volume. It walks
 * folders recursively, collecting files by extension, and tells whether a path matches a known one
 * regardless of case.
 */
package renvania.musicplayer.task;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class MediaScanTask extends Thread {
    public Context context;
    public ArrayList<String> paths;
    /**
     * Starts empty.
     */
    public ArrayList<String> files;
    // true: isIgnored skips the files the library already holds
    public boolean ignoreMode = true;

    public MediaScanTask(Context context, ArrayList<String> paths) {
        this.context = context;
        // Copies the caller's list so later changes to it don't alter what isIgnored matches.
        this.paths = new ArrayList<String>();
        this.paths.addAll(paths);
        files = new ArrayList<String>();
    }

    public String primaryStoragePath() {
        try {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Exception e) {
            // Gives an empty string instead of throwing when the storage path can't be read.
            return "";
        }
    }

    // Root of the first removable volume (the part of its app files dir before "/Android/"), or "" if there is none.
    public String secondaryStoragePath() {
        try {
            File[] dirs = context.getExternalFilesDirs(null);
            // Index 0 is the primary storage's directory, so the search starts at 1; null entries
            // are volumes that are not available now.
            for (int i = 1; i < dirs.length; i++) {
                if (dirs[i] != null) {
                    String dir = dirs[i].getAbsolutePath();
                    int end = dir.indexOf("/Android/");
                    // Only the first available removable volume is returned. Example:
                    // /storage/card/Android/data/app/files gives /storage/card; a path without
                    // /Android/ is returned whole.
                    return end > 0 ? dir.substring(0, end) : dir;
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    // Walks the folder and its subfolders, adding the path of each audio file to found.
    public void scanDirectory(Context context, File directory, ArrayList<String> found) {
        File[] children = directory.listFiles();
        // listFiles gives null for a folder it can't read or for a non-folder, which ends this
        // branch quietly.
        if (children == null) {
            return;
        }

        for (int i = 0; i < children.length; i++) {
            if (children[i].isDirectory()) {
                scanDirectory(context, children[i], found);
            } else {
                // Lower-casing makes the extension test case-insensitive, so SONG.MP3 matches.
                String name = children[i].getName().toLowerCase();
                if (name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".aac") || name.endsWith(".ogg")
                        || name.endsWith(".opus") || name.endsWith(".flac") || name.endsWith(".wav") || name.endsWith(".wma")
                        || name.endsWith(".amr") || name.endsWith(".mid")) {
                    found.add(children[i].getAbsolutePath());
                }
            }
        }
    }

    public boolean isIgnored(String path, boolean ignoreKnown) {
        // With ignoreKnown false, nothing is ignored and the list is not searched.
        if (!ignoreKnown) {
            return false;
        }

        for (int i = 0; i < paths.size(); i++) {
            // Linear, case-insensitive search of the copied paths, e.g. /sdcard/A.mp3 matches
            // /SDCARD/a.MP3.
            if (paths.get(i).equalsIgnoreCase(path)) {
                return true;
            }
        }

        return false;
    }

    public String[] toArray(ArrayList<String> list) {
        // Passing an array of the list's size lets toArray fill it instead of allocating another.
        return list.toArray(new String[list.size()]);
    }

    @Override
    public void run() {
    }
}
