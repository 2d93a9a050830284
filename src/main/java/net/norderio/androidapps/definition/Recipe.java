/*
 * Builds a recipe from JSON. The shared post fields come from Post.populateFromJson, and then the
 * optional ingredients and attributes arrays are parsed into lists. Attributes with an empty value
 * name are dropped, and the rest are sorted so that known keys lead in a set order.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recipe extends Post {
    private ArrayList<KeyValue> attributes;
    private ArrayList<Ingredient> ingredients;

    /**
     * Any JSONException from the base fields or from an array element propagates; nothing is
     * caught here.
     */
    public static Recipe fromJson(JSONObject o) throws JSONException {
        Recipe r = new Recipe();
        Post.populateFromJson(o, r);

        // A missing or null key leaves the list null rather than empty, so getIngredients and
        // getAttributes can return null.
        if (o.has("ingredients") && !o.isNull("ingredients")) {
            ArrayList<Ingredient> ingredients = new ArrayList<>();
            JSONArray ingredientsArray = o.getJSONArray("ingredients");
            for (int i=0; i<ingredientsArray.length(); i++)
                ingredients.add(Ingredient.fromJson(ingredientsArray.getJSONObject(i)));
            r.setIngredients(ingredients);
        }
		
		if (o.has("attributes") && !o.isNull("attributes")) {
            ArrayList<KeyValue> attributes = new ArrayList<>();
            JSONArray attributesArray = o.getJSONArray("attributes");
            for (int i=0; i<attributesArray.length(); i++) {
            	KeyValue a = KeyValue.fromJson(attributesArray.getJSONObject(i));
            	// getValueName must not return null here; an attribute whose value name is empty
            	// is not kept.
            	if (!a.getValueName().isEmpty())
            		attributes.add(a);
            }
            // Known keys come first in a fixed order, the rest alphabetically
            Collections.sort(attributes, new Comparator<KeyValue>() {
                @Override
                public int compare(KeyValue s1, KeyValue s2) {
                    // The ranks are comensales, duracion, dificultad, coste, categoria,
                    // subcategoria, then all other keys. Each check excludes the higher-ranked
                    // keys, so the higher-ranked key of a pair is ordered first. For keys tipo,
                    // coste, comensales and alergenos, the result is comensales, coste, alergenos,
                    // tipo.
                    if (s1.getKey().equals("comensales"))
                        return -1;
                    if (s2.getKey().equals("comensales"))
                        return 1;
					if (s1.getKey().equals("duracion") && !s2.getKey().equals("comensales"))
						return -1;
					if (s2.getKey().equals("duracion") && !s1.getKey().equals("comensales"))
						return 1;
                    if (s1.getKey().equals("dificultad") && !s2.getKey().equals("comensales") && !s2.getKey().equals("duracion"))
                        return -1;
                    if (s2.getKey().equals("dificultad") && !s1.getKey().equals("comensales") && !s1.getKey().equals("duracion"))
                        return 1;
                    if (s1.getKey().equals("coste") && !s2.getKey().equals("comensales") && !s2.getKey().equals("duracion") && !s2.getKey().equals("dificultad"))
                        return -1;
                    if (s2.getKey().equals("coste") && !s1.getKey().equals("comensales") && !s1.getKey().equals("duracion") && !s1.getKey().equals("dificultad"))
                        return 1;
                    if (s1.getKey().equals("categoria") && !s2.getKey().equals("comensales") && !s2.getKey().equals("duracion") && !s2.getKey().equals("dificultad") && !s2.getKey().equals("coste"))
                        return -1;
                    if (s2.getKey().equals("categoria") && !s1.getKey().equals("comensales") && !s1.getKey().equals("duracion") && !s1.getKey().equals("dificultad") && !s1.getKey().equals("coste"))
                        return 1;
                    if (s1.getKey().equals("subcategoria") && !s2.getKey().equals("comensales") && !s2.getKey().equals("duracion") && !s2.getKey().equals("dificultad") && !s2.getKey().equals("coste") &&!s2.getKey().equals("categoria"))
                        return -1;
                    if (s2.getKey().equals("subcategoria") && !s1.getKey().equals("comensales") && !s1.getKey().equals("duracion") && !s1.getKey().equals("dificultad") && !s1.getKey().equals("coste") && !s1.getKey().equals("categoria"))
                        return 1;
                    // Unranked keys compare with String.compareTo, which is case-sensitive, so
                    // keys with uppercase initials sort before lowercase ones.
                    return s1.getKey().compareTo(s2.getKey());
                }
            });
            r.setAttributes(attributes);
        }

        return r;
    }


    /**
     * The getters return the stored lists themselves, not copies.
     */
    public ArrayList<KeyValue> getAttributes() {
        return attributes;
    }

    public ArrayList<Ingredient> getIngredients() {
        return ingredients;
    }

    public void setAttributes(ArrayList<KeyValue> a) {
        attributes = a;
    }

    public void setIngredients(ArrayList<Ingredient> i) {
        ingredients = i;
    }

}
