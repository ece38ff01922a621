/*
 * Fills a grid with the library's genres and opens a genre's dialog on tap. onCreateView keeps the
 * handler and grid in fields and calls setGenresInGrid, which MainActivity calls again after read
 * permission is granted. The cursor loaded there stays open for the adapter until onDestroyView
 * closes it.
 */
package com.qualavia.music_cube.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.cursor_adapter.CursorAdapterGenres;
import com.qualavia.music_cube.dialogs.DialogGenre;
import com.qualavia.music_cube.handlers.CursorHandler;

/**
 * Grid of genres from the device library. Tapping a genre opens DialogGenre with that genre's
 * _id.
 */
public class FragmentGenres extends AnimationFragment {
    private CursorAdapterGenres cursorAdapterGenres;
    /**
     * Kept in its own field as well as inside the adapter so that onDestroyView can close it.
     */
    private Cursor cursorGenres;
    private CursorHandler cursorHandler;
    private GridView gridView;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_genres, viewGroup, false);
        this.cursorHandler = new CursorHandler(getActivity());
        this.gridView = (GridView) rootView.findViewById(R.id.fm_genres_grid);
        setGenresInGrid();
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter returns its cursor moved to the tapped row, so _id is that genre's
                // id; it is passed on as text, which DialogGenre parses as a long.
                Cursor cursor = (Cursor) cursorAdapterGenres.getItem(position);
                String genreId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                // A failure while building or showing the dialog is printed and the tap is
                // dropped, leaving the grid as it was.
                try {
                    DialogGenre dialogGenre = DialogGenre.newInstance(genreId);
                    dialogGenre.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    dialogGenre.show(getActivity().getSupportFragmentManager(), "DialogGenre");
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }
        });
        return rootView;
    }

    /**
     * Does nothing without read permission. A null or empty cursor leaves the grid without an
     * adapter. The adapter is built and attached on the UI thread.
     */
    public void setGenresInGrid() {
        if (((MainActivity) getActivity()).hasReadPermission()) {
            try {
                this.cursorGenres = this.cursorHandler.loadGenresCursor();
                if (this.cursorGenres != null && this.cursorGenres.getCount() > 0) {
                    // The worker thread only posts back to the UI thread, so the adapter is set
                    // shortly after this method returns; until then the grid shows no genres.
                    new Thread(new Runnable() {
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    cursorAdapterGenres = new CursorAdapterGenres(getActivity(), cursorGenres);
                                    gridView.setAdapter(cursorAdapterGenres);
                                }
                            });
                        }
                    }).start();
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
    }

    // The cursor is queried again when the view is created again.
    public void onDestroyView() {
        super.onDestroyView();
        // Null when permission was missing or the query failed; a cursor with no rows was never
        // attached but is still closed here.
        if (this.cursorGenres != null) {
            this.cursorGenres.close();
        }
    }
}
