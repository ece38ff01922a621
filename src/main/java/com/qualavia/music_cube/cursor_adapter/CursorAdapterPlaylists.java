/*
 * Shows playlist names from a cursor in a grid, with one text view per cell styled with a typeface
 * loaded once in the constructor.
 */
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
 * The name column index and the text view are found on a cell's first bind and kept in a
 * ViewHolder on its tag, so later binds only set the text.
 */
public class CursorAdapterPlaylists extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Typeface tf;

    public CursorAdapterPlaylists(Context context, Cursor c) {
        super(context, c, 0);
        inflater = LayoutInflater.from(context);

        tf = Typeface.createFromAsset(context.getAssets(), mContext.getResources().getString(R.string.font_general));
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        if(holder == null){
            holder = new ViewHolder();

            holder.playlistTitle = (TextView) view.findViewById(R.id.grid_item_playlist_name);
            holder.playlistTitle.setTypeface(tf);

            // A cursor without the playlist name column throws IllegalArgumentException here.
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);

            view.setTag(holder);
        }

        holder.playlistTitle.setText(cursor.getString(holder.column1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The row is inflated without being attached, and the grid adds the view itself.
        return inflater.inflate(R.layout.grid_item_playlist, parent, false);
    }

    static class ViewHolder {
        int column1;
        TextView playlistTitle;
    }
}
