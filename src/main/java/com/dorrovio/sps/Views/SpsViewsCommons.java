/*
 * Shared helpers for showing one ad and running its lifecycle. They size the popup window or
 * banner view from the current ad's JSON, build the corner branding badge, build the registration
 * form fields and fill a WebView with HTML or a URL. They also report shows, user actions and
 * closes. Every instance method reads and writes the same SpsGlobalVariables object, which holds
 * the ad JSON, the listeners, the popup window, the pending handlers, the computed image sizes and
 * the map of form controls, so setGlobalVariables has to run before any of them. Per-device
 * bookkeeping goes to the private "spsSettings" SharedPreferences, while the static sizing methods
 * take the shared object as a parameter instead.
 */
package com.dorrovio.sps.Views;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrovio.sps.Util.Functions;
import com.dorrovio.sps.Util.RequestData;
import com.dorrovio.sps.Util.SelectValue;
import com.dorrovio.sps.Util.SpsGlobalVariables;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no ad state of its own beyond the three fields below. Everything specific to the ad being
 * shown is read through variableGlobal, so two instances given the same SpsGlobalVariables see and
 * change the same ad, listeners and timers.
 */
public class SpsViewsCommons {

    /**
     * Context used by brandingInfo for its size conversions and by AdaptadorSelectValues to build
     * its option views. Nothing in this class assigns it, so it must already hold a context before
     * those methods run.
     */
    protected Context contexto;

    /**
     * The most recent send started by envioComprobacionesCorrectas, kept so closeLib can cancel
     * it. It stays null until the first send and is replaced by each new one.
     */
    protected RequestData recogidaDatosSendData;

    /**
     * Shared state for the ad being shown, assigned by setGlobalVariables. Every instance method
     * dereferences it without a null check.
     */
    protected SpsGlobalVariables variableGlobal;

    /**
     * Adjusts the popup window's layout params from the ad JSON's "ad_tipoid" and "anc_subtipo"
     * and returns the same object it was given. Type "1" with subtype 5 or 6 fills the screen and
     * is centered. Type "2" is centered and sized to the image plus a border on each side. Type
     * "3" is a banner placed according to its subtype and sized from its declared dimensions. Any
     * JSON, decoding or number error is printed, and the params come back with whatever fields
     * were set before the failure.
     */
    public static WindowManager.LayoutParams crearMedidas(Context context, WindowManager.LayoutParams lp, SpsGlobalVariables variablesGlobales) {
        try {
            JSONObject jsonResp = variablesGlobales.getJsonAd();

            // && short-circuits, so "anc_subtipo" is only read once the type is "1". An ad of
            // another type that lacks that key does not throw here.
            if(jsonResp.getString("ad_tipoid").equals("1") && jsonResp.getString("anc_subtipo").equals("6")){
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;
            }

            if(jsonResp.getString("ad_tipoid").equals("1") && jsonResp.getString("anc_subtipo").equals("5")){
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;
            }

            if(jsonResp.getString("ad_tipoid").equals("2")) {
                lp.gravity = Gravity.CENTER;
                // "si" means an image exists, so the image size already computed into the shared
                // object by getImageSize is used, plus the border on both sides. For example, a
                // 300 px image with a 4 px border gives a width of 300 + 4*2 = 308. Otherwise the
                // declared dimensions, stored as URL-encoded strings, are decoded, parsed and
                // converted before the same border is added.
                if (jsonResp.getString("existeImagen").equals("si")) {
                    lp.width = variablesGlobales.getImageWidth() + variablesGlobales.getImageBorder() * 2;
                    lp.height = variablesGlobales.getImageHeight() + variablesGlobales.getImageBorder() * 2;
                } else {
                    lp.width = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanoimg_x"), "UTF-8")), context) + variablesGlobales.getImageBorder() * 2;
                    lp.height = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanoimg_y"), "UTF-8")), context) + variablesGlobales.getImageBorder() * 2;
                }
            }

            // Subtypes "1" and "3" center the banner, "2" pins it to the top and "4" to the
            // bottom. Any other subtype keeps whatever gravity lp already had.
            if(jsonResp.getString("ad_tipoid").equals("3")) {
                if(jsonResp.getString("anc_subtipo").equals("1")) {
                    lp.gravity = Gravity.CENTER;
                }

                if(jsonResp.getString("anc_subtipo").equals("3")) {
                    lp.gravity = Gravity.CENTER;
                }

                if(jsonResp.getString("anc_subtipo").equals("2")) {
                    lp.gravity = Gravity.TOP;
                    // With TOP gravity, y is an offset down from the top edge, so setting it to
                    // the status bar height places the banner just below the status bar.
                    int statusBarHeight = Functions.getStatusBarHeight(context);

                    lp.x = 0;
                    lp.y = statusBarHeight;
                }

                if(jsonResp.getString("anc_subtipo").equals("4")) {
                    lp.gravity = Gravity.BOTTOM;
                }

                // Size cascade for banners. When the banner declares its own size
                // ("existeTamanoBanner"), "anc_tamanobanfull" = "si" stretches the width across
                // the screen and keeps only the declared height; otherwise both declared
                // dimensions are used. With an image but no banner size, the declared dimensions
                // get the image border on each side. Without an image, only the full-width flag
                // decides.
                if(jsonResp.getString("existeImagen").equals("si")) {
                    if (jsonResp.getString("existeTamanoBanner").equals("si")) {
                        if (jsonResp.getString("anc_tamanobanfull").equals("si")) {
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_y"), "UTF-8")), context);
                        } else {
                            lp.width = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_x"), "UTF-8")), context);
                            lp.height = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_y"), "UTF-8")), context);
                        }
                    } else {
                        lp.width = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_x"), "UTF-8")), context) + variablesGlobales.getImageBorder() * 2;
                        lp.height = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_y"), "UTF-8")), context) + variablesGlobales.getImageBorder() * 2;
                    }
                } else if (jsonResp.getString("anc_tamanobanfull").equals("si")) {
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_y"), "UTF-8")), context);
                } else {
                    lp.width = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_x"), "UTF-8")), context);
                    lp.height = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_y"), "UTF-8")), context);
                }
            }
        } catch (Exception ex) {
            // parseInt on a non-numeric dimension and getString on a missing key both end here.
            // The assignments already made stay in lp.
            ex.printStackTrace();
        }

        return lp;
    }

    /**
     * Applies the same type "3" banner-size cascade as crearMedidas to a view's layout params,
     * without gravity or position. For any other ad type, lp is returned unchanged.
     */
    public static ViewGroup.LayoutParams createViewSize(Context context, ViewGroup.LayoutParams lp, SpsGlobalVariables variablesGlobales) {
        try {
            JSONObject jsonResp = variablesGlobales.getJsonAd();

            if(jsonResp.getString("ad_tipoid").equals("3")) {
                if (jsonResp.getString("existeImagen").equals("si")) {
                    if (jsonResp.getString("existeTamanoBanner").equals("si")) {
                        if (jsonResp.getString("anc_tamanobanfull").equals("si")) {
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            lp.height = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_y"), "UTF-8")), context);
                        } else {
                            lp.width = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_x"), "UTF-8")), context);
                            lp.height = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_y"), "UTF-8")), context);
                        }
                    } else {
                        lp.width = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_x"), "UTF-8")), context) + variablesGlobales.getImageBorder() * 2;
                        lp.height = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_y"), "UTF-8")), context) + variablesGlobales.getImageBorder() * 2;
                    }
                } else if (jsonResp.getString("anc_tamanobanfull").equals("si")) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_y"), "UTF-8")), context);
                } else {
                    lp.width = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_x"), "UTF-8")), context);
                    lp.height = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonResp.getString("anc_tamanobanner_y"), "UTF-8")), context);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return lp;
    }

    /**
     * Returns html with each SPS placeholder token replaced by user, device, ad or session data,
     * or removed when there is no value, so no token is left in the text. Profile values (name,
     * email, phone, surnames) prefer what the host set on the shared object and fall back to
     * Functions lookups. Postal data, coordinates and stored device ids come from "spsSettings".
     * Strings are immutable, so each step reassigns newHtml.
     */
    protected static String reemplazoVariables(String html, Context context, SpsGlobalVariables variablesGlobales) {

        // MODE_PRIVATE is reached through the instance but is the static Context constant.
        SharedPreferences mobySettings = context.getSharedPreferences("spsSettings", context.MODE_PRIVATE);
        String fechaNaci = "";
        String newHtml = html;
        try {
            // Source order for the name: the shared object first, then Functions.getNombre, then
            // an empty string. The email, phone and surname blocks below follow the same three
            // steps.
            if (variablesGlobales.getUserName()!= null) {
                newHtml = newHtml.replace("SPSNOMBRE", variablesGlobales.getUserName());
            } else {
                String nombre = Functions.getNombre(context);
                if (nombre != null) {
                    newHtml = newHtml.replace("SPSNOMBRE", nombre);
                } else {
                    newHtml = newHtml.replaceAll("SPSNOMBRE", "");
                }
            }

            if (variablesGlobales.getUserEmail() != null) {
                newHtml = newHtml.replace("SPSEMAIL", variablesGlobales.getUserEmail());
            } else {
                String email = Functions.getEmail(context);
                if (email != null) {
                    newHtml = newHtml.replace("SPSEMAIL", email);
                } else {
                    newHtml = newHtml.replaceAll("SPSEMAIL", "");
                }
            }

            if (variablesGlobales.getPhoneNumber() != null) {
                newHtml = newHtml.replace("SPSTELEFONO", variablesGlobales.getPhoneNumber());
            } else {
                String telefono = Functions.getTelefono(context);
                if (telefono != null) {
                    newHtml = newHtml.replace("SPSTELEFONO", telefono);
                } else {
                    newHtml = newHtml.replaceAll("SPSTELEFONO", "");
                }
            }

            if (variablesGlobales.getUserSurnames() != null) {
                newHtml = newHtml.replace("SPSAPELLIDOS", variablesGlobales.getUserSurnames());
            } else {
                String apellidos = Functions.getApellidos(context);
                if (apellidos != null) {
                    newHtml = newHtml.replace("SPSAPELLIDOS", apellidos);
                } else {
                    newHtml = newHtml.replaceAll("SPSAPELLIDOS", "");
                }
            }

            // Formats the date as year-month-day with no zero padding. Calendar months start at 0,
            // hence the +1; for example, YEAR 1990, MONTH 2, DATE 5 gives "1990-3-5".
            if (variablesGlobales.getUserBirthDate() != null) {
                fechaNaci = String.format("%d-%d-%d", variablesGlobales.getUserBirthDate().get(Calendar.YEAR), variablesGlobales.getUserBirthDate().get(Calendar.MONTH) + 1, variablesGlobales.getUserBirthDate().get(Calendar.DATE));
                newHtml = newHtml.replaceAll("SPSFECHNAC", fechaNaci);
            } else {
                newHtml = newHtml.replaceAll("SPSFECHNAC", "");
            }

                // Stored values default to "" when their key is absent, so the token simply
                // disappears.
                newHtml = newHtml.replace("SPSCP", mobySettings.getString("dorrovio_zip", ""));

            newHtml = newHtml.replace("SPSDIRECCIONPOSTAL", mobySettings.getString("dorrovio_street", ""));

            newHtml = newHtml.replace("SPSPROVINCIA", mobySettings.getString("dorrovio_state", ""));

            if (variablesGlobales.getMacAddress() != null) {
                newHtml = newHtml.replaceAll("SPSMAC", variablesGlobales.getMacAddress());
            } else {
                newHtml = newHtml.replaceAll("SPSMAC", "");
            }

            // These three device ids are read from preferences only. Keys that were never written
            // produce empty strings.
            newHtml = newHtml.replaceAll("SPSANDROIDAID", mobySettings.getString("adInfoDeviceId", ""));

            newHtml = newHtml.replaceAll("SPSANDROIDID", mobySettings.getString("androidId", ""));

            newHtml = newHtml.replaceAll("SPSANDROIDDEVIDEID", mobySettings.getString("androidDevideId", ""));

            if (variablesGlobales.getIpAddress() != null) {
                newHtml = newHtml.replaceAll("SPSIPADDRESS", variablesGlobales.getIpAddress());
            } else {
                newHtml = newHtml.replaceAll("SPSIPADDRESS", "");
            }

            if (variablesGlobales.getAdId() != null) {
                newHtml = newHtml.replaceAll("SPSADID", variablesGlobales.getAdId());
            } else {
                newHtml = newHtml.replaceAll("SPSADID", "");
            }

            if (variablesGlobales.getAppId() != null) {
                newHtml = newHtml.replaceAll("SPSAPPID", variablesGlobales.getAppId());
            } else {
                newHtml = newHtml.replaceAll("SPSAPPID", "");
            }

                // Coordinates are URL-encoded before insertion, unlike the other values, so they
                // can sit inside a query string. UTF-8 is a charset every Java platform must
                // support.
                newHtml = newHtml.replaceAll("SPSLATITUD", URLEncoder.encode(mobySettings.getString("dorrovio_latitude", ""), "UTF-8"));


                newHtml = newHtml.replaceAll("SPSLONGITUD", URLEncoder.encode(mobySettings.getString("dorrovio_longitude", ""), "UTF-8"));


            if (variablesGlobales.getSessionMd() != null) {
                newHtml = newHtml.replaceAll("SPSSESSIONMD", variablesGlobales.getSessionMd());
            } else {
                newHtml = newHtml.replaceAll("SPSSESSIONMD", "");
            }

            if(variablesGlobales.getOperatorName() != null){
                newHtml = newHtml.replaceAll("SPSCARRIER", variablesGlobales.getOperatorName());
            }else{
                newHtml = newHtml.replaceAll("SPSCARRIER", "");
            }

            if(variablesGlobales.getOperatorCode() != null){
                newHtml = newHtml.replaceAll("SPSCODECARRIER", variablesGlobales.getOperatorCode());
            }else{
                newHtml = newHtml.replaceAll("SPSCODECARRIER", "");
            }

            newHtml = newHtml.replaceAll("SPSADTRACKING", mobySettings.getString("adInfoDeviceOutEnabled", ""));
            // Expands into a ready-made query fragment with the values concatenated directly. A
            // null IP, ad id or app id therefore appears as the text "null" here rather than as an
            // empty value. With no stored advertising id, the result looks like
            // "data=1&ip=<ip>&idAndroid=&idad=42&idapp=7".
            newHtml = newHtml.replaceAll("SPSLANDINGVER", "data=1&ip=" + variablesGlobales.getIpAddress() + "&idAndroid=" + mobySettings.getString("adInfoDeviceId", "") + "&idad=" + variablesGlobales.getAdId() + "&idapp=" + variablesGlobales.getAppId());

            newHtml = newHtml.replaceAll("SPSDEVICETYPE", "Android");

            newHtml = newHtml.replaceAll("SPSBUNDLEID", context.getPackageName());

            // This token has no Android value here and is always removed.
            newHtml = newHtml.replaceAll("SPSIDFA", "");

            // Whole seconds since the epoch; integer division drops the milliseconds.
            Long tsLong = System.currentTimeMillis() / 1000;
            newHtml = newHtml.replaceAll("SPSTIMESTAMP", tsLong.toString());

        } catch (UnsupportedEncodingException ex) {
            // Only URLEncoder.encode can throw here. If it does, substitutions made so far are
            // kept and the later tokens remain in the text.
            ex.printStackTrace();
        }
        return newHtml;
    }

    /**
     * Opens a date picker preset to today and writes the chosen date into the field as
     * day/month/year. Picker months start at 0, so day 5 of month index 2 becomes "5/3/<year>".
     * createFields uses it for "selectFecha" fields.
     */
    private void showDateDialog(Context context, final EditText campoEdicion) {

        Calendar newCalendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                campoEdicion.setText(dayOfMonth + "/" + (monthOfYear+1) + "/" + year);
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        datePickerDialog.show();
    }

    /**
     * Runs when the ad becomes visible. It first calls onPresentScreenAd and onActionShow on the
     * public listener and then on the internal one, and afterwards records the show in
     * "spsSettings". Per ad id it keeps a show count, the last-shown time in seconds and a shown
     * flag, plus one history entry. An error such as a missing "ad_id" is printed and skips the
     * remaining writes, but the listeners have already been notified by then.
     */
    protected void adIsShown(Context context){
        JSONObject jsonResp = variableGlobal.getJsonAd();
        try {
            if (variableGlobal.getListener() != null) {
                variableGlobal.getListener().onPresentScreenAd();
                variableGlobal.getListener().onActionShow();
            }
            if (variableGlobal.getInternalListener() != null) {
                variableGlobal.getInternalListener().onPresentScreenAd();
                variableGlobal.getInternalListener().onActionShow();
            }

            SharedPreferences mobySettings = context.getSharedPreferences("spsSettings", context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = mobySettings.edit();

            // Read-modify-write of the counter, starting from 0 when the key is absent. The third
            // show of an ad stores 3.
            preferencesEditor.putInt("anunciosContador-" + jsonResp.getString("ad_id"), mobySettings.getInt("anunciosContador-" + jsonResp.getString("ad_id"), 0) + 1);

            preferencesEditor.putString("anunciosFechaVisualizado-" + jsonResp.getString("ad_id"), System.currentTimeMillis() / 1000 + "");

            preferencesEditor.putString("anuncioMostrado" + jsonResp.getString("ad_id"), "si");

            // History value in the form "seconds-adId-typeId-subtype-appSpace", with "0" for a
            // missing subtype or app space. Ad 42 of type 3, subtype 2, with no app space gives
            // "<seconds>-42-3-2-0".
            String historialAnResum = (System.currentTimeMillis() / 1000) + "-" + jsonResp.getString("ad_id") + "-" + jsonResp.getString("ad_tipoid");

            if(jsonResp.has("anc_subtipo")) {
                historialAnResum += "-" + jsonResp.getString("anc_subtipo");
            }else{
                historialAnResum += "-0";
            }

            if(variableGlobal.getAppSpace() != null) {
                historialAnResum += "-" + variableGlobal.getAppSpace();
            }else{
                historialAnResum += "-0";
            }

            // The key has one-second resolution, so two shows in the same second write to one
            // entry. This is a separate clock read, so it can differ by a second from the time
            // inside the value.
            preferencesEditor.putString("anuncioHistorial-" + (System.currentTimeMillis() / 1000), historialAnResum);

            // apply writes asynchronously and is available from GINGERBREAD; older platforms fall
            // back to the synchronous commit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                preferencesEditor.apply();
            } else {
                preferencesEditor.commit();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds the corner branding badge: a dark translucent box in the corner chosen by
     * "brandingCorner" ("1" top-left, "2" top-right, "3" bottom-right, "4" bottom-left, as the
     * alignment rules below set), holding a circled logo text. Tapping toggles it. The first tap
     * expands it to show "brandigFrase" and schedules a collapse after 3 s; a tap while expanded
     * opens "brandigUrl". The open state lives in the shared object and is cleared by
     * closeBranding. JSON and decoding errors during construction propagate to the caller.
     */
    protected RelativeLayout brandingInfo(final Context contextoFuncion) throws UnsupportedEncodingException, JSONException {
        final JSONObject jsonAnuncio = variableGlobal.getJsonAd();
        RelativeLayout miBranding = new RelativeLayout(contextoFuncion);
        int brandingRadioBorde = Functions.convertirDipEnPixels(8, contexto);
        RelativeLayout.LayoutParams layBranding;
        // RoundRectShape takes 8 radii, as x/y pairs for top-left, top-right, bottom-right and
        // bottom-left. All zeros gives square corners, which is what an unknown "brandingCorner"
        // value keeps.
        float[] corners = {0, 0, 0, 0, 0, 0, 0, 0};

        RoundRectShape rectShape = new RoundRectShape(corners, null, null);

        // In the full-screen interstitial (type 1, subtype 6), two diagonal corners are rounded:
        // "1" and "3" round top-left and bottom-right, and "2" and "4" round top-right and
        // bottom-left.
        if (jsonAnuncio.getString("ad_tipoid").equals("1") && jsonAnuncio.getString("anc_subtipo").equals("6")) {

            if (jsonAnuncio.getString("brandingCorner").equals("1")) {
                float[] cornersLoc = {brandingRadioBorde, brandingRadioBorde, 0, 0, brandingRadioBorde, brandingRadioBorde, 0, 0};
                rectShape = new RoundRectShape(cornersLoc, null, null);
            }
            if (jsonAnuncio.getString("brandingCorner").equals("2")) {
                float[] cornersLoc = {0, 0, brandingRadioBorde, brandingRadioBorde, 0, 0, brandingRadioBorde, brandingRadioBorde};
                rectShape = new RoundRectShape(cornersLoc, null, null);
            }
            if (jsonAnuncio.getString("brandingCorner").equals("3")) {
                float[] cornersLoc = {brandingRadioBorde, brandingRadioBorde, 0, 0, brandingRadioBorde, brandingRadioBorde, 0, 0};
                rectShape = new RoundRectShape(cornersLoc, null, null);
            }
            if (jsonAnuncio.getString("brandingCorner").equals("4")) {
                float[] cornersLoc = {0, 0, brandingRadioBorde, brandingRadioBorde, 0, 0, brandingRadioBorde, brandingRadioBorde};
                rectShape = new RoundRectShape(cornersLoc, null, null);
            }
        }else{

            // Other formats round only the badge corner that faces into the ad. A badge at the
            // top-left ("1") rounds its bottom-right, which is radii indices 4 and 5.
            if (jsonAnuncio.getString("brandingCorner").equals("1")) {
                float[] cornersLoc = {0, 0, 0, 0, brandingRadioBorde, brandingRadioBorde, 0, 0};
                rectShape = new RoundRectShape(cornersLoc, null, null);
            }
            if (jsonAnuncio.getString("brandingCorner").equals("2")) {
                float[] cornersLoc = {0, 0, 0, 0, 0, 0, brandingRadioBorde, brandingRadioBorde};
                rectShape = new RoundRectShape(cornersLoc, null, null);
            }
            if (jsonAnuncio.getString("brandingCorner").equals("3")) {
                float[] cornersLoc = {brandingRadioBorde, brandingRadioBorde, 0, 0, 0, 0, 0, 0};
                rectShape = new RoundRectShape(cornersLoc, null, null);
            }
            if (jsonAnuncio.getString("brandingCorner").equals("4")) {
                float[] cornersLoc = {0, 0, brandingRadioBorde, brandingRadioBorde, 0, 0, 0, 0};
                rectShape = new RoundRectShape(cornersLoc, null, null);
            }
        }

        ShapeDrawable shapeBranding = new ShapeDrawable(rectShape);
        // ARGB 0x88000000 is black with alpha 0x88 (136 of 255), about 53% opaque.
        shapeBranding.getPaint().setColor(0x88000000);

        // setBackground exists from API 16 (JELLY_BEAN); older platforms use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            miBranding.setBackground(shapeBranding);
        }else {
            miBranding.setBackgroundDrawable(shapeBranding);
        }

        layBranding = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layBranding.setMargins(0, 0, 0, 0);

        int otroRadioBorde = 0;

        // && binds tighter than ||, so there are three alternatives: the full-screen interstitial,
        // or type "2" or "3" with "existeBordeImagen" = "si". In those cases the badge is inset by
        // 2 units so it sits inside the image border.
        if (jsonAnuncio.getString("ad_tipoid").equals("1") && jsonAnuncio.getString("anc_subtipo").equals("6") || jsonAnuncio.getString("ad_tipoid").equals("2") && jsonAnuncio.getString("existeBordeImagen").equals("si") || jsonAnuncio.getString("ad_tipoid").equals("3") && jsonAnuncio.getString("existeBordeImagen").equals("si")) {
            otroRadioBorde = Functions.convertirDipEnPixels(2, contexto);
        }

        // Each corner aligns the badge to two parent edges and insets it only on those two sides.
        if (jsonAnuncio.getString("brandingCorner").equals("1")) {
            layBranding.setMargins(otroRadioBorde, otroRadioBorde, 0, 0);
            layBranding.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layBranding.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        if (jsonAnuncio.getString("brandingCorner").equals("2")) {
            layBranding.setMargins(0, otroRadioBorde, otroRadioBorde, 0);
            layBranding.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layBranding.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        if (jsonAnuncio.getString("brandingCorner").equals("3")) {
            layBranding.setMargins(0, 0, otroRadioBorde, otroRadioBorde);
            layBranding.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layBranding.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        if (jsonAnuncio.getString("brandingCorner").equals("4")) {
            layBranding.setMargins(otroRadioBorde, 0, 0, otroRadioBorde);
            layBranding.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layBranding.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        miBranding.setLayoutParams(layBranding);

        // The horizontal padding is 5 units on the side toward the nearer screen edge (left for
        // corners "1" and "4", right for "2" and "3"), and 2 units everywhere else.
        if (jsonAnuncio.getString("brandingCorner").equals("1") || jsonAnuncio.getString("brandingCorner").equals("4")) {
            miBranding.setPadding(Functions.convertirDipEnPixels(5, contexto), Functions.convertirDipEnPixels(2, contexto), Functions.convertirDipEnPixels(2, contexto), Functions.convertirDipEnPixels(2, contexto));
        }
        if (jsonAnuncio.getString("brandingCorner").equals("2") || jsonAnuncio.getString("brandingCorner").equals("3")) {
            miBranding.setPadding(Functions.convertirDipEnPixels(2, contexto), Functions.convertirDipEnPixels(2, contexto), Functions.convertirDipEnPixels(5, contexto), Functions.convertirDipEnPixels(2, contexto));
        }

        final RelativeLayout bordeBranding = new RelativeLayout(contextoFuncion);

        final TextView textoBranding = new TextView(contextoFuncion);

        // The badge starts collapsed. closeBranding sizes the circle around the logo text and
        // clears the open flag.
        closeBranding(contextoFuncion, bordeBranding, textoBranding, URLDecoder.decode(jsonAnuncio.getString("brandigLogo"), "UTF-8"));

        bordeBranding.addView(textoBranding);

        miBranding.addView(bordeBranding);

        miBranding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tap while expanded: clear the flag, then hand the decoded "brandigUrl" to any
                // app that handles ACTION_VIEW for that URI.
                if (variableGlobal.getBrandingOpened()) {
                    variableGlobal.setBrandingOpened(false);

                    Intent browserIntent = null;
                    try {
                        browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(jsonAnuncio.getString("brandigUrl"), "UTF-8")));
                    } catch (UnsupportedEncodingException | JSONException e) {
                        e.printStackTrace();
                    }
                    contextoFuncion.startActivity(browserIntent);
                } else {
                    // Tap while collapsed: mark the badge open and shift the inner layout 3 units
                    // toward the same outer side that got the wider padding. Corners "1" and "4"
                    // use a negative left margin, and "2" and "3" a negative right margin.
                    variableGlobal.setBrandingOpened(true);

                    RelativeLayout.LayoutParams lBordeBranding = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    try {
                        if (jsonAnuncio.getString("brandingCorner").equals("1") || jsonAnuncio.getString("brandingCorner").equals("4")) {
                            lBordeBranding.setMargins(-Functions.convertirDipEnPixels(3, contextoFuncion), 0, Functions.convertirDipEnPixels(3, contextoFuncion), 0);
                        }
                        if (jsonAnuncio.getString("brandingCorner").equals("2") || jsonAnuncio.getString("brandingCorner").equals("3")) {
                            lBordeBranding.setMargins(Functions.convertirDipEnPixels(3, contextoFuncion), 0, -Functions.convertirDipEnPixels(3, contextoFuncion), 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    bordeBranding.setLayoutParams(lBordeBranding);

                    RelativeLayout.LayoutParams lTxtBranding = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lTxtBranding.addRule(RelativeLayout.CENTER_IN_PARENT);
                    textoBranding.setLayoutParams(lTxtBranding);
                    // The expanded phrase uses 8sp against 6sp for the collapsed logo, and five
                    // spaces on each side widen the badge around it.
                    textoBranding.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                    textoBranding.setTypeface(null, Typeface.BOLD_ITALIC);
                    textoBranding.setSingleLine(true);
                    try {
                        textoBranding.setText("     " + URLDecoder.decode(jsonAnuncio.getString("brandigFrase"), "UTF-8") + "     ");
                    } catch (UnsupportedEncodingException | JSONException e) {
                        e.printStackTrace();
                    }

                    // Removes the circle outline while the phrase is shown; closeBranding puts it
                    // back.
                    if (Build.VERSION.SDK_INT >= 16) {
                        bordeBranding.setBackground(null);
                    } else {
                        bordeBranding.setBackgroundDrawable(null);
                    }

                    // The handler is stored in the shared object so closeAd can cancel the pending
                    // collapse. new Handler() binds to the looper of the thread handling the
                    // click. After 3000 ms, the badge returns to the circled logo.
                    variableGlobal.handlerBranding = new Handler();
                    variableGlobal.handlerBranding.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                closeBranding(contextoFuncion, bordeBranding, textoBranding, URLDecoder.decode(jsonAnuncio.getString("brandigLogo"), "UTF-8"));
                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 3000);
                }
            }
        });

        return miBranding;
    }

    /**
     * Stops the slide timer by removing movimientoTask and any other queued callbacks, then
     * dropping the handler. Because of the null check, later calls do nothing until a new handler
     * is assigned.
     */
    protected void cancelTimerDeslizante(){
        if (variableGlobal.handlerMovimiento != null) {
            variableGlobal.handlerMovimiento.removeCallbacks(variableGlobal.movimientoTask);
            variableGlobal.handlerMovimiento.removeCallbacksAndMessages(null);
            variableGlobal.handlerMovimiento = null;
        }
    }

    /**
     * Dismisses the popup if there is one and cancels the pending branding collapse and the slide
     * timer, so none of them runs after the ad has closed. Only then is onAdClose called, on the
     * public listener first and then the internal one. A repeated call finds both handlers null
     * and only dismisses and notifies again.
     */
    public void closeAd(){
        if(variableGlobal.getPopWindow() != null) {
            variableGlobal.getPopWindow().dismiss();
        }

        if (variableGlobal.handlerBranding != null) {
            variableGlobal.handlerBranding.removeCallbacksAndMessages(null);
            variableGlobal.handlerBranding = null;
        }

        cancelTimerDeslizante();

        if (variableGlobal.getListener() != null) {
            variableGlobal.getListener().onAdClose();
        }
        if (variableGlobal.getInternalListener() != null) {
            variableGlobal.getInternalListener().onAdClose();
        }
    }

    /**
     * Puts the badge into its collapsed state. It clears the open flag, draws a transparent oval
     * with a 1-unit white stroke behind the inner layout, shows the logo text in white at 6sp and
     * sizes the inner layout to a square so the oval is drawn as a circle.
     */
    protected void closeBranding(Context context, RelativeLayout bordeBranding, TextView textoBranding, String textoBrandigLogo) {
        variableGlobal.setBrandingOpened(false);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.TRANSPARENT); // Changes this drawable to use a single color instead of a gradient
        gd.setShape(GradientDrawable.OVAL);
        gd.setStroke(Functions.convertirDipEnPixels(1, context), Color.parseColor("#FFFFFF"));

        if (Build.VERSION.SDK_INT >= 16) {
            bordeBranding.setBackground(gd);
        } else {
            // The pre-API-16 path also pads the inner layout by 2 units on every side.
            bordeBranding.setBackgroundDrawable(gd);
            bordeBranding.setPadding(Functions.convertirDipEnPixels(2, context), Functions.convertirDipEnPixels(2, context), Functions.convertirDipEnPixels(2, context), Functions.convertirDipEnPixels(2, context));
        }

        RelativeLayout.LayoutParams lTxtBranding = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lTxtBranding.addRule(RelativeLayout.CENTER_IN_PARENT);

        textoBranding.setLayoutParams(lTxtBranding);
        textoBranding.setTextColor(Color.WHITE);
        textoBranding.setText(textoBrandigLogo);

        textoBranding.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
        textoBranding.setTypeface(null, Typeface.BOLD_ITALIC);
        textoBranding.setSingleLine(true);
        textoBranding.setGravity(Gravity.CENTER);

        // A measure spec of 0 means UNSPECIFIED with size 0, so the text reports its natural
        // width. getHeight is 0 before the view is laid out, which gives the same mode for the
        // height.
        textoBranding.measure(0, textoBranding.getHeight());

        // Takes the larger measured side and adds 4 units to both dimensions. Measured text of
        // 20x14 px becomes a 24x24 square once the 4 units convert to 4 px.
        int widthBorder = textoBranding.getMeasuredWidth();

        if (textoBranding.getMeasuredWidth() < textoBranding.getMeasuredHeight()) {
            widthBorder = textoBranding.getMeasuredHeight();
        }

        RelativeLayout.LayoutParams lBordeBranding = new RelativeLayout.LayoutParams(widthBorder + Functions.convertirDipEnPixels(4, context), widthBorder + Functions.convertirDipEnPixels(4, context));

        bordeBranding.setLayoutParams(lBordeBranding);
    }

    /**
     * Ends the library session. It cancels the pending send if there is one and broadcasts
     * "spsCloseLib" with the session id as "extra1" through LocalBroadcastManager, which delivers
     * only inside this app's process. It then calls onLibClose on both listeners.
     */
    protected void closeLib(Context context){
        if(recogidaDatosSendData != null) {
                recogidaDatosSendData.cancel();
        }

        Intent intent = new Intent("spsCloseLib");
        intent.putExtra("extra1", variableGlobal.getSessionMd());

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(intent);

        if (variableGlobal.getListener() != null) {
            variableGlobal.getListener().onLibClose();
        }
        if (variableGlobal.getInternalListener() != null) {
            variableGlobal.getInternalListener().onLibClose();
        }
    }

    /**
     * Fills a WebView in one of three modes. With esUrl = "si", the URL in campoWeb is loaded
     * after placeholder replacement. With webEsHtml = "si", campoWeb is loaded as full HTML.
     * Otherwise campoWeb is plain text wrapped in a minimal page. Placeholders are replaced in
     * every mode through reemplazoVariables. Only the URL and HTML modes install the custom
     * clients, enable scripts and add the page bridge.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void crearTextoHtml(WebView webtxt, String colorTexto, String campoWeb, String webEsHtml, String esUrl, final Context contextoFuncion) {
        WebSettings settings = webtxt.getSettings();

        // Sets the encoding before any content is loaded; the non-URL branch sets the same value
        // again.
        settings.setDefaultTextEncodingName("utf-8");

        if (esUrl.equals("si") || webEsHtml.equals("si")) {
            webtxt.setWebChromeClient(new SpsChromeWebClient());

            SpsWebClient spsNewWebClient = new SpsWebClient(contextoFuncion);
            spsNewWebClient.setGlobalVariables(variableGlobal);
            // Both sendData callbacks forward page data as the local broadcast "spsSendData", with
            // the payload in "extra1" and the session id in "extra2". URL opens are passed to the
            // public listener and then the internal one.
            spsNewWebClient.setSPSWebClientListener(new SpsWebClient.SPSWebClientListener() {
                @Override
                public void pageLoaded(String url) {
                }

                @Override
                public void sendData(String extra1) {
                    Intent intent = new Intent("spsSendData");
                    intent.putExtra("extra1", extra1);
                    intent.putExtra("extra2", variableGlobal.getSessionMd());

                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(contextoFuncion);
                    broadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onActionUrlOpen(String url) {
                    if (variableGlobal.getListener() != null) {
                        variableGlobal.getListener().onActionUrlOpen(url);
                    }
                    if (variableGlobal.getInternalListener() != null) {
                        variableGlobal.getInternalListener().onActionUrlOpen(url);
                    }
                }
            });

            webtxt.setWebViewClient(spsNewWebClient);

            SpsHtmlReplace newHtmlReplace = new SpsHtmlReplace();
            newHtmlReplace.setGlobalVariables(variableGlobal);
            newHtmlReplace.setSPSHtmlReplaceListener(new SpsHtmlReplace.SPSHtmlReplaceListener() {

                @Override
                public void sendData(String extra1) {
                    Intent intent = new Intent("spsSendData");
                    intent.putExtra("extra1", extra1);
                    intent.putExtra("extra2", variableGlobal.getSessionMd());

                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(contextoFuncion);
                    broadcastManager.sendBroadcast(intent);
                }
            });

            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(true);

            // Page scripts reach newHtmlReplace under the global name "SPSHtmlReplace". Its
            // sendData callback ends in the same broadcast as the web client's.
            webtxt.addJavascriptInterface(newHtmlReplace, "SPSHtmlReplace");

            // setDisplayZoomControls exists from HONEYCOMB. Pinch zoom stays enabled while the
            // on-screen zoom buttons are hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                settings.setDisplayZoomControls(false);
            }

            try {
                // Wide viewport only for interstitial type "1". A missing "ad_tipoid" is printed
                // and just skips this setting.
                if(variableGlobal.getJsonAd().getString("ad_tipoid").equals("1")) {
                    settings.setUseWideViewPort(true);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            settings.setLoadWithOverviewMode(true);
            // LOAD_NO_CACHE ignores the cache, so each show fetches the page again.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            webtxt.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }

        // In URL mode, the placeholders are replaced inside the URL itself before it is loaded.
        if (esUrl.equals("si")) {
            webtxt.loadUrl(reemplazoVariables(campoWeb, contextoFuncion, variableGlobal));
        } else {
            String base_src = "";
            if (webEsHtml.equals("si")) {
                base_src = reemplazoVariables(campoWeb, contextoFuncion, variableGlobal);
            } else {
                // The text is wrapped in a minimal UTF-8 page at 15px with no margins, colored by
                // colorTexto as hex digits without '#' (for example "333333" becomes #333333).
                // Placeholders are replaced after wrapping, so tokens in the body text work too.
                base_src = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><style type=\"text/css\">body {font-size: 15px; margin: 0px; padding: 0px; color: #" + colorTexto + ";}</style></head><body>" + campoWeb + "</body></html>";
                base_src = reemplazoVariables(base_src, contextoFuncion, variableGlobal);
                // A transparent background lets the ad's own background show through the text. The
                // layer is switched to software rendering from HONEYCOMB on.
                webtxt.setBackgroundColor(Color.TRANSPARENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    webtxt.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
            settings.setDefaultTextEncodingName("utf-8");
            // loadDataWithBaseURL gives the data a base URL against which relative links and
            // resources resolve. The history URL is null.
            webtxt.loadDataWithBaseURL("http://www.adnetwork.example", base_src, "text/html", "utf-8", null);
        }
    }

    /**
     * Builds the registration form as one row per entry of the ad JSON's "campos" array, stacked
     * vertically. Each row has a label 130 units wide on the left and a control on the right. It
     * resets camposDeEdicion and registers each control under its decoded "field_nombre_var", so a
     * repeated name keeps only the last control. Hidden fields are still built and registered. A
     * "field_tipo" other than txt, selectFecha, checkbox or select gets a label only and no map
     * entry. JSON and decoding errors propagate.
     */
    protected LinearLayout createFields(final Context contextoFuncion) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonAnuncio = variableGlobal.getJsonAd();

        LinearLayout camposRegistro = new LinearLayout(contextoFuncion);

        camposRegistro.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        camposRegistro.setOrientation(LinearLayout.VERTICAL);

        variableGlobal.camposDeEdicion = new HashMap<>();

        RelativeLayout.LayoutParams lTxtNombreCampo, lMom, lc;

        final JSONArray jsonArray = jsonAnuncio.getJSONArray("campos");
        for (int i = 0; i < jsonArray.length(); i++) {
            RelativeLayout layAtributoCampo = new RelativeLayout(contextoFuncion);
            JSONObject campoActual = jsonArray.getJSONObject(i);
            TextView txtNombreCampo = new TextView(contextoFuncion);
            int altoNombreCampo = RelativeLayout.LayoutParams.MATCH_PARENT;
            // A visible row is 35 units tall with a 10-unit gap above it.
            lMom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Functions.convertirDipEnPixels(35, contextoFuncion));
            lMom.setMargins(0, Functions.convertirDipEnPixels(10, contextoFuncion), 0, 0);
            // A hidden row ("field_visible" = "no") wraps its content with no gap, and its label
            // ends GONE, so it takes no space. Setting INVISIBLE first has no lasting effect.
            if (campoActual.getString("field_visible").equals("no")) {
                lMom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lMom.setMargins(0, 0, 0, 0);
                altoNombreCampo = 0;
                txtNombreCampo.setVisibility(View.INVISIBLE);
                txtNombreCampo.setVisibility(View.GONE);
            }
            layAtributoCampo.setLayoutParams(lMom);

            lTxtNombreCampo = new RelativeLayout.LayoutParams(Functions.convertirDipEnPixels(130, contextoFuncion), altoNombreCampo);
            lTxtNombreCampo.setMargins(Functions.convertirDipEnPixels(10, contextoFuncion), Functions.convertirDipEnPixels(3, contextoFuncion), 0, Functions.convertirDipEnPixels(3, contextoFuncion));

            txtNombreCampo.setLayoutParams(lTxtNombreCampo);
            txtNombreCampo.setText(URLDecoder.decode(campoActual.getString("field_texto"), "UTF-8"));
            // "anc_colortxtanuncio" holds hex digits without '#'. Color.parseColor throws
            // IllegalArgumentException for a malformed value, and nothing here catches it.
            txtNombreCampo.setTextColor(Color.parseColor("#" + URLDecoder.decode(jsonAnuncio.getString("anc_colortxtanuncio"), "UTF-8")));
            txtNombreCampo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            txtNombreCampo.setGravity(Gravity.CENTER_VERTICAL);
            txtNombreCampo.clearFocus();
            layAtributoCampo.addView(txtNombreCampo);

            String keyCampoActual = URLDecoder.decode(campoActual.getString("field_nombre_var"), "UTF-8");

            // One rounded white box with a black 1-unit outline is built per row and used by that
            // row's text box or spinner.
            final GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(Color.WHITE);
            gd.setCornerRadius(Functions.convertirDipEnPixels(6, contextoFuncion));
            gd.setStroke(Functions.convertirDipEnPixels(1, contextoFuncion), 0xFF000000);

            int camposPadding1 = Functions.convertirDipEnPixels(7, contextoFuncion);
            int camposPadding2 = Functions.convertirDipEnPixels(5, contextoFuncion);
            int camposPadding3 = Functions.convertirDipEnPixels(7, contextoFuncion);
            int camposPadding4 = Functions.convertirDipEnPixels(5, contextoFuncion);

            // "txt" and "selectFecha" both use an EditText. "field_predef" then picks the prefill
            // and keyboard type: "1" name, "2" email, "3" phone, "6" surnames and "8" password for
            // txt, and "7" birth date for selectFecha.
            if (campoActual.getString("field_tipo").equals("txt") || campoActual.getString("field_tipo").equals("selectFecha")) {
                final EditText cajaTxt = new EditText(contextoFuncion);
                lc = new RelativeLayout.LayoutParams(Functions.convertirDipEnPixels(150, contextoFuncion), RelativeLayout.LayoutParams.MATCH_PARENT);
                if (campoActual.getString("field_visible").equals("no")) {
                    lc = new RelativeLayout.LayoutParams(Functions.convertirDipEnPixels(150, contextoFuncion), 0);
                    cajaTxt.setVisibility(View.INVISIBLE);
                    cajaTxt.setVisibility(View.GONE);
                }
                lc.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lc.setMargins(0, Functions.convertirDipEnPixels(3, contextoFuncion), Functions.convertirDipEnPixels(10, contextoFuncion), Functions.convertirDipEnPixels(3, contextoFuncion));

                cajaTxt.setLayoutParams(lc);
                cajaTxt.setGravity(Gravity.CENTER_VERTICAL);
                cajaTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                cajaTxt.setTextColor(Color.BLACK);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    cajaTxt.setBackground(gd);
                } else {
                    cajaTxt.setBackgroundDrawable(gd);
                }
                cajaTxt.setPadding(camposPadding1, camposPadding2, camposPadding3, camposPadding4);

                cajaTxt.setInputType(InputType.TYPE_CLASS_TEXT);

                // The name prefill uses the shared object first and then Functions.getNombre. The
                // field stays empty when both are null.
                if (campoActual.getString("field_tipo").equals("txt") && campoActual.getString("field_predef").equals("1")) {
                    if (variableGlobal.getUserName() != null) {
                        cajaTxt.setText(variableGlobal.getUserName());
                    } else {
                        String nombre = Functions.getNombre(contextoFuncion);
                        if (nombre != null) {
                            cajaTxt.setText(nombre);
                        }
                    }
                }

                // "2" switches to the email keyboard, and "3" to the phone keyboard, where an
                // empty phone string from Functions is ignored.
                if (campoActual.getString("field_tipo").equals("txt") && campoActual.getString("field_predef").equals("2")) {
                    cajaTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    if (variableGlobal.getUserEmail() != null) {
                        cajaTxt.setText(variableGlobal.getUserEmail());
                    } else {
                        String email = Functions.getEmail(contextoFuncion);
                        if (email != null) {
                            cajaTxt.setText(email);
                        }
                    }
                }

                if (campoActual.getString("field_tipo").equals("txt") && campoActual.getString("field_predef").equals("3")) {
                    cajaTxt.setInputType(InputType.TYPE_CLASS_PHONE);
                    if (variableGlobal.getPhoneNumber() != null) {
                        cajaTxt.setText(variableGlobal.getPhoneNumber());
                    } else {
                        String telefono = Functions.getTelefono(contextoFuncion);
                        if (telefono != null && !telefono.equals("")) {
                            cajaTxt.setText(telefono);
                        }
                    }
                }

                // The surnames prefill comes only from the shared object, with no Functions
                // fallback.
                if (campoActual.getString("field_tipo").equals("txt") && campoActual.getString("field_predef").equals("6")){
                    if (variableGlobal.getUserSurnames() != null) {
                        cajaTxt.setText(variableGlobal.getUserSurnames());
                    }
                }

                // "8" masks the input as a password and has no prefill.
                if (campoActual.getString("field_tipo").equals("txt") && campoActual.getString("field_predef").equals("8")){
                    cajaTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                if (campoActual.getString("field_tipo").equals("selectFecha")) {
                    // TYPE_NULL keeps the soft keyboard from opening. Both listeners are set
                    // because a tap on an unfocused EditText first gives it focus; the focus
                    // listener handles that tap and the click listener handles later ones.
                    cajaTxt.setInputType(InputType.TYPE_NULL);

                    cajaTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDateDialog(contextoFuncion, cajaTxt);
                        }
                    });
                    cajaTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            if (b){
                                showDateDialog(contextoFuncion, cajaTxt);
                            }
                        }
                    });

                    // The birth date is filled in as day/month/year, the same format the picker
                    // writes.
                    if (campoActual.getString("field_predef").equals("7")){
                        if (variableGlobal.getUserBirthDate() != null) {
                            cajaTxt.setText(variableGlobal.getUserBirthDate().get(Calendar.DAY_OF_MONTH) + "/" + (variableGlobal.getUserBirthDate().get(Calendar.MONTH) + 1) + "/" + variableGlobal.getUserBirthDate().get(Calendar.YEAR));
                        }

                    }
                }

                layAtributoCampo.addView(cajaTxt);

                variableGlobal.camposDeEdicion.put(keyCampoActual, cajaTxt);
            }

            if (campoActual.getString("field_tipo").equals("checkbox")) {
                final CheckBox michkTxt = new CheckBox(contextoFuncion);
                // The platform check-box drawable is looked up by name. getIdentifier returns 0
                // when the platform has no such resource.
                michkTxt.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android"));

                lc = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                if (campoActual.getString("field_visible").equals("no")) {
                    lc = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 0);
                    michkTxt.setVisibility(View.INVISIBLE);
                    michkTxt.setVisibility(View.GONE);
                }

                // The initial state comes from "field_checked" = "si"; any other value leaves the
                // box unchecked.
                if (campoActual.getString("field_checked").equals("si")) {
                    michkTxt.setChecked(true);
                } else {
                    michkTxt.setChecked(false);
                }

                lc.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lc.setMargins(0, Functions.convertirDipEnPixels(3, contextoFuncion), Functions.convertirDipEnPixels(10, contextoFuncion), Functions.convertirDipEnPixels(3, contextoFuncion));

                michkTxt.setLayoutParams(lc);
                michkTxt.setGravity(Gravity.CENTER_VERTICAL);

                layAtributoCampo.addView(michkTxt);

                variableGlobal.camposDeEdicion.put(keyCampoActual, michkTxt);
            }

            if (campoActual.getString("field_tipo").equals("select")) {
                final Spinner miSpinner = new Spinner(contextoFuncion);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    miSpinner.setBackground(gd);
                } else {
                    miSpinner.setBackgroundDrawable(gd);
                }
                miSpinner.setPadding(camposPadding1, camposPadding2, camposPadding3, camposPadding4);

                lc = new RelativeLayout.LayoutParams(Functions.convertirDipEnPixels(150, contextoFuncion), RelativeLayout.LayoutParams.MATCH_PARENT);
                if (campoActual.getString("field_visible").equals("no")) {
                    lc = new RelativeLayout.LayoutParams(Functions.convertirDipEnPixels(150, contextoFuncion), 0);
                    miSpinner.setVisibility(View.INVISIBLE);
                    miSpinner.setVisibility(View.GONE);
                }

                lc.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lc.setMargins(0, Functions.convertirDipEnPixels(3, contextoFuncion), Functions.convertirDipEnPixels(10, contextoFuncion), Functions.convertirDipEnPixels(3, contextoFuncion));

                miSpinner.setLayoutParams(lc);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    miSpinner.setGravity(Gravity.CENTER_VERTICAL);
                }

                // Position 0 is a blank option with value "". The adapter hides it in the
                // drop-down, so the spinner shows nothing until the user picks an option or a
                // default applies.
                ArrayList<SelectValue> arrayVisualValue = new ArrayList<SelectValue>();
                arrayVisualValue.add(new SelectValue("", ""));

                JSONArray jsaArrayValuesSelect = campoActual.getJSONArray("field_valoresmostrar");

                for (int j = 0; j < jsaArrayValuesSelect.length(); j++) {
                    JSONObject jsoEstaValorMostrarOpcion = jsaArrayValuesSelect.getJSONObject(j);

                    // The display text and the submitted value come from "avisualizar" and
                    // "valor", each URL-decoded.
                    arrayVisualValue.add(new SelectValue(URLDecoder.decode(jsoEstaValorMostrarOpcion.getString("avisualizar"), "UTF-8"), URLDecoder.decode(jsoEstaValorMostrarOpcion.getString("valor"), "UTF-8")));
                }

                AdaptadorSelectValues adaptadorNuevo = new AdaptadorSelectValues(contexto, arrayVisualValue);
                miSpinner.setAdapter(adaptadorNuevo);
                // "no" means no default. Any other value selects the option whose value matches,
                // and the last match wins. Because the blank option holds position 0, the second
                // JSON option sits at index 2.
                if (!campoActual.getString("field_valordefecto").equals("no")) {
                    for (int j = 0; j < arrayVisualValue.size(); j++) {
                        if (arrayVisualValue.get(j).getValue().equals(campoActual.getString("field_valordefecto"))) {
                            miSpinner.setSelection(j);
                        }
                    }
                }
                layAtributoCampo.addView(miSpinner);

                variableGlobal.camposDeEdicion.put(keyCampoActual, miSpinner);
            }
            camposRegistro.addView(layAtributoCampo);
        }
        return camposRegistro;
    }

    /**
     * Sends one user action at most once per action type per session. It marks
     * "accion<tipo>-<session>" in "spsSettings" before sending, so later calls with the same
     * tipoEnvio do nothing even if the first send failed. It adds the ad id, app id, acceptance
     * flag, action name and session id to the caller's map, which is changed in place, and sends
     * it through a new RequestData. On success it closes the library unless the action is
     * "visualizado"; errors go to both listeners.
     */
    protected void envioComprobacionesCorrectas(String tipoEnvio, HashMap<String, String> datosSend, final Context contextoFuncion) {
        SharedPreferences mobySettings = contextoFuncion.getSharedPreferences("spsSettings", contextoFuncion.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = mobySettings.edit();
        // For example, tipoEnvio "visualizado" with session "abc" uses the key
        // "accionvisualizado-abc".
        if(mobySettings.getString("accion" + tipoEnvio + "-" + variableGlobal.getSessionMd(), "no").equals("no")) {
            preferencesEditor.putString("accion" + tipoEnvio + "-" + variableGlobal.getSessionMd(), "si");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                preferencesEditor.apply();
            } else {
                preferencesEditor.commit();
            }

            try {
                datosSend.put("anunid", variableGlobal.getJsonAd().getString("ad_id"));
                datosSend.put("appid", variableGlobal.getJsonAd().getString("id_appid"));

                // These three action names count as not accepted ("N"). Any other action counts as
                // accepted ("S") and also stores "anuncioAceptado<adId>" = "si".
                if (tipoEnvio.equals("botonDeclinar") || tipoEnvio.equals("botonCerrado") || tipoEnvio.equals("visualizado")) {
                    datosSend.put("aceptado", "N");
                } else {
                    datosSend.put("aceptado", "S");

                    preferencesEditor.putString("anuncioAceptado" + variableGlobal.getJsonAd().getString("ad_id"), "si");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        preferencesEditor.apply();
                    } else {
                        preferencesEditor.commit();
                    }
                }

                datosSend.put("accion", tipoEnvio);
                datosSend.put("sesid", variableGlobal.getSessionMd());

            } catch (Exception ex) {
                // A JSON error is printed, and the send still goes ahead with whatever entries
                // were added before it.
                ex.printStackTrace();
            }

            // The request is stored in the field so closeLib can cancel it while it is pending.
            recogidaDatosSendData = new RequestData();
            recogidaDatosSendData.setContext(contextoFuncion);
            recogidaDatosSendData.setGlobalVariables(variableGlobal);
            recogidaDatosSendData.setRequestDataListener(new RequestData.RequestDataListener() {
                @Override
                public void dataHaveBeenSent() {
                    // "visualizado" only records the view and leaves the library open; every other
                    // action ends it.
                    if (!tipoEnvio.equals("visualizado")) {
                        closeLib(contextoFuncion);
                    }
                }

                @Override
                public void onError(String extra1) {
                    if (variableGlobal.getListener() != null) {
                        variableGlobal.getListener().onError(extra1);
                    }
                    if (variableGlobal.getInternalListener() != null) {
                        variableGlobal.getInternalListener().onError(extra1);
                    }
                }
            });
            recogidaDatosSendData.sendData(datosSend);
        }
    }

    /**
     * Computes the displayed image size into the shared object from the declared
     * "anc_tamanoimg_x/y", bounded by the view size stored there and leaving room for the border.
     * Without a declared size ("existeTamanoImagen" not "si"), the image fills the view minus the
     * borders and skips the scaling step. Otherwise, for types other than "3", a declared size
     * larger than the box is shrunk uniformly. crearMedidas reads the result. Errors are printed
     * and leave whatever was already set.
     */
    protected void getImageSize(Context context){
        boolean microCampanaActiva = false;
        JSONObject jsonAnuncio = variableGlobal.getJsonAd();
        try {
            if (jsonAnuncio.getString("existeTamanoImagen").equals("si")) {

                // With a view width of 720 and a border of 4, a declared 800 gives 808 > 720, so
                // the width becomes 712. A declared 300 becomes 292, because the border is
                // subtracted in both branches.
                if (Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonAnuncio.getString("anc_tamanoimg_x"), "UTF-8")), context) + variableGlobal.getImageBorder()*2 > variableGlobal.getViewWidth()) {
                    variableGlobal.setImageWidth(variableGlobal.getViewWidth() -  variableGlobal.getImageBorder()*2);
                } else {
                    variableGlobal.setImageWidth(Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonAnuncio.getString("anc_tamanoimg_x"), "UTF-8")), context) -  variableGlobal.getImageBorder()*2);
                }

                if (Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonAnuncio.getString("anc_tamanoimg_y"), "UTF-8")), context) + variableGlobal.getImageBorder()*2 > variableGlobal.getViewHeight()) {
                    variableGlobal.setImageHeight(variableGlobal.getViewHeight() -  variableGlobal.getImageBorder()*2);
                } else {
                    variableGlobal.setImageHeight(Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonAnuncio.getString("anc_tamanoimg_y"), "UTF-8")), context) -  variableGlobal.getImageBorder()*2);
                }

                // When the width equals the view width, the height is capped at that width.
                if (variableGlobal.getImageWidth() == variableGlobal.getViewWidth() && variableGlobal.getImageHeight() > variableGlobal.getViewWidth()) {
                     variableGlobal.setImageHeight(variableGlobal.getViewWidth());
                }
            } else {
                 variableGlobal.setImageWidth(variableGlobal.getViewWidth() -  variableGlobal.getImageBorder()*2);
                 variableGlobal.setImageHeight(variableGlobal.getViewHeight() -  variableGlobal.getImageBorder()*2);
                microCampanaActiva = true;
            }

            // Banners (type "3") and images without a declared size keep the clamped values
            // unchanged.
            if (microCampanaActiva == false && !jsonAnuncio.getString("ad_tipoid").equals("3")) {
                float imgWidthOriginal = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonAnuncio.getString("anc_tamanoimg_x"), "UTF-8")), context);
                float imgHeightOriginal = Functions.convertirDipEnPixels(Integer.parseInt(URLDecoder.decode(jsonAnuncio.getString("anc_tamanoimg_y"), "UTF-8")), context);

                float widthVisible = variableGlobal.getImageWidth();
                float heightVisible = variableGlobal.getImageHeight();

                // Scales by the smaller of the two ratios so both sides fit while keeping the
                // aspect ratio. For a declared 800x600 in a 712x592 box, the ratios are 0.89 and
                // about 0.987, so 0.89 applies and the result is 712x534.
                if (imgWidthOriginal > widthVisible || imgHeightOriginal > heightVisible) {
                    float multiImg = 1.0f;
                    if ((widthVisible / imgWidthOriginal) < (heightVisible / imgHeightOriginal)) {
                        multiImg = widthVisible / imgWidthOriginal;
                    } else {
                        multiImg = heightVisible / imgHeightOriginal;
                    }

                     variableGlobal.setImageWidth(Math.round(imgWidthOriginal * multiImg));
                     variableGlobal.setImageHeight(Math.round(imgHeightOriginal * multiImg));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must be called before any instance method, since all of them read this object.
     */
    public void setGlobalVariables(SpsGlobalVariables variableGlobal){
        this.variableGlobal = variableGlobal;
    }

    /**
     * Spinner adapter that shows the display string of each SelectValue. It builds a new view on
     * every call, ignoring convertView, and uses the outer contexto rather than the adapter's
     * context. It keeps its own reference to the list given to the superclass, so positions match
     * ArrayAdapter's.
     */
    private class AdaptadorSelectValues extends ArrayAdapter<SelectValue> {
        private ArrayList<SelectValue> arrayVisualValue;

        public AdaptadorSelectValues(Context context, ArrayList<SelectValue> arrayVisualValue) {
            super(context, 0, arrayVisualValue);
            this.arrayVisualValue = arrayVisualValue;
        }

        /**
         * modoVista 0 builds a drop-down row padded by 10 raw pixels on each side; any other value
         * builds the closed-spinner view with no padding. The root uses AbsListView layout params
         * because drop-down rows are placed inside a list.
         */
        public View getCustomView(int position, int modoVista) {
            RelativeLayout layOpcion = new RelativeLayout(contexto);
            layOpcion.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layOpcion.setBackgroundColor(Color.WHITE);

            TextView txtopcion = new TextView(contexto);
            txtopcion.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                txtopcion.setTextIsSelectable(false);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                txtopcion.setGravity(Gravity.START);
            } else {
                txtopcion.setGravity(Gravity.LEFT);
            }

            layOpcion.addView(txtopcion);

            final SelectValue miSelectValue = arrayVisualValue.get(position);
            txtopcion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txtopcion.setText(miSelectValue.getVisualString());
            txtopcion.setTextColor(Color.BLACK);
            if(modoVista == 0){
                txtopcion.setPadding(10, 10, 10, 10);
            }
            return layOpcion;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // The empty first entry is hidden in the drop-down list
            if(position == 0){
                // The returned layout has no children, so nothing is drawn for the blank option.
                return new RelativeLayout(contexto);
            }else {
                return getCustomView(position, 0);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner shows the current selection, which is the blank option at
            // position 0 until something else is chosen.
            return getCustomView(position, 1);
        }
    }
}
