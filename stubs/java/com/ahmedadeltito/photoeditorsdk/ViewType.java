// Stand-in for ahmedadeltito's PhotoEditorSDK (com.ahmedadeltito:photoeditorsdk, not served): the
// kinds of view the editor adds.
package com.ahmedadeltito.photoeditorsdk;

public enum ViewType {
    BRUSH_DRAWING,
    TEXT,
    IMAGE
}
