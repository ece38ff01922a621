/*
 * Lists distinct artists from the songs table and opens an artist dialog when one is tapped.
 * setArtistsInListView queries through loadArtistCursor and, if rows come back, attaches a wrapped
 * adapter on the UI thread. The click handler reads the artist name from the adapter's cursor at
 * the tapped row. The cursor lives as long as the view and is closed in onDestroyView.
 */
package com.qualavia.music_cube.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.cursor_adapter.CursorAdapterArtists;
import com.qualavia.music_cube.dialogs.DialogArtist;
import com.qualavia.music_cube.utils.Constants;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;

public class FragmentArtists extends AnimationFragment {
    private CursorAdapterArtists cursorAdapterArtists;
    private Cursor cursorArtists;
    private ListView listViewArtists;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_artists, viewGroup, false);
        this.listViewArtists = (ListView) rootView.findViewById(R.id.fm_artists_listview);
        setArtistsInListView();
        this.listViewArtists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // artist stays null if reading the row throws. The tap then does nothing: no
                // dialog and no message.
                String artist = null;
                try {
                    Cursor cursor = (Cursor) cursorAdapterArtists.getItem(position);
                    artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (artist != null) {
                    DialogArtist dialogArtist = DialogArtist.newInstance(artist);
                    dialogArtist.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    dialogArtist.show(getActivity().getSupportFragmentManager(), "DialogArtist");
                }
            }
        });
        return rootView;
    }

    public void setArtistsInListView() {
        // Without read permission no query runs, and the list stays without an adapter.
        if (((MainActivity) getActivity()).hasReadPermission()) {
            try {
                loadArtistCursor();
                // A null cursor or zero rows leaves the list empty with no message.
                if (this.cursorArtists != null && this.cursorArtists.getCount() > 0) {
                    new Thread(new Runnable() {
                        public void run() {
                            // The background thread only hands the adapter setup to the UI thread,
                            // where views may be touched.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    cursorAdapterArtists = new CursorAdapterArtists(getActivity(), cursorArtists);
                                    // The wrapper must know its list view before it is set as the
                                    // adapter, so it can animate rows as they come into view.
                                    ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter(cursorAdapterArtists);
                                    scaleInAnimationAdapter.setAbsListView(listViewArtists);
                                    listViewArtists.setAdapter(scaleInAnimationAdapter);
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

    // The selection closes the WHERE parenthesis to append a GROUP BY clause
    private void loadArtistCursor() {
        // With the provider wrapping the selection in parentheses, the clause reads WHERE
        // (is_music =1 AND artist IS NOT NULL) GROUP BY (artist), giving one row per artist name.
        // The sort ignores case, so "abba" and "Abba" order side by side.
        this.cursorArtists = getActivity().getContentResolver().query(Constants.SQL_TABLES.SONGS, new String[]{"DISTINCT artist", "_id"}, "is_music =1 AND artist IS NOT NULL) GROUP BY (artist", null, "artist COLLATE NOCASE ASC");
    }

    // The cursor is queried again when the view is created again.
    public void onDestroyView() {
        super.onDestroyView();
        if (this.cursorArtists != null) {
            this.cursorArtists.close();
        }
    }
}
