/*
 * Sends the web screen's requests to the app's server and turns each outcome into a screen update
 * through WebActivity's static members. login and uploadPicture first show WebActivity's progress,
 * then run their request as an asynchronous task and report on the main thread. uploadPicture
 * hides progressDialog in every outcome; login hides it on each failure and, on success, reloads
 * the current page instead. sendPushOpened only starts its request. saveLanguage stores the choice
 * and relaunches the screen.
 */
package com.melvero.recetasdecocina.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.Toast;

import com.melvero.recetasdecocina.R;
import com.melvero.recetasdecocina.WebActivity;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.login.Login;
import net.norderio.androidapps.data.net.register.PushOpenedParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.ProfileRequirements;
import net.norderio.androidapps.definition.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The web screen's calls to the server, which is the app's own (app_url and app_api_host name the
 * same host): social login, the opened push, the uploaded picture and the language.
 */
public class ServerHelper {

    /**
     * Logs in with a Google or Facebook account ({id, email, name, picture}) as the app's login
     * does, then reloads the page, which now shows the user.
     */
    public static void login(String[] userData, boolean facebook, final Context context) {
        // Progress is shown before the request starts; the banned, cancelled and error callbacks
        // below each hide it again.
        WebActivity.showProgress();
        // Passes the id, email and picture (indices 0, 1 and 3 of userData; the name at index 2 is
        // not sent), then 2 for a Facebook account and 1 for a Google one.
        new Login(new Login.LoginListener() {
            @Override
            public void onLoggedIn(UserProfile profile, ProfileRequirements requirements, ArrayList<Badge> newBadges, Points allPoints) {
                // The profile is saved before the reload, so the session is in place when the same
                // address loads again with the device's info.
                UserSession.saveUser(profile);
                WebActivity.loadPageWithDeviceInfo(WebActivity.currentUrl, context);
            }

            @Override
            public void onBanned(UserProfile profile, String reason) {
                // A banned account gets no session; the server's reason is shown as a long toast.
                WebActivity.progressDialog.hide();
                Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLoginCancelled() {
                // A cancelled login only hides the progress, with no message.
                WebActivity.progressDialog.hide();
            }

            @Override
            public void onLoginError(String error) {
                WebActivity.progressDialog.hide();
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        }, userData[0], userData[1], userData[3], facebook ? 2 : 1).execute();
    }

    public static void sendPushOpened(String pushId, Context context) {
        // Starts the request without a listener, so its outcome never reaches the screen.
        new PushOpenedParser(pushId).execute();
    }

    /**
     * Uploads the picture as a JPEG for the page's field (target); the page gets the picture's
     * address through putPicture.
     */
    public static void uploadPicture(final Bitmap picture, final String target, final String url, final Context context) {
        WebActivity.showProgress();
        new AsyncTask<Void, Void, String>() {
            // Set only when an exception ends the upload. It lets onPostExecute tell a failure,
            // which shows a toast, from a refusal by the server, which shows nothing.
            private boolean failed;

            @Override
            protected String doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    // The whole picture is compressed into memory at quality 90 before the
                    // connection opens.
                    picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                    // The boundary varies with the call time. It separates the three parts of the
                    // body below.
                    String boundary = "----picture" + System.currentTimeMillis();
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    // Each part starts with "--" and the boundary. The parts are target, device_id
                    // and picture, in that order.
                    out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"target\"\r\n\r\n");
                    // The target is written as UTF-8 bytes, because writeBytes keeps only the low
                    // byte of each char and would corrupt non-ASCII text.
                    out.write(target.getBytes("UTF-8"));
                    out.writeBytes("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"device_id\"\r\n\r\n"
                            + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "\r\n");
                    out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"picture.jpg\"\r\n"
                            + "Content-Type: image/jpeg\r\n\r\n");
                    out.write(jpeg.toByteArray());
                    // The closing delimiter is the boundary followed by "--".
                    out.writeBytes("\r\n--" + boundary + "--\r\n");
                    out.close();
                    InputStream in = connection.getInputStream();
                    // The "\A" delimiter makes the whole body a single token. An empty body makes
                    // next() throw, which ends as a failure.
                    String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    in.close();
                    JSONObject response = new JSONObject(body);
                    // Only status 1 yields the path. Any other status returns null with failed
                    // still false, so no toast appears. A missing key throws JSONException, which
                    // counts as a failure.
                    return response.getInt("status") == 1 ? response.getString("path") : null;
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                    return null;
                } finally {
                    if (connection != null) {
                        // The connection is released whether the upload succeeds, is refused or
                        // throws.
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(String path) {
                // Progress is hidden in every outcome, before the result is acted on.
                WebActivity.progressDialog.hide();
                if (path != null) {
                    WebActivity.sendPictureToPage(path);
                } else if (failed) {
                    // The generic error appears only after an exception, never after a refusal by
                    // the server.
                    Toast.makeText(context, R.string.error_generic, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Keeps the language the user chose on the page and opens the screen again in it.
     */
    public static void saveLanguage(Context context, String language) {
        // The preferences file is named after WebActivity's simple name. apply saves in the
        // background, but the in-memory value is already updated when launch runs.
        context.getSharedPreferences(WebActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putString("locale", language).apply();
        WebActivity.launch(context);
    }
}
