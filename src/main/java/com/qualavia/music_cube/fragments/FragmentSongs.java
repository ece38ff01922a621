/*
 * Lists every music track of the device library and starts playback from a tapped row.
 * onCreateView fills the list through setSongsInListView when read permission is held, and
 * MainActivity calls setSongsInListView again after the permission is granted. A tap gives
 * MusicService the library as the queue, sets the tapped position as the index and plays. The
 * cursor the adapter shows is closed in onDestroyView.
 */
package com.qualavia.music_cube.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.cursor_adapter.CursorAdapterUserSongs;
import com.qualavia.music_cube.handlers.CursorHandler;
import com.qualavia.music_cube.models.Song;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.ListType;

import java.util.List;

/**
 * List of every music track of the device library. Tapping a song makes the library the queue
 * and plays that song.
 */
public class FragmentSongs extends AnimationFragment {
    private CursorAdapterUserSongs cursorAdapterUserSongs;
    /**
     * The last loaded song cursor; the adapter reads from it, so it stays open until
     * onDestroyView.
     */
    private Cursor cursorSongs;
    private CursorHandler cursorHandler;
    private ListView listViewSongs;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_songs, viewGroup, false);
        this.cursorHandler = new CursorHandler(getActivity());
        this.listViewSongs = (ListView) rootView.findViewById(R.id.fm_songs_listview);
        setSongsInListView();
        this.listViewSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MusicService musicService = ((MainActivity) getActivity()).getMusicService();
                if (musicService != null) {
                    // The rows come in the order of getLibrarySongs, so the position is the
                    // song's index in the library the service already holds.
                    List<Song> songs = musicService.getUserSongList();
                    // When the service holds no library yet, it is read from the media database in
                    // the same title order, so the position still matches.
                    if (songs == null) {
                        songs = cursorHandler.getLibrarySongs();
                    }
                    musicService.setPlayingSongList(songs, ListType.LIBRARY);
                    musicService.setSongIndex(position);
                    musicService.playSong();
                }
            }
        });
        return rootView;
    }

    public void setSongsInListView() {
        // Without read permission nothing loads and the list stays empty until MainActivity calls
        // this again after the grant.
        if (((MainActivity) getActivity()).hasReadPermission()) {
            try {
                this.cursorSongs = this.cursorHandler.loadSongsCursor();
                // A null or empty cursor sets no adapter, so an empty library leaves the list as
                // it was.
                if (this.cursorSongs != null && this.cursorSongs.getCount() > 0) {
                    // The adapter is built and set on the UI thread, where the ListView must be
                    // changed.
                    new Thread(new Runnable() {
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    cursorAdapterUserSongs = new CursorAdapterUserSongs(getActivity(), cursorSongs);
                                    listViewSongs.setAdapter(cursorAdapterUserSongs);
                                }
                            });
                        }
                    }).start();
                }
            } catch (Exception | Error e) {
                // A failed query is only printed, and the list keeps its earlier content.
                e.printStackTrace();
            }
        }
    }

    // The cursor is queried again when the view is created again.
    public void onDestroyView() {
        super.onDestroyView();
        // Null when nothing was loaded, e.g. without read permission.
        if (this.cursorSongs != null) {
            this.cursorSongs.close();
        }
    }
}
