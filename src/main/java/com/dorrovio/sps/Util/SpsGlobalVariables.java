/*
 * Holds ad-related state in one object: user profile data, device and operator details, the ad
 * JSON with its identifiers and types, image and view sizes, two listeners, the popup dialog, and
 * handlers and views kept as public fields. Apart from two methods returning fixed type and
 * version strings, every method reads or writes a single field with no validation, copying or
 * synchronization. Code shares state by passing the same instance around, so a value written
 * anywhere is what every later getter returns.
 */
package com.dorrovio.sps.Util;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.VideoView;

import com.dorrovio.sps.SpsListener;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

public class SpsGlobalVariables {
    private String spsAppIdName = null;
    private String spsUserName = null;
    private String spsUserSurnames = null;
    private String spsUserEmail = null;
    private String spsPhoneNumber = null;
    /**
     * Stored by reference: the getter returns the same Calendar, so changing it changes the stored
     * birth date.
     */
    private Calendar spsUserBirthDate = null;
    private String spsAppSpace = null;

    /**
     * Both stay 0 until set; nothing here limits their range.
     */
    private int spsAdType = 0;
    private int spsAdSubType = 0;

    private int spsAdIdSent = 0;
    private boolean spsAdIdSentForce = false;

    private JSONObject jsonAnuncio = null; //guarda los datos del anuncio

    private String spsMacAddress = null; // Mac del mobil
    private String spsIpAddress = null; // Ip address del Mobil
    private String spsAdId = null; // Identificador del anuncio cargado

    private String spsAppId = null; // Aplicacion de la cual se trata

    private String spsOperatorName = null; // Nombre del operador de telefonia
    private String spsOperatorCode = null; // Codigo del operador de telefonia

    /**
     * These three start as empty strings rather than null, so reading them before a setter returns
     * an empty string.
     */
    private String spsSessionMd = "";

    private String spsChecksum = "";

    private String spsUniCheck = "";

    private String spsUrlToOpen = null;

    /**
     * Only the reference is kept; showing and dismissing the dialog is left to the code that sets
     * it.
     */
    private Dialog spsPopWindow = null;

    private int spsImageWidth = 0; // Ancho de la imagen
    private int spsImageHeight = 0; // Alto de la imagen
    private int spsViewWidth = 0; // Ancho de la vista del dispositivo
    private int spsViewHeight = 0; // Alto de la vista del dispositivo
    /**
     * Starts at 0, like the four size fields above, until a setter runs.
     */
    private int spsImageBorder = 0;

    // El listener que vamos a utilizar
    private SpsListener spsListener = null;
    /**
     * Independent of spsListener: each slot has its own accessors and both start null.
     */
    private SpsListener spsListenerInterno = null;

    /**
     * Defaults to true, while the other flags default to false.
     */
    private boolean spsCloseAppWhenClosePopUp = true;
    private boolean spsFromLayout = false;

    private boolean spsShowAdAfterLoad = false;

    private boolean brandingAbierto = false;

    /**
     * Public fields are assigned and read directly by other code and stay null or false until
     * then.
     */
    public Handler handlerMovimiento = null;
    public Runnable movimientoTask = null;

    public VideoView video = null; //el video que hay en el popUp

    public boolean handlerBotonCerradoActivo = false;
    public Handler handlerBotonCerrado = null;


    public Map<String, View> camposDeEdicion = null;
    public Handler handlerBranding = null;

    public SpsGlobalVariables() {
    }

    //Getters
    public String getAdId() {
        return spsAdId;
    }

    public int getAdIdSent() {
        return spsAdIdSent;
    }

    public boolean getAdIdSentForce() {
        return spsAdIdSentForce;
    }

    public int getAdSubType() {
        return spsAdSubType;
    }

    public int getAdType() {
        return spsAdType;
    }

    public String getAppId() {
        return spsAppId;
    }

    public String getAppIdName() {
        return spsAppIdName;
    }

    public String getAppSpace() {
        return spsAppSpace;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getBrandingOpened() {
        return brandingAbierto;
    }

    public String getChecksum() {
        return spsChecksum;
    }

    public Boolean getCloseAppWhenClosePopUp() {
        return spsCloseAppWhenClosePopUp;
    }

    public Boolean getFromLayout() {
        return spsFromLayout;
    }

    public int getImageBorder() {
        return spsImageBorder;
    }

    public int getImageHeight() {
        return spsImageHeight;
    }

    public int getImageWidth() {
        return spsImageWidth;
    }

    public SpsListener getInternalListener() {
        return spsListenerInterno;
    }

    public String getIpAddress() {
        return spsIpAddress;
    }

    /**
     * Returns the stored JSONObject itself; edits through it change the stored ad data.
     */
    public JSONObject getJsonAd() {
        return jsonAnuncio;
    }

    public SpsListener getListener() {
        return spsListener;
    }

    public String getMacAddress() {
        return spsMacAddress;
    }

    public String getOperatorCode() {
        return spsOperatorCode;
    }

    public String getOperatorName() {
        return spsOperatorName;
    }

    public String getPhoneNumber() {
        return spsPhoneNumber;
    }

    public Dialog getPopWindow() {
        return spsPopWindow;
    }

    public String getSessionMd() {
        return spsSessionMd;
    }

    public Boolean getShowAdAfterLoad() {
        return spsShowAdAfterLoad;
    }

    /**
     * Constant, with no matching field or setter.
     */
    public String getSpsType() {
        return "plus";
    }

    /**
     * Returned as text, so callers compare it as a string rather than a number.
     */
    public String getSpsVersion() {
        return "4.0401";
    }

    public String getUniCheck() {
        return spsUniCheck;
    }

    public String getUrlToOpen() {
        return spsUrlToOpen;
    }

    public Calendar getUserBirthDate() {
        return spsUserBirthDate;
    }

    public String getUserEmail() {
        return spsUserEmail;
    }

    public String getUserName() {
        return spsUserName;
    }

    public String getUserSurnames() {
        return spsUserSurnames;
    }

    public int getViewHeight() {
        return spsViewHeight;
    }

    public int getViewWidth() {
        return spsViewWidth;
    }

    //Setters
    public void setAdId(String pValor) {
        spsAdId = pValor;
    }

    public void setAdIdSent(int pValor) {
        spsAdIdSent = pValor;
    }

    public void setAdIdSentForce(boolean pValor) {
        spsAdIdSentForce = pValor;
    }

    public void setAdSubType(int pValor) {
        spsAdSubType = pValor;
    }

    public void setAdType(int pValor) {
        spsAdType = pValor;
    }

    public void setAppId(String pValor) {
        spsAppId = pValor;
    }

    public void setAppIdName(String pValor) {
        spsAppIdName = pValor;
    }

    public void setAppSpace(String pValor) {
        spsAppSpace = pValor;
    }

    /**
     * Takes a Boolean but stores a primitive, so passing null throws NullPointerException;
     * setCloseAppWhenClosePopUp, setFromLayout and setShowAdAfterLoad behave the same.
     */
    public void setBrandingOpened(Boolean pValor) {
        brandingAbierto = pValor;
    }

    public void setChecksum(String pValor) {
        spsChecksum = pValor;
    }

    public void setCloseAppWhenClosePopUp(Boolean pValor) {
        spsCloseAppWhenClosePopUp = pValor;
    }

    public void setFromLayout(Boolean pValor) {
        spsFromLayout = pValor;
    }

    public void setImageBorder(int pValor) {
        spsImageBorder = pValor;
    }

    public void setImageHeight(int pValor) {
        spsImageHeight = pValor;
    }

    public void setImageWidth(int pValor) {
        spsImageWidth = pValor;
    }

    public void setInternalListener(SpsListener pValor) {
        spsListenerInterno = pValor;
    }

    public void setIpAddress(String pValor) {
        spsIpAddress = pValor;
    }

    /**
     * Stores the object as given, without copying or checking it.
     */
    public void setJsonAd(JSONObject pValor) {
        jsonAnuncio = pValor;
    }

    public void setListener(SpsListener pValor) {
        spsListener = pValor;
    }

    public void setMacAddress(String pValor) {
        spsMacAddress = pValor;
    }

    public void setOperatorCode(String pValor) {
        spsOperatorCode = pValor;
    }

    public void setOperatorName(String pValor) {
        spsOperatorName = pValor;
    }

    public void setPhoneNumber(String pValor) {
        spsPhoneNumber = pValor;
    }

    /**
     * Replacing the reference does not dismiss a dialog already stored.
     */
    public void setPopWindow(Dialog pValor) {
        spsPopWindow = pValor;
    }

    /**
     * Null is accepted and replaces the empty-string default.
     */
    public void setSessionMd(String pValor) {
        spsSessionMd = pValor;
    }

    public void setShowAdAfterLoad(Boolean pValor) {
        spsShowAdAfterLoad = pValor;
    }

    public void setUniCheck(String pValor) {
        spsUniCheck = pValor;
    }

    public void setUrlToOpen(String pValor) {
        spsUrlToOpen = pValor;
    }

    /**
     * Keeps the caller's Calendar instance; later edits by the caller show through
     * getUserBirthDate.
     */
    public void setUserBirthDate(Calendar pValor) {
        spsUserBirthDate = pValor;
    }

    public void setUserEmail(String pValor) {
        spsUserEmail = pValor;
    }

    public void setUserName(String pValor) {
        spsUserName = pValor;
    }

    public void setUserSurnames(String pValor) {
        spsUserSurnames = pValor;
    }

    /**
     * Any int is accepted, including negatives; no other size is recomputed.
     */
    public void setViewHeight(int pValor) {
        spsViewHeight = pValor;
    }

    public void setViewWidth(int pValor) {
        spsViewWidth = pValor;
    }

}
