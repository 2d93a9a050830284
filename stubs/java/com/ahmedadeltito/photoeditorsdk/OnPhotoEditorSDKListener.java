// Stand-in for ahmedadeltito's PhotoEditorSDK (com.ahmedadeltito:photoeditorsdk, not served): the
// editor's listener, in the form the app uses (a removed view is handed over with the count).
package com.ahmedadeltito.photoeditorsdk;

import android.view.View;

public interface OnPhotoEditorSDKListener {

    void onEditTextChangeListener(String text, int colorCode);

    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    void onRemoveViewListener(View removedView, int numberOfAddedViews);

    void onStartViewChangeListener(ViewType viewType);

    void onStopViewChangeListener(ViewType viewType);
}
