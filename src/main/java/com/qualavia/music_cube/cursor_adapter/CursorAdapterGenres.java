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
 * <h1>CURSOR ADAPTER GENRES</h1>
 * <p/>
 * This CursorAdapter get the content from a Cursor and display it in a
 * grid.
 * <p/>
 * It shows all the genres of the user.
 */
public class CursorAdapterGenres extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Typeface tf;

    public CursorAdapterGenres(Context context, Cursor c) {
        // super must run first because it sets the inherited mContext that is read on the next
        // line.
        super(context, c, 0);
        inflater = LayoutInflater.from(context);

        // INITIALIZE TYPEFACE
        tf = Typeface.createFromAsset(context.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder is built only on the first bind of a view. Later binds reuse the cached
        // TextView and column index.
        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();

            // LOAD VIEW
            holder.genreName = (TextView) view.findViewById(R.id.grid_item_genre_name);

            // APPLY TYPEFACE
            holder.genreName.setTypeface(tf);

            // LOAD COLUMN
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);

            // The NAME index is stored with the view, so any cursor bound later must keep that
            // column at the same position.
            view.setTag(holder);
        }

        holder.genreName.setText(cursor.getString(holder.column1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.grid_item_genre, parent, false);
    }

    /**
     * This is used to stock column from cursor with faster performance
     * and display in a better way the view
     */
    static class ViewHolder {
        int column1;
        TextView genreName;
    }
}
