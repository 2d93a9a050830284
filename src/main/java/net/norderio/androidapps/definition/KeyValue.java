/*
 * Holds a key and its display value name read from JSON; fromJson requires both key and value_name
 * and throws JSONException if either is missing.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValue {

    private String key;
    private String valueName;

    public static KeyValue fromJson(JSONObject js) throws JSONException {
        KeyValue keyValue = new KeyValue();
        keyValue.setKey(js.getString("key"));
        keyValue.setValueName(js.getString("value_name"));
        return keyValue;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    public String getValueName() {
        return valueName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
