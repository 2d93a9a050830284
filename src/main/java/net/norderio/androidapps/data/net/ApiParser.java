/*
 * Runs one API call to the configured host over HTTPS on an AsyncTask worker thread and leaves the
 * outcome in protected fields for subclasses to read. A subclass constructor fixes the endpoint
 * and request type and may add the user's token or country; the add/set methods then supply
 * parameters, pictures, recipe steps or a video before the task is executed. doInBackground sends
 * them as a query string (GET), a URL-encoded form body (POST) or a multipart form (MULTIPART). It
 * then parses a JSON reply into response, success, errorMessage, errorCode and blocked. getPoints
 * and getBadges read only a response that was marked successful.
 */
package net.norderio.androidapps.data.net;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import com.melvero.recetasdecocina.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Step;
import net.norderio.androidapps.util.BitmapDecoder;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/************************************************************
 *
 * Class to execute api calls and parse the result
 * generating local data
 *
 ************************************************************/
public abstract class ApiParser extends AsyncTask<Void, Void, Void> {

  /**
   * Path on the API host; a leading "/" is optional. Its POST parameters are not logged when it
   * equals "chat/notify".
   */
  protected final String endpoint;
  protected final requestType method;
  /**
   * Name/value pairs sent as the query (GET), the form body (POST) or one form-data part each
   * (MULTIPART); putting an existing key replaces its value.
   */
  private final SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
  /**
   * Set only from a 200/201/204 reply whose body is a JSON object, or a JSON array wrapped under
   * the key "root".
   */
  protected JSONObject response = null;
  /**
   * True only when the body parsed as JSON and was not rejected by a "status" of 0 or a nonzero
   * "blocked".
   */
  protected boolean success = false;
  protected String errorMessage = "";
  protected boolean blocked = false;
  private ArrayList<Uri> pictures;
  private Uri videoUri;
  private long videoSize;
  private ProgressListener progressListener;
  private ArrayList<Step> steps;
  private static String apiHost;
  /**
   * Set on failures: 500 for HTTP 500 or a socket timeout, 400 for HTTP 400/401/403, 404 for HTTP
   * 404, and 0 for everything else.
   */
  protected int errorCode;
  protected int responseCode;

  /**
   * When addUserParams is set, a logged-in user adds a "token" parameter and anyone else adds a
   * "country" parameter. The static apiHost is read from resources by the first instance and
   * shared by all later ones.
   */
  protected ApiParser(final String endpoint, final requestType method, final boolean addUserParams) {
    this.endpoint = endpoint;
    this.method = method;
    if (apiHost == null) {
      apiHost = AppApplication.getContext().getResources().getString(R.string.app_api_host);
    }

    if (addUserParams) {
      if (UserSession.isLoggedIn()) {
        addParam("token", UserSession.getToken());
      } else {
        addParam("country", DeviceUtils.getCountryCode());
      }
    }
  }

  protected void addParam(String param, String value) {
    params.put(param, value);
  }

  protected void setSteps(ArrayList<Step> steps) {
    this.steps = steps;
  }

  /**
   * Stores the int as its decimal text, so 42 is sent exactly like "42".
   */
  protected void addParam(String param, int value) {
    params.put(param, "" + value);
  }

  /**
   * Returns null when the call failed, "points" is absent or JSON null, or the object cannot be
   * parsed; a parse failure is also logged.
   */
  protected Points getPoints() {
    if (response != null && success && response.has("points") && !response.isNull("points")) {
      try {
        final JSONObject info = response.getJSONObject("points");
        return Points.fromJson(info);
      } catch (JSONException e) {
        CrashLogger.logMessage(Log.ERROR, "ApiParse: Error parsing points");
        CrashLogger.logException(e);
      }
    }
    return null;
  }

  protected void addParams(SimpleArrayMap<String, String> params) {
    this.params.putAll(params);
  }

  /**
   * Creates the list lazily, so pictures stays null (and no picture parts are sent) until the
   * first picture is added.
   */
  protected void addPicture(Uri picture) {
    if (pictures == null) {
      pictures = new ArrayList<>();
    }
    pictures.add(picture);
  }

  /**
   * Replaces any pictures added earlier; passing null removes the picture parts from the upload.
   */
  protected void setPictures(ArrayList<Uri> pictures) {
    this.pictures = pictures;
  }

  /**
   * videoSize is used for the fixed-length body size and as the denominator of the progress
   * percentage. The listener is called on the worker thread.
   */
  protected void setVideo(Uri videoUri, long videoSize, ProgressListener listener) {
    this.videoUri = videoUri;
    this.videoSize = videoSize;
    progressListener = listener;
  }

  /**
   * Always returns null; results go to the fields. Cancellation is checked before each stage, and
   * an early return still reaches the finally block below.
   */
  @Override
  protected Void doInBackground(Void... params) {
    // Do the HTTP request
    if (isCancelled()) {
      return null;
    }
    HttpsURLConnection httpsUrlConnection = null;
    try {
      StringBuilder urlBuilder = new StringBuilder(endpoint);
      if (method == requestType.GET) {
        // With params a="1" and b="x y", the URL file part becomes "endpoint?a=1&b=x+y", because
        // URLEncoder turns the space into "+".
        for (int i = 0; i < this.params.size(); i++) {
          urlBuilder.append(i != 0 ? "&" : "?");
          urlBuilder.append(this.params.keyAt(i)).append("=").append(URLEncoder.encode(this.params.valueAt(i), "UTF-8"));
        }
      }
      // Every request goes to apiHost over HTTPS on port 443, with the endpoint and any query as
      // the file part; endpoints written without a leading "/" get one.
      URL requestUrl = new URL("https", apiHost, 443, (endpoint.startsWith("/") ? "" : "/") + urlBuilder.toString());

      // Builds a log line of the POST parameters. Values of keys containing "password" and of the
      // key "token" are replaced by "XXXXX".
      if(method == requestType.POST && !endpoint.equals("chat/notify")) {
        StringBuilder paramsString = new StringBuilder(this.params.size() * 28);
        for (int i = 0; i < this.params.size(); i++) {
          if (i > 0) {
            paramsString.append(", ");
          }
          String key = this.params.keyAt(i);
          paramsString.append(key).append('=');
          if (key.contains("password") || key.equals("token")) {
            paramsString.append("XXXXX");
          }
          else {
            paramsString.append(this.params.valueAt(i));
          }
        }
        CrashLogger.logMessage(Log.INFO, "Api call: " + endpoint + " Data: " + paramsString.toString());
      }
      else if(method == requestType.MULTIPART) {
        CrashLogger.logMessage(Log.INFO, "Api call: " + endpoint + (pictures != null ? " Pictures: " + pictures.size() : "") + (videoUri != null ? " with video" : ""));
      }
      else if(method == requestType.GET) {
        CrashLogger.logMessage(Log.INFO, "Api call: " + endpoint);
      }

      if (isCancelled()) {
        return null;
      }

      httpsUrlConnection = (HttpsURLConnection) requestUrl.openConnection();
      httpsUrlConnection.setUseCaches(false);
      httpsUrlConnection.setDoInput(true);
      httpsUrlConnection.setRequestProperty("Accept", "application/json");
      // Only the connect timeout (10 seconds) is set; reads use the connection's default timeout.
      httpsUrlConnection.setConnectTimeout(10000);

      if (isCancelled()) {
        return null;
      }

      switch (method) {
        case GET:
          httpsUrlConnection.setRequestMethod("GET");
          break;
        case POST:
          httpsUrlConnection.setRequestMethod("POST");
          // setDoOutput must come before getOutputStream. With no parameters, no body is written
          // at all.
          if(!this.params.isEmpty()) {
            StringBuilder d = new StringBuilder();
            for (int i = 0; i < this.params.size(); i++) {
              d.append(i != 0 ? "&" : "").append(this.params.keyAt(i)).append("=").append(URLEncoder.encode(String.valueOf(this.params.valueAt(i)), "UTF-8"));
            }
            httpsUrlConnection.setDoOutput(true);
            httpsUrlConnection.getOutputStream().write(d.toString().getBytes());
          }
          break;
        case MULTIPART:
          httpsUrlConnection.setRequestMethod("POST");
          httpsUrlConnection.setRequestProperty("Connection", "Keep-Alive");
          httpsUrlConnection.setRequestProperty("Cache-Control", "no-cache");
          // "*****" is the part boundary. Each part starts with "--*****\r\n", and the body ends
          // with "--*****--\r\n".
          httpsUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;BOUNDARY=*****");
          httpsUrlConnection.setDoOutput(true);

          StringBuilder dataStringBuilder = new StringBuilder();
          // Parameter values are placed raw, not URL-encoded, in their parts. The whole block is
          // converted to UTF-8 bytes just below.
          for (int i = 0; i < this.params.size(); i++) {
            dataStringBuilder.append("--").append("*****").append("\r\n");
            dataStringBuilder.append("Content-Disposition: form-data; name=\"").append(this.params.keyAt(i)).append("\";").append("\r\n");
            dataStringBuilder.append("\r\n");
            dataStringBuilder.append(this.params.valueAt(i));
            dataStringBuilder.append("\r\n");
          }
          byte postDataBytes[] = dataStringBuilder.toString().getBytes("UTF-8");
          // Picture and step parts are sized only as they are written, so a body with them is not
          // streamed with a fixed length.
          if(videoUri != null && pictures == null && steps == null) {
            // The length must equal the bytes written later: the parameter parts, the 79-byte
            // video header, the video, a 2-byte CRLF and the 11-byte closing boundary. A
            // 1,000,000-byte video with no parameters therefore gives 1,000,092. Older SDK levels
            // need the int overload.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              httpsUrlConnection.setFixedLengthStreamingMode(postDataBytes.length + ("--" + "*****" + "\r\n" + "Content-Disposition: form-data; name=\"" + "video" + "\"; filename=\"" + "video" + ".mp4" + "\"\r\n\r\n").getBytes("UTF-8").length + videoSize + "\r\n".getBytes("UTF-8").length + ("--" + "*****" + "--" + "\r\n").getBytes("UTF-8").length);
            }
            else {
              httpsUrlConnection.setFixedLengthStreamingMode((int)(postDataBytes.length + ("--" + "*****" + "\r\n" + "Content-Disposition: form-data; name=\"" + "video" + "\"; filename=\"" + "video" + ".mp4" + "\"\r\n\r\n").getBytes("UTF-8").length + videoSize + "\r\n".getBytes("UTF-8").length + ("--" + "*****" + "--" + "\r\n").getBytes("UTF-8").length));
            }
          }
          // Opens the connection before the body is streamed; the later connect() call then has no
          // effect for this request type.
          httpsUrlConnection.connect();

          // writeBytes writes only the low byte of each char, so it is used for ASCII headers.
          // Step descriptions are written through getBytes("UTF-8") instead.
          DataOutputStream dataOutputStream = new DataOutputStream(httpsUrlConnection.getOutputStream());
          dataOutputStream.write(postDataBytes);
          if(pictures != null) {
            dataOutputStream.writeBytes("--" + "*****" + "\r\n");
            dataOutputStream.writeBytes(
                    "Content-Disposition: form-data; name=\"num_pictures\";\r\n\r\n");
            // A "num_pictures" part tells the server how many "picture_0".."picture_n-1" parts
            // follow.
            dataOutputStream.writeBytes(Integer.toString(pictures.size()));
            dataOutputStream.writeBytes("\r\n");

            for (int i = 0; i < pictures.size(); i++) {
              dataOutputStream.writeBytes("--" + "*****" + "\r\n");
              dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "picture_" + i + "\"; filename=\"" + "picture_" + i + ".jpg" + "\"\r\n\r\n");
              Bitmap bmp = BitmapDecoder.decodeSampledUri(pictures.get(i), 1920);
              // A picture that cannot be decoded aborts the whole upload with the photo error
              // message. The finally block still disconnects the connection and clears the bitmap
              // pool.
              if (bmp == null) {
                success = false;
                errorMessage = AppApplication.getContext().getString(R.string.error_uploading_photo);
                errorCode = 0;
                return null;
              }
              ByteArrayOutputStream bao = new ByteArrayOutputStream();
              // Each picture is re-encoded as JPEG at quality 90. The bitmap then goes back to the
              // decoder's pool for reuse by the next decode; the finally block empties the pool.
              bmp.compress(Bitmap.CompressFormat.JPEG, 90, bao);
              dataOutputStream.write(bao.toByteArray());
              dataOutputStream.writeBytes("\r\n");
              BitmapDecoder.addToPool(bmp);
            }
          }

          // Each step i sends its description as part "step_i" and, when it has an image, a
          // "step_picture_i" part. That image is decoded from the Uri parsed from the image's full
          // URL.
          if(steps != null) {
            for (int i = 0; i < steps.size(); i++) {
              dataOutputStream.writeBytes("--" + "*****" + "\r\n");
              dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "step_" + i + "\";" + "\r\n\r\n");
              dataOutputStream.write(steps.get(i).getDescription().getBytes("UTF-8"));
              dataOutputStream.writeBytes("\r\n");

              if(steps.get(i).hasImage()) {
                dataOutputStream.writeBytes("--" + "*****" + "\r\n");
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + "step_picture_" + i + "\"; filename=\"" + "step_picture_" + i + ".jpg" + "\"\r\n\r\n");
                Bitmap bmp = BitmapDecoder.decodeSampledUri(Uri.parse(steps.get(i).getImage().getFullUrl()), 1920);
                if (bmp == null) {
                  success = false;
                  errorMessage = AppApplication.getContext().getString(R.string.error_uploading_photo);
                  errorCode = 0;
                  return null;
                }
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, bao);
                dataOutputStream.write(bao.toByteArray());
                dataOutputStream.writeBytes("\r\n");
                BitmapDecoder.addToPool(bmp);
              }
            }
          }
          if(videoUri != null) {
            dataOutputStream.writeBytes("--" + "*****" + "\r\n" + "Content-Disposition: form-data; name=\"" + "video" + "\"; filename=\"" + "video" + ".mp4" + "\"\r\n\r\n");
            InputStream inputStream = AppApplication.getContext().getContentResolver().openInputStream(videoUri);
            // A null stream from the content resolver fails the upload, sets the video error
            // message and records a tracking event.
            if(inputStream == null) {
              success = false;
              errorMessage = AppApplication.getContext().getString(R.string.error_uploading_video);
              errorCode = 0;
              AppApplication.trackEvent("Publish", "Error", "Opening video for upload");
              return null;
            }
            try {
            int bufferSize = 1024 * 1024;
            long totalRead = 0;
            // The read size is capped at 1 MiB and otherwise follows available(), using 1 MiB when
            // none are reported; the loop stops when read returns 0 or -1.
            int chunkSize = Math.min(inputStream.available(), bufferSize); //Return the minimum between needed size (bufferSize) and available bytes
            byte[] buffer = new byte[bufferSize];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, chunkSize > 0 ? chunkSize : bufferSize)) > 0) {
              dataOutputStream.write(buffer, 0, bytesRead);
              totalRead += bytesRead;
              if (progressListener != null) {
                // The percentage is bytes read so far over videoSize; for example, 3 MiB read of a
                // 12 MiB video reports 25.
                progressListener.onProgress((int) (((float) totalRead / videoSize) * 100));
              }
              chunkSize = Math.min(inputStream.available(), bufferSize); //Return the minimum between needed size (bufferSize) and available bytes
            }
            } finally {
              inputStream.close();
            }
            dataOutputStream.writeBytes("\r\n");
          }

          dataOutputStream.writeBytes("--" + "*****" + "--" + "\r\n");
          dataOutputStream.flush();
          dataOutputStream.close();
          break;
      }

      if (isCancelled()) {
        return null;
      }
      // For GET and POST this sends the request. A connection that is already open, as in
      // MULTIPART, ignores the call.
      httpsUrlConnection.connect();
      if (isCancelled()) {
        return null;
      }

      responseCode = httpsUrlConnection.getResponseCode();

      if (isCancelled()) {
        return null;
      }

      // A body is read only for these codes. A 204 or any other empty body leaves success false
      // and errorMessage empty.
      if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }

        reader.close();
        String responseString = sb.toString();
        if (!TextUtils.isEmpty(responseString)) {
          // nextValue reads the first JSON value; a string, number or boolean at the top level
          // counts as an error.
          Object obj = new JSONTokener(responseString).nextValue();
          if (obj instanceof JSONObject) {
            response = (JSONObject) obj;
            success = true;
          } else if (obj instanceof JSONArray) {
            response = new JSONObject();
            response.put("root", obj);
            success = true;
          } else {
            errorMessage = AppApplication.getContext().getString(R.string.error_generic);
          }

          if (success) {
            // A "status" of 0 fails the call with the server's "msg" or the generic message.
            // "blocked" is checked only when status is not 0.
            if (response.has("status") && !response.isNull("status") && response.getInt("status") == 0) {
              success = false;
              if(response.has("msg") && !response.isNull("msg")) {
                errorMessage = response.getString("msg");
              }
              else {
                errorMessage = AppApplication.getContext().getString(R.string.error_generic);
              }
            } else if (response.has("blocked") && !response.isNull("blocked")) {
              blocked = (response.getInt("blocked") != 0);
              if (blocked) {
                success = false;
                errorMessage = response.getString("msg");
              }
            }
            // Only the first 100 characters of the response are logged.
            CrashLogger.logMessage(Log.INFO, "Api response with code " + responseCode + " to " + endpoint + ": " + (response.toString().length() > 100 ? response.toString().substring(0, 100) : response.toString()));
          }
          else {
            CrashLogger.logMessage(Log.INFO, "Api response with code " + responseCode + " to " + endpoint + ": null");
          }
        }
      } else if (responseCode == 500) {
        errorMessage = AppApplication.getContext().getString(R.string.error_500);
        errorCode = 500;
        if(videoUri != null) {
          AppApplication.trackEvent("Publish", "Error", "500 uploading video");
        }
      } else if (responseCode == 400 || responseCode == 401 || responseCode == 403) {
        //401: Auth problem
        errorMessage = AppApplication.getContext().getString(R.string.error_generic);
        errorCode = 400;
      } else if (responseCode == 404) {
        errorMessage = AppApplication.getContext().getString(R.string.error_generic);
        errorCode = 404;
      } else {
        // Unlisted codes show the server-error message but report errorCode 0.
        errorMessage = AppApplication.getContext().getString(R.string.error_500);
        errorCode = 0;
      }
    }
    catch(UnknownHostException e) {
      errorMessage = AppApplication.getContext().getString(R.string.error_no_connection);
      errorCode = 0;
      CrashLogger.logMessage(Log.ERROR, "UnknownHostException");
    }
    catch(SocketTimeoutException e) {
      errorMessage = AppApplication.getContext().getString(R.string.error_no_connection);
      errorCode = 500;
      CrashLogger.logMessage(Log.ERROR, "SocketTimeoutException");
    }
    catch(NoRouteToHostException e) {
      errorMessage = AppApplication.getContext().getString(R.string.error_no_connection);
      errorCode = 0;
      CrashLogger.logMessage(Log.ERROR, "NoRouteToHostException");
    }
    catch(ConnectException e) {
      errorMessage = AppApplication.getContext().getString(R.string.error_no_connection);
      errorCode = 0;
      CrashLogger.logMessage(Log.ERROR, "ConnectException");
    }
    catch (InterruptedIOException e) {
      errorMessage = AppApplication.getContext().getString(R.string.error_generic);
      errorCode = 0;
      CrashLogger.logMessage(Log.ERROR, "InterruptedIOException");
    } catch (IOException e) {
      errorCode = 0;
      errorMessage = AppApplication.getContext().getString(R.string.error_generic);
      CrashLogger.logMessage(Log.ERROR, "IOException");
    } catch (OutOfMemoryError | JSONException e) {
      errorCode = 0;
      errorMessage = AppApplication.getContext().getString(R.string.error_generic);
      CrashLogger.logException(e);
    } finally {
      if (httpsUrlConnection != null) {
        httpsUrlConnection.disconnect();
      }
      BitmapDecoder.clearPool();
    }

    return null;
  }

  /**
   * Always returns a list, empty when the call failed or "medals" is absent. Each entry may be a
   * numeric string or an int ID and is looked up in the local database. IDs with no stored badge
   * are logged and skipped. A JSON error stops the loop but keeps the badges already collected.
   */
  protected ArrayList<Badge> getBadges() {
    final ArrayList<Badge> medals = new ArrayList<>();
    if (response != null && success && response.has("medals") && !response.isNull("medals")) {
      try {
        JSONArray medalsJson = response.getJSONArray("medals");
        for (int i = 0; i < medalsJson.length(); i++) {
          Object jsonMedal = medalsJson.get(i);
          int medalId = (jsonMedal instanceof String) ? Integer.parseInt((String) jsonMedal) : (int) jsonMedal;
          Badge medal = AppDatabase.getMedal(AppApplication.getContext(), medalId);
          if (medal == null) {
            CrashLogger.logException(new Throwable("ApiParser getMedals(), DbHelper.readMedal(...) == null"));
          } else {
            medals.add(medal);
          }
        }
      } catch (JSONException e) {
        CrashLogger.logMessage(Log.ERROR, "ApiParse: Error parsing medals");
        CrashLogger.logException(e);
      }
    }
    return medals;
  }

  /**
   * GET sends parameters in the URL, POST as a URL-encoded body, and MULTIPART as form-data
   * together with any pictures, steps and video.
   */
  public enum requestType {
    GET, POST, MULTIPART
  }

  /**
   * Receives upload progress as a whole-number percentage, called from the worker thread once per
   * chunk of video written.
   */
  public interface ProgressListener {
    void onProgress(int progress);
  }
}
