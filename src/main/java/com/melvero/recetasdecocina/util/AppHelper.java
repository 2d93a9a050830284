package com.melvero.recetasdecocina.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppInitializer;

import java.util.ArrayList;

/**
 * The web screen's ties to the app: its version, the remove-ads purchase, the device's push
 * registration (kept by AppInitializer in the "install" preferences), Google sign-in and downloads.
 */
public class AppHelper {

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Whether the store lists the "publi" product among the user's purchases.
     */
    public static boolean isPubliPurchased(Context context, IInAppBillingService billingService) {
        if (billingService == null) {
            return false;
        }
        try {
            Bundle owned = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
            if (owned.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                return skus != null && skus.contains("publi");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A signed-in Google account logs in on the server with its id, mail, name and picture.
     */
    public static void handleGoogleSignIn(GoogleSignInResult result, Context context) {
        if (result != null && result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            String photo = account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString();
            ServerHelper.login(new String[]{account.getId(), account.getEmail(), account.getDisplayName(), photo}, false, context);
        }
    }

    public static boolean isRegistered(Context context) {
        return context.getSharedPreferences("install", Context.MODE_PRIVATE).getBoolean("deviceRegistered", false);
    }

    public static String getToken(Context context) {
        return context.getSharedPreferences("install", Context.MODE_PRIVATE).getString("FirebaseToken", "");
    }

    /**
     * Asks Firebase for the push token and registers the device with it.
     */
    public static void requestToken(Context context) {
        new AppInitializer(context);
    }

    /**
     * Counts the launch, as the splash screen does for the app's own start.
     */
    public static void onAppOpened(Context context) {
        SharedPreferences pref = context.getSharedPreferences("install", Context.MODE_PRIVATE);
        pref.edit().putInt("launchesCount", pref.getInt("launchesCount", 0) + 1).apply();
    }

    /**
     * Saves the PDF in Downloads through the download manager, which shows its progress.
     */
    public static void downloadPdf(String url, Context context) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(uri.getLastPathSegment());
        request.setDescription(context.getString(R.string.app_name));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
