/*
 * Builds the artist dialog from the artist name in its arguments. onCreateView puts the name in
 * the header and collects a fixed first row plus one row per album from CursorHandler into a plain
 * list, shown through the nested ArrayAdapter. The click handler captures that same list, so a
 * tapped position indexes it directly. Album rows open DialogAlbum by id, and the first row queues
 * the artist's songs in the MusicService taken from MainActivity.
 */
package com.qualavia.music_cube.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.handlers.CursorHandler;
import com.qualavia.music_cube.models.ArtistSongOverview;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.ListType;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen view of one artist: an "all songs" row that plays the artist's songs, then one row
 * per album of the artist that opens DialogAlbum.
 */
public class DialogArtist extends DialogFragment {
    /**
     * Both are kept in fields because the click handler queries the artist's songs later, at tap
     * time.
     */
    private CursorHandler cursorHandler;
    private String artist;

    public static DialogArtist newInstance(String artist) {
        DialogArtist dialogArtist = new DialogArtist();
        Bundle bundle = new Bundle();
        bundle.putString("artist", artist);
        dialogArtist.setArguments(bundle);
        return dialogArtist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_artist, container, false);
        // The typeface is loaded once from the asset path named by a string resource, then used
        // for the header and handed to the adapter for every new row view.
        Typeface tf = Typeface.createFromAsset(rootView.getContext().getAssets(), rootView.getContext().getResources().getString(R.string.font_general));
        this.cursorHandler = new CursorHandler(getActivity());
        this.artist = getArguments().getString("artist");
        TextView txtArtist = (TextView) rootView.findViewById(R.id.dg_artist_name);
        txtArtist.setTypeface(tf);
        txtArtist.setText(this.artist);
        // The ARTIST row comes first; its id is unused, so it gets -1.
        final List<ArtistSongOverview> rows = new ArrayList<>();
        rows.add(new ArtistSongOverview(ListType.ARTIST, -1, getString(R.string.dg_artist_all_songs)));
        // The albums cursor is read fully into rows and closed at once, so nothing needs closing
        // in onDestroyView; a null cursor leaves only the first row.
        Cursor cursor = this.cursorHandler.loadArtistAlbumsCursor(this.artist);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                rows.add(new ArtistSongOverview(ListType.ALBUM, cursor.getInt(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("album"))));
            }
            cursor.close();
        }
        ListView listView = (ListView) rootView.findViewById(R.id.dg_artist_listview);
        listView.setAdapter(new AdapterArtistOverview(getActivity(), rows, tf));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ArtistSongOverview row = rows.get(position);
                // The row type decides the action; row 0 is always the ARTIST row and every later
                // row is an album.
                if (row.getType() == ListType.ALBUM) {
                    // The int id goes back to text because DialogAlbum takes a string and uses it
                    // as the album_id filter value.
                    DialogAlbum dialogAlbum = DialogAlbum.newInstance(String.valueOf(row.getAlbumId()));
                    dialogAlbum.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    dialogAlbum.show(getActivity().getSupportFragmentManager(), "DialogAlbum");
                    return;
                }
                MusicService musicService = ((MainActivity) getActivity()).getMusicService();
                if (musicService != null) {
                    // The artist's songs are queried afresh at tap time, sorted by title, and
                    // playback starts at index 0; an empty result is still passed to the service.
                    musicService.setPlayingSongList(cursorHandler.getArtistSongs(artist), ListType.ARTIST);
                    musicService.setSongIndex(0);
                    musicService.playSong();
                }
            }
        });
        return rootView;
    }

    /**
     * Shows the name of each ArtistSongOverview row.
     */
    static class AdapterArtistOverview extends ArrayAdapter<ArtistSongOverview> {
        private final LayoutInflater inflater;
        private final Typeface tf;

        /**
         * Resource id 0 is passed because getView inflates its own row layout and never uses the
         * base class's.
         */
        AdapterArtistOverview(Context context, List<ArtistSongOverview> rows, Typeface tf) {
            super(context, 0, rows);
            this.inflater = LayoutInflater.from(context);
            this.tf = tf;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            // A recycled view already carries its holder and typeface, so only the text changes; a
            // new view is inflated, its TextView looked up once and stored as the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_artist_overview, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.list_item_artist_overview_name);
                holder.name.setTypeface(tf);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Both kinds of row show getAlbumName, which for the first row holds the all-songs
            // text.
            holder.name.setText(getItem(position).getAlbumName());
            return convertView;
        }

        static class ViewHolder {
            TextView name;
        }
    }
}
