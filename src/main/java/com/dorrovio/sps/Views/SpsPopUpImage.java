package com.dorrovio.sps.Views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Image pop-up ad (type 2): the ad's image at the size that fits the screen, with an optional
 * border; a tap opens the ad's URL.
 */
public class SpsPopUpImage extends SpsAdView
{
	public SpsPopUpImage(){}

	public SpsPopUpImage(Context contexto)
	{
		this.setContext(contexto);
	}

	public RelativeLayout getView()
	{
		jsonAnuncio = variableGlobal.getJsonAd();

		RelativeLayout layoutRoot = new RelativeLayout(contexto);
		try
		{
			prepararRaizConBorde(layoutRoot);

			getImageSize(contexto);

			ImageView imagen = crearImagen();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(variableGlobal.getImageWidth(), variableGlobal.getImageHeight());
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			imagen.setLayoutParams(params);
			layoutRoot.addView(imagen);

			agregarCierreYBranding(layoutRoot);
		}
		catch (Exception e)
		{e.printStackTrace();}

		return layoutRoot;
	}
}
