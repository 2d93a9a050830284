package com.dorrovio.sps.Views;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.net.URLDecoder;

/**
 * Banner ad (type 3): the ad's image, or its text, HTML or page, at the banner's size. Subtype 1
 * moves around the screen (AdsMagnament), 2 sits at the top, 3 in the centre and 4 at the bottom.
 */
public class SpsBanner extends SpsAdView
{
	public SpsBanner(){}

	public SpsBanner(Context contexto)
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

			View contenido;
			if (jsonAnuncio.getString("existeImagen").equals("si"))
			{
				contenido = crearImagen();
			}
			else
			{
				WebView webTexto = new WebView(contexto);
				crearTextoHtml(webTexto, jsonAnuncio.getString("anc_colortxtanuncio"), URLDecoder.decode(jsonAnuncio.getString("anc_texto"), "UTF-8"), jsonAnuncio.getString("anc_eshtml"), jsonAnuncio.getString("anc_esurl"), contexto);
				contenido = webTexto;
			}
			contenido.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			layoutRoot.addView(contenido);

			agregarCierreYBranding(layoutRoot);
		}
		catch (Exception e)
		{e.printStackTrace();}

		return layoutRoot;
	}
}
