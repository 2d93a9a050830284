// Stand-in for Twitter Kit's Twitter (not served): initialize sets up the kit; tweets are composed
// through TweetComposer.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    private static Twitter instance;

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new Twitter();
        }
    }
}
