/*
 * Shows the albums of a cursor in a grid, each cell with the album name and a small cover image.
 * The cursor must carry album and album_id columns. On a cell's first bind, their indexes and the
 * title and cover views are cached in a ViewHolder on the view's tag, and the typeface from the
 * constructor is applied. Each bind then sets the name and starts a Glide load of the cover URI
 * built from the album id.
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

/**
 * <h1>CURSOR ADAPTER GENRE ALBUMS</h1>
 * <p/>
 * This CursorAdapter is used to show the content of a Cursor.
 * This CursorAdapter show the album cover and the album name.
 */
public class CursorAdapterGenreAlbums extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Typeface tf;
    private final Context mContext;

    public CursorAdapterGenreAlbums(Context context, Cursor c) {
        super(context, c, 0);
        inflater = LayoutInflater.from(context);
        this.mContext = context;

        // INITIALIZE TYPEFACE
        tf = Typeface.createFromAsset(mContext.getAssets(), mContext.getResources().getString(R.string.font_general));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();

            //LOAD VIEW
            holder.albumTitle = (TextView) view.findViewById(R.id.grid_item_genre_album_name);
            holder.albumTitle.setTypeface(tf);
            holder.coverAlbum = (ImageView) view.findViewById(R.id.grid_item_genre_album_bmp);

            //LOAD COLUMNS
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM);
            // Indexes from this first cursor are reused for the view's later binds, and a missing
            // column throws IllegalArgumentException.
            holder.column2 = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID);

            view.setTag(holder);
        }

        holder.albumTitle.setText(cursor.getString(holder.column1));
        final long albumId = cursor.getLong(holder.column2);
        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

        // The image is decoded at 90 by 90 pixels, with a one-tenth size thumbnail shown first; a
        // failed load shows the default album art.
        Glide.with(mContext)
                .load(albumArtUri)
                .thumbnail(0.1f)
                .override(90, 90)
                .error(R.drawable.default_albumart)
                .into(holder.coverAlbum);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.grid_item_genre_album, parent, false);
    }

    /**
     * This is used to stock column from cursor with faster performance
     * and display in a better way the view
     */
    static class ViewHolder {
        int column1, column2;
        TextView albumTitle;
        ImageView coverAlbum;
    }
}
