/*
 * Builds the entries of a music file browser starting from the filesystem root. The current
 * directory and a stack of earlier directories are kept as state for the caller to move forward
 * and back. getAllFiles lists either a root view of storage locations or one directory's accepted
 * subfolders followed by its audio files. A folder counts only when it is non-empty and the cursor
 * handler reports accepted files under its path.
 */
package com.qualavia.music_cube.models;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.qualavia.music_cube.handlers.CursorHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class FileItem implements Comparable<FileItem> {
    private final CursorHandler cursorHandler;
    /**
     * Stays null when external storage is not mounted at construction, so callers must allow for a
     * null current directory.
     */
    private File mCurrentDir;
    private Stack<File> mHistory;

    public FileItem(Context context) {
        this.cursorHandler = new CursorHandler(context);
        init();
    }

    private void init() {
        mHistory = new Stack<>();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mCurrentDir = new File("/");
        }
    }

    public File getCurrentDir() {
        return mCurrentDir;
    }

    public void setCurrentDir(File mCurrentDir) {
        this.mCurrentDir = mCurrentDir;
    }

    public boolean hasPreviousDir() {
        return !mHistory.isEmpty();
    }

    /**
     * Pops the most recent directory; on an empty stack this throws EmptyStackException, so check
     * hasPreviousDir first.
     */
    public File getPreviousDir() {
        return mHistory.pop();
    }

    public void setPreviousDir(File mPreviousDir) {
        mHistory.add(mPreviousDir);
    }

    /**
     * When hasPrevDir is false, f's contents are ignored and a root view is built. Otherwise f is
     * listed as sorted accepted directories followed by sorted accepted files, in one list.
     */
    public List<File> getAllFiles(File f, boolean hasPrevDir) {
        File[] allFiles = f.listFiles();
        List<File> dirs = new ArrayList<>();
        List<File> files = new ArrayList<>();
        if(!hasPrevDir){
            //on root dir the external storage directory is the first dir and all mounted folders storage/sdcard are as subfolder
            dirs.add(Environment.getExternalStorageDirectory());
            File mountedRoot = new File("/storage");
            if (mountedRoot.isDirectory()) {
                File[] allMountedFolders = mountedRoot.listFiles();
                if (allMountedFolders != null) {
                    for (File file : allMountedFolders) {
                        // /storage/emulated is skipped; the external storage directory added above
                        // stands in for it, and that entry is added without the acceptance check.
                        if (file.isDirectory() && !file.getPath().equals("/storage/emulated")) {
                            if(isAcceptedDir(file))dirs.add(file);
                        }
                    }
                }
            }
        }else {
            if (allFiles != null) {
                for (File file : allFiles) {
                    if (file.isDirectory()) {
                        if(isAcceptedDir(file))dirs.add(file);
                    } else {
                        if(isAcceptedFile(file))files.add(file);
                    }
                }
            }
            Collections.sort(dirs);
            Collections.sort(files);
            // Files are appended after directories, so folders always come first in the returned
            // list.
            dirs.addAll(files);
        }

        return (dirs);
    }

    @Override
    public int compareTo(@NonNull FileItem another) {
        // Treats every pair as equal, so a stable sort of FileItems keeps their existing order.
        return 0;
    }

    private boolean isAcceptedFile(File file) {
        // The suffix match is case-sensitive, so "song.mp3" is accepted but "song.MP3" is not.
        if (file.getName().endsWith(".mp3") ||
                file.getName().endsWith(".wma") ||
                file.getName().endsWith(".wav") ||
                file.getName().endsWith(".ogg") ||
                file.getName().endsWith(".flac") ||
                file.getName().endsWith(".aac") ||
                file.getName().endsWith(".pla")
                ) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isAcceptedDir(File file) {
        return file.listFiles() != null && file.listFiles().length > 0 && cursorHandler.dirHasAcceptedFiles(file.getPath());
    }

}
