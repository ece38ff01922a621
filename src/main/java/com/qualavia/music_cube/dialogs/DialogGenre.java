package com.qualavia.music_cube.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.cursor_adapter.CursorAdapterGenreSongs;
import com.qualavia.music_cube.fragments.FragmentGenreAlbums;
import com.qualavia.music_cube.fragments.FragmentGenreArtist;
import com.qualavia.music_cube.handlers.CursorHandler;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.ListType;

/**
 * Full-screen view of one genre: its songs, with FragmentGenreAlbums and FragmentGenreArtist
 * beside them. Tapping a song makes the genre the queue and plays that song.
 */
public class DialogGenre extends DialogFragment {
    private CursorAdapterGenreSongs cursorAdapterGenreSongs;
    private CursorHandler cursorHandler;

    /**
     * genreId must parse as a long, as the two genre fragments and the songs query need.
     */
    public static DialogGenre newInstance(String genreId) {
        DialogGenre dialogGenre = new DialogGenre();
        Bundle bundle = new Bundle();
        bundle.putString("genreId", genreId);
        dialogGenre.setArguments(bundle);
        return dialogGenre;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_genre, container, false);
        String genreId = getArguments().getString("genreId");
        this.cursorHandler = new CursorHandler(getActivity());
        ListView listView = (ListView) rootView.findViewById(R.id.dg_genre_listview);
        this.cursorAdapterGenreSongs = new CursorAdapterGenreSongs(getActivity(), this.cursorHandler.loadGenreSongsCursor(Long.parseLong(genreId)));
        listView.setAdapter(this.cursorAdapterGenreSongs);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MusicService musicService = ((MainActivity) getActivity()).getMusicService();
                if (musicService != null) {
                    musicService.setPlayingSongList(cursorHandler.getSongs(cursorAdapterGenreSongs.getCursor()), ListType.GENRE);
                    musicService.setSongIndex(position);
                    musicService.playSong();
                }
            }
        });
        // The genre's albums and artists go into the two containers as child fragments.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.dg_genre_albums, FragmentGenreAlbums.newInstance(genreId))
                .replace(R.id.dg_genre_artists, FragmentGenreArtist.newInstance(genreId))
                .commit();
        return rootView;
    }

    // changeCursor closes the adapter's cursor, which a new view queries again.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.cursorAdapterGenreSongs.changeCursor(null);
    }
}
