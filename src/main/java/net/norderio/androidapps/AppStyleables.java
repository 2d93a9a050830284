package net.norderio.androidapps;

import com.melvero.recetasdecocina.R;

/**
 * Attribute sets read by the app's custom views. The index order is the one declared in
 * res/values/attrs.xml.
 */
public final class AppStyleables {

    public static final int[] CustomEditText = R.styleable.CustomEditText;

    public static final int[] RatioImageView = R.styleable.RatioImageView;
}
