/*
 * Picks a cube-shaped fragment transition from a stored direction code. A caller sets the code
 * with changeAnimDirection before the transaction runs. onCreateAnimation reads it whenever the
 * fragment enters or leaves, builds the animation through CubeAnimation, and holds a hardware
 * layer on the view while it plays. Subclasses inherit this transition behavior and supply their
 * own views.
 */
package com.qualavia.music_cube.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;

import com.qualavia.music_cube.utils.CubeAnimation;

public class AnimationFragment extends Fragment {
    /**
     * 0 means no custom animation. A code stays in effect for every later transition until it is
     * changed again.
     */
    private int animDirection = 0;

    public void changeAnimDirection(int direction) {
        this.animDirection = direction;
    }

    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;
        // Codes 1 to 4 pass straight through to CubeAnimation.create with the same 500L value. Any
        // other code, including the default 0, yields null, so no custom animation is supplied.
        switch (this.animDirection) {
            case 1:
                animation = CubeAnimation.create(1, enter, 500L);
                break;
            case 2:
                animation = CubeAnimation.create(2, enter, 500L);
                break;
            case 3:
                animation = CubeAnimation.create(3, enter, 500L);
                break;
            case 4:
                animation = CubeAnimation.create(4, enter, 500L);
                break;
            default:
                animation = null;
                break;
        }
        if (animation != null) {
            // Any exception or error while setting the layer or the listener is only logged, and
            // the animation is still returned.
            try {
                // Use a hardware layer while the cube animation runs
                if (getView() != null && getView().isHardwareAccelerated()) {
                    // onAnimationEnd resets it to LAYER_TYPE_NONE, so the layer is held only while
                    // the animation runs.
                    getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        getView().setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
        return animation;
    }
}
