/*
 * Shows the device's albums in a grid and opens an album dialog when one is tapped. onCreateView
 * builds a CursorHandler, fills the grid through setAlbumsInGrid and attaches the click listener.
 * The click reads the row's _id from the same cursor the adapter wraps. That cursor stays open as
 * long as the view exists and is closed in onDestroyView.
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
import com.qualavia.music_cube.cursor_adapter.CursorAdapterAlbums;
import com.qualavia.music_cube.dialogs.DialogAlbum;
import com.qualavia.music_cube.handlers.CursorHandler;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;

public class FragmentAlbums extends AnimationFragment {
    private CursorAdapterAlbums cursorAdapterAlbums;
    private Cursor cursorAlbums;
    private CursorHandler cursorHandler;
    private GridView gridView;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_album, viewGroup, false);
        // A new handler is made on each view creation, and setAlbumsInGrid depends on it, so this
        // line must stay before that call.
        this.cursorHandler = new CursorHandler(getActivity());
        this.gridView = (GridView) rootView.findViewById(R.id.fragment_album_grid);
        setAlbumsInGrid();
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item is cast to Cursor and read at its current row. If the _id column is
                // missing, getColumnIndexOrThrow throws outside the try block.
                Cursor cursor = (Cursor) cursorAdapterAlbums.getItem(position);
                String albumId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                try {
                    DialogAlbum dialogAlbum = DialogAlbum.newInstance(albumId);
                    // The look comes from the DialogGeneral theme.
                    dialogAlbum.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    // The tag names this dialog in the activity's fragment manager.
                    dialogAlbum.show(getActivity().getSupportFragmentManager(), "DialogAlbum");
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }
        });
        return rootView;
    }

    public void setAlbumsInGrid() {
        // Without read permission nothing is queried, and the grid is left without an adapter.
        if (((MainActivity) getActivity()).hasReadPermission()) {
            try {
                this.cursorAlbums = this.cursorHandler.loadAlbumsCursor();
                // A null or empty cursor leaves the grid blank; no message is shown in that case.
                if (this.cursorAlbums != null && this.cursorAlbums.getCount() > 0) {
                    new Thread(new Runnable() {
                        public void run() {
                            // The new thread only posts back to the UI thread, so the adapter is
                            // built and set on the main thread.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    cursorAdapterAlbums = new CursorAdapterAlbums(getActivity(), cursorAlbums);
                                    // The scale-in wrapper is given the grid before it becomes the
                                    // grid's adapter, so it can animate cells as they appear.
                                    ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter(cursorAdapterAlbums);
                                    scaleInAnimationAdapter.setAbsListView(gridView);
                                    gridView.setAdapter(scaleInAnimationAdapter);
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
        if (this.cursorAlbums != null) {
            this.cursorAlbums.close();
        }
    }
}
