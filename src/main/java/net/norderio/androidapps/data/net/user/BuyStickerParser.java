/*
 * Posts a purchase of the sticker identified by a page number and tells the callback whether it
 * went through. No response body is read. The outcome rests only on the success flag left by the
 * base request.
 */
package net.norderio.androidapps.data.net.user;

import net.norderio.androidapps.data.net.ApiParser;

public class BuyStickerParser extends ApiParser {

    // Listeners
    private final BuyStickerCallback listener;


    // Construct -----------------------------------------------------------------------------------

    public BuyStickerParser(int page, BuyStickerCallback listener) {
        super("user/buysticker", requestType.POST, true);

        // Init data
        this.listener = listener;

        // Post parameters
        addParam("page", page);
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected void onPostExecute(Void unused) {
        // Neither branch passes any data, and errorMessage is not forwarded on failure.
        if (success) {
            listener.onStickerBought();
        } else {
            listener.onStickerError();
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface BuyStickerCallback {
        void onStickerBought();
        void onStickerError();
    }
}
