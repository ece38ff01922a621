package com.qualavia.music_cube.cursor_adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualavia.music_cube.R;

/**
 * <h1>CURSOR ADAPTER GENRE ARTIST</h1>
 * <p/>
 * This CursorAdapter shows the artist name of a Cursor.
 */
public class CursorAdapterGenreArtist extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Typeface tf;

    public CursorAdapterGenreArtist(Context context, Cursor c) {
        // super must run first because it sets the inherited mContext that is read on the next
        // line.
        super(context, c, 0);
        inflater = LayoutInflater.from(context);

        // INITIALIZE TYPEFACE
        tf = Typeface.createFromAsset(context.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();

            holder.artist = (TextView) view.findViewById(R.id.list_item_genre_artist);
            holder.artist.setTypeface(tf);

            // Playlists.Members.ARTIST is the shared "artist" audio column. The index is cached
            // with the view, so later cursors must keep it at the same position.
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ARTIST);

            view.setTag(holder);
        }

        holder.artist.setText(cursor.getString(holder.column1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_genre_artist, parent, false);
    }

    /**
     * This is used to stock column from cursor with faster performance
     * and display in a better way the view
     */
    static class ViewHolder {
        int column1;
        TextView artist;
    }
}
