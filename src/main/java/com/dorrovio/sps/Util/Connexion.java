/*
 * Sends one form-encoded POST per call on a background AsyncTask and hands the response body,
 * joined into a single string, to a ConnexionListener. Callers set the listener, URL, optional
 * Context with a progress flag, and a tag value, then call realizarConexion with an already
 * encoded parameter string. The inner AsyncHttpPost reads the outer fields directly: the URL,
 * context and progress flag when the task is built, and the listener and tag when it reports.
 * Failures reach the listener through onError and through descargaTerminada with the literal text
 * error in place of the body.
 */
package com.dorrovio.sps.Util;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Connexion {
	
	/**
	 * Copied into each task when realizarConexion builds it, so setConnexionUrl affects only
	 * requests started afterwards.
	 */
	private String urlConexion = "https://ads-api.example/api_movil_v4-2.php";

	private interface ConnexionListenerOrig{
		void descargaTerminada(String pValorConexion, String pJson);
		void onError(String pError);
	}
	
	/**
	 * Concrete no-op implementation of the private callback contract, so callers subclass it and
	 * override only the callbacks they need.
	 */
	public static class ConnexionListener implements ConnexionListenerOrig{
		public void descargaTerminada(String pValorConexion, String pJson) {}
		public void onError(String pError) {}
	}
	
	//Variables privadas
	private ConnexionListener conexionesListener;
	
	/**
	 * Holds only the most recent task, so calling realizarConexion twice leaves the first request
	 * running and out of reach of cancel.
	 */
	private AsyncHttpPost procesoConexion=null;
	
	private Context contexto=null;
	private boolean dialogoProgreso=false;
	
	/**
	 * Passed back unchanged as the first argument of descargaTerminada; empty until set.
	 */
	private String valorConexion="";
	
	public Connexion(){
		
	}
	
	/**
	 * A cancelled task runs onCancelled instead of onPostExecute, so the listener gets no
	 * descargaTerminada for it.
	 */
	public void cancel(){
		if (procesoConexion!=null){
			procesoConexion.cancel(true);
			procesoConexion=null;
		}
	}
	
	@SuppressLint("NewApi")
	public void realizarConexion(String pParametros){
		try {
			procesoConexion = new AsyncHttpPost(pParametros,urlConexion);
			// From Honeycomb on, plain execute runs tasks one after another on a single thread;
			// the thread pool lets several requests run at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				procesoConexion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    } else {
		    	procesoConexion.execute();
		    }
		} catch (Exception e) {
			// Here descargaTerminada comes before onError, the reverse of the order when the
			// request itself fails.
			if (conexionesListener!=null) {
				conexionesListener.descargaTerminada(valorConexion, "error");
				conexionesListener.onError("Error Antes de entrar en el AsyncTask");
			}
		}
		

	}
	
	public void setConnexionListener(ConnexionListener pListener){
		conexionesListener=pListener;
	}
	
	public void setConnexionUrl(String pUrl){
		urlConexion=pUrl;
	}
	
	public void setContext(Context pContexto){
		contexto=pContexto;
	}

	public void setProgressDialog(boolean pMuestra){
		dialogoProgreso=pMuestra;
	}
	
	public void setValorConexion(String pValor){
		valorConexion=pValor;
	}
	
	@SuppressLint("NewApi")
	private class AsyncHttpPost extends AsyncTask<String, Void, String> {
		
		private String parametros=null;
		private String urlConexion="https://ads-api.example/api_movil_v4.php";
		private ProgressDialog dialog=null;
		
		public AsyncHttpPost(String pParametros, String pUrl){
			parametros=pParametros;
			urlConexion=pUrl;
			// The dialog exists only if setContext and setProgressDialog(true) were called before
			// realizarConexion; onPreExecute and onPostExecute rely on that.
			if (contexto!=null && dialogoProgreso){
				dialog=new ProgressDialog(contexto);
				dialog.setCancelable(true);
			}
		}

		@Override
		protected String doInBackground(String... arg) {
			
			String regreso="";
			HttpURLConnection conn = null;
			try {

		        URL url = new URL(urlConexion);

		        conn = (HttpURLConnection) url.openConnection();
		        // Exceeding either timeout raises a SocketTimeoutException, which lands in the
		        // IOException branch and yields the text error.
		        conn.setReadTimeout(10000 /*milliseconds*/);
		        conn.setConnectTimeout(15000 /* milliseconds */);
		        conn.setRequestMethod("POST");
		        conn.setRequestProperty("Accept-Charset", "utf-8");
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
		        conn.setDoOutput(true);
		        conn.setDoInput(true);
		        conn.setUseCaches(false);
		        // La longitud se cuenta en bytes UTF-8, no en caracteres
		        conn.setFixedLengthStreamingMode(parametros.getBytes("UTF-8").length);

		        // The writer must also encode as UTF-8 so the bytes written match the declared
		        // length: a=ñ is 3 characters but 4 bytes.
		        OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream(),"UTF-8"); 
	            os.write(parametros);
		        os.flush();
		        os.close();

		        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
		        StringBuilder buf = new StringBuilder();
		        String line=null;
		        // readLine drops line breaks, so a body spread over three lines reaches the
		        // listener as one line.
		        while ((line=in.readLine()) != null) {
		            buf.append(line);
		        }
		        in.close();
		        
		        conn.connect();
		        
		        regreso=buf.toString();
				
			} catch (UnsupportedEncodingException e){
		    	e.printStackTrace();
		    	// onError runs here on the worker thread, not the UI thread, and onPostExecute
		    	// still follows with the text error.
		    	if (conexionesListener!=null) {
		    		conexionesListener.onError("AsyncHttpPost --> UnsupportedEncodingException --> IO Error");
		    	}
				Log.i("sps","AsyncHttpPost --> UnsupportedEncodingException --> IO Error");
		    	regreso="error";
		    } catch (MalformedURLException e) {
		    	e.printStackTrace();
		    	if (conexionesListener!=null) {
		    		conexionesListener.onError("AsyncHttpPost --> MalformedURLException --> IO Error"+urlConexion);
		    	}
				Log.i("sps","AsyncHttpPost --> MalformedURLException --> IO Error"+urlConexion);
		    	regreso="error";
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	if (conexionesListener!=null) {
		    		conexionesListener.onError("AsyncHttpPost --> IO Error --> ErrorServer "+urlConexion);
		    	}
				Log.i("sps","AsyncHttpPost --> IO Error --> "+urlConexion);
		    	regreso="error";
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	if (conexionesListener!=null) {
		    		conexionesListener.onError("AsyncHttpPost --> Exception --> ErrorServer "+urlConexion);
		    	}
				Log.i("sps","AsyncHttpPost -->Exception --> ErrorServer "+urlConexion);
		    	regreso="error";
		    } finally {
		    	if (conn!=null) {
		    		conn.disconnect();
		    	}
		    }
			return regreso;
		}
		
		protected void onPostExecute(String regreso){
			if (contexto!=null && dialogoProgreso) {
				 if (dialog.isShowing()) {
		            dialog.dismiss();
		        }
			}
			
			// Runs on the UI thread; the listener receives the body, an empty string for an empty
			// response, or the text error.
			if (conexionesListener!=null) {
				conexionesListener.descargaTerminada(valorConexion, regreso);
			}
		}
		
		protected void onCancelled(){
			if (dialog!=null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		
		protected void onProgressUpdate(Void... values) {

		}

		protected void onPreExecute(){
			if (contexto!=null && dialogoProgreso){
				 dialog.show(); 
			}
		}
		
	}

}
