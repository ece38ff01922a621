/*
 * Binds each row of a media cursor to a song row showing title, artist and formatted duration.
 * newView only inflates the row layout, and bindView fills it in, so a recycled row skips both
 * inflation and view lookups. On a row's first bind it finds the three text views, applies the
 * shared typeface loaded once in the constructor, resolves the column indexes, and keeps all of it
 * in a ViewHolder stored as the view's tag.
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
import com.qualavia.music_cube.utils.Utilities;

/**
 * <h1>CURSOR ADAPTER ALBUM SONGS</h1>
 * <p/>
 * This CursorAdapter shows the content of a Cursor.
 * This CursorAdapter shows the song title, song artist and song duration.
 */
public class CursorAdapterAlbumSongs extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Typeface tf;
    private final Utilities utilities;

    public CursorAdapterAlbumSongs(Context context, Cursor c) {
        // Flags 0 turn off both automatic requery and content observer registration, so the list
        // only changes when a new cursor is supplied.
        super(context, c, 0);
        inflater = LayoutInflater.from(context);
        utilities = new Utilities();

        // INITIALIZE TYPEFACE
        tf = Typeface.createFromAsset(context.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();

            holder.songTitle = (TextView) view.findViewById(R.id.list_item_dialog_songs_title);
            holder.songArtist = (TextView) view.findViewById(R.id.list_item_dialog_songs_artist);
            holder.songDuration = (TextView) view.findViewById(R.id.list_item_dialog_songs_duration);

            holder.songTitle.setTypeface(tf);
            holder.songArtist.setTypeface(tf);
            holder.songDuration.setTypeface(tf);

            // These indexes come from the cursor of this first bind and are reused for every later
            // bind of the same view, so each cursor given to the adapter must keep these columns
            // at the same positions; a missing column throws IllegalArgumentException.
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            holder.column2 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            holder.column3 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);

            view.setTag(holder);
        }

        holder.songTitle.setText(cursor.getString(holder.column1));
        holder.songArtist.setText(cursor.getString(holder.column2));
        // The duration, in milliseconds per MediaStore, is read as an int and turned into text by
        // Utilities.
        holder.songDuration.setText(utilities.convertTimeToString(cursor.getInt(holder.column3)));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_dialog_songs, parent, false);
    }

    /**
     * This is used to stock column from cursor with faster performance
     */
    static class ViewHolder {
        int column1, column2, column3;
        TextView songTitle, songArtist, songDuration;
    }
}
