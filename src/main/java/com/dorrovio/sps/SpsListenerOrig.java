/*
 * Callbacks the library raises on the app's listener and its internal one, from start and ad
 * readiness through each button, URL opening and closing; onAdNotShow has two overloads.
 */
package com.dorrovio.sps;

import org.json.JSONObject;

/**
 * The events of the library; SpsListener implements each with an empty body.
 */
interface SpsListenerOrig {
    void onIsGoingToShowAd(boolean willShow);
    void onAdReadyToShow(int status, int idAd);
    void onAdNotShow();
    void onPresentScreenAd();
    void onAdNotShow(JSONObject event);
    void onActionAcceptButton();
    void onActionCancelButton();
    void onAdClose();
    void onAdShow();
    void onActionAcceptAllOkButton();
    void onActionShow();
    void onActionCloseButton();
    void onLibClose();
    void onLibStart();
    void onActionUrlOpen(String url);
    void onError(String error);
}
