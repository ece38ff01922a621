/*
 * Shows the user's songs from a cursor, each row with title, artist, duration and the cover of the
 * song's album. A ViewHolder, created on a row's first bind and stored as the view's tag, caches
 * the three text views, the image view and four column indexes; the text views get the typeface
 * built once in the constructor. Every bind copies the row's text values, formats the duration
 * with Utilities and starts a Glide load of the album art found through the album id.
 */
package com.qualavia.music_cube.cursor_adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualavia.music_cube.R;
import com.qualavia.music_cube.utils.Utilities;

/**
 * <h1>CURSOR ADAPTER USER SONGS</h1>
 * <p/>
 * This CursorAdapter shows the song
 * title, the song image, the song artist and the song duration.
 */
public class CursorAdapterUserSongs extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Typeface tf;
    private final Utilities utilities;
    /**
     * This private copy of the context shadows the inherited field and is used for assets and
     * Glide.
     */
    private final Context mContext;

    public CursorAdapterUserSongs(Context context, Cursor c) {
        super(context, c, 0);
        inflater = LayoutInflater.from(context);
        this.mContext = context;

        utilities = new Utilities();

        tf = Typeface.createFromAsset(mContext.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();

            holder.txtTitle = (TextView) view.findViewById(R.id.list_item_songs_title);
            holder.txtArtist = (TextView) view.findViewById(R.id.list_item_songs_artist);
            holder.txtDuration = (TextView) view.findViewById(R.id.list_item_songs_duration);

            holder.txtTitle.setTypeface(tf);
            holder.txtArtist.setTypeface(tf);
            holder.txtDuration.setTypeface(tf);

            holder.imageAlbumArt = (ImageView) view.findViewById(R.id.list_item_songs_bitmap);

            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            holder.column2 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            holder.column3 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            // The indexes are taken from the first cursor bound to the view and reused afterwards.
            // The cursor must include album_id as well as title, artist and duration, or this
            // throws IllegalArgumentException.
            holder.column4 = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID);

            view.setTag(holder);
        }

        holder.txtTitle.setText(cursor.getString(holder.column1));
        holder.txtArtist.setText(cursor.getString(holder.column2));
        holder.txtDuration.setText(utilities.convertTimeToString(cursor.getInt(holder.column3)));

        final long albumId = cursor.getLong(holder.column4);
        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

        // Glide shows a one-tenth size preview first and the default album art if loading fails.
        // It also drops any earlier request on this reused image view.
        Glide.with(mContext)
                .load(albumArtUri)
                .thumbnail(0.1f)
                .error(R.drawable.default_albumart)
                .into(holder.imageAlbumArt);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_user_songs, parent, false);
    }

    static class ViewHolder {
        int column1, column2, column3, column4;
        TextView txtTitle, txtArtist, txtDuration;

        ImageView imageAlbumArt;
    }
}
