/*
 * Offers buttons that share an invitation through Facebook, Messenger, Twitter, WhatsApp, email or
 * an "others" option, and logs one analytics event per choice. onCreate wires the buttons to this
 * activity's onClick, which dispatches on the view id to ShareHelper. An optional "custom_text"
 * extra is read once and passed to the Twitter, WhatsApp and email shares.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.util.AppInstallChecker;
import net.norderio.androidapps.util.ShareHelper;

public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Class attributes
     */
    private String customText;

    @Override
    public void onPointsUpdated(Points points, int daysActive) {}

    @Override
    public void onClick(View v) {
        // Ids with no matching case do nothing.
        switch (v.getId()){
            case R.id.invite_facebook:
                // Facebook, Messenger and the "others" option are shared without the custom text.
                ShareHelper.shareFacebook((FragmentActivity)this);
                AppApplication.trackEvent("More", "Invite", "Invite Facebook");
                break;
            case R.id.invite_messenger:
                ShareHelper.shareMessenger(this);
                AppApplication.trackEvent("More", "Invite", "Invite Messenger");
                break;
            case R.id.invite_twitter:
                ShareHelper.shareTwitter(this, customText);
                AppApplication.trackEvent("More", "Invite", "Invite Twitter");
                break;
            case R.id.invite_whatsapp:
                ShareHelper.shareWhatsApp(this, customText, null);
                AppApplication.trackEvent("More", "Invite", "Invite Whatsapp");
                break;
            case R.id.invite_email:
                ShareHelper.shareEmail(this, customText);
                AppApplication.trackEvent("More", "Invite", "Invite mail");
                break;
            case R.id.invite_others:
                ShareHelper.shareSms(this);
                AppApplication.trackEvent("More", "Invite", "Invite others");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView titleTextView = toolbar.findViewById(R.id.toolbar_text);
        titleTextView.setText(R.string.invite_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent() != null && getIntent().hasExtra("custom_text"))
            customText = getIntent().getStringExtra("custom_text");

        ((TextView)rootView.findViewById(R.id.invite_friends_title)).setText(R.string.invite_friends_title);

        rootView.findViewById(R.id.invite_facebook).setOnClickListener(this);
        // Messenger, Twitter and WhatsApp get a listener only when their package is installed.
        // Otherwise the button is dimmed to 30% opacity and has no listener, so taps do nothing.
        if (AppInstallChecker.isAppInstalled("com.facebook.orca"))
            rootView.findViewById(R.id.invite_messenger).setOnClickListener(this);
        else
            rootView.findViewById(R.id.invite_messenger).setAlpha(0.3f);
        if (AppInstallChecker.isAppInstalled("com.twitter.android"))
            rootView.findViewById(R.id.invite_twitter).setOnClickListener(this);
        else
            rootView.findViewById(R.id.invite_twitter).setAlpha(0.3f);
        if (AppInstallChecker.isAppInstalled("com.whatsapp"))
            rootView.findViewById(R.id.invite_whatsapp).setOnClickListener(this);
        else
            rootView.findViewById(R.id.invite_whatsapp).setAlpha(0.3f);
        // Email and the "others" option are always clickable, with no installed-app check.
        rootView.findViewById(R.id.invite_email).setOnClickListener(this);
        rootView.findViewById(R.id.invite_others).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tracked on each resume, so every return to it counts as a new view.
        AppApplication.trackScreen("Invitations");
    }
}
