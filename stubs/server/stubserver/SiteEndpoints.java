// Stand-in for the site at app_url (the web app that com.melvero.recetasdecocina.WebActivity shows),
// on the API's host: its page, and the upload of a picture at upload_url.
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class SiteEndpoints {

    private final ApiStore store;

    SiteEndpoints(ApiStore store) {
        this.store = store;
    }

    void register(Map<String, ApiServer.Endpoint> routes) {
        routes.put("upload", this::upload);
    }

    /**
     * The page at app_url and at its deep links (index/index/deepLinkType/...), or null for other
     * paths. It sends the screen's console commands and defines the functions the app calls.
     */
    ApiServer.Raw page(Request r) throws IOException {
        String route = r.route();
        if (!route.isEmpty() && !route.startsWith("index/index/")) {
            return null;
        }
        return new ApiServer.Raw("text/html; charset=utf-8",
                Files.readAllBytes(Paths.get(System.getProperty("stub.site", "stubs/data/site.html"))));
    }

    /** POST upload (multipart): target, device_id and the file picture. Answers its address. */
    private JSONObject upload(Request r) throws JSONException {
        byte[] picture = r.files.get("picture");
        if (picture == null) {
            throw new ApiServer.Fail("Falta la imagen");
        }
        JSONObject o = ApiServer.ok();
        o.put("path", ApiStore.imageUrl(store.saveUpload(picture, "jpg")));
        o.put("target", r.str("target", ""));
        return o;
    }
}
