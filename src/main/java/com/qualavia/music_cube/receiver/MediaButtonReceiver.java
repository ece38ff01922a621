/*
 * Turns media-button key presses into MusicService commands. Only the key-down event is used, so
 * each press sends one command. Play, pause, next and previous map to their own actions, while the
 * headset hook and the play/pause key both toggle. Other keys leave the intent without an action,
 * and it is not sent.
 */
package com.qualavia.music_cube.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.Constants;

public class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent kevent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (null != kevent) {
                // Each press also delivers an ACTION_UP event; ignoring it keeps the service from
                // receiving two commands for one press.
                if (kevent.getAction() == KeyEvent.ACTION_DOWN) {
                    Intent i = new Intent(context, MusicService.class);
                    switch (kevent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            i.setAction(Constants.ACTION.PLAY_ONLY);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            i.setAction(Constants.ACTION.PAUSE_ONLY);
                            break;
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            i.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            i.setAction(Constants.ACTION.NEXT_ACTION);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            i.setAction(Constants.ACTION.PREV_ACTION);
                            break;
                        // This case has no break and falls into default, which only breaks, so the
                        // result is the same as the headset-hook case.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            i.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
                        default:
                            break;
                    }
                    //only start if intent have valid action
                    if(i.getAction() != null)context.startService(i);
                    i.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
                }
            }
        }
    }
}
