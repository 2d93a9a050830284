package com.dorrovio.sps;

import org.json.JSONObject;

/**
 * Every callback is implemented with an empty body, so a subclass overrides only the events it
 * needs. SpsView's internal listener relies on this and overrides just onAdNotShow and
 * onAdReadyToShow.
 */
public class SpsListener implements SpsListenerOrig {

    @Override
    public void onIsGoingToShowAd(boolean willShow) {

    }

    @Override
    public void onAdReadyToShow(int status,int idAd) {

    }

    @Override
    public void onAdNotShow() {

    }

    @Override
    public void onPresentScreenAd() {

    }

    /**
     * This overload receives the event details as JSON. The no-argument onAdNotShow is a separate
     * callback.
     */
    @Override
    public void onAdNotShow(JSONObject event) {
    }
    /**
     * Método que detecta cuando el botón de poner opción a SI es presionado*/
    @Override
    public void onActionAcceptButton() {

    }

    /**
     * Método que detecta cuando el botón de poner opción a NO es presionado*/
    @Override
    public void onActionCancelButton() {

    }
    /**
     * Método que detecta cuando un anuncio ha sido quitado de la pantalla (la cx de color rojo)*/
    @Override
    public void onAdClose() {

    }
    /**
     * Método que detecta cuando un anuncio ha sido mostrado por primera vez en pantalla*/
    @Override
    public void onAdShow() {

    }
    /**
     * Método que detecta cuando se ha acepto el SPS en el sitioweb de políticas*/
    @Override
    public void onActionAcceptAllOkButton() {

    }
    /**
     * Método que detecta cuando se ha mostrado una pestaña nueva*/
    @Override
    public void onActionShow() {

    }
    /**
     * Método que detecta cuando se ha seleccionado cerrar la pestaña*/
    @Override
    public void onActionCloseButton() {

    }

    @Override
    public void onLibClose() {

    }

    @Override
    public void onLibStart() {

    }


    @Override
    public void onActionUrlOpen(String url) {

    }

    @Override
    public void onError(String error) {

    }


}
