/*
 * Shows the albums of one genre in a grid and opens an album dialog on tap. newInstance stores the
 * genre id as a string argument. onCreateView parses that id and queries the genre's members
 * grouped by album. It then either shows a no-albums text or attaches an adapter and a click
 * listener. The cursor belongs to the fragment's view and is closed in onDestroyView.
 */
package com.qualavia.music_cube.fragments;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.cursor_adapter.CursorAdapterGenreAlbums;
import com.qualavia.music_cube.dialogs.DialogAlbum;

public class FragmentGenreAlbums extends Fragment {
    private CursorAdapterGenreAlbums cursorAdapterGenreAlbums;
    private Cursor cursorGenreMembersAlbums;
    private GridView gridViewGenreAlbums;

    public static FragmentGenreAlbums newInstance(String genreId) {
        FragmentGenreAlbums fragmentGenreAlbums = new FragmentGenreAlbums();
        Bundle bundle = new Bundle();
        // The id travels as a string and is parsed back to a long in onCreateView.
        bundle.putString("genreId", genreId);
        fragmentGenreAlbums.setArguments(bundle);
        return fragmentGenreAlbums;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_genre_albums, viewGroup, false);
        // The font path comes from the font_general string resource and is used only for the
        // empty-state text.
        Typeface tf = Typeface.createFromAsset(rootView.getContext().getAssets(), rootView.getContext().getResources().getString(R.string.font_general));
        // The id must be a decimal number string, for example "12" becomes 12L. A null or
        // non-numeric value makes Long.parseLong throw.
        String genreId = getArguments().getString("genreId");
        this.gridViewGenreAlbums = (GridView) rootView.findViewById(R.id.fm_genre_albums_grid);
        loadGenreMembersCursor(Long.parseLong(genreId));
        // With a null cursor or zero rows, the grid is hidden, the message is shown and no click
        // listener is attached.
        if (this.cursorGenreMembersAlbums == null || this.cursorGenreMembersAlbums.getCount() <= 0) {
            TextView textView = (TextView) rootView.findViewById(R.id.fm_genre_albums_no_albums);
            textView.setTypeface(tf);
            textView.setVisibility(View.VISIBLE);
            this.gridViewGenreAlbums.setVisibility(View.GONE);
        } else {
            // Posting defers adapter creation to a later pass of this thread's message loop, after
            // onCreateView has returned the view.
            new Handler().post(new Runnable() {
                public void run() {
                    cursorAdapterGenreAlbums = new CursorAdapterGenreAlbums(getActivity(), cursorGenreMembersAlbums);
                    gridViewGenreAlbums.setAdapter(cursorAdapterGenreAlbums);
                }
            });
            this.gridViewGenreAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The adapter's item is cast to Cursor and read at its current row for the
                    // album_id column.
                    Cursor cursor = (Cursor) cursorAdapterGenreAlbums.getItem(position);
                    String albumId = cursor.getString(cursor.getColumnIndexOrThrow("album_id"));
                    // album_id can be null for a member row. In that case a long toast is shown
                    // instead.
                    if (albumId != null) {
                        DialogAlbum dialogAlbum = DialogAlbum.newInstance(albumId);
                        dialogAlbum.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                        dialogAlbum.show(getActivity().getSupportFragmentManager(), "DialogAlbum");
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.fm_songs_album_not_found), Toast.LENGTH_LONG).show();
                }
            });
        }
        return rootView;
    }

    // The selection closes the WHERE parenthesis to append a GROUP BY clause
    private void loadGenreMembersCursor(long genreId) {
        // With the selection wrapped in parentheses, the query reads WHERE (album IS NOT NULL)
        // GROUP BY (album), giving one row per album name. Two albums sharing a name therefore
        // collapse into one row. The members URI is on the external volume for the given genre id,
        // and no sort order is given.
        this.cursorGenreMembersAlbums = getActivity().getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), new String[]{"_id", "album", "album_id"}, "album IS NOT NULL) GROUP BY (album", null, null);
    }

    // The cursor is queried again when the view is created again.
    public void onDestroyView() {
        super.onDestroyView();
        if (this.cursorGenreMembersAlbums != null) {
            this.cursorGenreMembersAlbums.close();
        }
    }
}
