package com.dorrovio.sps.Views;

import android.webkit.WebChromeClient;

/**
 * Chrome client of the ad's web content: lets its JavaScript run with the platform's behaviour.
 */
public class SpsChromeWebClient extends WebChromeClient
{
	public SpsChromeWebClient()
	{
	}
}
