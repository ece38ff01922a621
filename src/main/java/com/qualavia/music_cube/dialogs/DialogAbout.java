/*
 * Builds and shows a full-screen About screen for the app. onCreateDialog supplies a themed
 * Dialog, and onCreateView inflates the layout and applies one asset font to every text view. It
 * also sets the version line from the build flavor and wires rows to open the intro activity, two
 * nested changelog and licenses dialogs, and external links. onStart runs after the view exists
 * and stretches the window to the whole screen. The typeface field is loaded in onCreateView and
 * read later by the nested dialogs' click listeners, so those listeners depend on onCreateView
 * having run first.
 */
package com.qualavia.music_cube.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualavia.music_cube.BuildConfig;
import com.qualavia.music_cube.R;
import com.qualavia.music_cube.activities.IntroActivity;
import com.qualavia.music_cube.utils.MovementCheck;

/**
 * Every view field is assigned only in onCreateView, so reading them before the view is created
 * gives null.
 */
public class DialogAbout extends DialogFragment {

    //////////////////////////////////////////////////////////////////////////
    // Settings
    //////////////////////////////////////////////////////////////////////////
    private Typeface tf;

    //////////////////////////////////////////////////////////////////////////
    // Lists and Holders
    //////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("ConstantConditions")
    private View mDialogView;

    //////////////////////////////////////////////////////////////////////////
    // UI
    //////////////////////////////////////////////////////////////////////////
    private TextView txtHeader;
    /**
     * Each text view gets the shared typeface; only some also get text or a movement method here,
     * the rest keep whatever the layout defines.
     */
    private TextView txtAppName;
    private ImageView imgAppIcon;
    private TextView txtHeaderVersion;
    private TextView txtVersion;
    private TextView txtHeaderIntro;
    private TextView txtIntro;
    private TextView txtHeaderChangelog;
    private TextView txtChangelog;
    private TextView txtHeaderLicenses;
    private TextView txtLicenses;
    private TextView txtEmailHeader;
    private TextView txtEmail;
    private TextView txtWikiHeader;
    private TextView txtWiki;
    private TextView txtWebHeader;
    private TextView txtWeb;
    private TextView txtGooglePlus;
    private TextView txtFacebook;
    private TextView txtTwitter;

    /**
     * These rows are used purely as tap targets; their listeners are attached later in
     * onCreateView.
     */
    private LinearLayout layoutOpenIntro;
    private LinearLayout layoutOpenChangeLog;
    private LinearLayout layoutOpenLicenses;
    private LinearLayout layoutOpenGooglePlus;
    private LinearLayout layoutOpenFacebook;
    private LinearLayout layoutOpenTwitter;
    private LinearLayout layoutClose;

    //////////////////////////////////////////////////////////////////////////
    // Override Methods
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, so the window
        // adjustments are skipped in that case.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Both dimensions use MATCH_PARENT so the window fills the screen, and this runs after
            // super.onStart, which is where the DialogFragment shows its dialog.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            // The transparent window background lets only the inflated layout's own background
            // show around the content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty anonymous subclass adds no behaviour; the dialog takes its theme from
        // getTheme, the fragment's style setting.
        return new Dialog(getActivity(), getTheme()) {
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because DialogFragment
        // installs the returned view as the dialog's content itself.
        mDialogView = inflater.inflate(R.layout.dialog_about, container, false);
        imgAppIcon = (ImageView) mDialogView.findViewById(R.id.dg_about_app_icon);
        // Glide loads the bundled icon into the image view and plays the fade-in animation on it,
        // tied to the activity's lifecycle.
        Glide.with(getActivity())
                .load(R.drawable.app_icon)
                .animate(R.anim.anim_fade_in_intro)
                .into(imgAppIcon);
        // The font file name is read from a string resource and resolved against the assets
        // folder; the result is kept in a field so the nested dialogs below reuse the same
        // typeface.
        tf = Typeface.createFromAsset(
                mDialogView.getContext().getAssets(),
                mDialogView.getContext().getResources().getString(R.string.font_general));
        // Every lookup casts to the expected view type, so a missing or renamed id in the layout
        // yields null and a crash on the following setTypeface call.
        txtHeader = (TextView) mDialogView.findViewById(R.id.dg_about_header);
        txtHeader.setTypeface(tf);
        txtAppName = (TextView) mDialogView.findViewById(R.id.dg_about_app_name);
        txtAppName.setTypeface(tf);
        txtHeaderVersion = (TextView) mDialogView.findViewById(R.id.dg_about_version_header);
        txtHeaderVersion.setTypeface(tf);
        txtVersion = (TextView) mDialogView.findViewById(R.id.dg_about_version);
        txtVersion.setTypeface(tf);
        txtHeaderIntro = (TextView) mDialogView.findViewById(R.id.dg_about_intro_header);
        txtHeaderIntro.setTypeface(tf);
        txtIntro = (TextView) mDialogView.findViewById(R.id.dg_about_intro);
        txtIntro.setTypeface(tf);
        txtHeaderChangelog = (TextView) mDialogView.findViewById(R.id.dg_about_changelog_header);
        txtHeaderChangelog.setTypeface(tf);
        txtChangelog = (TextView) mDialogView.findViewById(R.id.dg_about_changelog);
        txtChangelog.setTypeface(tf);
        txtHeaderLicenses = (TextView) mDialogView.findViewById(R.id.dg_about_licences_header);
        txtHeaderLicenses.setTypeface(tf);
        txtLicenses = (TextView) mDialogView.findViewById(R.id.dg_about_licences);
        txtLicenses.setTypeface(tf);
        txtEmailHeader = (TextView) mDialogView.findViewById(R.id.dg_about_email_header);
        txtEmailHeader.setTypeface(tf);
        txtEmail = (TextView) mDialogView.findViewById(R.id.dg_about_email);
        txtEmail.setTypeface(tf);
        txtWikiHeader = (TextView) mDialogView.findViewById(R.id.dg_about_wiki_header);
        txtWikiHeader.setTypeface(tf);
        txtWiki = (TextView) mDialogView.findViewById(R.id.dg_about_wiki);
        txtWiki.setTypeface(tf);
        txtWebHeader = (TextView) mDialogView.findViewById(R.id.dg_about_web_header);
        txtWebHeader.setTypeface(tf);
        txtWeb = (TextView) mDialogView.findViewById(R.id.dg_about_web);
        txtWeb.setTypeface(tf);
        txtGooglePlus = (TextView) mDialogView.findViewById(R.id.dg_about_googleplus);
        txtGooglePlus.setTypeface(tf);
        txtFacebook = (TextView) mDialogView.findViewById(R.id.dg_about_facebook);
        txtFacebook.setTypeface(tf);
        txtTwitter = (TextView) mDialogView.findViewById(R.id.dg_about_twitter);
        txtTwitter.setTypeface(tf);
        layoutOpenIntro = (LinearLayout) mDialogView.findViewById(R.id.dg_about_btn_intro);
        layoutOpenChangeLog = (LinearLayout) mDialogView.findViewById(R.id.dg_about_btn_changelog);
        layoutOpenLicenses = (LinearLayout) mDialogView.findViewById(R.id.dg_about_btn_licences);
        layoutOpenGooglePlus = (LinearLayout) mDialogView.findViewById(R.id.dg_about_btn_googleplus);
        layoutOpenFacebook = (LinearLayout) mDialogView.findViewById(R.id.dg_about_btn_facebook);
        layoutOpenTwitter = (LinearLayout) mDialogView.findViewById(R.id.dg_about_btn_twitter);
        layoutClose = (LinearLayout) mDialogView.findViewById(R.id.dg_about_close);
        // Closing dismisses the whole fragment dialog, not only its content.
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // provide the version and its free or pro
        if (BuildConfig.FLAVOR.equals("free")) {
            // Only the exact flavor "free" takes this branch. It appends an arrow character and a
            // string resource to the version, then parses the result as HTML so markup in that
            // resource can become a clickable span. Any other flavor, for example "pro", shows
            // "1.0 (Pro)".
            String version = "1.0 (Free)  \u21c0 " + getString(R.string.dg_about_version_get_pro);
            txtVersion.setText(Html.fromHtml(version));
        } else {
            txtVersion.setText(Html.fromHtml("1.0 (Pro)"));
        }
        // A TextView does not react to taps on link spans unless a movement method is set, so each
        // HTML text below gets its own MovementCheck built with the activity.
        txtVersion.setMovementMethod(new MovementCheck(getActivity()));
        // Click Listeners and open links
        // Open Intro
        layoutOpenIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intro activity starts on top of the current activity, and this dialog stays
                // open beneath it.
                Intent intentIntro = new Intent(getActivity(), IntroActivity.class);
                startActivity(intentIntro);
            }
        });
        // open change log
        layoutOpenChangeLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The changelog uses a plain Dialog rather than a fragment, so the fragment
                // manager does not track it and it is not recreated after a configuration change.
                final Dialog dialog = new Dialog(getActivity(), R.style.DialogGeneral);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // requestWindowFeature must be called before setContentView, otherwise the
                // platform throws, so this order has to stay.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_changelog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // These local views shadow the fragment's fields of the same names and leave those
                // fields untouched.
                TextView txtHeader = (TextView) dialog.findViewById(R.id.dg_changelog_header);
                // This reuses the typeface that onCreateView loaded earlier.
                txtHeader.setTypeface(tf);
                TextView txtChangelog = (TextView) dialog.findViewById(R.id.dg_changelog_text);
                txtChangelog.setTypeface(tf);
                txtChangelog.setText(Html.fromHtml(getString(R.string.changelog)));
                txtChangelog.setMovementMethod(new MovementCheck(getActivity()));

                LinearLayout layoutClose = (LinearLayout) dialog.findViewById(R.id.dg_changelog_close);
                layoutClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This closes only the nested changelog dialog, and the About dialog stays
                        // visible.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // open licenses
        layoutOpenLicenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same construction as the changelog dialog, using the licenses layout; the
                // feature request again precedes setContentView.
                final Dialog dialog = new Dialog(getActivity(), R.style.DialogGeneral);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_licenses);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView txtHeader = (TextView) dialog.findViewById(R.id.dg_licenses_header);
                txtHeader.setTypeface(tf);
                TextView txtLicenses = (TextView) dialog.findViewById(R.id.dg_licenses_text);
                txtLicenses.setTypeface(tf);
                // The licenses text is an HTML string resource, and its links become tappable
                // through the movement method set next.
                txtLicenses.setText(Html.fromHtml(getString(R.string.licenses)));
                txtLicenses.setMovementMethod(new MovementCheck(getActivity()));

                LinearLayout layoutClose = (LinearLayout) dialog.findViewById(R.id.dg_licenses_close);
                layoutClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // The email, wiki and web entries all come from HTML string resources, so any links they
        // contain are rendered as spans and handled by MovementCheck.
        txtEmail.setText(Html.fromHtml(getString(R.string.dg_about_email_address)));
        txtEmail.setMovementMethod(new MovementCheck(getActivity()));

        txtWiki.setText(Html.fromHtml(getString(R.string.dg_about_wiki)));
        txtWiki.setMovementMethod(new MovementCheck(getActivity()));

        txtWeb.setText(Html.fromHtml(getString(R.string.dg_about_web_address)));
        txtWeb.setMovementMethod(new MovementCheck(getActivity()));

        //Social
        layoutOpenGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ACTION_VIEW intent is built from the address in a string resource. If no
                // installed app can handle it, the exception is caught and only printed, so the
                // tap has no visible effect.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.dg_about_google_plus_address))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // Same pattern as the row above, using the Facebook address resource.
        layoutOpenFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.dg_about_facebook_address))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // Same pattern again, using the Twitter address resource.
        layoutOpenTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.dg_about_twitter_address))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // The fully wired view is returned for the DialogFragment to use as the dialog's content.
        return mDialogView;
    }
}
