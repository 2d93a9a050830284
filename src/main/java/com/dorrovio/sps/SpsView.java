/*
 * Hosts a library-supplied ad inside a RelativeLayout. In the layout editor it only draws a
 * placeholder. At runtime, init creates an SpsLib, copies the XML attributes into it and registers
 * an internal listener on the library's shared global variables. Loading starts when spsLoadSps is
 * true or when loadSps is called. When the library reports an ad is ready, the view takes the ad's
 * layout, resizes itself and adds it. On detach it closes the ad and the library and unregisters
 * its receiver.
 */
package com.dorrovio.sps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrovio.sps.Util.Functions;
import com.dorrovio.sps.Util.SpsGlobalVariables;
import com.dorrovio.sps.Views.SpsViewsCommons;

public class SpsView extends RelativeLayout {

    /**
     * Ad layout returned by showAdOnView; it is null until the first ready callback and again
     * after cleanAds.
     */
    private RelativeLayout relativoMostrar = null;
    private SpsLib spsLib;
    private SpsGlobalVariables variableGlobal;
    /**
     * Gates cargarSps; it is set from the spsLoadSps attribute or by loadSps.
     */
    private boolean ejecutar = false;

    public SpsView(Context context) {
        super(context);

        // In the editor, SpsLib is never created and spsLib stays null, so later code that uses it
        // must check isInEditMode first.
        if (!isInEditMode()) {
            init(context,null);
        } else {
            previewView(context);
        }
    }

    public SpsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context,attrs);
        } else {
            previewView(context);
        }
    }

    public SpsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            init(context,attrs);
        } else {
            previewView(context);
        }
    }


    private void init(Context context, AttributeSet attrs){

        spsLib = new SpsLib(context);
        variableGlobal = spsLib.getGlobalVariables();

        if(attrs!=null){
            for(int i=0;i<attrs.getAttributeCount();i++){
                // getAttributeResourceValue returns 0 for a literal value, so each text attribute
                // is read from resources when nonzero and taken raw otherwise. For example,
                // spsAppName="@string/app_name" gives a nonzero id, while "Demo" gives 0 and is
                // passed as written.
                int idTexto = attrs.getAttributeResourceValue(i, 0);

                if(attrs.getAttributeName(i).equals("spsAppName")){
                    if(idTexto!=0)
                        spsLib.setAppName(context.getResources().getString(idTexto));
                    else
                        spsLib.setAppName(attrs.getAttributeValue(i));
                }
                if(attrs.getAttributeName(i).equals("spsAppSpace")){
                    if (idTexto!=0)
                        spsLib.setAppSpace(context.getResources().getString(idTexto));
                    else
                        spsLib.setAppSpace(attrs.getAttributeValue(i));
                }
                if(attrs.getAttributeName(i).equals("spsUserName")){
                    if (idTexto!=0){
                        spsLib.setUserName(context.getResources().getString(idTexto));
                    }else
                        spsLib.setUserName(attrs.getAttributeValue(i));
                }
                if(attrs.getAttributeName(i).equals("spsUserSurnames")){
                    if(idTexto!=0){
                        spsLib.setUserSurnames(context.getResources().getString(idTexto));
                    }else
                        spsLib.setUserSurnames(attrs.getAttributeValue(i));
                }
                if(attrs.getAttributeName(i).equals("spsUserEmail")){
                    if(idTexto!=0){
                        spsLib.setUserEmail(context.getResources().getString(idTexto));
                    }else
                        spsLib.setUserEmail(attrs.getAttributeValue(i));
                }
                if(attrs.getAttributeName(i).equals("spsPhoneNumber")){
                    if(idTexto!=0){
                        spsLib.setPhoneNumber(context.getResources().getString(idTexto));
                    }else
                        spsLib.setPhoneNumber(attrs.getAttributeValue(i));
                }
                // Any spsSize attribute sets ad type 3, whatever its value is.
                if(attrs.getAttributeName(i).equals("spsSize")){
                    spsLib.setAdType(3);
                }
                if(attrs.getAttributeName(i).equals("spsLoadSps")){
                    ejecutar = attrs.getAttributeBooleanValue(i, false);
                }
                if(attrs.getAttributeName(i).equals("spsAdIdSent")){
                    // A missing or non-integer value falls back to 0, and the similar flag is
                    // always false when the id comes from XML.
                    spsLib.setSentAdId(attrs.getAttributeIntValue(i, 0),false);
                }
            }
        }

        // The internal listener is installed before cargarSps calls getReady, so it is already in
        // place when loading begins.
        comprobarCarga();
        cargarSps();
    }

    private void comprobarCarga(){
        // Only two callbacks are overridden; every other event keeps SpsListener's empty
        // behaviour.
        variableGlobal.setInternalListener(new SpsListener() {

            @Override
            public void onAdNotShow() {
                super.onAdNotShow();
                removeBroadcasts();
            }

            @Override
            public void onAdReadyToShow(int status, int idAd) {
                super.onAdReadyToShow(status, idAd);

                // The ad layout must be stored before addSpsView runs, because addSpsView adds
                // relativoMostrar as a child.
                relativoMostrar = spsLib.showAdOnView();

                addSpsView();
            }

        });
    }

    private void cargarSps(){
        if(ejecutar){
            // The receiver listens for local "spsCloseLib" broadcasts and is removed in
            // removeBroadcasts, both on a no-show and on detach.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastCloseLib,new IntentFilter("spsCloseLib"));

            // The library is marked as driven from a layout before getReady starts loading.
            spsLib.fromLayout(true);
            spsLib.getReady();
        }
    }

    private void addSpsView(){
        ViewGroup.LayoutParams parametros = getLayoutParams();

        // createViewSize derives the new size from the current params and the shared globals; the
        // result replaces this view's params before the ad is added.
        parametros = SpsViewsCommons.createViewSize(getContext(), parametros, variableGlobal);

        setLayoutParams(parametros);

        addView(relativoMostrar);

        // The library is told the ad is visible only after the ad view has been attached.
        spsLib.ejecutarFuncion("adIsShown", getContext());
    }

    /**
     * Builds a full-width, 50 dp tall box with a white fill, a 1 dp orange border and a bold
     * centred label, so the editor shows where the ad will sit.
     */
    private void previewView(Context context){

        RelativeLayout relative = new RelativeLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Functions.convertirDipEnPixels(50, context));

        relative.setLayoutParams(lp);

        addView(relative);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#FFFFFF"));
        background.setStroke(Functions.convertirDipEnPixels(1, context), Color.parseColor("#f08717"));

        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(background); // Api 16
        } else {
            setBackgroundDrawable(background);
        }

        RelativeLayout.LayoutParams textDescriptionLayoutParameters;
        textDescriptionLayoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView text = new TextView(context);
        text.setText("Mobelader AD");
        text.setTypeface(null, Typeface.BOLD);
        text.setTextColor(Color.parseColor("#f08717"));

        textDescriptionLayoutParameters.addRule(CENTER_IN_PARENT);

        text.setLayoutParams(textDescriptionLayoutParameters);
        relative.addView(text);
    }

    private BroadcastReceiver broadcastCloseLib = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the session id carried in the extra1 extra and compares it with the session
            // held in this view's global variables.
            String sessionMd = intent.getStringExtra("extra1");
            if(sessionMd.equals(variableGlobal.getSessionMd())){

            }

        }
    };

    private void removeBroadcasts(){
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastCloseLib);


    }


    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();

        // In edit mode spsLib was never created, so returning here avoids using it.
        if (isInEditMode()) return;
        // The ad is closed before the library itself, and then the receiver is unregistered.
        spsLib.ejecutarFuncion("closeAd", null);
        spsLib.ejecutarFuncion("closeLib", getContext());

        removeBroadcasts();
    }

    public void setSentAdId(int sentAdId,boolean similar){
        spsLib.setSentAdId(sentAdId,similar);
    }

    /**
     * This sets the caller's listener, which is separate from the internal listener that
     * comprobarCarga installs.
     */
    public void setSpsListener(SpsListener spsListener) {
        variableGlobal.setListener(spsListener);
    }

    /**
     * Used when the layout did not set spsLoadSps; setting the flag first lets cargarSps proceed.
     */
    public void loadSps(){
        ejecutar = true;
        cargarSps();
    }

    /**
     * Removes the ad view, shrinks this view to 0×0 and then clears the library's ads. A later
     * ready callback resizes the view again through addSpsView.
     */
    public void cleanAds(){
        removeView(relativoMostrar);
        relativoMostrar = null;
        ViewGroup.LayoutParams parametros = getLayoutParams();
        parametros.width = 0;
        parametros.height = 0;
        setLayoutParams(parametros);
        spsLib.cleanAds();
    }


}
