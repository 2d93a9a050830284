/*
 * Inflates the contact row layout into itself and, through bind, fills in the avatar, the name and
 * an address line, then wires the invite and discard buttons to the PostListFragment it was given.
 * An invite tap calls the fragment's inviteContact with this view and shows the loading overlay.
 * The fragment can then answer through showSuccess or hideLoading. showSuccess shows the success
 * overlay and, one second later, asks the fragment to discard the invite. contactInfo and listener
 * are shared by bind, the click handlers and showSuccess, so bind must run before any button is
 * pressed or showSuccess is called.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.ShareParams;
import net.norderio.androidapps.ui.fragments.PostListFragment;

public class ContactView extends FrameLayout {

    private ShareParams contactInfo;
    private PostListFragment listener;

    public ContactView(Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.partial_contact, this, true);
    }

    public void bind(ShareParams contact, PostListFragment listener) {
        this.contactInfo = contact;
        this.listener = listener;
        // Both overlays start hidden on every bind, so a view bound again does not keep a loading
        // or success state from its previous contact.
        findViewById(R.id.loading_layout).setVisibility(GONE);
        findViewById(R.id.success_layout).setVisibility(GONE);

        // Glide requests are tied to the fragment passed as listener. A contact without an image
        // URI falls back to the bundled avatar drawable, and both paths apply the same circle
        // crop.
        if(contact.getImageUri() != null) {
            RequestBuilder<Drawable> drawable = Glide.with(listener).load(contact.getImageUri());
            drawable.apply(new RequestOptions().circleCrop());
            drawable.into((ImageView) findViewById(R.id.image));
        } else {
            RequestBuilder<Drawable> drawable = Glide.with(listener).load(R.drawable.avatar);
            drawable.apply(new RequestOptions().circleCrop());
            drawable.into((ImageView) findViewById(R.id.image));
        }

        ((TextView) findViewById(R.id.name)).setText(contact.getTitle());
        // A non-null subject selects the email style: the subject fills the address line, with the
        // email icon. Otherwise the contact's text fills it, with the WhatsApp icon.
        if(contact.getSubject() != null) {
            ((TextView) findViewById(R.id.mail)).setText(contact.getSubject());
            ((ImageView) findViewById(R.id.type_img)).setImageResource(R.drawable.social_email2);
        } else {
            ((TextView) findViewById(R.id.mail)).setText(contact.getText());
            ((ImageView) findViewById(R.id.type_img)).setImageResource(R.drawable.social_whatsapp2);
        }

        findViewById(R.id.invite_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This view is passed along so the fragment can later call showSuccess or
                // hideLoading on the same row.
                listener.inviteContact(contactInfo, ContactView.this);
                findViewById(R.id.loading_layout).setVisibility(VISIBLE);
            }
        });
        findViewById(R.id.del_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.discardInvite(contactInfo);
            }
        });
    }

    public void showSuccess() {
        findViewById(R.id.loading_layout).setVisibility(GONE);
        findViewById(R.id.success_layout).setVisibility(VISIBLE);

        // Copying the fields into locals makes the delayed task discard the contact bound now,
        // even if bind is called with another contact during the one-second wait.
        final ShareParams invited = contactInfo;
        final PostListFragment invitedListener = listener;
        // A Handler built without a looper posts to the calling thread's looper, so this must be
        // called on a thread that has one. The task runs after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                invitedListener.discardInvite(invited);
            }
        }, 1000);
    }

    /**
     * Only the loading overlay is hidden; the success overlay keeps whatever visibility it had.
     */
    public void hideLoading() {
        findViewById(R.id.loading_layout).setVisibility(GONE);
    }
}
