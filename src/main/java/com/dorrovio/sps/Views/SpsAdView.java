/*
 * Base of the ad views. Subclasses build their layout in getView from the ad JSON in the shared
 * variables, using the helpers here for the bordered root, the image, the close button and the
 * branding. setContext must run first, since it both sets the context and registers the two local
 * receivers; removeBroadcasts undoes that, and the close broadcast calls it. Every user action
 * funnels into enviarDatos, which collects the form's values, closes the ad when the action ends
 * it, may pin a shortcut or open a URL, and then hands the report to envioComprobacionesCorrectas.
 */
package com.dorrovio.sps.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorrovio.sps.Util.Functions;
import com.dorrovio.sps.Util.SelectValue;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the pop-up, image pop-up and banner views share, after SpsVideo: the "spsSendData" and
 * "spsCloseLib" receivers, the report of each action, the close button and the ad's image.
 * AdsMagnament calls the public methods by name.
 */
public abstract class SpsAdView extends SpsViewsCommons
{
	/**
	 * Null until a subclass's getView copies the current ad from variableGlobal. enviarDatos and
	 * the helpers below read it.
	 */
	protected JSONObject jsonAnuncio = null;

	public abstract RelativeLayout getView();

	public void setContext(Context context)
	{
		contexto = context;

		// LocalBroadcastManager delivers only broadcasts sent inside this process.
		LocalBroadcastManager.getInstance(contexto).registerReceiver(broadcastSendData, new IntentFilter("spsSendData"));
		LocalBroadcastManager.getInstance(contexto).registerReceiver(broadcastCloseLib, new IntentFilter("spsCloseLib"));
	}

	@Override
	public void closeLib(Context context)
	{
		super.closeLib(context);
	}

	@Override
	public void cancelTimerDeslizante()
	{
		super.cancelTimerDeslizante();
	}

	@Override
	public void adIsShown(Context context)
	{
		super.adIsShown(context);

		// The "visualizado" report goes out after the parent has handled the shown ad.
		enviarDatos("visualizado");
	}

	public void removeBroadcasts()
	{
		// Unregisters through the same contexto field used to register, so the receivers are found
		// again.
		LocalBroadcastManager.getInstance(contexto).unregisterReceiver(broadcastSendData);
		LocalBroadcastManager.getInstance(contexto).unregisterReceiver(broadcastCloseLib);
	}

	private BroadcastReceiver broadcastSendData = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// In this broadcast extra2 carries the session id and extra1 the action. For example,
			// extra1 "botonAceptar" with the current session runs enviarDatos("botonAceptar").
			// Other sessions' broadcasts are ignored.
			if (variableGlobal.getSessionMd().equals(intent.getStringExtra("extra2")))
			{
				enviarDatos(intent.getStringExtra("extra1"));
			}
		}
	};

	private BroadcastReceiver broadcastCloseLib = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Here extra1 is the session id, unlike in the send-data broadcast.
			if (variableGlobal.getSessionMd().equals(intent.getStringExtra("extra1")))
			{
				if (variableGlobal.handlerBotonCerrado != null)
				{
					// Clearing pending callbacks stops the delayed close button from appearing
					// after the ad has closed.
					variableGlobal.handlerBotonCerrado.removeCallbacksAndMessages(null);
					variableGlobal.handlerBotonCerrado = null;
				}
				removeBroadcasts();
			}
		}
	};

	/**
	 * Reports an action with the values of the form's fields. Every action but "visualizado" and
	 * "landingVer" closes the ad; "visualizado" may add the ad's shortcut and "abrirURL" opens the
	 * URL the ad was tapped for.
	 */
	protected void enviarDatos(String accion)
	{
		HashMap<String, String> valores = new HashMap<String, String>();
		try
		{
			if (jsonAnuncio.getString("existeCampos").equals("si"))
			{
				JSONArray campos = jsonAnuncio.getJSONArray("campos");
				// An exception on any field ends the loop, but the values read so far still go in
				// the report.
				for (int x = 0; x < campos.length(); x++)
				{
					JSONObject campo = campos.getJSONObject(x);
					String nombreVar = URLDecoder.decode(campo.getString("field_nombre_var"), "UTF-8");
					// A field whose view is missing or of another type is sent as an empty string.
					View vista = variableGlobal.camposDeEdicion.get(nombreVar);
					String valor = "";
					if (vista instanceof EditText)
					{
						valor = ((EditText) vista).getText().toString();
					}
					else if (vista instanceof CheckBox)
					{
						// Checkboxes are reported as "S" or "N", not true or false.
						valor = ((CheckBox) vista).isChecked() ? "S" : "N";
					}
					else if (vista instanceof Spinner && ((Spinner) vista).getSelectedItem() != null)
					{
						// A spinner reports its SelectValue's value, not the text it shows.
						valor = ((SelectValue) ((Spinner) vista).getSelectedItem()).getValue();
					}
					valores.put(nombreVar, valor);
				}
			}
		}
		catch (Exception e)
		{e.printStackTrace();}

		// For example, "botonAceptar" or "abrirURL" closes the ad, while "visualizado" and
		// "landingVer" leave it open.
		if (!accion.equals("visualizado") && !accion.equals("landingVer"))
		{
			closeAd();
		}

		if (accion.equals("visualizado"))
		{
			try
			{
				// A shortcut is requested only when the ad has one and asks for it on view
				// ("shortcutTipo" "visualizar"). A failure is printed, and the report still goes
				// out.
				if (jsonAnuncio.getString("existeShortcut").equals("si") && jsonAnuncio.getString("shortcutTipo").equals("visualizar"))
				{
					Functions.createShortcut(contexto, reemplazoVariables(URLDecoder.decode(jsonAnuncio.getString("shortcutUrl"), "UTF-8"), contexto, variableGlobal), URLDecoder.decode(jsonAnuncio.getString("shortcutTitulo"), "UTF-8"), imagen(jsonAnuncio.getString("shortcutImagen")));
				}
			}
			catch (Exception e)
			{e.printStackTrace();}
		}

		if (accion.equals("abrirURL") && variableGlobal.getUrlToOpen() != null)
		{
			String url = variableGlobal.getUrlToOpen();
			if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("market://") && !url.startsWith("tel:"))
			{
				variableGlobal.setUrlToOpen("http://" + url);
			}
			// A "tel:" URL opens the dialer with the number filled in; it does not place the call.
			String accionIntent = variableGlobal.getUrlToOpen().startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW;
			contexto.startActivity(new Intent(accionIntent, Uri.parse(variableGlobal.getUrlToOpen())));
		}

		// The report goes last, after the ad has closed and any URL has opened, carrying the
		// action and the field values.
		envioComprobacionesCorrectas(accion, valores, contexto);
	}

	protected static Bitmap imagen(String base64)
	{
		byte[] datos = Base64.decode(base64, Base64.DEFAULT);
		// decodeByteArray returns null when the bytes are not an image it can read.
		return BitmapFactory.decodeByteArray(datos, 0, datos.length);
	}

	/** Fills the screen, with the white border of the ad's image when the ad has one. */
	protected void prepararRaizConBorde(RelativeLayout layoutRoot) throws Exception
	{
		layoutRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (jsonAnuncio.getString("existeBordeImagen").equals("si"))
		{
			// The border is 2 dp, for example 6 px at density 3. Without one, the padding uses
			// whatever value getImageBorder already holds.
			variableGlobal.setImageBorder(Functions.convertirDipEnPixels(2, contexto));
			layoutRoot.setBackgroundColor(Color.WHITE);
		}
		int borde = variableGlobal.getImageBorder();
		layoutRoot.setPadding(borde, borde, borde, borde);
	}

	/** The ad's image; a tap opens the ad's URL when it has one. */
	protected ImageView crearImagen() throws Exception
	{
		ImageView imagen = new ImageView(contexto);
		// FIT_XY stretches the image to the view's size and ignores its aspect ratio.
		imagen.setScaleType(ImageView.ScaleType.FIT_XY);
		imagen.setImageBitmap(imagen(jsonAnuncio.getString("anc_imagen")));
		if (jsonAnuncio.getString("existeUrlImagen").equals("si"))
		{
			imagen.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The URL is resolved at tap time with the tokens filled in. If decoding
						// fails, the previous URL is kept and that is what the listeners and
						// "abrirURL" use.
						variableGlobal.setUrlToOpen(reemplazoVariables(URLDecoder.decode(jsonAnuncio.getString("anc_urldestino"), "UTF-8"), contexto, variableGlobal));
					}
					catch (Exception e)
					{e.printStackTrace();}
					if (variableGlobal.getListener() != null){ variableGlobal.getListener().onActionUrlOpen(variableGlobal.getUrlToOpen());}
					if (variableGlobal.getInternalListener() != null){ variableGlobal.getInternalListener().onActionUrlOpen(variableGlobal.getUrlToOpen());}
					enviarDatos("abrirURL");
				}
			});
		}
		return imagen;
	}

	/** The close button, shown after the ad's delay in seconds, and the branding label. */
	protected void agregarCierreYBranding(RelativeLayout layoutRoot) throws Exception
	{
		// handlerBotonCerradoActivo lives in the shared variables, so once it is true, later views
		// built with it get no close button.
		if (jsonAnuncio.getString("existeImagenCerrado").equals("si") && !variableGlobal.handlerBotonCerradoActivo)
		{
			variableGlobal.handlerBotonCerradoActivo = true;

			// The size comes in dp from the ad, for example 30 dp gives 90 px at density 3.
			int tamano = Functions.convertirDipEnPixels(jsonAnuncio.getInt("anc_imgclosetamano"), contexto);
			final ImageButton botonCerrar = new ImageButton(contexto);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tamano, tamano);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			botonCerrar.setLayoutParams(params);
			botonCerrar.setBackground(null);
			botonCerrar.setScaleType(ImageView.ScaleType.FIT_CENTER);
			botonCerrar.setImageBitmap(imagen(jsonAnuncio.getString("imgc_imagen")));
			botonCerrar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (variableGlobal.getListener() != null){ variableGlobal.getListener().onActionCloseButton();}
					if (variableGlobal.getInternalListener() != null){ variableGlobal.getInternalListener().onActionCloseButton();}
					enviarDatos("botonCerrado");
				}
			});
			// Kept hidden until the delayed runnable shows it.
			botonCerrar.setVisibility(View.GONE);
			layoutRoot.addView(botonCerrar);

			// new Handler() binds to the calling thread's looper, so this must run on a thread
			// that has one, normally the main thread.
			variableGlobal.handlerBotonCerrado = new Handler();
			// The delay comes in seconds and is multiplied by 1000, so 5 gives 5000 ms.
			variableGlobal.handlerBotonCerrado.postDelayed(new Runnable()
			{
				public void run()
				{
					botonCerrar.setVisibility(View.VISIBLE);
				}
			}, jsonAnuncio.getInt("anc_imgclosetiempo") * 1000);
		}

		// Added after the content so it draws on top of it.
		if (jsonAnuncio.getString("ad_infobranding").equals("si"))
		{
			layoutRoot.addView(brandingInfo(contexto));
		}
	}
}
