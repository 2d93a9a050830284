// Stand-in for the app's API server: the images, videos, downloads and templated images it serves.
package stubserver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves /img/&lt;name&gt; (seeded names as PNGs, uploads as sent), /video/&lt;name&gt; (uploaded
 * videos), /download/&lt;id&gt;.pdf (a recipe as PDF), /templating/generate (the user's photo on
 * the template's colour) and /templating/instagram (PNG images).
 */
final class Media {

    private final ApiStore store;

    Media(ApiStore store) {
        this.store = store;
    }

    ApiServer.Raw serve(Request r) throws JSONException {
        String path = r.path;
        if (path.startsWith("img/")) {
            String name = path.substring(4);
            byte[] up = store.uploads.get(name);
            if (up != null) {
                return new ApiServer.Raw(name.endsWith(".png") ? "image/png" : "image/jpeg", up);
            }
            if (name.endsWith(".png") && name.length() > 4 && !name.contains("/")) {
                String base = name.substring(0, name.length() - 4);
                int[] size = store.imageSize(base);
                return new ApiServer.Raw("image/png", Png.solid(base, size[0], size[1]));
            }
            throw new ApiServer.HttpError(404, "No image " + name);
        }
        if (path.startsWith("video/")) {
            byte[] up = store.uploads.get(path.substring(6));
            if (up == null) {
                throw new ApiServer.HttpError(404, "No video " + path);
            }
            return new ApiServer.Raw("video/mp4", up);
        }
        if (path.startsWith("download/") && path.endsWith(".pdf")) {
            ApiStore.Post p = null;
            try {
                p = store.posts.get(Integer.parseInt(path.substring(9, path.length() - 4)));
            } catch (NumberFormatException ignored) {
                // not a post id
            }
            if (p == null || !p.canDownload) {
                throw new ApiServer.HttpError(404, "No download " + path);
            }
            return new ApiServer.Raw("application/pdf", pdf(p));
        }
        String route = r.route();
        if (route.equals("templating/generate")) {
            ApiStore.User u = store.userByToken(r.str("token"));
            if (u == null) {
                throw new ApiServer.HttpError(403, "Login required");
            }
            // The photo of the key that templating/upload answered, else the user's last one.
            String photo = r.has("key") ? r.str("key") + ".jpg" : u.templatePhoto;
            String name = "template_" + r.integer("template", 0) + "_" + u.nick;
            return new ApiServer.Raw("image/png", template(name, store.uploads.get(photo)));
        }
        if (route.equals("templating/instagram")) {
            ApiStore.Post p = store.posts.get(r.integer("post_id", -1));
            if (p == null || p.images.isEmpty()) {
                throw new ApiServer.HttpError(404, "No post");
            }
            String first = p.images.get(0);
            byte[] up = store.uploads.get(first);
            if (up != null) {
                return new ApiServer.Raw("image/jpeg", up);
            }
            return new ApiServer.Raw("image/png", Png.solid(first, 640, 640));
        }
        return null;
    }

    /** The template's colour, 320×240, with the photo (if any) fitted in its middle. */
    private static byte[] template(String name, byte[] photo) {
        byte[] frame = Png.solid(name, 320, 240);
        BufferedImage picture = ApiStore.picture(photo);
        if (picture == null) {
            return frame;
        }
        try {
            BufferedImage out = ImageIO.read(new ByteArrayInputStream(frame));
            float scale = Math.min(280f / picture.getWidth(), 200f / picture.getHeight());
            int w = Math.round(picture.getWidth() * scale);
            int h = Math.round(picture.getHeight() * scale);
            Graphics2D g = out.createGraphics();
            g.drawImage(picture, (320 - w) / 2, (240 - h) / 2, w, h, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(out, "png", png);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-page PDF with the post's title, ingredients and steps. */
    private static byte[] pdf(ApiStore.Post p) throws JSONException {
        List<String> lines = new ArrayList<>();
        lines.add(p.title);
        lines.add("");
        lines.add(p.description);
        if (p.ingredients != null) {
            lines.add("");
            lines.add("Ingredientes:");
            for (int i = 0; i < p.ingredients.length(); i++) {
                JSONObject in = p.ingredients.getJSONObject(i);
                String text = ApiStore.optStr(in, "text");
                if (text == null) {
                    String unit = ApiStore.optStr(in, "unit");
                    String measure = ApiStore.optStr(in, "measure");
                    text = (unit == null ? "" : unit + " ") + (measure == null ? "" : measure + " ")
                            + in.optString("ingredient", "");
                }
                lines.add("- " + text.trim());
            }
        }
        JSONArray parts = p.parts;
        if (parts != null) {
            lines.add("");
            for (int i = 0; i < parts.length(); i++) {
                lines.add((i + 1) + ". " + parts.getJSONObject(i).optString("description", ""));
            }
        }
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL\n");
        for (String line : lines) {
            text.append('(').append(pdfText(line)).append(") Tj T*\n");
        }
        text.append("ET\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "endstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String pdfText(String s) {
        String ascii = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replaceAll("[^\\x20-\\x7e]", "");
        return ascii.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
