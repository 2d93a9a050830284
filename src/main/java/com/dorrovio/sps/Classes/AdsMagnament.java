/*
 * Loads one ad from a server and shows it in a floating dialog, with the per-ad view chosen by the
 * response's ad_tipoid. getAds may first run a version check, which can wipe stored history keys
 * and show a one-time alert. It then bumps a per-space counter and requests the ad. The response
 * fills the shared SpsGlobalVariables, starts a one-shot GPS lookup, builds the view and notifies
 * listeners; the dialog is shown at once or later through loadSps. ejecutarFuncion calls named
 * methods by reflection on the active view object, and a local "spsCloseLib" broadcast tears the
 * session down. setContext and setGlobalVariables must be called before getAds, because every
 * method dereferences both.
 */
package com.dorrovio.sps.Classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrovio.sps.Util.Functions;
import com.dorrovio.sps.Util.LocationGPS;
import com.dorrovio.sps.Util.RequestData;
import com.dorrovio.sps.Util.RequestData.RequestDataListener;
import com.dorrovio.sps.Util.SpsGlobalVariables;
import com.dorrovio.sps.Views.SpsBanner;
import com.dorrovio.sps.Views.SpsPopUp;
import com.dorrovio.sps.Views.SpsPopUpImage;
import com.dorrovio.sps.Views.SpsVideo;
import com.dorrovio.sps.Views.SpsViewsCommons;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsMagnament {
	private Context contexto;
	/**
	 * Kept as a field so the close broadcast can cancel the ad request while it is still pending.
	 */
	private RequestData recogidaDatosCogerAd = null;
	
	/**
	 * The last element of the "anuncios" array; after processing it is the same object passed to
	 * variableGlobal.setJsonAd.
	 */
	private JSONObject jsonAnuncio = null;

	private LocationGPS localizacionGPS = null;
	
	/**
	 * Built by createRelativeAd for ad_tipoid 1 to 4; it stays null for any other type, which
	 * makes loadSps report an error and makes createPopUp and lanzarPopUp do nothing.
	 */
	private RelativeLayout relativeAd;
	
	/**
	 * Each of these four is set only when its ad_tipoid is seen; ejecutarFuncion dispatches to the
	 * one that matches the current type.
	 */
	private SpsPopUp spsPopUp = null;
	private SpsPopUpImage spsPopUpImage = null;
	private SpsBanner spsBanner = null;
	private SpsVideo spsVideo = null;
	
	private SpsGlobalVariables variableGlobal;


	/**
	 * The context is cast to Activity in taskDeslizante and lanzarPopUp, so a non-Activity context
	 * makes those casts throw ClassCastException.
	 */
	public void setContext(Context _contexto) {
		this.contexto = _contexto;
	}
	public void setGlobalVariables (SpsGlobalVariables _variableGlobal) {
		this.variableGlobal = _variableGlobal;
	}
	
    /**
     * Moves the showing dialog to a random position and reposts itself on the shared handler every
     * 4000 ms. It keeps running only while the activity is alive, not finishing and the task root,
     * and while the dialog is showing; otherwise it dismisses the dialog and asks the view to
     * cancel its timer.
     */
    private class taskDeslizante implements Runnable {
        public void run() {
        	Activity activity = (Activity)contexto;
        	if (activity!=null && !activity.isFinishing() && activity.isTaskRoot()){
	        	if (variableGlobal.getPopWindow()!=null && variableGlobal.getPopWindow().isShowing()){
        			WindowManager.LayoutParams lp = variableGlobal.getPopWindow().getWindow().getAttributes();
        			// With top-left gravity, lp.x and lp.y act as offsets from the top-left corner
        			// of the screen.
        			if (Build.VERSION.SDK_INT >= 17) {
        				lp.gravity = Gravity.START | Gravity.TOP;
        			} else {
        				lp.gravity = Gravity.LEFT | Gravity.TOP;
        			}
        			// Random.nextInt needs a positive bound, so the view width and height must
        			// both be greater than zero here; the result lies in [0, bound).
        			double x = (new Random().nextInt(variableGlobal.getViewWidth()));
        			double y = (new Random().nextInt(variableGlobal.getViewHeight()));
        			
        			int SCREEN_WIDTH = variableGlobal.getPopWindow().getWindow().getDecorView().getWidth();
        			int SCREEN_HEIGHT = variableGlobal.getPopWindow().getWindow().getDecorView().getHeight();
		
        			// x gets only an upper clamp, applied when the window fits in the view width.
        			// Example: view width 1000 and window width 400 cap x at 1000 - 200 = 800.
        			if (SCREEN_WIDTH<=variableGlobal.getViewWidth()){
	        			if (variableGlobal.getViewWidth() - SCREEN_WIDTH/2 < x){
	        				x = variableGlobal.getViewWidth() - SCREEN_WIDTH/2;
	        			}
        			}
        			// y is clamped on both sides. Example: view height 1600 and window height 300
        			// keep y within [150, 1450], so a random 40 becomes 150.
        			if (SCREEN_HEIGHT<=variableGlobal.getViewHeight()){
	        			if (SCREEN_HEIGHT/2 > y){
	        				y = SCREEN_HEIGHT/2;
	        			}
	        			if (variableGlobal.getViewHeight() - SCREEN_HEIGHT/2 < y){
	        				y = variableGlobal.getViewHeight() - SCREEN_HEIGHT/2;
	        			}
        			}
        			lp.x = (int) Math.round(x);
        			lp.y = (int) Math.round(y);
        			variableGlobal.getPopWindow().getWindow().setAttributes(lp);
        			// The task reschedules itself only while the handler still exists, so clearing
        			// handlerMovimiento stops the cycle after the current run.
        			if (variableGlobal.handlerMovimiento!=null){
        				variableGlobal.handlerMovimiento.postDelayed(this, 4000);
        			}
	        	} else {
	        		if (variableGlobal.getPopWindow() !=null) {
	        			variableGlobal.getPopWindow().dismiss();
	        		}
		    		// Invoked by reflection on the active view object, with no arguments.
		    		ejecutarFuncion("cancelTimerDeslizante",null);
	        	}
        	} else {
        		variableGlobal.getPopWindow().dismiss();
        		ejecutarFuncion("cancelTimerDeslizante",null);
        	}
        }
    }

	public void getAds () {
		// Registered before any request starts, so a close broadcast can stop work that is already
		// running.
		LocalBroadcastManager.getInstance(contexto).registerReceiver(broadcastCloseLib, new IntentFilter("spsCloseLib"));
		final SharedPreferences settings = contexto.getSharedPreferences("spsSettings", android.content.Context.MODE_PRIVATE);
		// versionCode stays 0 if the package lookup fails, and 0 also matches the default of an
		// unset checkAppVersionCode.
		int versionCode = 0;
		try {
			PackageManager pm = contexto.getPackageManager(); 
			PackageInfo pi;
			try { 
			    pi = pm.getPackageInfo(contexto.getPackageName(), 0);
			    versionCode = pi.versionCode; 
			} catch (NameNotFoundException e) {
			    e.printStackTrace();
			}
			
		} catch (NullPointerException excepcion) {
			excepcion.printStackTrace();
		}
		
		// The version check is skipped only when both the stored app version code and the stored
		// library version match the current ones.
		if ((settings.getInt("checkAppVersionCode", 0) == versionCode) && (settings.getString("checkSpsversion", "").equals(variableGlobal.getSpsVersion()))){
			//they are the same version, do nothing
		} else {
			RequestData recogidaDatosVersion = new RequestData();
			recogidaDatosVersion.setContext(this.contexto);
			recogidaDatosVersion.setGlobalVariables(variableGlobal);
			recogidaDatosVersion.setRequestDataListener (new RequestDataListener() {	
				@Override
				public void versionChanged(JSONObject jsonRespuesta) {
					try {
						// When the response says "si", the stored ad history counters are wiped
						// before anything else.
						if (jsonRespuesta.getString("borrarHistorial").trim().equals("si")) {
							borrarHistorial();
						}
						SharedPreferences settings = contexto.getSharedPreferences("spsSettings", android.content.Context.MODE_PRIVATE);
						if (jsonRespuesta.getString("mostrarAlertaInicial").equals("si")){
							// The alert is shown at most once, because mostradaAlertaInicial is
							// set to "si" right after show().
							if (settings.getString("mostradaAlertaInicial", "no").equals("no")){
								
								TextView alertaInicialBox = new TextView(contexto);
								// Each text field is URL-decoded as UTF-8 and then rendered as
								// HTML, and LinkMovementMethod makes its links clickable.
								alertaInicialBox.setText(Html.fromHtml(URLDecoder.decode(jsonRespuesta.getString("AlertaInicialTexto"),"UTF-8")));
								alertaInicialBox.setMovementMethod(LinkMovementMethod.getInstance());
								
								AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
								builder.setTitle(URLDecoder.decode(jsonRespuesta.getString("AlertaInicialTitulo"),"UTF-8"));
								builder.setView(alertaInicialBox);
								builder.setPositiveButton(URLDecoder.decode(jsonRespuesta.getString("AlertaInicialBotonAceptar"),"UTF-8"), new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										// Accepting stores recogidaExtraDatosCaneladoUser as "no";
										// the cancel button below stores "si".
										SharedPreferences.Editor editor = contexto.getSharedPreferences("spsSettings", android.content.Context.MODE_PRIVATE).edit();
										editor.putString("recogidaExtraDatosCaneladoUser","no");
										// apply writes asynchronously on API 9 and up, and commit
										// writes synchronously on older versions; the same pattern
										// recurs throughout.
										if (Build.VERSION.SDK_INT >= 9) {
											editor.apply();
										} else{
											editor.commit();
										}
									}
								});
								// The second button is added only when AlertaInicialBotonUnico is
								// exactly "no".
								if (jsonRespuesta.getString("AlertaInicialBotonUnico").equals("no")){
									builder.setNegativeButton(URLDecoder.decode(jsonRespuesta.getString("AlertaInicialBotonCancelar"),"UTF-8"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											SharedPreferences.Editor editor = contexto.getSharedPreferences("spsSettings", android.content.Context.MODE_PRIVATE).edit();
											editor.putString("recogidaExtraDatosCaneladoUser","si");
											if (Build.VERSION.SDK_INT >= 9) {
												editor.apply();
											} else{
												editor.commit();
											}
										}
									});
								}
								builder.setIcon(android.R.drawable.ic_dialog_info);
								builder.show();
								// The flag is saved when the alert is shown, not when a button is
								// pressed, so dismissing the alert in any way still counts as
								// shown.
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("mostradaAlertaInicial","si");
								editor.putString("AlertaInicialCancelarTodo",jsonRespuesta.getString("AlertaInicialCancelarTodo"));
								if (Build.VERSION.SDK_INT >= 9) {
									editor.apply();
								} else{
									editor.commit();
								}
							}
						}
					} catch (JSONException excepcion) {
						excepcion.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(String message) {
					// Request errors go to both the public listener and the internal listener,
					// each only when it is set.
					if (variableGlobal.getListener() != null) {
						variableGlobal.getListener().onError(message);
				    }
					if (variableGlobal.getInternalListener() != null) {
						variableGlobal.getInternalListener().onError(message);
				    }
				}
			});
			recogidaDatosVersion.checkVersion();
			
		}
		if (variableGlobal.getAppSpace() != null) {
			SharedPreferences prefs = contexto.getSharedPreferences("spsSettings", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// This is a read-then-write increment of the key espacioContador-<space>. Example: a
			// stored 3 becomes 4, and a missing key becomes 1.
			editor.putInt("espacioContador-" + variableGlobal.getAppSpace(), prefs.getInt("espacioContador-" + variableGlobal.getAppSpace(), 0) + 1);
			if (Build.VERSION.SDK_INT >= 9) {
				editor.apply();
			} else{
				editor.commit();
			}
		}
		//CARGO ANUNCIOS
		recogidaDatosCogerAd = new RequestData();
		// The ad request reuses the same context and shared globals as the version check.
		recogidaDatosCogerAd.setContext(contexto);
		recogidaDatosCogerAd.setGlobalVariables(variableGlobal);
		recogidaDatosCogerAd.setRequestDataListener (new RequestDataListener() {	
			
			@Override
			public void requestAdFinished(JSONObject jsonRespuesta) {
				// Processing either fills jsonAd or sets it to null, so the null check below
				// decides whether to continue.
				procesarRespuestaAnuncio(jsonRespuesta);
				if (variableGlobal.getJsonAd() != null){
					// The order is GPS, view, listener notification, then dialog. createPopUp and
					// lanzarPopUp rely on relativeAd that createRelativeAd built just before.
					createGpsConnection();
					createRelativeAd();
					informarAnuncioCargado();
					// Auto-show happens only when showAdAfterLoad is true and the ad is not used
					// from a layout; in the other cases loadSps or showAdOnView takes over.
					if (variableGlobal.getShowAdAfterLoad() && ! variableGlobal.getFromLayout()){
						createPopUp();
						lanzarPopUp();
					}
				}
			}
			
			@Override
			public void onError(String message) {
				if (variableGlobal.getListener() != null) {
					variableGlobal.getListener().onError(message);
			    }
				if (variableGlobal.getInternalListener() != null) {
					variableGlobal.getInternalListener().onError(message);
			    }
			}
		});
		// The requested type and subtype are sent as decimal strings.
		recogidaDatosCogerAd.requestAd(String.valueOf(variableGlobal.getAdType()), String.valueOf(variableGlobal.getAdSubType()));
        
	}
	
	private BroadcastReceiver broadcastCloseLib = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  // Only a broadcast whose extra1 equals the current session id tears the session
			  // down: it stops GPS, clears the per-session action keys, cancels the request and
			  // unregisters.
			  if (intent.getStringExtra("extra1").equals(variableGlobal.getSessionMd())){
				  if (localizacionGPS!=null) {
					  localizacionGPS.locationStop();
					  localizacionGPS = null;
				  }
				  borrarVariblesDefault();
				  if (recogidaDatosCogerAd != null){
					  recogidaDatosCogerAd.cancel();
				  }
				  LocalBroadcastManager.getInstance(contexto).unregisterReceiver(broadcastCloseLib);
			  }
			  // The receiver is also unregistered whenever no ad id has been set, whatever the
			  // session id says.
			  if (variableGlobal.getAdId() == null) {
				  LocalBroadcastManager.getInstance(contexto).unregisterReceiver(broadcastCloseLib);
			  }
		  }
	};
	
	/**
	 * Reads the ad response. On "si" it stores the session fields and the ad; on any other value
	 * or a JSON error it notifies the listeners and unregisters the close receiver.
	 */
	private void procesarRespuestaAnuncio (JSONObject jsonRespuesta) {
		try {
			if (jsonRespuesta.getString("existeAds").trim().equals("si")) {

				variableGlobal.setIpAddress(jsonRespuesta.getString("ipAddress").trim());
				variableGlobal.setSessionMd(jsonRespuesta.getString("sesion").trim());
				variableGlobal.setChecksum(jsonRespuesta.getString("checksum").trim());
				variableGlobal.setUniCheck(jsonRespuesta.getString("unicheck").trim());
				
				JSONArray jsonAnuncios;
				jsonAnuncios = jsonRespuesta.getJSONArray("anuncios");

				// Each pass overwrites the stored ad, so the last entry wins: with three entries,
				// index 2 is used. An empty array sets nothing here, and jsonAd keeps whatever
				// value it had.
				for (int i=0; i<jsonAnuncios.length(); i++) { 
					jsonAnuncio = jsonAnuncios.getJSONObject(i); 
					
					variableGlobal.setJsonAd(jsonAnuncio);
					variableGlobal.setAdId(jsonAnuncio.getString("ad_id").trim());
					variableGlobal.setAppId(jsonAnuncio.getString("id_appid").trim());
				}
			} else {
				// Clearing jsonAd makes requestAdFinished skip the whole display chain.
				variableGlobal.setJsonAd(null);
				if (variableGlobal.getListener() != null) {
					// The detailed onAdNotShow overload runs only when an "erroresAds" object is
					// present; the plain overload always follows it.
					if (jsonRespuesta.optJSONObject("erroresAds") != null){
						variableGlobal.getListener().onAdNotShow(jsonRespuesta.getJSONObject("erroresAds"));
				    }
					variableGlobal.getListener().onAdNotShow();
					variableGlobal.getListener().onIsGoingToShowAd(false);
			    }
				if (variableGlobal.getInternalListener() != null) {
					if (jsonRespuesta.optJSONObject("erroresAds") != null){
						variableGlobal.getInternalListener().onAdNotShow(jsonRespuesta.getJSONObject("erroresAds"));
				    }
					variableGlobal.getInternalListener().onAdNotShow();
					variableGlobal.getInternalListener().onIsGoingToShowAd(false);
			    }
				
				removeBroadcasts();
			}
		} catch (JSONException excepcion){
			excepcion.printStackTrace();
			if (variableGlobal.getListener() != null) {
				variableGlobal.getListener().onAdNotShow();
				variableGlobal.getListener().onIsGoingToShowAd(false);
		    }
			if (variableGlobal.getInternalListener() != null) {
				variableGlobal.getInternalListener().onAdNotShow();
				variableGlobal.getInternalListener().onIsGoingToShowAd(false);
		    }
			removeBroadcasts();
		}
	}
	
	/**
	 * Requests a single location fix with extra data and forwards its errors to both listeners.
	 */
	private void createGpsConnection () {
		if (variableGlobal.getJsonAd() != null) {
			localizacionGPS = new LocationGPS(contexto);
			localizacionGPS.setLocationGPSListener(new LocationGPS.LocationGPSListener (){
				@Override
				public void onError(String message) {
					if (variableGlobal.getListener() != null) {
						variableGlobal.getListener().onError(message);
				    }
					if (variableGlobal.getInternalListener() != null) {
						variableGlobal.getInternalListener().onError(message);
				    }
				}
			});
			localizacionGPS.setGetMoreLocationData(true);
			localizacionGPS.getLocationOnce();
		}
	}

	private void createRelativeAd () {
		// Reset first, so an ad_tipoid outside 1 to 4 leaves no view behind from an earlier ad.
		relativeAd=null;
		if (variableGlobal.getJsonAd() != null){
			try {
				if (jsonAnuncio.getString("ad_tipoid").equals("1")){
					spsPopUp = new SpsPopUp();
					spsPopUp.setContext(contexto);
					spsPopUp.setGlobalVariables(variableGlobal);
					relativeAd = spsPopUp.getView();
				}
				if (jsonAnuncio.getString("ad_tipoid").equals("2")){
					spsPopUpImage = new SpsPopUpImage();
					spsPopUpImage.setContext(contexto);
					spsPopUpImage.setGlobalVariables(variableGlobal);
					relativeAd = spsPopUpImage.getView();
				}
				if (jsonAnuncio.getString("ad_tipoid").equals("3")){
					spsBanner = new SpsBanner();
					spsBanner.setContext(contexto);
					spsBanner.setGlobalVariables(variableGlobal);
					relativeAd = spsBanner.getView();
				}
				if (jsonAnuncio.getString("ad_tipoid").equals("4")){
					spsVideo = new SpsVideo();
					spsVideo.setContext(contexto);
					spsVideo.setGlobalVariables(variableGlobal);
					relativeAd = spsVideo.getView();
				}
			} catch (Exception excepcion){
				excepcion.printStackTrace();
			}
		}
	}
	
	/**
	 * Translates the raw type codes into the pair given to onAdReadyToShow, stores the raw codes
	 * globally and then notifies the listeners.
	 */
	private void informarAnuncioCargado () {
		if (variableGlobal.getJsonAd() != null){
			int adType = 0, adSubType = 0;
			try {
				// Type 1 maps subtype 6 to 1, subtype 5 to 2 and any other subtype to 0. Type 3
				// keeps subtypes 1 to 4 unchanged. Types 2 and 4 report subtype 0, and an unknown
				// type reports (0, 0).
				if (variableGlobal.getJsonAd().getString("ad_tipoid").equals("1")){
					adType = 1;
					if (variableGlobal.getJsonAd().getString("anc_subtipo").equals("6")){
						adSubType = 1;
					} else {
						adSubType = 0;
					}
					if (variableGlobal.getJsonAd().getString("anc_subtipo").equals("5")){
						adSubType = 2;
					}
				}
				if (variableGlobal.getJsonAd().getString("ad_tipoid").equals("2")){
					adType = 2;
				}
				if (variableGlobal.getJsonAd().getString("ad_tipoid").equals("3")){
					adType = 3;
					if (variableGlobal.getJsonAd().getString("anc_subtipo").equals("1")){
						adSubType = 1;
					}
					if (variableGlobal.getJsonAd().getString("anc_subtipo").equals("2")){
						adSubType = 2;
					}
					if (variableGlobal.getJsonAd().getString("anc_subtipo").equals("3")){
						adSubType = 3;
					}
					if (variableGlobal.getJsonAd().getString("anc_subtipo").equals("4")){
						adSubType = 4;
					}
				}
				if (variableGlobal.getJsonAd().getString("ad_tipoid").equals("4")){
					adType = 4;
				}
				// The globals get the raw numbers, not the mapped ones. Example: type "1" with
				// subtype "6" sends (1, 1) to the listeners but stores adSubType 6.
				variableGlobal.setAdType(Integer.parseInt(variableGlobal.getJsonAd().getString("ad_tipoid")));
				variableGlobal.setAdSubType(Integer.parseInt(variableGlobal.getJsonAd().getString("anc_subtipo")));
			} catch (JSONException excepcion){
				excepcion.printStackTrace();
			} 
			
			// The listeners are called even after a JSON error above, with whatever codes were
			// computed before it.
			if (variableGlobal.getListener() != null) {
		        variableGlobal.getListener().onAdShow();
		        variableGlobal.getListener().onIsGoingToShowAd(true);
	        	if (variableGlobal.getListener() != null) { 
	        		variableGlobal.getListener().onAdReadyToShow(adType, adSubType);
			    }
		    }
			if (variableGlobal.getInternalListener() != null) {
		        variableGlobal.getInternalListener().onAdShow();
		        variableGlobal.getInternalListener().onIsGoingToShowAd(true);
	        	if (variableGlobal.getInternalListener() != null) { 
	        		variableGlobal.getInternalListener().onAdReadyToShow(adType, adSubType);
			    }
		    }

		}
	}
	
	/**
	 * Builds a translucent, non-cancelable dialog around relativeAd. Its size comes from
	 * SpsViewsCommons.crearMedidas, and its flags let touches outside the ad reach the app behind
	 * it.
	 */
	private void createPopUp () {
		if (variableGlobal.getJsonAd() != null){
			if (relativeAd != null){
				try {
					variableGlobal.setPopWindow(new Dialog (contexto, android.R.style.Theme_Translucent_NoTitleBar) {
						// Returning true reports every touch that no view handled as consumed by
						// the dialog.
						@Override
			            public boolean onTouchEvent(MotionEvent event) {
							return true;
			            }
					});
					variableGlobal.getPopWindow().requestWindowFeature(Window.FEATURE_NO_TITLE);
					variableGlobal.getPopWindow().setContentView(relativeAd);
					// Because the dialog is not cancelable, the back key is handled only by the
					// key listener set in lanzarPopUp.
					variableGlobal.getPopWindow().setCancelable(false);
					
					Rect visibleFrame = new Rect();
			        Window window = variableGlobal.getPopWindow().getWindow();
			        View decorView = window.getDecorView();
			        decorView.getWindowVisibleDisplayFrame(visibleFrame);
			        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
			    	// Copying the current attributes first means crearMedidas starts from the
			    	// dialog's defaults instead of a blank set of layout params.
			    	p.copyFrom(variableGlobal.getPopWindow().getWindow().getAttributes());
			        p =SpsViewsCommons.crearMedidas(contexto, p, variableGlobal);
			        // Only type 1 with subtype 6 gets a 10 dp padding on all four sides.
			        if (jsonAnuncio.getString("ad_tipoid").equals("1") && jsonAnuncio.getString("anc_subtipo").equals("6")) {
			        	relativeAd.setPadding(Functions.convertirDipEnPixels(10,contexto), Functions.convertirDipEnPixels(10,contexto), Functions.convertirDipEnPixels(10,contexto), Functions.convertirDipEnPixels(10,contexto));
			        }
			        variableGlobal.getPopWindow().getWindow().setAttributes(p);
			        // NOT_TOUCH_MODAL passes touches outside the window to the windows behind it,
			        // and WATCH_OUTSIDE_TOUCH still sends the dialog an ACTION_OUTSIDE event for
			        // each of them.
			        variableGlobal.getPopWindow().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
		                                           WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			        variableGlobal.getPopWindow().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			        variableGlobal.getPopWindow().getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
			        
			        // Types 2 and 3 are made non-focusable only on API 19 and below.
			        if ( (jsonAnuncio.getString("ad_tipoid").equals("3") || jsonAnuncio.getString("ad_tipoid").equals("2")) && Build.VERSION.SDK_INT <= 19){
			        	variableGlobal.getPopWindow().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			        }

				}catch(Exception excepcion){
					excepcion.printStackTrace();
				}

			}
		}
	}
	
	/**
	 * Shows the dialog built by createPopUp, starts the moving timer for type 3 subtype 1, and
	 * installs the back-key handling.
	 */
	private void lanzarPopUp () {
		if (variableGlobal.getJsonAd() != null){
			if (relativeAd != null){
				if (variableGlobal.getPopWindow() != null){
					try {
						// A dialog that is already showing is cancelled before show() is called
						// again.
						if (variableGlobal.getPopWindow().isShowing()) {
							variableGlobal.getPopWindow().cancel();
						}
						
						Activity activity = (Activity)contexto;
						// The dialog is shown only while the activity is not finishing, and the
						// view is then told through adIsShown with the context.
						if ((activity!= null) && !activity.isFinishing()) { 
				        	variableGlobal.getPopWindow().show();
				        	ejecutarFuncion("adIsShown", contexto);
				        } else {
				        	variableGlobal.getPopWindow().dismiss();
				        	ejecutarFuncion("cancelTimerDeslizante",null);
			        	}
				        // Type 3 with subtype 1 gets the moving task. Any earlier timer is
				        // cancelled first, and the new Handler is bound to the calling thread's
				        // Looper, with the first move posted at delay 0.
				        if (jsonAnuncio.getString("ad_tipoid").equals("3") && jsonAnuncio.getString("anc_subtipo").equals("1")){
				        	variableGlobal.movimientoTask = new taskDeslizante();
				        	if (variableGlobal.handlerMovimiento!=null){
				        		ejecutarFuncion("cancelTimerDeslizante",null);
				        	}
					    	variableGlobal.handlerMovimiento = new Handler ();
					    	variableGlobal.handlerMovimiento.postDelayed(variableGlobal.movimientoTask, 0);
				        }
					    
					    variableGlobal.getPopWindow().setOnKeyListener(new Dialog.OnKeyListener() {
					        public boolean onKey(DialogInterface arg0, int keyCode, android.view.KeyEvent event) {
					            if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
					                // Only the key-down event of the back key closes the ad; the
					                // key-up event falls through and returns false.
					                if (event.getAction() == MotionEvent.ACTION_DOWN){
					                	try {
											// A video ad that has a video stops playback before
											// the view closes.
											if (jsonAnuncio.getString("ad_tipoid").equals("4") && jsonAnuncio.getString("existeVideo").equals("si")){
												variableGlobal.video.stopPlayback();
											}
										} catch (JSONException excepcion) {
											excepcion.printStackTrace();
										}
					                	ejecutarFuncion("closeAd",null);
					                	if (variableGlobal.getListener() != null) {
									        variableGlobal.getListener().onLibClose();
									    }
					                	if (variableGlobal.getInternalListener() != null) {
									        variableGlobal.getInternalListener().onLibClose();
									    }
					                	try {
											// Types 1, 2 and 4 finish the activity only when
											// getCloseAppWhenClosePopUp is true; type 3 and any
											// other type always finish it.
											if (jsonAnuncio.getString("ad_tipoid").equals("1") || jsonAnuncio.getString("ad_tipoid").equals("2") || jsonAnuncio.getString("ad_tipoid").equals("4") ){
												if (variableGlobal.getCloseAppWhenClosePopUp()){
													((Activity) contexto).finish();
												}
											} else {
												//if is other the popup/banner close the app
												((Activity) contexto).finish();
											}
										} catch (JSONException excepcion) {
											excepcion.printStackTrace();
										}
									    return true;
					                } 
					            }   
					            return false;
					        }
					    });
					    
					} catch (Exception excepcion){
						excepcion.printStackTrace();
					}

				}
			}
		}
	}
	
	/**
	 * Removes every stored key that contains one of six markers. Matching uses contains, not
	 * prefix, so a marker anywhere in the key counts.
	 */
	private void borrarHistorial(){
		SharedPreferences settings = contexto.getSharedPreferences("spsSettings", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Removals are staged in the editor and only written after the loop, so the map from
		// getAll is not changed while it is being iterated.
		for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
			String key = entry.getKey();
			if (key.contains("anuncioHistorial")){
				editor.remove(key);
			}
			if (key.contains("anuncioAceptado")){
				editor.remove(key);
			}
			if (key.contains("anuncioMostrado")){
				editor.remove(key);
			}
			if (key.contains("anunciosContador-")){
				editor.remove(key);
			}
			if (key.contains("anunciosFechaVisualizado-")){
				editor.remove(key);
			}
			if (key.contains("espacioContador-")){
				editor.remove(key);
			}
		}
		if (Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else{
			editor.commit();
		}
	}

	/**
	 * Clears the five per-session keys accion...-<session id>, each only when its value is "si";
	 * keys holding other values stay.
	 */
	private void borrarVariblesDefault () {
		SharedPreferences settings = contexto.getSharedPreferences("spsSettings", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (settings.getString("accionbotonDeclinar-" + variableGlobal.getSessionMd(), "no").equals("si")){
			editor.remove("accionbotonDeclinar-" + variableGlobal.getSessionMd());
		}
		if (settings.getString("accionbotonCerrado-" + variableGlobal.getSessionMd(), "no").equals("si")){
			editor.remove("accionbotonCerrado-" + variableGlobal.getSessionMd());
		}
		if (settings.getString("accionbotonAceptar-" + variableGlobal.getSessionMd(), "no").equals("si")){
			editor.remove("accionbotonAceptar-" + variableGlobal.getSessionMd());
		}
		if (settings.getString("accionvisualizado-" + variableGlobal.getSessionMd(), "no").equals("si")){
			editor.remove("accionvisualizado-" + variableGlobal.getSessionMd());
		}
		
		if (settings.getString("accionabrirURL-" + variableGlobal.getSessionMd(), "no").equals("si")){
			editor.remove("accionabrirURL-" + variableGlobal.getSessionMd());
		}
		if (Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else{
			editor.commit();
		}
	}
	
	/**
	 * Calls a public method, found by name, on the view object that matches the current ad_tipoid.
	 * A null context selects the no-argument overload, and a non-null one selects the overload
	 * taking a Context. Every failure is printed and swallowed, so a misspelled name or an
	 * exception in the target has no other effect. The parameter hides the contexto field.
	 */
	public void ejecutarFuncion (String funcion, Context contexto) {
		try {
	        if (jsonAnuncio != null) {
	        	if (jsonAnuncio.getString("ad_tipoid").equals("1") && spsPopUp!=null) {
		            Method metodo;
		            if (contexto == null){
		            	metodo = spsPopUp.getClass().getMethod(funcion);
		            	metodo.invoke(spsPopUp);
		            } else {
		            	metodo = spsPopUp.getClass().getMethod(funcion, Context.class);
		            	metodo.invoke(spsPopUp, contexto);
		            }
	        	}
	        	if (jsonAnuncio.getString("ad_tipoid").equals("2") && spsPopUpImage!=null) {
		            Method metodo;
		            if (contexto == null){
		            	metodo = spsPopUpImage.getClass().getMethod(funcion);
		            	metodo.invoke(spsPopUpImage);
		            } else {
		            	metodo = spsPopUpImage.getClass().getMethod(funcion, Context.class);
		            	metodo.invoke(spsPopUpImage, contexto);
		            }
	        	}
	        	if (jsonAnuncio.getString("ad_tipoid").equals("3") && spsBanner!=null) {
		            Method metodo;
		            if (contexto == null){
		            	metodo = spsBanner.getClass().getMethod(funcion);
		            	metodo.invoke(spsBanner);
		            } else {
		            	metodo = spsBanner.getClass().getMethod(funcion, Context.class);
		            	metodo.invoke(spsBanner, contexto);
		            }
	        	}
	        	if (jsonAnuncio.getString("ad_tipoid").equals("4") && spsVideo!=null) {
		            Method metodo;
		            if (contexto == null){
		            	metodo = spsVideo.getClass().getMethod(funcion);
		            	metodo.invoke(spsVideo);
		            } else {
		            	metodo = spsVideo.getClass().getMethod(funcion, Context.class);
		            	metodo.invoke(spsVideo, contexto);
		            }
	        	}
	        }
	    } catch (JSONException excepcion) {
	    	excepcion.printStackTrace();
	    } catch (SecurityException excepcion) {
	    	excepcion.printStackTrace();
	    } catch (NoSuchMethodException excepcion) {
	    	excepcion.printStackTrace();
	    } catch (InvocationTargetException excepcion) {
	    	excepcion.printStackTrace();
	    } catch (IllegalAccessException excepcion) {
	    	excepcion.printStackTrace();
	    }
	}
	
	public RelativeLayout showAdOnView() {
		// Null until an ad has loaded with a type that createRelativeAd handles; callers that
		// embed the ad in their own layout use this.
		return relativeAd;
	}
	
	public void loadSps () {
		// A null view means no ad with a handled type has loaded yet, so both listeners get an
		// error instead.
		if (relativeAd == null) {
			if (variableGlobal.getListener() != null) {
		        variableGlobal.getListener().onError("The ad is not ready, please call first to getReady function and wait until listener onAdReadyToShow");
		    }
			if (variableGlobal.getInternalListener() != null) {
		        variableGlobal.getInternalListener().onError("The ad is not ready, please call first to getReady function and wait until listener onAdReadyToShow");
		    }
		} else {
			// This condition is the opposite of the auto-show case in requestAdFinished, so the
			// dialog is never created twice for one load.
			if (! variableGlobal.getShowAdAfterLoad() && ! variableGlobal.getFromLayout()){
				createPopUp();
				lanzarPopUp();
			}
		}
	}
	
	/**
	 * Closes the active view, unregisters this class's receiver, and then asks the view to
	 * unregister its own receivers.
	 */
	public void cleanAds(){
		ejecutarFuncion("closeAd",null);
		removeBroadcasts();
		ejecutarFuncion("removeBroadcasts",null);
	}
	
	public void removeBroadcasts(){
		// This can run more than once for the same receiver, because a failed response, a close
		// broadcast and cleanAds all call it.
		LocalBroadcastManager.getInstance(contexto).unregisterReceiver(broadcastCloseLib);
	}
}
