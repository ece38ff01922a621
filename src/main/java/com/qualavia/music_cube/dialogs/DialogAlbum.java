/*
 * Turns an album id from the fragment arguments into a playable song list. newInstance stores the
 * id, and onCreateView queries that album's songs through CursorHandler into a cursor adapter. A
 * tap reads the rows back from the adapter's own cursor and hands them to the MusicService held by
 * MainActivity. The cursor lives from onCreateView until onDestroyView releases it.
 */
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
import com.qualavia.music_cube.cursor_adapter.CursorAdapterAlbumSongs;
import com.qualavia.music_cube.handlers.CursorHandler;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.ListType;

/**
 * Full-screen list of one album's songs. Tapping a song makes the album the queue and plays that
 * song.
 */
public class DialogAlbum extends DialogFragment {
    private CursorAdapterAlbumSongs cursorAdapterAlbumSongs;
    private CursorHandler cursorHandler;

    /**
     * The id travels as a string in the arguments, so a recreated dialog reads it again in
     * onCreateView; DialogArtist passes an album _id converted to text.
     */
    public static DialogAlbum newInstance(String albumId) {
        DialogAlbum dialogAlbum = new DialogAlbum();
        Bundle bundle = new Bundle();
        bundle.putString("albumId", albumId);
        dialogAlbum.setArguments(bundle);
        return dialogAlbum;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_album, container, false);
        this.cursorHandler = new CursorHandler(getActivity());
        ListView listView = (ListView) rootView.findViewById(R.id.dg_album_listview);
        this.cursorAdapterAlbumSongs = new CursorAdapterAlbumSongs(getActivity(), this.cursorHandler.loadAlbumSongsCursor(getArguments().getString("albumId")));
        listView.setAdapter(this.cursorAdapterAlbumSongs);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The cast needs MainActivity as the host; the service is null until it has
                // connected, and then the tap does nothing.
                MusicService musicService = ((MainActivity) getActivity()).getMusicService();
                if (musicService != null) {
                    // The list is read from the adapter's cursor, so its order is the rows' order.
                    musicService.setPlayingSongList(cursorHandler.getSongs(cursorAdapterAlbumSongs.getCursor()), ListType.ALBUM);
                    // The queue and the rows share the cursor's order, so tapping the third row
                    // plays index 2 of the list just set.
                    musicService.setSongIndex(position);
                    musicService.playSong();
                }
            }
        });
        return rootView;
    }

    // changeCursor closes the adapter's cursor, which a new view queries again.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.cursorAdapterAlbumSongs.changeCursor(null);
    }
}
