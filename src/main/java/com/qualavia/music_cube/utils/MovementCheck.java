/*
 * Handles link touches in a TextView as LinkMovementMethod does. If following a link throws an
 * exception, it shows an error toast instead of letting the exception propagate.
 */
package com.qualavia.music_cube.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.qualavia.music_cube.R;

public class MovementCheck extends LinkMovementMethod {

    private final Context mContext;

    public MovementCheck(Context context) {
        mContext = context;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        // If the parent call throws, this default still reports the touch as consumed.
        boolean toReturn = true;
        try {
            toReturn = super.onTouchEvent(widget, buffer, event);
        } catch (Exception e) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.link_movement_error), Toast.LENGTH_LONG).show();
        }
        return toReturn;
    }

}
