package net.norderio.androidapps.data.net;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import com.melvero.recetasdecocina.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *  Parses a call to the chat API.
 */
public abstract class ChatApiParser extends AsyncTask<Void, Void, Void> {

    /** Request method used for the call to the API. */
    public enum requestType {
        /** GET request method */
        GET,
        /** PUT request method */
        PUT
    }

    /** URL of the API to be called after the path to the host. */
    private final String path;

    /** Type of request: GET or PUT. */
    private final requestType type;

    /** List of parameters that will be sent to the API. */
    private final SimpleArrayMap<String, String> params = new SimpleArrayMap<>();

    /** Success flag: true if the API call went well; false otherwise. */
    protected boolean success;

    /** Error message in case of failure. */
    protected String errorMessage;

    /** All the information sent back by the API, when possible. */
    protected JSONObject response;

    /**
     * A logged-out session cancels the task here, so doInBackground returns at once and success
     * stays false with an empty errorMessage.
     */
    protected ChatApiParser(final String path, final requestType type) {
        this.response = null;
        this.success = false;
        this.errorMessage = "";
        this.path = path;
        this.type = type;

        if (UserSession.isLoggedIn()) {
            this.addParam("token", UserSession.getToken());
        } else {
            this.cancel(true);
        }
    }

    /**
     * Adds a parameter to the call.
     *
     * @param key Key of the parameter.
     * @param value Value of the parameter.
     */
    protected void addParam(final String key, final String value) {
        // A null value is dropped instead of stored, so its key never appears in the query string.
        if (value != null) {
            params.put(key, value);
        }
    }

    protected void addParam(String key, int value) {
        // Always stored; for example 7 is sent as "7".
        params.put(key, "" + value);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // If this task has been cancelled, don't run
        if (isCancelled()) {
            return null;
        }

        HttpsURLConnection conn = null;
        // The path becomes the file part of the URL right after host and port, so it needs its own
        // leading slash.
        try {
            // Build the complete path with the query parameters
            StringBuilder urlString = new StringBuilder(this.path);
            // The first pair gets "?" and the rest "&", e.g. "/rooms?token=abc&page=2". Only
            // values are URL-encoded, so keys must already be URL-safe.
            for (int i = 0; i < this.params.size(); i++) {
                urlString.append(i == 0 ? "?" : "&");
                urlString.append(this.params.keyAt(i));
                urlString.append("=");
                urlString.append(URLEncoder.encode(this.params.valueAt(i), "UTF-8"));
            }

            // Get the connection to the url, using HTTPS, and configure it appropriately
            URL url = new URL("https", "chat.api.example", AppApplication.getContext().getResources().getInteger(R.integer.chat_port), urlString.toString());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setRequestProperty("Accept",  "application/json");
            // Connect timeout of 10 000 ms; if it expires, the SocketTimeoutException is reported
            // as no connection.
            conn.setConnectTimeout(10000);
            // Any type other than GET is sent as PUT.
            conn.setRequestMethod(type == requestType.GET ? "GET" : "PUT");

            // If this task has been cancelled, don't run
            if (isCancelled()) {
                return null;
            }
            // Cancellation is checked between each blocking step, so a task cancelled mid-request
            // stops before touching the result fields.
            conn.connect();
            // If this task has been cancelled, don't run
            if (isCancelled()) {
                return null;
            }
            int code = conn.getResponseCode();
            // If this task has been cancelled, don't run
            if (isCancelled()) {
                return null;
            }

            // 200, 201 and 204 count as success. A 204 with an empty body succeeds with an empty
            // response object.
            if (code == HttpsURLConnection.HTTP_OK || code == HttpsURLConnection.HTTP_CREATED || code == 204) {
                // Read the result
                String line;
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                // readLine strips line terminators, so each line gets "\n" back. Any non-empty
                // body therefore yields a non-empty string.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                rd.close();
                String jsonString = sb.toString();

                if (!TextUtils.isEmpty(jsonString)) {
                    // Convert this String to a JSONObject.
                    Object json = new JSONTokener(jsonString).nextValue();
                    if (json instanceof JSONObject) {
                        this.response = (JSONObject) json;
                        this.success = true;
                    } else if (json instanceof JSONArray) {
                        // Top-level arrays are wrapped under the "root" key
                        this.response = new JSONObject();
                        // A top-level array is wrapped under "root", so subclasses always receive
                        // a JSONObject in response.
                        this.response.put("root", json);
                        this.success = true;
                    } else {
                        // A bare string, number or literal is not a usable response and is treated
                        // as a generic error.
                        this.errorMessage = AppApplication.getContext().getString(R.string.error_generic);
                    }
                    CrashLogger.logMessage(Log.INFO, "Api response with code " + code + " to " + path);

                    // Second error check: the call worked, but the API may report a failure with status 0
                    if (this.success && this.response.has("status") && !this.response.isNull("status") && this.response.getInt("status") == 0) {
                        // A non-null "status" equal to 0 means failure. A non-numeric status makes
                        // getInt throw, which ends up as a generic error below.
                        this.success = false;
                        this.errorMessage = AppApplication.getContext().getString(R.string.error_generic);
                    }
                } else if (code == HttpsURLConnection.HTTP_NO_CONTENT) {
                    this.response = new JSONObject();
                    this.success = true;
                }
            } else {
                // Maybe bad request or similar
                if (code == 500) {
                    // Only 500 and unlisted codes map to error_500; 404, 400, 401 and 403 map to
                    // error_generic.
                    this.errorMessage = AppApplication.getContext().getString(R.string.error_500);
                } else if (code == 404) {
                    this.errorMessage = AppApplication.getContext().getString(R.string.error_generic);
                } else if (code == 400 || code == 401 || code == 403) {
                    this.errorMessage = AppApplication.getContext().getString(R.string.error_generic);
                } else {
                    this.errorMessage = AppApplication.getContext().getString(R.string.error_500);
                }
            }
        } catch (UnknownHostException e) {
            this.errorMessage = AppApplication.getContext().getString(R.string.error_no_connection);
            // Catch order matters. SocketTimeoutException extends InterruptedIOException and every
            // network exception here extends IOException, so the specific handlers must come
            // first.
            CrashLogger.logMessage(Log.ERROR, "UnknownHostException");
        } catch (SocketTimeoutException e) {
            this.errorMessage = AppApplication.getContext().getString(R.string.error_no_connection);
            CrashLogger.logMessage(Log.ERROR, "SocketTimeoutException");
        } catch (NoRouteToHostException e) {
            this.errorMessage = AppApplication.getContext().getString(R.string.error_no_connection);
            CrashLogger.logMessage(Log.ERROR, "NoRouteToHostException");
        } catch (ConnectException e) {
            this.errorMessage = AppApplication.getContext().getString(R.string.error_no_connection);
            CrashLogger.logMessage(Log.ERROR, "ConnectException");
        } catch (InterruptedIOException e) {
            this.errorMessage = AppApplication.getContext().getString(R.string.error_generic);
            CrashLogger.logMessage(Log.ERROR, "InterruptedIOException");
        } catch (IOException e) {
            this.errorMessage = AppApplication.getContext().getString(R.string.error_generic);
            CrashLogger.logMessage(Log.ERROR, "IOException");
        } catch (OutOfMemoryError | JSONException e) {
            // OutOfMemoryError can come from buffering a very large body.
            this.errorMessage = AppApplication.getContext().getString(R.string.error_generic);
            CrashLogger.logException(e);
        } finally {
            if (conn != null) {
                // Runs on every path, including the early returns after cancellation.
                conn.disconnect();
            }
        }
        return null;
    }
}
