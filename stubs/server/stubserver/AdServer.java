// Stand-in for the promotion server that com.dorrovio.sps.Util.Connexion names (ads-api.example):
// served on the API stand-in's HTTPS port, with its ads and the actions reported on them in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the library's three operations (POST form field "operacion"): checkVersion (the notice
 * and the history wipe as set), requestAd (the first ad of the type asked for, type 0 being any)
 * and sendData (the action is kept).
 */
public final class AdServer {

    /** The ads served, in order. */
    public final List<JSONObject> ads = Collections.synchronizedList(new ArrayList<>());
    /** Every request, with its fields, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** The first-run notice that checkVersion hands out: title, text, accept and (a second button) cancel; null for none. */
    public volatile JSONObject notice;
    /** Whether checkVersion tells the app to wipe its ad history. */
    public volatile boolean wipeHistory;
    private int sessions;

    AdServer() throws JSONException {
        reset();
    }

    /** The requests of one operation. */
    public List<Map<String, String>> requests(String operacion) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (requests) {
            for (Map<String, String> r : requests) {
                if (operacion.equals(r.get("operacion"))) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    /** Back to the two seeded ads (an HTML pop-up and an image banner), no notice, no wipe and no requests. */
    public synchronized void reset() throws JSONException {
        requests.clear();
        notice = null;
        wipeHistory = false;
        ads.clear();
        JSONObject popUp = ad("101", "1", "0");
        popUp.put("anc_texto", encode("<p><b>Curso de cocina</b> gratis para ti, SPSNOMBRE.</p>"));
        popUp.put("anc_eshtml", "si");
        popUp.put("anc_txtaceptar", encode("Lo quiero"));
        popUp.put("anc_txtdeclinar", encode("No, gracias"));
        popUp.put("existeImagenCerrado", "si");
        ads.add(popUp);
        JSONObject banner = ad("102", "3", "4");
        banner.put("existeImagen", "si");
        banner.put("anc_imagen", png("banner", 320, 50));
        banner.put("existeTamanoBanner", "si");
        banner.put("existeUrlImagen", "si");
        banner.put("anc_urldestino", encode("https://shop.example/promo?ad=SPSADID"));
        ads.add(banner);
    }

    /** An ad with every field the library reads, set to "no" or empty. */
    private static JSONObject ad(String id, String type, String subtype) throws JSONException {
        JSONObject a = new JSONObject();
        a.put("ad_id", id);
        a.put("id_appid", "7");
        a.put("ad_tipoid", type);
        a.put("anc_subtipo", subtype);
        for (String no : new String[] {"existeImagen", "existeTamanoBanner", "anc_tamanobanfull", "existeTamanoImagen",
                "existeBordeImagen", "existeCampos", "existeVideo", "existeUrlImagen", "existeImagenCerrado",
                "ad_infobranding", "existeShortcut", "reemplazoBody", "anc_linknuevaventana", "anc_eshtml", "anc_esurl"}) {
            a.put(no, "no");
        }
        a.put("anc_tamanobanfull", "si");
        a.put("anc_tamanobanner_x", "320");
        a.put("anc_tamanobanner_y", "50");
        a.put("anc_tamanoimg_x", "300");
        a.put("anc_tamanoimg_y", "250");
        a.put("anc_colortxtanuncio", "333333");
        a.put("anc_texto", "");
        a.put("anc_urldestino", "");
        a.put("campos", new JSONArray());
        a.put("anc_imgclosetiempo", 0);
        a.put("anc_imgclosetamano", 24);
        a.put("imgc_imagen", png("close", 24, 24));
        a.put("brandingCorner", "1");
        a.put("brandigLogo", "i");
        a.put("brandigFrase", encode("Publicidad"));
        a.put("brandigUrl", encode("https://ads-api.example/"));
        a.put("shortcutTipo", "visualizar");
        return a;
    }

    private static String png(String name, int width, int height) {
        return Base64.getEncoder().encodeToString(Png.solid(name, width, height));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] body;
        try {
            Request r = new Request(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getPath());
            r.addUrlEncoded(new String(Request.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            requests.add(new LinkedHashMap<>(r.params));
            body = answer(r).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    private synchronized JSONObject answer(Request r) throws JSONException {
        JSONObject o = new JSONObject();
        switch (r.str("operacion", "")) {
            case "checkVersion":
                JSONObject n = notice;
                o.put("borrarHistorial", wipeHistory ? "si" : "no");
                o.put("mostrarAlertaInicial", n != null ? "si" : "no");
                n = n != null ? n : new JSONObject();
                o.put("AlertaInicialTexto", encode(n.optString("text")));
                o.put("AlertaInicialTitulo", encode(n.optString("title")));
                o.put("AlertaInicialBotonAceptar", encode(n.optString("accept")));
                o.put("AlertaInicialBotonUnico", n.has("cancel") ? "no" : "si");
                o.put("AlertaInicialBotonCancelar", encode(n.optString("cancel")));
                o.put("AlertaInicialCancelarTodo", "no");
                return o;
            case "requestAd":
                String type = r.str("tipo", "0");
                synchronized (ads) {
                    for (JSONObject a : ads) {
                        if (type.equals("0") || type.equals(a.getString("ad_tipoid"))) {
                            o.put("existeAds", "si");
                            o.put("ipAddress", "127.0.0.1");
                            o.put("sesion", "sesion" + (++sessions));
                            o.put("checksum", "c" + sessions);
                            o.put("unicheck", "u" + sessions);
                            o.put("anuncios", new JSONArray().put(a));
                            return o;
                        }
                    }
                }
                o.put("existeAds", "no");
                o.put("erroresAds", new JSONObject().put("error", "No hay anuncios para este espacio"));
                return o;
            case "sendData":
                o.put("estado", "ok");
                return o;
            default:
                throw new IllegalArgumentException("Unknown operation " + r.str("operacion"));
        }
    }
}
