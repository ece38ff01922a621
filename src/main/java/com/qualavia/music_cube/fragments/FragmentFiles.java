/*
 * Shows a file browser list whose behavior lives in a FilePresenter. onActivityCreated creates the
 * presenter once read permission is granted. List clicks, the back button and onBackPressed are
 * handed to the presenter. The public methods here update the path label, toggle a loading dialog
 * and reach the music service. Cube transitions repeat the AnimationFragment logic, since this
 * class extends ListFragment instead.
 */
package com.qualavia.music_cube.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.MainActivity;
import com.qualavia.music_cube.handlers.FilePresenter;
import com.qualavia.music_cube.service.MusicService;
import com.qualavia.music_cube.utils.CubeAnimation;

import dmax.dialog.SpotsDialog;

public class FragmentFiles extends ListFragment {
    private SpotsDialog pdLoading;
    private FilePresenter presenter;
    /**
     * 0 means no cube animation; codes 1 to 4 are passed on to CubeAnimation.
     */
    private int animDirection = 0;
    private TextView txtDir;

    private void setPresenter(FilePresenter filePresenter) {
        this.presenter = filePresenter;
    }

    public void changeAnimDirection(int direction) {
        this.animDirection = direction;
    }

    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;
        // Any code outside 1 to 4 returns null, so no custom animation is supplied.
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
            // Failures while setting the layer or the listener are logged, and the animation is
            // still returned.
            try {
                // Use a hardware layer while the cube animation runs
                if (getView() != null && getView().isHardwareAccelerated()) {
                    // It is reset to LAYER_TYPE_NONE when the animation ends.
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

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_files, viewGroup, false);
        rootView.findViewById(R.id.fragment_files_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button does nothing until a presenter exists, for example when read
                // permission was missing in onActivityCreated.
                if (presenter != null) {
                    presenter.homePressed();
                }
            }
        });
        // The typeface is loaded from the asset path held in the font_splash string resource.
        // createFromAsset throws if no font is found there.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_splash));
        this.txtDir = (TextView) rootView.findViewById(R.id.fragment_files_dirs);
        this.txtDir.setTypeface(tf);
        return rootView;
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (((MainActivity) getActivity()).hasReadPermission()) {
            // The null check keeps an existing presenter when the activity is created again. If
            // construction throws, the field stays null and the next onActivityCreated tries
            // again.
            if (this.presenter == null) {
                try {
                    setPresenter(new FilePresenter(this, getActivity()));
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The click is forwarded to the presenter after the ListFragment default handling runs.
        this.presenter.listItemClicked(listView, view, position, id);
    }

    public MusicService getMusicService() {
        return ((MainActivity) getActivity()).getMusicService();
    }

    /**
     * Requires onCreateView to have run, since txtDir is assigned there.
     */
    public void setDirPathInTextView(String path) {
        this.txtDir.setText(path);
    }

    public void showProgressDialog(boolean show) {
        if (show) {
            // Each show call builds a new dialog that cannot be cancelled and overwrites the
            // reference, so a later hide only dismisses the latest one.
            this.pdLoading = new SpotsDialog(getActivity(), R.style.ProgressDialogGeneral);
            this.pdLoading.setCancelable(false);
            this.pdLoading.show();
        } else if (this.pdLoading != null && this.pdLoading.isShowing()) {
            this.pdLoading.dismiss();
        }
    }

    public boolean onBackPressed() {
        // Returns false when there is no presenter, leaving the caller to handle back itself.
        // Otherwise the presenter's homePressed result decides.
        return this.presenter != null && this.presenter.homePressed();
    }
}
