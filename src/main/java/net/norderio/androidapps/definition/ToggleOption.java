/*
 * Parses a named on/off option from JSON. The key is supplied by the caller, and the active state
 * may arrive as an integer or a string.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class ToggleOption {

    private String key;
    private String label;
    private Boolean active;

    public static ToggleOption fromJson(String key, JSONObject js) throws JSONException {
        ToggleOption to = new ToggleOption();
        to.setKey(key);
        to.setLabel(js.getString("label"));
        // label is read before this check, so a missing label throws. The method returns null
        // instead of an option when label or active is JSON null.
        if (!js.isNull("label") && !js.isNull("active")) {
            Object active = js.get("active");
            // Only 1 or "1" means active. A value of another type, such as a boolean, leaves
            // active null even though the option is still returned.
            if (active instanceof Integer) {
                to.setActive((Integer) active == 1);
            } else if (active instanceof String) {
                to.setActive(active.equals("1"));
            }
            return to;
        }

        return null;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
