/*
 * Builds a recipe upload on top of PostUpload. The parent gets an empty description, no category
 * and null pictures. Each ingredient is then added as a numbered parameter, followed by the recipe
 * fields, one picture and the steps.
 */
package net.norderio.androidapps.data.net.content;

import android.net.Uri;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Step;

public class RecipeUpload extends PostUpload {

    public RecipeUpload(PostUploadListener listener, int type, int template, String title, boolean
            sendAll, Uri picture, ArrayList<String> ingredients, ArrayList<Step> stepsList,
                        String portions, int difficulty, int cost, int duration) {

        super(listener, type, template, title, "", -1, sendAll, null);

        // Keys are zero-based, so ["flour","eggs"] gives ingredient_0=flour and ingredient_1=eggs.
        // An empty list sends no ingredient keys.
        for (int i = 0; i < ingredients.size(); i++) {
            addParam("ingredient_" + i, ingredients.get(i));
        }
        addParam("portions", portions);
        addParam("difficulty", difficulty);
        addParam("cost", cost);
        addParam("duration", duration);

        addPicture(picture);
        setSteps(stepsList);
    }
}
