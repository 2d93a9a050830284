/*
 * Holds one selectable label/value pair together with its position; the position is fixed at
 * construction, while label and value come from JSON or the setters.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class Choice {

    private String label;
    private String value;

    private final int index;

    public Choice(int index) {

        this.index = index;
    }

    /**
     * Both "label" and "value" are required; a missing key throws JSONException before a choice is
     * returned.
     */
    public static Choice fromJson(JSONObject choiceJson, int index) throws JSONException {

        Choice choice = new Choice(index);

        choice.setLabel(choiceJson.getString("label"));
        choice.setValue(choiceJson.getString("value"));

        return choice;
    }

    public String getLabel() {

        return label;
    }

    public String getValue() {

        return value;
    }

    public void setValue(String value) {

        this.value = value;
    }

    public int getIndex() {

        return index;
    }

    public void setLabel(String label) {

        this.label = label;
    }
}
