// Stand-in for Twitter Kit's TweetComposer (not served): builds the share intent for a tweet,
// for the Twitter app when it is installed, otherwise for the web composer.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {

    public static class Builder {
        private final Context context;
        private String text;
        private URL url;
        private Uri imageUri;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Null and repeated calls are accepted here, whereas Twitter Kit's text, url and image
         * setters each throw on a null argument or on being called a second time.
         */
        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public Intent createIntent() {
            StringBuilder body = new StringBuilder(text != null ? text : "");
            if (url != null)
                body.append(body.length() > 0 ? " " : "").append(url.toString());

            Intent app = new Intent(Intent.ACTION_SEND);
            app.setPackage("com.twitter.android");
            app.putExtra(Intent.EXTRA_TEXT, body.toString());
            if (imageUri != null) {
                app.putExtra(Intent.EXTRA_STREAM, imageUri);
                app.setType("image/*");
            } else {
                app.setType("text/plain");
            }
            if (app.resolveActivity(context.getPackageManager()) != null)
                return app;

            Uri.Builder web = Uri.parse("https://twitter.com/intent/tweet").buildUpon();
            if (text != null)
                web.appendQueryParameter("text", text);
            if (url != null)
                web.appendQueryParameter("url", url.toString());
            return new Intent(Intent.ACTION_VIEW, web.build());
        }

        public void show() {
            Intent intent = createIntent();
            if (!(context instanceof android.app.Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
