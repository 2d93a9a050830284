package net.norderio.androidapps.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import com.melvero.recetasdecocina.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.register.ReferrerParser;
import net.norderio.androidapps.ui.activities.ChatActivity;
import net.norderio.androidapps.ui.activities.DrawActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.RankingActivity;
import net.norderio.androidapps.ui.activities.SearchActivity;
import net.norderio.androidapps.ui.activities.UserActivity;

public class DeepLinkUtils {

    public static Intent getIntent(Context context, String url) {
        CrashLogger.logMessage(Log.DEBUG,"DeepLinkingUtils, getIntent: " + url);

        if (url != null && (url.matches("https://.+/.+/.+[.]html")
                || url.matches("https://.+/.+-(art-|neg-)\\d+[.]html"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            Intent pref = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
            ResolveInfo r = AppApplication.getContext().getPackageManager().resolveActivity(pref, PackageManager.MATCH_DEFAULT_ONLY);
            intent.setComponent(new ComponentName(r.activityInfo.applicationInfo.packageName, r.activityInfo.name));
            return intent;
        }

        String deepLink = url;

        if (url == null) {
            deepLink = "";
        } else if (url.startsWith("https://")) {
            deepLink = url.replace("https://", "");
            if(deepLink.indexOf('/') > 0)
                deepLink = deepLink.substring(deepLink.indexOf('/'));
        } else if (url.startsWith(context.getString(R.string.scheme) + "://")) {
            deepLink = url.replace(context.getString(R.string.scheme)+":/", "");
        }

        if (deepLink.startsWith("/referrer")) {
            String referrer = deepLink.replace("/referrer/", "");
            context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
            return null;
        } else if (deepLink.startsWith("/tracking")) {
            String referrer = deepLink.replace("/tracking/", "");
            int i = referrer.indexOf('?');
            referrer = referrer.substring(0, i > 0 ? i : referrer.length());
            new ReferrerParser(null, referrer).execute();
            return null;
        }

        Intent intent;

        if (deepLink.startsWith("/notifications")) {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("tab", 2);
        } else if (deepLink.startsWith("/user")) {
            String nick = getUserNick(deepLink);
            Class<?> activity;

            if (UserSession.isCurrentUser(nick))
                activity = MainActivity.class;
            else
                activity = UserActivity.class;

            intent = new Intent(context, activity);
            intent.putExtra("nick", nick);
        } else if (deepLink.startsWith("/post") || deepLink.matches("/.+-\\d+[.]html")) {
            intent = new Intent(context, FullPostActivity.class);
            intent.putExtra("postId", extractPostId(deepLink));
        } else if (deepLink.startsWith("/url")) {
            deepLink = deepLink.replace("/url/", "");
            deepLink = Uri.decode(deepLink);
            if(!deepLink.startsWith("http://") && !deepLink.startsWith("https://")) {
                deepLink = "https://" + deepLink;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        } else if (deepLink.startsWith("/search") || deepLink.startsWith("/trending")) {
            String query;

            if (deepLink.startsWith("/trending"))
                query = deepLink.replace("/trending/", "");
            else {
                if (deepLink.startsWith("/search/"))
                    query = deepLink.replace("/search/", "");
                else
                    query = deepLink.replace("/search?q=", "");
            }

            intent = new Intent(context, SearchActivity.class);
            intent.putExtra("query", query);
        } else if (deepLink.startsWith("/draw")) {
            intent = new Intent(context, DrawActivity.class);
        } else if (deepLink.startsWith("/invite")){
            intent = new Intent(context, InviteFriendsActivity.class);
        } else if (deepLink.startsWith("/chat")) {
            String conversationId = deepLink.replace("/chat/", "");
            intent = new Intent(context, ChatActivity.class);
            intent.putExtra("id", conversationId);
        } else if (deepLink.startsWith("/ranking")) {
            intent = new Intent(context, RankingActivity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
        }

        return intent;
    }

    public static String getFirstPathSegment(String url) {
        String deepLink = url;

        if (deepLink.startsWith("https://")) {
            deepLink = deepLink.replace("https://", "");
            if(deepLink.indexOf('/') > 0)
                deepLink = deepLink.substring(deepLink.indexOf('/'));
        } else {
            if (deepLink.startsWith(AppApplication.getContext().getString(R.string.scheme)+"://")) {
                deepLink = deepLink.replace(AppApplication.getContext().getString(R.string.scheme)+":/", "");
            }
        }

        String[] parts = deepLink.split("/");
        return (parts.length > 1 ? parts[1] : "");
    }

    public static String getUserNick(String url) {
        url = url.replace("/user/", "");
        return url;
    }

    public static int extractPostId(String url) {
        Pattern p = Pattern.compile("/post/(\\d+)");
        Matcher m = p.matcher(url);

        if (m.matches())
            return Integer.parseInt(m.group(1));

        p = Pattern.compile("/.+-(\\d+)[.]html");
        m = p.matcher(url);

        if (m.matches())
            return Integer.parseInt(m.group(1));

        return -1;
    }

    /**
     *
     * @param currentIntent Intent con los datos iniciales
     * @param finalIntent Intent final a la que copiar los extras o data (solo uno de ellos)
     * @return Lo que se ha copiado: 1 extras, 2 data de VIEW, 3 stream de SEND, 0 nada
     */
    public static int copyDeepLinkData(Intent currentIntent, Intent finalIntent) {
        if (currentIntent.hasExtra("deeplink")) {
            finalIntent.putExtras(currentIntent.getExtras());
            return 1;
        } else if (Intent.ACTION_VIEW.equals(currentIntent.getAction())) {
            finalIntent.setAction(Intent.ACTION_VIEW);
            finalIntent.setData(currentIntent.getData());
            return 2;
        } else if (Intent.ACTION_SEND.equals(currentIntent.getAction())) {
            finalIntent.setAction(Intent.ACTION_SEND);
            finalIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) currentIntent.getParcelableExtra(Intent.EXTRA_STREAM));
            return 3;
        }

        return 0;
    }
}
