package com.dorrovio.sps.Views;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrovio.sps.Util.Functions;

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
			layoutRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if (jsonAnuncio.getString("existeBordeImagen").equals("si"))
			{
				variableGlobal.setImageBorder(Functions.convertirDipEnPixels(2, contexto));
				layoutRoot.setBackgroundColor(Color.WHITE);
			}
			int borde = variableGlobal.getImageBorder();
			layoutRoot.setPadding(borde, borde, borde, borde);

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
