/*
 * Parses one recipe ingredient from JSON in one of two shapes. The first is a free text line that
 * may be flagged as a section title. The second is a structured entry with an amount, a measure
 * and an ingredient name, and that name also ends up in text.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class Ingredient {

    private float unit;
    private String measure;
    private String text;
    private boolean title;

    public static Ingredient fromJson(JSONObject js) throws JSONException {
        Ingredient ingredient = new Ingredient();
        // When text is present the structured keys are ignored, so unit stays 0 and measure stays
        // null.
        if (js.has("text") && !js.isNull("text")) {
            ingredient.setText(js.getString("text"));
            if (js.has("is_title") && !js.isNull("is_title")) {
                // Any non-zero is_title counts as a title.
                ingredient.setTitle(js.getInt("is_title") != 0);
            }
        } else {
            if(js.has("unit") && !js.isNull("unit")){
                ingredient.setUnit((float) js.getDouble("unit"));
            }else{
                // A missing unit is stored as -1, which keeps it apart from a real amount of 0.
                ingredient.setUnit(-1);
            }

            if (js.has("measure") && !js.isNull("measure")) {
                ingredient.setMeasure(js.getString("measure"));
            }

            if(js.has("ingredient") && !js.isNull("ingredient")){
                ingredient.setText(js.getString("ingredient"));
            }
        }

        return ingredient;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public float getUnit() {
        return unit;
    }

    public boolean isTitle() {
        return title;
    }

    public String getMeasure() {
        return measure;
    }

    public void setUnit(float unit) {
        this.unit = unit;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTitle(boolean title) {
        this.title = title;
    }
}
