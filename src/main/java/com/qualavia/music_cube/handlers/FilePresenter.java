package com.qualavia.music_cube.handlers;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qualavia.music_cube.fragments.FragmentFiles;
import com.qualavia.music_cube.models.FileItem;
import com.qualavia.music_cube.models.Song;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.ListType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Navigation of FragmentFiles. FileItem lists the folders and audio files and keeps the visited
 * folders; a tapped file plays with the songs of its folder as the queue.
 */
public class FilePresenter {
    private final Activity activity;
    private final CursorHandler cursorHandler;
    private final FileItem fileItem;
    private final FragmentFiles fragment;
    private List<File> files;

    /**
     * Lists the root at once. Throws when external storage is not mounted, because FileItem then
     * has no current directory.
     */
    public FilePresenter(FragmentFiles fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
        this.cursorHandler = new CursorHandler(activity);
        this.fileItem = new FileItem(activity);
        setFilesInList(this.fileItem.getAllFiles(this.fileItem.getCurrentDir(), false));
    }

    private void setFilesInList(List<File> list) {
        this.files = list;
        List<String> names = new ArrayList<>();
        for (File file : list) {
            names.add(file.getName());
        }
        this.fragment.setListAdapter(new ArrayAdapter<>(this.activity, android.R.layout.simple_list_item_1, names));
    }

    /**
     * Lists the current directory on a background thread while the progress dialog shows, then
     * shows the list and the directory's path on the UI thread.
     */
    private void loadCurrentDir() {
        final File dir = this.fileItem.getCurrentDir();
        final boolean hasPreviousDir = this.fileItem.hasPreviousDir();
        this.fragment.showProgressDialog(true);
        new Thread(new Runnable() {
            public void run() {
                final List<File> list = fileItem.getAllFiles(dir, hasPreviousDir);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            setFilesInList(list);
                            fragment.setDirPathInTextView(dir.getPath());
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }
                        fragment.showProgressDialog(false);
                    }
                });
            }
        }).start();
    }

    /**
     * A folder is opened and the current one kept for homePressed. A file plays from its folder's
     * songs in the media database; nothing plays when the database does not know it or no service
     * is bound.
     */
    public void listItemClicked(ListView listView, View view, int position, long id) {
        File file = this.files.get(position);
        if (file.isDirectory()) {
            this.fileItem.setPreviousDir(this.fileItem.getCurrentDir());
            this.fileItem.setCurrentDir(file);
            loadCurrentDir();
        } else {
            List<Song> songs = this.cursorHandler.getDirSongs(file.getParent());
            MusicService musicService = this.fragment.getMusicService();
            for (int i = 0; i < songs.size(); i++) {
                if (musicService != null && songs.get(i).getPath().equals(file.getPath())) {
                    musicService.setPlayingSongList(songs, ListType.DIRECTORY);
                    musicService.setSongIndex(i);
                    musicService.playSong();
                    break;
                }
            }
        }
    }

    /**
     * Goes back to the previous folder and returns true; the root comes back once the history is
     * empty. Returns false at the root.
     */
    public boolean homePressed() {
        if (!this.fileItem.hasPreviousDir()) {
            return false;
        }
        this.fileItem.setCurrentDir(this.fileItem.getPreviousDir());
        loadCurrentDir();
        return true;
    }
}
