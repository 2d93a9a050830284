/*
 * Builds a full-screen video ad from the ad JSON in the shared global state and reports what the
 * user does with it. getView reads the ad JSON and lays out optional input fields, a VideoView
 * that is told to start at once, a close button shown after a delay, and an optional branding
 * label. Actions reach enviarDatos in two ways: directly from a tap on the video, the close button
 * or adIsShown, or through the local "spsSendData" broadcast, whose receiver setContext registers.
 * enviarDatos collects the field values, stops the video and closes the ad for most actions, and
 * then passes the action and the values on. jsonAnuncio is assigned only in getView, so every
 * action reads the ad JSON that getView captured.
 */
package com.dorrovio.sps.Views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dorrovio.sps.Util.Functions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpsVideo extends SpsViewsCommons 
{
	/**
	 * Ad JSON captured by getView and read later by enviarDatos and the video touch listener; it
	 * is null until getView runs.
	 */
	private JSONObject jsonAnuncio = null;
	
	public SpsVideo(){};
	
	public SpsVideo(Context contexto)
	{
		this.setContext(contexto);
	}
		
	/**
	 * Sends one action with the ad's field values. It collects one value per configured field and,
	 * unless the action is "visualizado" or "landingVer", stops the video and closes the ad.
	 * "visualizado" may also create a home-screen shortcut, and "abrirURL" opens the stored URL.
	 * Only then does envioComprobacionesCorrectas receive the action, the values and the context.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void enviarDatos(String Accion)
	{
		HashMap<String, String> hmValores = new HashMap<String, String>();
		
		try
	    {
			// getString throws on a missing key rather than returning null, so any JSON failure
			// here is caught below. hmValores then keeps only the fields added so far, and the
			// action is still sent.
			if (jsonAnuncio.getString("existeCampos")!=null && jsonAnuncio.getString("existeCampos").equals("si"))
			{
				JSONArray camposJSONArray = jsonAnuncio.getJSONArray("campos");
				
				//SE RECORREN CAMPOS DEL ANUNCIO
				for (int x=0; x<camposJSONArray.length(); x++)
			    {
			    	JSONObject jsonCampo = camposJSONArray.getJSONObject(x);
			    			    	
			    	// Field names arrive URL-encoded; the decoded name is both the lookup key into
			    	// camposDeEdicion and the key sent in hmValores.
			    	String NombreVar = URLDecoder.decode( jsonCampo.getString("field_nombre_var"), "UTF-8" ); 
			    	
			    	String Valor = "";
			    	
			    	// A text field sends its current text and a checkbox sends "S" when checked or
			    	// "N" otherwise; any other field type sends an empty string. For example, a
			    	// checked checkbox field adds its name mapped to "S".
			    	if (jsonCampo.getString("field_tipo").equals("txt") )
					{
			    		EditText txtCampo = (EditText)variableGlobal.camposDeEdicion.get( NombreVar );
			    		
				    	if (txtCampo.getText()!=null)
				    		Valor += txtCampo.getText() ;
					}				    
			    	if (jsonCampo.getString("field_tipo").equals("checkbox") )
					{
			    		CheckBox checkCampo = (CheckBox)variableGlobal.camposDeEdicion.get( NombreVar );
				    	
				    	if ( checkCampo.isChecked() )
				    		Valor = "S";
				    	else
				    		Valor = "N";
				    	
					}
			    	
			    	hmValores.put(NombreVar, Valor);
			    }
			    
			}
	    } 
		catch (Exception e) 
		{e.printStackTrace();}
		
		// The two passive actions leave the ad open; any other action, such as "abrirURL" or
		// "botonCerrado", ends playback and closes the ad.
		if (!Accion.equals("visualizado") && !Accion.equals("landingVer"))
		{
			//VIDEO
			try
		    {
				// getView creates the VideoView only for type "4" ads that have a video, so
				// playback is stopped under the same condition.
				if (jsonAnuncio.getString("ad_tipoid")!=null && jsonAnuncio.getString("ad_tipoid").equals("4"))  
				{
					if (jsonAnuncio.getString("existeVideo")!=null && jsonAnuncio.getString("existeVideo").equals("si"))
					{
						variableGlobal.video.stopPlayback();
					}
				}
		    } 
			catch (Exception e) 
			{e.printStackTrace();}
			
			//CERRAMOS LA VENTANA QUE GENERA LA LIBRERIA
			this.closeAd();
		}
		
		if (Accion.equals("visualizado"))
		{
			//SHORTCUT Visualizar
			try
		    {
				if (jsonAnuncio.getString("existeShortcut").equals("si") && jsonAnuncio.getString("shortcutTipo").equals("visualizar"))
				{
					// The shortcut image arrives as Base64 bitmap data. Its URL is decoded and
					// passed through reemplazoVariables before the shortcut is created.
					byte[] decode = Base64.decode(jsonAnuncio.getString("shortcutImagen"), Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
					
					Functions.createShortcut(contexto, reemplazoVariables(URLDecoder.decode( jsonAnuncio.getString("shortcutUrl"), "UTF-8" ),contexto,variableGlobal), URLDecoder.decode( jsonAnuncio.getString("shortcutTitulo"), "UTF-8" ), bitmap);
				}
			} 
			catch (Exception e) 
			{e.printStackTrace();}
		}
		
		//SE ABRE LA URL DE DESTINO
		if (Accion.equals("abrirURL") && (variableGlobal.getUrlToOpen()!=null))
		{
			if (!variableGlobal.getUrlToOpen().startsWith("http://")  && !variableGlobal.getUrlToOpen().startsWith("https://")  && !variableGlobal.getUrlToOpen().startsWith("market://") && !variableGlobal.getUrlToOpen().startsWith("tel:"))
			{
				variableGlobal.setUrlToOpen("http://"+variableGlobal.getUrlToOpen());
			}
			
			if(variableGlobal.getUrlToOpen().startsWith("tel:"))
			{
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call; any other URL goes to an ACTION_VIEW intent.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(variableGlobal.getUrlToOpen()));
				contexto.startActivity(callIntent);
			}
			else
			{
				Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(variableGlobal.getUrlToOpen()));
				contexto.startActivity(viewIntent);
			}
			
		}
		
		// Runs for every action, after the closing and URL handling above.
		envioComprobacionesCorrectas(Accion,hmValores,contexto);
		
	}
	
	/**
	 * Stores the context and registers both receivers with the app-local broadcast manager;
	 * broadcastCloseLib unregisters them again.
	 */
	public void setContext(Context context)
	{
		contexto = context;
		
		LocalBroadcastManager.getInstance(contexto).registerReceiver(broadcastSendData, new IntentFilter("spsSendData"));
		LocalBroadcastManager.getInstance(contexto).registerReceiver(broadcastCloseLib, new IntentFilter("spsCloseLib"));
	}
	
	@Override
	public void closeLib(Context context)
    {
		super.closeLib(context);
    }
	
	/**
	 * Runs enviarDatos with the "extra1" string as the action, but only for broadcasts whose
	 * "extra2" matches this session id, so broadcasts from other ad sessions are ignored.
	 */
	private BroadcastReceiver broadcastSendData = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	if (intent.getStringExtra("extra2").equals(variableGlobal.getSessionMd()))
        	{
        		enviarDatos(intent.getStringExtra("extra1"));
        	}
        }
    };
	
    /**
     * On a "spsCloseLib" broadcast for this session (id in "extra1"), it cancels the pending
     * close-button reveal and unregisters both receivers, so this instance stops reacting after
     * the library closes.
     */
    private BroadcastReceiver broadcastCloseLib = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	if(intent.getStringExtra("extra1").equals(variableGlobal.getSessionMd()))
			{
	        	//CERRAR HANDLERS
	        	if (variableGlobal.handlerBotonCerrado != null)
	        	{
	        		// Removing every callback keeps the delayed close-button reveal from running
	        		// after the ad has closed.
	        		variableGlobal.handlerBotonCerrado.removeCallbacksAndMessages(null);
	            	variableGlobal.handlerBotonCerrado = null;
	        	}
	        		
	        	// UNREGISTER RECEIVERS
	        	LocalBroadcastManager.getInstance(contexto).unregisterReceiver(broadcastSendData);
	        	LocalBroadcastManager.getInstance(contexto).unregisterReceiver(broadcastCloseLib);
        	}
        }
    };
	
	/**
	 * Reports the "visualizado" action after the parent class has handled the ad being shown.
	 */
	@Override
	public void adIsShown(Context context) 
	{
		super.adIsShown(context);
		
		this.enviarDatos("visualizado");
	}
    
	/**
	 * Builds the ad's view tree: a full-screen RelativeLayout holding a centered vertical
	 * LinearLayout with the fields and the video, plus a close button at the top right and
	 * optional branding. An exception stops building at that point, but the partly built layout is
	 * still returned.
	 */
	public RelativeLayout getView()
	{
		jsonAnuncio = variableGlobal.getJsonAd();
		
		RelativeLayout layoutRoot = new RelativeLayout(contexto);
		try
	    {
			ViewGroup.LayoutParams ParamsLayoutRoot = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutRoot.setLayoutParams(ParamsLayoutRoot); 
			
			//CREAMOS LAYOUT CENTRAL
			LinearLayout layoutCentral = new LinearLayout(contexto);
			ParamsLayoutRoot = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutCentral.setLayoutParams(ParamsLayoutRoot); 
			layoutCentral.setOrientation(LinearLayout.VERTICAL);
			layoutCentral.setGravity(Gravity.CENTER);
			// These params replace the match-parent ones set just above, so the central column
			// wraps its content and sits centered inside the root.
			RelativeLayout.LayoutParams ParamsLayoutLinear = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ParamsLayoutLinear.addRule(RelativeLayout.CENTER_IN_PARENT);
			layoutCentral.setLayoutParams(ParamsLayoutLinear);
	
			//CREAR CAMPOS EDICION
			if (jsonAnuncio.getString("existeCampos")!=null && jsonAnuncio.getString("existeCampos").equals("si"))
			{
		    	layoutCentral.addView(createFields(contexto));
			}
			
			//SE MUESTRA EL VIDEO
			if (jsonAnuncio.getString("ad_tipoid")!=null && jsonAnuncio.getString("ad_tipoid").equals("4"))  
			{
				if (jsonAnuncio.getString("existeVideo")!=null && jsonAnuncio.getString("existeVideo").equals("si"))
				{
					Uri UriVideo = Uri.parse(URLDecoder.decode( jsonAnuncio.getString("anc_urlvideo"), "UTF-8" ));
			        
					// The VideoView is kept in the shared global state so enviarDatos can stop it
					// later; start is called before the root layout is even returned.
					variableGlobal.video = new VideoView(contexto);
			        variableGlobal.video.setVideoURI(UriVideo);
					
					layoutRoot.setBackgroundColor(Color.BLACK);
					
			        layoutCentral.addView(variableGlobal.video);
					
					variableGlobal.video.start();
					
					//MANEJA LOS CLIC
					if (jsonAnuncio.getString("existeUrlImagen")!=null && jsonAnuncio.getString("existeUrlImagen").equals("si"))
					{
						// Only ACTION_UP, the end of a tap, acts; other events are consumed and
						// ignored. On release the destination URL is decoded, run through
						// reemplazoVariables and stored, and the listener hears it.
						// enviarDatos("abrirURL") then opens the URL, stops the video and closes
						// the ad. If decoding fails, whatever URL was already stored is used.
						variableGlobal.video.setOnTouchListener(new View.OnTouchListener()
						{
						    @Override
						    public boolean onTouch(View v, MotionEvent event) 
						    {
						    	if (event.getAction() != MotionEvent.ACTION_UP) return true;
						    	try 
						    	{
						    		variableGlobal.setUrlToOpen(""+reemplazoVariables(URLDecoder.decode( jsonAnuncio.getString("anc_urldestino"), "UTF-8" ),contexto,variableGlobal));
						    	} 
						    	catch (UnsupportedEncodingException | JSONException e) 
						    	{e.printStackTrace();}
						    	
						    	if (variableGlobal.getListener() != null){ variableGlobal.getListener().onActionUrlOpen(variableGlobal.getUrlToOpen());}
						    	
						    	enviarDatos("abrirURL");
						    	
						        return true;
						    }
						});
					}
				}
			}
		        
			//AGREGAMOS LAYOUT CENTRAL AL ROOT LAYOUT
			layoutRoot.addView(layoutCentral);
			
			//VALIDAMOS SI EXISTE LA IMAGEN DE CERRADO
			if (jsonAnuncio.getString("existeImagenCerrado")!=null && jsonAnuncio.getString("existeImagenCerrado").equals("si"))
			{
				// Delay in seconds before the close button appears; a value of 5 posts the reveal
				// 5000 ms later.
				final int interval = jsonAnuncio.getInt("anc_imgclosetiempo");
				
				// The global flag lets only one close button and one reveal timer be created
				// across getView calls that share this global state; this class sets the flag and
				// never clears it.
				if (!variableGlobal.handlerBotonCerradoActivo)
				{
					variableGlobal.handlerBotonCerradoActivo = true;
					
					byte[] decode = Base64.decode(jsonAnuncio.getString("imgc_imagen"), Base64.DEFAULT);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
					
					// The button image is scaled to a square whose side is anc_imgclosetamano dp
					// converted to pixels.
					int sizeDPI = Functions.convertirDipEnPixels(jsonAnuncio.getInt("anc_imgclosetamano"),contexto);
					Bitmap bitmapScaleBoton = Bitmap.createScaledBitmap(bitmap, sizeDPI, sizeDPI, true);
					
					//BOTON CIERRE
					final ImageButton imagencerradosps =  new ImageButton(contexto);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					imagencerradosps.setLayoutParams(params); 
					
					// The small top and right padding and the removed background leave only the
					// bitmap visible. setBackground exists from API 16, so older devices use
					// setBackgroundDrawable.
					imagencerradosps.setPadding(0, Functions.convertirDipEnPixels(2,contexto), Functions.convertirDipEnPixels(2,contexto),0);
					if (Build.VERSION.SDK_INT >= 16)
						imagencerradosps.setBackground(null);
					else
						imagencerradosps.setBackgroundDrawable(null);
					imagencerradosps.setMaxWidth(sizeDPI);
					imagencerradosps.setMaxHeight(sizeDPI);
					
					imagencerradosps.setImageBitmap(bitmapScaleBoton);
					
					// A click notifies the listener, closes the ad and then reports
					// "botonCerrado"; enviarDatos calls closeAd once more for that action.
					imagencerradosps.setOnClickListener(new View.OnClickListener() 
		    		{
		    			@Override
		    			public void onClick(View v2) 
		    			{
		    				if (variableGlobal.getListener() != null){ variableGlobal.getListener().onActionCloseButton();}
		    				closeAd();
		    				enviarDatos("botonCerrado");
		    			 }
		    		});
					
					layoutRoot.addView(imagencerradosps);
					
					// The button ends up GONE, taking no space, until the delayed runnable makes
					// it VISIBLE.
					imagencerradosps.setVisibility(View.INVISIBLE);
					imagencerradosps.setVisibility(View.GONE);
					
					//MOSTRAR BOTON TRAS EL INTERVALO (EN SEGUNDOS)
					variableGlobal.handlerBotonCerrado = new Handler();
			    	variableGlobal.handlerBotonCerrado.postDelayed(new Runnable(){
			    	    public void run() 
			    	    {
			    	    	imagencerradosps.setVisibility(View.VISIBLE);	
			    	    }
			    	}, interval*1000);
				}
			}
			
			//SE MUESTRA ETIQUETA BRANDING
			if (jsonAnuncio.getString("ad_infobranding").equals("si"))
			{
				// Added as the last child, so the branding label is drawn above the video and the
				// close button.
				layoutRoot.addView(brandingInfo(contexto));
			}
	    } 
		catch (Exception e) 
		{e.printStackTrace();}
		
		return layoutRoot;
	}

	/**
	 * Stops this instance from reacting to "spsCloseLib" broadcasts on the stored context.
	 */
	public void removeBroadcasts()
	{
		LocalBroadcastManager.getInstance(contexto).unregisterReceiver(broadcastCloseLib);
	}
}
