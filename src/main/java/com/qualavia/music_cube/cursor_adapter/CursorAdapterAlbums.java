/*
 * Fills a grid of albums from a cursor, showing each album title over its cover art. The first
 * time a cell is bound, bindView caches the title, cover and background views and the album name
 * and id column indexes in a ViewHolder on the view's tag. On every bind it then resets the
 * background, sets the title and asks Glide to load the cover for that album id. Only the cover
 * load finishes later; the rest is set before bindView returns.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualavia.music_cube.R;

/**
 * <h1>CURSOR ADAPTER ALBUMS</h1>
 * <p/>
 * This CursorAdapter shows the content of a Cursor.
 * This CursorAdapter shows the album cover and the album title.
 */
public class CursorAdapterAlbums extends CursorAdapter {

    private final LayoutInflater inflater;
    /**
     * This shadows the context field inherited from CursorAdapter; both hold the context passed to
     * the constructor.
     */
    private final Context mContext;
    private final Typeface tf;

    public CursorAdapterAlbums(Context context, Cursor c) {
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

            //LOAD VIEWS
            holder.albumTitle = (TextView) view.findViewById(R.id.grid_item_album_name);
            holder.albumTitle.setTypeface(tf);
            holder.background = (LinearLayout) view.findViewById(R.id.grid_item_album_layout);
            holder.coverAlbum = (ImageView) view.findViewById(R.id.grid_item_album_bmp);

            // LOAD COLUMNS
            holder.column1 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
            // The indexes are resolved once per view and reused, so later cursors must keep the
            // same column layout.
            holder.column2 = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);

            view.setTag(holder);
        }

        // This is set on every bind so a recycled cell always starts from the base drawable.
        holder.background.setBackgroundResource(R.drawable.album_base);
        holder.albumTitle.setText(cursor.getString(holder.column1));

        final long albumId = cursor.getLong(holder.column2);
        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

        // Glide ties the load to the context's lifecycle and shows a half-size thumbnail first. It
        // falls back to the default art on failure and replaces any earlier load into this
        // recycled ImageView.
        Glide.with(mContext)
                .load(albumArtUri)
                .thumbnail(0.5f)
                .error(R.drawable.default_albumart)
                .into(holder.coverAlbum);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.grid_item_album, parent, false);
    }

    /**
     * This is used to stock column from cursor with faster performance
     * and display in a better way the view
     */
    static class ViewHolder {
        int column1, column2;
        TextView albumTitle;
        ImageView coverAlbum;

        LinearLayout background;
    }
}
