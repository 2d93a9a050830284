/*
 * Builds the pop-up from the ad JSON in the shared variables. A white full-screen root holds a
 * vertical column: the web text fills the free height, then the optional form, then a row with the
 * two buttons. The close button and branding from SpsAdView are laid on top. Each button notifies
 * both listeners and reports its action through enviarDatos, which closes the ad. Any exception
 * while building is printed, and the root is returned as built so far, which can give a partial
 * view.
 */
package com.dorrovio.sps.Views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.net.URLDecoder;

/**
 * Pop-up ad (type 1): the ad's text, HTML or page, the form's fields and the accept and decline
 * buttons. Subtypes 5 and 6 fill the screen.
 */
public class SpsPopUp extends SpsAdView
{
	public SpsPopUp(){}

	/**
	 * setContext also registers the broadcast receivers here. The no-argument constructor leaves
	 * both to a later setContext call.
	 */
	public SpsPopUp(Context contexto)
	{
		this.setContext(contexto);
	}

	public RelativeLayout getView()
	{
		// Read on each getView call so the view, and the reports from enviarDatos, follow the
		// current ad.
		jsonAnuncio = variableGlobal.getJsonAd();

		RelativeLayout layoutRoot = new RelativeLayout(contexto);
		try
		{
			layoutRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			layoutRoot.setBackgroundColor(Color.WHITE);

			LinearLayout layoutCentral = new LinearLayout(contexto);
			layoutCentral.setOrientation(LinearLayout.VERTICAL);
			layoutCentral.setGravity(Gravity.CENTER_HORIZONTAL);
			layoutCentral.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			WebView webTexto = new WebView(contexto);
			// Height 0 with weight 1 gives the web view whatever height the form and buttons
			// leave.
			webTexto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			crearTextoHtml(webTexto, jsonAnuncio.getString("anc_colortxtanuncio"), URLDecoder.decode(jsonAnuncio.getString("anc_texto"), "UTF-8"), jsonAnuncio.getString("anc_eshtml"), jsonAnuncio.getString("anc_esurl"), contexto);
			layoutCentral.addView(webTexto);

			// enviarDatos checks the same "existeCampos" flag when it collects the field values.
			if (jsonAnuncio.getString("existeCampos").equals("si"))
			{
				layoutCentral.addView(createFields(contexto));
			}

			LinearLayout botones = new LinearLayout(contexto);
			botones.setGravity(Gravity.CENTER);
			Button botonDeclinar = new Button(contexto);
			// The button texts arrive URL-encoded and are decoded before display.
			botonDeclinar.setText(URLDecoder.decode(jsonAnuncio.getString("anc_txtdeclinar"), "UTF-8"));
			botonDeclinar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (variableGlobal.getListener() != null){ variableGlobal.getListener().onActionCancelButton();}
					if (variableGlobal.getInternalListener() != null){ variableGlobal.getInternalListener().onActionCancelButton();}
					enviarDatos("botonDeclinar");
				}
			});
			botones.addView(botonDeclinar);
			Button botonAceptar = new Button(contexto);
			botonAceptar.setText(URLDecoder.decode(jsonAnuncio.getString("anc_txtaceptar"), "UTF-8"));
			botonAceptar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (variableGlobal.getListener() != null){ variableGlobal.getListener().onActionAcceptButton();}
					if (variableGlobal.getInternalListener() != null){ variableGlobal.getInternalListener().onActionAcceptButton();}
					enviarDatos("botonAceptar");
				}
			});
			botones.addView(botonAceptar);
			layoutCentral.addView(botones);

			// The column goes in before the close button so that button sits above it.
			layoutRoot.addView(layoutCentral);

			agregarCierreYBranding(layoutRoot);
		}
		catch (Exception e)
		{e.printStackTrace();}

		return layoutRoot;
	}
}
