/*
 * Shows the user's playlists in a grid and plays one on tap. onCreateView keeps the handler and
 * grid in fields and calls setPlaylistsInGrid, which MainActivity calls again once read permission
 * is granted. The playlists cursor stays open for the adapter until onDestroyView closes it. A tap
 * reads the playlist's members into a list and gives it to the MusicService taken from
 * MainActivity.
 */
package com.qualavia.music_cube.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.cursor_adapter.CursorAdapterPlaylists;
import com.qualavia.music_cube.handlers.CursorHandler;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.ListType;

/**
 * Grid of the user's playlists. Tapping a playlist makes its members the queue and plays the
 * first of them.
 */
public class FragmentPlaylists extends AnimationFragment {
    private CursorAdapterPlaylists cursorAdapterPlaylists;
    /**
     * Held apart from the adapter so that onDestroyView can close it.
     */
    private Cursor cursorPlaylists;
    private CursorHandler cursorHandler;
    private GridView gridView;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_playlists, viewGroup, false);
        this.cursorHandler = new CursorHandler(getActivity());
        this.gridView = (GridView) rootView.findViewById(R.id.fm_playlists_grid);
        setPlaylistsInGrid();
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Null until the service has connected; the tapped row is still read, but nothing
                // plays.
                MusicService musicService = ((MainActivity) getActivity()).getMusicService();
                Cursor cursor = (Cursor) cursorAdapterPlaylists.getItem(position);
                // The adapter's getItem moves its cursor to the tapped row, so _id is that
                // playlist's id.
                long playlistId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                if (musicService != null) {
                    // Members come back sorted by play order, and index 0 starts the first of
                    // them; an empty playlist still goes to the service.
                    musicService.setPlayingSongList(cursorHandler.getPlaylistSongs(playlistId), ListType.PLAYLIST);
                    musicService.setSongIndex(0);
                    musicService.playSong();
                }
            }
        });
        return rootView;
    }

    /**
     * Does nothing without read permission. A null or empty cursor leaves the grid without an
     * adapter. The adapter is built and attached on the UI thread.
     */
    public void setPlaylistsInGrid() {
        if (((MainActivity) getActivity()).hasReadPermission()) {
            try {
                this.cursorPlaylists = this.cursorHandler.loadPlaylistsCursor();
                if (this.cursorPlaylists != null && this.cursorPlaylists.getCount() > 0) {
                    // The thread only posts to the UI thread, so the grid stays empty until that
                    // runnable has run.
                    new Thread(new Runnable() {
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    cursorAdapterPlaylists = new CursorAdapterPlaylists(getActivity(), cursorPlaylists);
                                    gridView.setAdapter(cursorAdapterPlaylists);
                                }
                            });
                        }
                    }).start();
                }
            } catch (Exception | Error e) {
                // A failed query or adapter build is printed, and the grid keeps whatever it
                // showed before.
                e.printStackTrace();
            }
        }
    }

    // The cursor is queried again when the view is created again.
    public void onDestroyView() {
        super.onDestroyView();
        // Null when permission was missing or the query failed; an empty cursor that never reached
        // an adapter is still closed.
        if (this.cursorPlaylists != null) {
            this.cursorPlaylists.close();
        }
    }
}
