/*
 * Authenticated GET to "/chat/saywelcome" with no parameters, parsing or listener of its own.
 */
package net.norderio.androidapps.data.net.chat;

import net.norderio.androidapps.data.net.ApiParser;

public class LoadProfileTask extends ApiParser {

	public LoadProfileTask() {
		super("/chat/saywelcome", requestType.GET, true);
	}
}
