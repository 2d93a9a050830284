/*
 * Each public operation builds an ordered parameter map. It starts with the common fields
 * (operation, app name, package, library version, device id) and adds the operation's own.
 * conectar URL-encodes the map into a form body for a new Connexion. A reply that parses as JSON
 * goes to that operation's Respuesta. A reply that does not parse goes to onError and stops there.
 * The context and global variables must both be set before any call, because the common fields
 * read both. Only the newest Connexion is kept, so cancel reaches only the latest request.
 */
package com.dorrovio.sps.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three operations of the promotion server, each one POST through Connexion: the version check,
 * the ad request and the report of an action on the ad. The answer is a JSON object.
 */
public class RequestData {

	private interface RequestDataListenerOrig{
		void versionChanged(JSONObject pJson);
		void requestAdFinished(JSONObject pJson);
		void dataHaveBeenSent();
		void onError(String pError);
	}

	/**
	 * Every method has an empty body, so a caller overrides only the events it needs.
	 */
	public static class RequestDataListener implements RequestDataListenerOrig{
		public void versionChanged(JSONObject pJson) {}
		public void requestAdFinished(JSONObject pJson) {}
		public void dataHaveBeenSent() {}
		public void onError(String pError) {}
	}

	private Context contexto;
	private SpsGlobalVariables variableGlobal;
	private RequestDataListener requestDataListener;
	/**
	 * Replaced on each conectar call and set back to null by cancel.
	 */
	private Connexion conexion = null;

	public RequestData(){
	}

	public void setContext(Context pContexto){
		contexto=pContexto;
	}

	public void setGlobalVariables(SpsGlobalVariables pVariableGlobal){
		variableGlobal=pVariableGlobal;
	}

	public void setRequestDataListener(RequestDataListener pListener){
		requestDataListener=pListener;
	}

	/**
	 * Tells the server the app's and the library's versions; the versions are stored once answered,
	 * so the check runs again only when one of them changes.
	 */
	public void checkVersion(){
		// Read once and kept final so the callback stores exactly the code that was sent.
		final int versionCode = getVersionCode();
		Map<String, String> parametros = parametrosComunes("checkVersion");
		parametros.put("appVersionCode", String.valueOf(versionCode));
		parametros.put("spsTipo", variableGlobal.getSpsType());
		conectar("checkVersion", parametros, new Respuesta() {
			@Override
			void recibida(JSONObject json) {
				// Versions are stored only on a JSON reply. A failed or unparsable check leaves
				// the stored values as they were.
				SharedPreferences.Editor editor = contexto.getSharedPreferences("spsSettings", Context.MODE_PRIVATE).edit();
				editor.putInt("checkAppVersionCode", versionCode);
				editor.putString("checkSpsversion", variableGlobal.getSpsVersion());
				editor.apply();
				if (requestDataListener!=null) {
					requestDataListener.versionChanged(json);
				}
			}
		});
	}

	public void requestAd(String pAdType, String pAdSubType){
		Map<String, String> parametros = parametrosComunes("requestAd");
		// A null space is sent as an empty value instead of going through the null handling in
		// conectar.
		parametros.put("espacio", variableGlobal.getAppSpace() == null ? "" : variableGlobal.getAppSpace());
		parametros.put("tipo", pAdType);
		parametros.put("subtipo", pAdSubType);
		parametros.put("anuncioEnviado", String.valueOf(variableGlobal.getAdIdSent()));
		parametros.put("anuncioEnviadoForzar", variableGlobal.getAdIdSentForce() ? "si" : "no");
		parametros.put("idioma", Locale.getDefault().getLanguage());
		conectar("requestAd", parametros, new Respuesta() {
			@Override
			void recibida(JSONObject json) {
				if (requestDataListener!=null) {
					requestDataListener.requestAdFinished(json);
				}
			}
		});
	}

	public void sendData(java.util.HashMap<String, String> pDatos){
		Map<String, String> parametros = parametrosComunes("sendData");
		// putAll runs after the common fields. A key in pDatos with a common field's name, such as
		// "app", replaces that value but keeps the key's first position.
		parametros.putAll(pDatos);
		conectar("sendData", parametros, new Respuesta() {
			@Override
			void recibida(JSONObject json) {
				if (requestDataListener!=null) {
					requestDataListener.dataHaveBeenSent();
				}
			}
		});
	}

	public void cancel(){
		if (conexion!=null){
			conexion.cancel();
			conexion=null;
		}
	}

	private abstract static class Respuesta {
		abstract void recibida(JSONObject json);
	}

	private Map<String, String> parametrosComunes(String pOperacion){
		// LinkedHashMap keeps insertion order, so the body lists fields as they were put, starting
		// with "operacion=...&app=...".
		Map<String, String> parametros = new LinkedHashMap<String, String>();
		parametros.put("operacion", pOperacion);
		parametros.put("app", variableGlobal.getAppIdName() == null ? "" : variableGlobal.getAppIdName());
		parametros.put("paquete", contexto.getPackageName());
		parametros.put("spsVersion", variableGlobal.getSpsVersion());
		// String.valueOf turns a missing id into the text "null" instead of an empty value.
		parametros.put("androidId", String.valueOf(Settings.Secure.getString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID)));
		return parametros;
	}

	private void conectar(String pOperacion, Map<String, String> pParametros, final Respuesta pRespuesta){
		StringBuilder cuerpo = new StringBuilder();
		try {
			for (Map.Entry<String, String> parametro : pParametros.entrySet()) {
				if (cuerpo.length() > 0) {
					cuerpo.append('&');
				}
				// A null value is sent empty, so "tipo" with no value becomes "tipo=". URLEncoder
				// writes a space as '+'.
				cuerpo.append(URLEncoder.encode(parametro.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(parametro.getValue() == null ? "" : parametro.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not reached in practice.
			e.printStackTrace();
		}
		conexion = new Connexion();
		conexion.setContext(contexto);
		conexion.setValorConexion(pOperacion);
		// The listener is set before the request starts, so the reply has a handler when it
		// arrives.
		conexion.setConnexionListener(new Connexion.ConnexionListener() {
			@Override
			public void descargaTerminada(String pValorConexion, String pJson) {
				JSONObject json = null;
				try {
					json = new JSONObject(pJson);
				} catch (JSONException e) {
					if (requestDataListener!=null) {
						requestDataListener.onError("RequestData --> " + pValorConexion + " --> " + pJson);
					}
				}
				if (json != null) {
					pRespuesta.recibida(json);
				}
			}
		});
		conexion.realizarConexion(cuerpo.toString());
	}

	private int getVersionCode(){
		try {
			return contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// With no package info the code becomes 0, and "0" is what the server receives.
			return 0;
		}
	}
}
