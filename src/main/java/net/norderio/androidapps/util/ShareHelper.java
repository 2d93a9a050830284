/*
 * Static helpers that share an invite link, built from the share_link string and
 * UserSession.getShareLinkParam, through Facebook, Messenger, WhatsApp, Twitter, email or a
 * plain-text send. Each returns at once on a null activity. Some send paths catch a missing
 * handler: the WhatsApp number branch ignores it, and the text-send path shows an error. Others
 * start the activity without a catch.
 */
package net.norderio.androidapps.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.fragment.app.FragmentActivity;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.kennyc.bottomsheet.BottomSheet;
import com.melvero.recetasdecocina.R;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.ui.activities.BaseActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class ShareHelper {
    public static void shareFacebook(FragmentActivity fragment) {
        if (fragment == null) {
            return;
        }
        // When the dialog can't be shown, nothing happens and no feedback is given.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            Uri uri = Uri.parse(fragment.getString(R.string.share_link, UserSession.getShareLinkParam()));
            ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(uri).build();
            ShareDialog dialog = new ShareDialog(fragment);
            dialog.show(content);
        }
    }

    public static void shareMessenger(FragmentActivity fragment) {
        if (fragment == null) {
            return;
        }
        if (MessageDialog.canShow(ShareLinkContent.class)) {
            Uri uri = Uri.parse(fragment.getString(R.string.share_link, UserSession.getShareLinkParam()));
            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentUrl(uri).build();
            MessageDialog dialog = new MessageDialog(fragment);
            dialog.show(shareLinkContent);
        }
    }

    public static void shareWhatsApp(FragmentActivity fragment, String text, String number) {
        if (fragment == null) {
            return;
        }
        Intent whatsappIntent = new Intent();
        whatsappIntent.setPackage("com.whatsapp");
        // A null text falls back to invite_banner_text, and the link follows after a space.
        String shareText = (text != null ? text : fragment.getString(R.string.invite_banner_text)) + " " + fragment.getString(R.string.share_link, UserSession.getShareLinkParam());

        if (number != null) {
            whatsappIntent.setAction(Intent.ACTION_VIEW);
            // A leading '+' is dropped, so "+34600" becomes "34600" in the phone parameter.
            if (number.charAt(0) == '+') {
                number = number.substring(1);
            }
            // The text is URI-encoded so spaces or '&' in it don't break the query.
            whatsappIntent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + number + "&text=" + Uri.encode(shareText)));
            try {
                fragment.startActivity(whatsappIntent);
            } catch (ActivityNotFoundException exception) {
                // no-op
            }
        } else {
            // Without a number, a plain-text send limited to the WhatsApp package by setPackage is
            // wrapped in a chooser.
            whatsappIntent.setAction(Intent.ACTION_SEND);
            whatsappIntent.setType("text/plain");
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            fragment.startActivity(Intent.createChooser(whatsappIntent, "Share with"));
        }
    }

    public static void shareTwitter(FragmentActivity fragment, String text) {
        if (fragment == null) {
            return;
        }
        Uri imageUri = Uri.parse("android.resource://" + fragment.getResources().getResourcePackageName(R.drawable.invite_banner)
                + '/' + fragment.getResources().getResourceTypeName(R.drawable.invite_banner) + '/' + fragment.getResources().getResourceEntryName(R.drawable.invite_banner));
        TweetComposer.Builder builder = new TweetComposer.Builder(fragment);
        builder.text(text != null ? text : fragment.getString(R.string.invite_banner_twitter));
        builder.image(imageUri);
        try {
            // If the link string isn't a valid URL, the tweet is composed without a URL.
            builder.url(new URL(fragment.getString(R.string.share_link, UserSession.getShareLinkParam())));
        } catch (MalformedURLException exception) {
            // no-op
        }
        fragment.startActivity(builder.createIntent());
    }

    public static void shareEmail(FragmentActivity fragment, String bodyText) {
        if (fragment == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The "mailto:" data with ACTION_SENDTO limits handlers to email apps.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, fragment.getString(R.string.invite_banner_title));
        String extraText;
        if (bodyText == null) {
            extraText = fragment.getString(R.string.invite_banner_full_text);
        } else {
            extraText = bodyText;
        }
        // HTML breaks are used because the text is passed through Html.fromHtml; two breaks
        // separate the body from the link.
        extraText += "<br /><br />" + fragment.getString(R.string.share_link, UserSession.getShareLinkParam());
        // The flags overload of fromHtml exists from API 24; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(extraText, 0));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(extraText));
        }
        // Below API 23 the BottomSheet share sheet is tried first; if it returns null, the system
        // chooser is used instead.
        if (Build.VERSION.SDK_INT < 23) {
            Dialog dialog = BottomSheet.createShareBottomSheet(fragment, intent, fragment.getString(R.string.invite_title), true);
            if (dialog != null) {
                dialog.show();
                return;
            }
        }
        fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.invite_title)));
    }

    public static void shareSms(BaseActivity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_banner_text) + " " + activity.getString(R.string.share_link, UserSession.getShareLinkParam()));
        intent.setType("text/plain");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            // Shown through BaseActivity when no app can take the plain-text send.
            activity.showErrorText(activity.getString(R.string.error_no_activity_to_handle));
        }
    }
}
