/*
 * A WebViewClient for ad pages: it post-processes each loaded page and decides which link
 * navigations leave the WebView. pageFinished and redirect tell user navigations apart from
 * automatic redirects during loading. onPageStarted clears pageFinished, and
 * shouldOverrideUrlLoading marks any navigation that arrives before the page finishes as a
 * redirect. onPageFinished then sets pageFinished at once, or two seconds later through
 * taskRedirect if a redirect happened. Only navigations on a finished page can be handed to the
 * listener, and setGlobalVariables must be called first because both callbacks read the ad JSON
 * from it.
 */
package com.dorrovio.sps.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrovio.sps.Util.SpsGlobalVariables;

import org.json.JSONException;

public class SpsWebClient extends WebViewClient
{
	private SpsGlobalVariables variableGlobal;
    private SPSWebClientListener listener = null;
	private Context contexto;
	/**
	 * True only once the current page has loaded with no redirect pending; it decides whether a
	 * navigation counts as a user click.
	 */
	private boolean pageFinished = false;
	/**
	 * Set when a navigation arrives before the current page has finished loading.
	 */
	private boolean redirect = false;
	/**
	 * new Handler() binds to the Looper of the thread that builds this client.
	 */
	private Handler handlerRedirect = new Handler();
	private taskRedirect taskRedirectVariable;
    
	public SpsWebClient(Context pContexto)
    {
        contexto = pContexto;
    }
	
	@Override
    public void onLoadResource(WebView view, String url) 
	{
        super.onLoadResource(view, url);    
    }

	@JavascriptInterface
    @Override
    public void onPageFinished(final WebView view, final String url) 
	{
        super.onPageFinished(view, url);
        
        // Clears the WebView cache, disk files included, after every page, so resources are
        // fetched again on the next load.
        view.clearCache(true);
        
        // Fondo transparente de la ventana
        view.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 11) 
        {
            view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
       
        //GLOBALES PARA CUALQUIER AD
        // REEMPLAZAR VARIABLES
        try
        {
        	if (variableGlobal.getJsonAd().getString("reemplazoBody").equals("si"))
        	{
        		// All placeholder names are joined with one separator so that a single
        		// reemplazoVariables call substitutes them together. Splitting the raw and the
        		// substituted strings on that same separator pairs each name with its value by
        		// index, which holds only while no substituted value contains the separator.
        		String variables =  "SPSNOMBRE =:SPSMOBELEADERX:= SPSEMAIL =:SPSMOBELEADERX:= SPSTELEFONO =:SPSMOBELEADERX:= SPSAPELLIDOS =:SPSMOBELEADERX:= "+
						"SPSFECHNAC =:SPSMOBELEADERX:= SPSCP =:SPSMOBELEADERX:= SPSDIRECCIONPOSTAL =:SPSMOBELEADERX:= SPSPROVINCIA =:SPSMOBELEADERX:= "+
						"SPSMAC =:SPSMOBELEADERX:= SPSANDROIDAID =:SPSMOBELEADERX:= SPSANDROIDID =:SPSMOBELEADERX:= SPSANDROIDDEVIDEID =:SPSMOBELEADERX:= "+
						"SPSIPADDRESS =:SPSMOBELEADERX:= SPSADID =:SPSMOBELEADERX:= SPSAPPID =:SPSMOBELEADERX:= SPSLATITUD =:SPSMOBELEADERX:= "+
						"SPSLONGITUD =:SPSMOBELEADERX:= SPSSESSIONMD =:SPSMOBELEADERX:= SPSCARRIER =:SPSMOBELEADERX:= SPSCODECARRIER =:SPSMOBELEADERX:= "+
						"SPSADTRACKING =:SPSMOBELEADERX:= SPSLANDINGVER =:SPSMOBELEADERX:= SPSDEVICETYPE =:SPSMOBELEADERX:= SPSBUNDLEID =:SPSMOBELEADERX:= "+
						"SPSIDFA =:SPSMOBELEADERX:= SPSTIMESTAMP";
        		
				String[] variablesToReplace = variables.split("=:SPSMOBELEADERX:=");
				String[] variablesToReplaceBy = SpsViewsCommons.reemplazoVariables(variables,contexto,variableGlobal).split("=:SPSMOBELEADERX:=");
				
				String body = "document.body.innerHTML";
				for(int i = 0; i < variablesToReplace.length; i++)
				{
					// Se escapan los valores para no romper el literal JavaScript
					String valor = variablesToReplaceBy[i].trim().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
					// Each name becomes a global RegExp, so every occurrence in the body is
					// replaced; the chained replace calls form one expression that is assigned
					// back to innerHTML.
					body += ".replace(new RegExp('" + variablesToReplace[i].trim() + "','g'),'" + valor + "')";
				}
		    	
				view.loadUrl("javascript:document.body.innerHTML = " + body);
        	}
        	else
        	{
        		// The JavaScript interface SPSHtmlReplace (SpsViewsCommons.crearTextoHtml) gets the page.
        		view.loadUrl("javascript:window.SPSHtmlReplace.localizar(document.documentElement.outerHTML);");
        	}
		} 
        catch (Exception e) {e.printStackTrace();}
        
        
		if(listener != null) listener.pageLoaded(url);
		
		// Cancels any pending redirect timer and drops its handler; a new handler is created below
		// only when this load followed a redirect.
		if(this.handlerRedirect != null)
		{
			this.handlerRedirect.removeCallbacks(this.taskRedirectVariable);
			this.handlerRedirect.removeCallbacksAndMessages(null);
			this.handlerRedirect = null;
		}
		
		// A load with no redirect marks the page finished at once. After a redirect, pageFinished
		// stays false for two seconds, so navigations in that window load inside the WebView.
		if(!this.redirect)
		{
			this.pageFinished = true;
		}
		else
		{
			this.taskRedirectVariable = new taskRedirect();
			this.handlerRedirect = new Handler();
			this.handlerRedirect.postDelayed(this.taskRedirectVariable, 2 * 1000);
		}
		
		// Clears the redirect mark once its timer is pending, so the next load without a redirect
		// finishes normally.
		if(!this.pageFinished && this.redirect)	this.redirect = false;
		
    }
	
	/**
	 * Marks the page finished only when the context is an Activity that is not finishing and is
	 * the root of its task; otherwise pageFinished stays false.
	 */
	private class taskRedirect implements Runnable
	{
		@Override
		public void run() 
		{
			Activity activity = (Activity)contexto;
			if (activity != null && !activity.isFinishing() && activity.isTaskRoot()) 
			{	
				pageFinished = true;
			}
		}
	}
	
	/**
	 * A new load cancels the pending redirect timer and clears pageFinished, so navigations during
	 * loading count as redirects.
	 */
	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) 
	{
		super.onPageStarted(view, url, favicon);
        
		if(this.handlerRedirect != null) this.handlerRedirect.removeCallbacks(this.taskRedirectVariable);
		
		this.pageFinished = false;
    }
    
    /**
     * Returning true keeps the WebView on the current page. On a finished page, with an ad of type
     * "2" or "3", a "tel:" URL or anc_linknuevaventana set to "si", the substituted URL is stored
     * and sent to the listener with "abrirURL". Otherwise, or on a JSON error, the WebView loads
     * the URL itself; either way pageFinished is reset.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String urlNewString) 
    {
    	if(!this.pageFinished) this.redirect = true;
    	
    	boolean respuesta = true;
    	
    	try 
    	{
    		// SE DELEGA LA APERTURA DE LA URL AL LISTENER
			if  (this.pageFinished && (variableGlobal.getJsonAd().getString("ad_tipoid").equals("3") || variableGlobal.getJsonAd().getString("ad_tipoid").equals("2") || urlNewString.startsWith("tel:") || variableGlobal.getJsonAd().getString("anc_linknuevaventana").equals("si")))
		    {
				variableGlobal.setUrlToOpen(""+SpsViewsCommons.reemplazoVariables(urlNewString,contexto,variableGlobal));
			    
				if (listener != null){ listener.onActionUrlOpen(variableGlobal.getUrlToOpen());}
				if (listener != null){ listener.sendData("abrirURL");}
				
				this.pageFinished = false;
		    }
		    else
		    {
		    	this.pageFinished = false;
		    	
		    	respuesta = false;
		    }
		} 
    	catch (JSONException e) 
		{
			e.printStackTrace();
			
			this.pageFinished = false;
			
			respuesta = false;
		}
    	
    	return respuesta;
    }
    
	@Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	{
    }
	
	/**
	 * Must be called before the first page loads, since the callbacks above read the ad JSON from
	 * it.
	 */
	public void setGlobalVariables(SpsGlobalVariables variableGlobalPar)
	{
		variableGlobal = variableGlobalPar;
	} 
	
	/**
	 * Every callback is empty, so a caller overrides only the ones it needs; a null listener is
	 * also allowed.
	 */
	public static class SPSWebClientListener implements SPSWebClientListenerOrig
	{
		public void onActionUrlOpen(String s){}
		public void sendData(String s){}
		public void pageLoaded(String s){}
	}
	
	private interface SPSWebClientListenerOrig
	{
		void onActionUrlOpen(String s);
		void sendData(String s);
		void pageLoaded(String s);
	}
	
	public void setSPSWebClientListener(SPSWebClientListener webListener)
	{
		this.listener = webListener;		
	}
}
