package com.dorrovio.sps.Views;

import android.webkit.JavascriptInterface;

import com.dorrovio.sps.Util.SpsGlobalVariables;

/**
 * JavaScript interface "SPSHtmlReplace" of the ad's web content. SpsWebClient hands it the page's
 * HTML once loaded; a landing page that carries the SPSLANDINGVER token is reported as seen.
 */
public class SpsHtmlReplace
{
	private SpsGlobalVariables variableGlobal;
	private SPSHtmlReplaceListener listener = null;

	public SpsHtmlReplace()
	{
	}

	public void setGlobalVariables(SpsGlobalVariables variableGlobalPar)
	{
		variableGlobal = variableGlobalPar;
	}

	public void setSPSHtmlReplaceListener(SPSHtmlReplaceListener htmlListener)
	{
		this.listener = htmlListener;
	}

	@JavascriptInterface
	public void localizar(String html)
	{
		if (html != null && html.contains("SPSLANDINGVER") && listener != null)
		{
			listener.sendData("landingVer");
		}
	}

	/**
	 * No-op default, so callers override only what they need.
	 */
	public static class SPSHtmlReplaceListener implements SPSHtmlReplaceListenerOrig
	{
		public void sendData(String s){}
	}

	private interface SPSHtmlReplaceListenerOrig
	{
		void sendData(String s);
	}
}
