/*
 * Shows the artists of one genre in a list and opens an artist dialog on tap. newInstance stores
 * the genre id as a string argument. onCreateView parses it and queries the genre's members
 * grouped by artist. It then either shows a no-artist text or attaches an adapter and a click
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.cursor_adapter.CursorAdapterGenreArtist;
import com.qualavia.music_cube.dialogs.DialogArtist;

public class FragmentGenreArtist extends Fragment {
    private CursorAdapterGenreArtist cursorAdapterGenreArtist;
    private Cursor cursorGenreMembersArtist;
    private ListView listGenreArtists;

    public static FragmentGenreArtist newInstance(String genreId) {
        FragmentGenreArtist fragmentGenreArtist = new FragmentGenreArtist();
        Bundle bundle = new Bundle();
        // The id is kept as a string and parsed back to a long when the view is built.
        bundle.putString("genreId", genreId);
        fragmentGenreArtist.setArguments(bundle);
        return fragmentGenreArtist;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_genre_artists, viewGroup, false);
        // The font path comes from the font_general string resource and styles only the
        // empty-state text.
        Typeface tf = Typeface.createFromAsset(rootView.getContext().getAssets(), rootView.getContext().getResources().getString(R.string.font_general));
        // getArguments is null if the fragment was created without newInstance, and a missing or
        // non-numeric id makes Long.parseLong throw.
        String genreId = getArguments().getString("genreId");
        this.listGenreArtists = (ListView) rootView.findViewById(R.id.fm_genre_artist_listview);
        loadGenreMembersCursor(Long.parseLong(genreId));
        // With a null cursor or zero rows, the list is hidden, the message is shown and taps are
        // never wired.
        if (this.cursorGenreMembersArtist == null || this.cursorGenreMembersArtist.getCount() <= 0) {
            TextView textView = (TextView) rootView.findViewById(R.id.fm_genre_artist_no_artist);
            textView.setTypeface(tf);
            textView.setVisibility(View.VISIBLE);
            this.listGenreArtists.setVisibility(View.GONE);
        } else {
            // The adapter is attached on a later pass of this thread's message loop, after
            // onCreateView has returned the view.
            new Handler().post(new Runnable() {
                public void run() {
                    cursorAdapterGenreArtist = new CursorAdapterGenreArtist(getActivity(), cursorGenreMembersArtist);
                    listGenreArtists.setAdapter(cursorAdapterGenreArtist);
                }
            });
            this.listGenreArtists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The adapter's item is cast to Cursor and read at its current row.
                    Cursor cursor = (Cursor) cursorAdapterGenreArtist.getItem(position);
                    String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                    // A null artist shows a long toast instead of the dialog.
                    if (artist != null) {
                        DialogArtist dialogArtist = DialogArtist.newInstance(artist);
                        dialogArtist.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                        dialogArtist.show(getActivity().getSupportFragmentManager(), "DialogArtist");
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.fm_songs_artist_not_found), Toast.LENGTH_LONG).show();
                }
            });
        }
        return rootView;
    }

    // The selection closes the WHERE parenthesis to append a GROUP BY clause
    private void loadGenreMembersCursor(long genreId) {
        // With the selection wrapped in parentheses, the query reads WHERE (artist IS NOT NULL)
        // GROUP BY (artist), giving one row per artist name among the genre's members. Only _id
        // and artist are projected, and no sort order is given.
        this.cursorGenreMembersArtist = getActivity().getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), new String[]{"_id", "artist"}, "artist IS NOT NULL) GROUP BY (artist", null, null);
    }

    // The cursor is queried again when the view is created again.
    public void onDestroyView() {
        super.onDestroyView();
        if (this.cursorGenreMembersArtist != null) {
            this.cursorGenreMembersArtist.close();
        }
    }
}
