/*
 * Lists the songs of a cursor with title, artist and duration, using the same row layout and view
 * ids as the album song list. The cursor must provide the title, artist and duration columns named
 * by the playlist member constants. A row's first bind looks up its three text views, gives them
 * the typeface loaded once in the constructor and resolves the column indexes, keeping all of it
 * in a ViewHolder on the view's tag. Later binds only copy the cursor values.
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
 * <h1>CURSOR ADAPTER GENRE SONGS</h1>
 * <p/>
 * This CursorAdapter shows the song title, the
 * song artist and the song duration.
 */
public class CursorAdapterGenreSongs extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Typeface tf;
    private final Utilities utilities;

    public CursorAdapterGenreSongs(Context context, Cursor c) {
        // Flags 0 register no content observer and no automatic requery, so the list changes only
        // when a new cursor is supplied.
        super(context, c, 0);
        inflater = LayoutInflater.from(context);
        this.utilities = new Utilities();

        // INITIALIZE TYPEFACE
        tf = Typeface.createFromAsset(context.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();

            //LOAD VIEWS
            holder.memberTitle = (TextView) view.findViewById(R.id.list_item_dialog_songs_title);
            holder.memberArtist = (TextView) view.findViewById(R.id.list_item_dialog_songs_artist);
            holder.memberDuration = (TextView) view.findViewById(R.id.list_item_dialog_songs_duration);

            //SET TYPEFACE
            holder.memberTitle.setTypeface(tf);
            holder.memberArtist.setTypeface(tf);
            holder.memberDuration.setTypeface(tf);

            //LOAD COLUMNS
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.TITLE);
            holder.column2 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ARTIST);
            // These indexes stay with the view, so each cursor bound later must keep the same
            // column order.
            holder.column3 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DURATION);

            view.setTag(holder);
        }

        holder.memberTitle.setText(cursor.getString(holder.column1));
        holder.memberArtist.setText(cursor.getString(holder.column2));
        // The duration, in milliseconds, is read as an int and turned into text by Utilities.
        holder.memberDuration.setText(utilities.convertTimeToString(cursor.getInt(holder.column3)));

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_dialog_songs, parent, false);
    }

    /**
     * This is used to stock column from cursor with faster performance
     * and display in a better way the view
     */
    static class ViewHolder {
        int column1, column2, column3;
        TextView memberTitle, memberArtist, memberDuration;
    }
}
