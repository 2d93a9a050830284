/*
 * Keeps the host app's settings and user data in one SpsGlobalVariables object that it shares with
 * its AdsMagnament. Each setter only writes to that object. The constructor passes the context and
 * that object to AdsMagnament, so the setters can run in any order before getReady. getReady
 * records the screen size, carrier and device id, fires onLibStart on both listeners, and only
 * then asks AdsMagnament for an ad. loadSps, showAdOnView, ejecutarFuncion and cleanAds pass their
 * calls straight to AdsMagnament.
 */
package com.dorrovio.sps;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.dorrovio.sps.Classes.AdsMagnament;
import com.dorrovio.sps.Util.SpsGlobalVariables;

/**
 * The library's front: the app sets its name, space and user data, calls getReady, waits for the
 * listener's onAdReadyToShow and then shows the ad with loadSps (or, from a layout, showAdOnView).
 */
public class SpsLib {

    private Context contexto;
    /**
     * One instance per SpsLib, passed to AdsMagnament in the constructor, so values set through
     * this class are the ones AdsMagnament reads.
     */
    private SpsGlobalVariables variableGlobal = new SpsGlobalVariables();
    private AdsMagnament adsMagnament = new AdsMagnament();

    public SpsLib(Context contexto) {
        this.contexto = contexto;
        adsMagnament.setContext(contexto);
        adsMagnament.setGlobalVariables(variableGlobal);
    }

    /**
     * Returns the shared object itself, not a snapshot, so a caller's changes land in the same
     * state AdsMagnament uses.
     */
    public SpsGlobalVariables getGlobalVariables() {
        return variableGlobal;
    }

    public void setAppName(String appName) {
        variableGlobal.setAppIdName(appName);
    }

    public void setAppSpace(String appSpace) {
        variableGlobal.setAppSpace(appSpace);
    }

    public void setUserName(String userName) {
        variableGlobal.setUserName(userName);
    }

    public void setUserSurnames(String userSurnames) {
        variableGlobal.setUserSurnames(userSurnames);
    }

    public void setUserEmail(String userEmail) {
        variableGlobal.setUserEmail(userEmail);
    }

    public void setPhoneNumber(String phoneNumber) {
        variableGlobal.setPhoneNumber(phoneNumber);
    }

    public void setAdType(int adType) {
        variableGlobal.setAdType(adType);
    }

    /**
     * RequestData.requestAd sends sentAdId as "anuncioEnviado" and the flag as
     * "anuncioEnviadoForzar", with true written as "si" and false as "no".
     */
    public void setSentAdId(int sentAdId, boolean similar) {
        variableGlobal.setAdIdSent(sentAdId);
        variableGlobal.setAdIdSentForce(similar);
    }

    public void fromLayout(boolean fromLayout) {
        variableGlobal.setFromLayout(fromLayout);
    }

    public void setCloseAppWhenClosePopUp(boolean close) {
        variableGlobal.setCloseAppWhenClosePopUp(close);
    }

    public void setSpsListener(SpsListener spsListener) {
        variableGlobal.setListener(spsListener);
    }

    /**
     * Reads the screen size and the device data that the ad's tokens use, then asks for an ad.
     */
    public void getReady() {
        // These are the display's full size in pixels from the context's resources, not the size
        // of any view.
        DisplayMetrics metrics = contexto.getResources().getDisplayMetrics();
        variableGlobal.setViewWidth(metrics.widthPixels);
        variableGlobal.setViewHeight(metrics.heightPixels);

        // getSystemService can return null on a device without telephony; the operator fields then
        // keep their previous values.
        TelephonyManager telephony = (TelephonyManager) contexto.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            variableGlobal.setOperatorName(telephony.getNetworkOperatorName());
            variableGlobal.setOperatorCode(telephony.getNetworkOperator());
        }
        // The ANDROID_ID goes into the private "spsSettings" preferences, the same file
        // RequestData writes its version check to. apply writes in the background and does not
        // report failures.
        contexto.getSharedPreferences("spsSettings", Context.MODE_PRIVATE).edit()
                .putString("androidId", Settings.Secure.getString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID))
                .apply();

        // Both listeners hear onLibStart before the request starts, so they can prepare before any
        // ad callback arrives.
        if (variableGlobal.getListener() != null) {
            variableGlobal.getListener().onLibStart();
        }
        if (variableGlobal.getInternalListener() != null) {
            variableGlobal.getInternalListener().onLibStart();
        }
        // The request comes last, after the size, operator and id above are in place.
        adsMagnament.getAds();
    }

    public void loadSps() {
        adsMagnament.loadSps();
    }

    public RelativeLayout showAdOnView() {
        return adsMagnament.showAdOnView();
    }

    public void ejecutarFuncion(String funcion, Context contexto) {
        adsMagnament.ejecutarFuncion(funcion, contexto);
    }

    public void cleanAds() {
        adsMagnament.cleanAds();
    }
}
