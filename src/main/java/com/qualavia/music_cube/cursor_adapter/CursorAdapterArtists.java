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
 * <h1>CURSOR ADAPTER ARTISTS</h1>
 * <p/>
 * This CursorAdapter works with a Cursor.
 * It shows the list with all the artists.
 */
public class CursorAdapterArtists extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Typeface tf;

    public CursorAdapterArtists(Context context, Cursor c) {
        // super must run first because it sets the inherited mContext that is read on the next
        // line.
        super(context, c, 0);
        inflater = LayoutInflater.from(context);

        // INITIALIZE TYPEFACE
        tf = Typeface.createFromAsset(context.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    /**
     * The holder is built only on the first bind of a view. Later binds reuse the cached TextView
     * and column index.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();

            // LOAD VIEWS
            holder.artist = (TextView) view.findViewById(R.id.list_item_artist);

            // SET TYPEFACE
            holder.artist.setTypeface(tf);

            // LOAD COLUMNS
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);

            // The column index is stored with the view, so any cursor bound later must have ARTIST
            // at the same position.
            view.setTag(holder);
        }

        holder.artist.setText(cursor.getString(holder.column1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_artists_row, parent, false);
    }

    /**
     * This is used to stock column from cursor with faster performance
     */
    static class ViewHolder {
        int column1;
        TextView artist;
    }
}
