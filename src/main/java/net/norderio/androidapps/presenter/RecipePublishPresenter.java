/*
 * Extends the publishing form for recipes. It always uses template 6, so the base constructor
 * hides categories, and it adds ingredients, steps, portions, difficulty, cost and duration.
 * Ingredient and step rows are read through getIngredient and getStep, which grow their lists on
 * demand, so a row exists once it has been read, even if it is blank. publish filters and checks
 * those rows, then sends the main image, the ingredients and the steps in a RecipeUpload, whose
 * results come back through the inherited PostUploadListener callbacks. Drafts share the "draft"
 * preferences but use recipe keys and store no description or category.
 */
package net.norderio.androidapps.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;
import java.util.Arrays;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.content.RecipeUpload;
import net.norderio.androidapps.definition.Category;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.definition.Step;
import net.norderio.androidapps.ui.fragments.publish.BasePostFragment;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * Presenter class for recipe posts
 */

public class RecipePublishPresenter extends PublishPresenter {

    private final ArrayList<Step> steps = new ArrayList<>();
    private final ArrayList<String> ingredients = new ArrayList<>();

    private String portions;
    /**
     * Along with cost and duration, this is -1 after loadDraft if the draft never stored a value.
     */
    private int difficulty;
    private int cost;
    private int duration;

    public RecipePublishPresenter(@NonNull BasePostFragment view) {
        super(view, 6);
    }

    /**
     * Replaces the ingredient at the given position
     *
     * @param index      Position of the ingredient
     * @param ingredient Text of the ingredient
     */
    public void replaceIngredient(int index, String ingredient) {
        // Removes and reinserts at the same position, so the index must already exist; otherwise
        // ArrayList throws IndexOutOfBoundsException.
        ingredients.remove(index);
        ingredients.add(index, ingredient);
    }

    /**
     * Returns an ingredient for a concrete index, if it doesn't exist, an empty will be returned
     *
     * @param index Position of the ingredient to return
     * @return Text of the ingredient
     */
    public String getIngredient(int index) {
        // Reading one past the end creates a blank row: with three ingredients, index 3 appends ""
        // as the fourth. A larger index also appends just one row, at the end.
        if (index < ingredients.size()) {
            return ingredients.get(index);
        } else {
            ingredients.add("");
            return "";
        }
    }

    public void setPortions(String portions) {
        this.portions = portions;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public boolean isSaved() {

        // Check if all ingredients are empty
        for (String ingredient : ingredients) {
            // Any typed ingredient, step text or step image means the form holds data, so false is
            // returned before the inherited checks run.
            if (!ingredient.isEmpty()) {
                return false;
            }
        }

        // Check if every step is empty
        for (Step step : steps) {
            if ((step.getDescription() != null && !step.getDescription().isEmpty())
                    || step.hasImage()) {
                return false;
            }
        }

        return super.isSaved();
    }

    @Override
    public void loadDraft() {
        if (!draftEnabled) {
            return;
        }
        // Does not call the base loadDraft; it reads only the recipe keys, the title and a single
        // main image.
        SharedPreferences sharedPrefs = view.getContext().getSharedPreferences("draft", Context
                .MODE_PRIVATE);

        title = sharedPrefs.getString("title", "");
        portions = sharedPrefs.getString("portions", "");
        difficulty = sharedPrefs.getInt("difficulty", -1);
        cost = sharedPrefs.getInt("cost", -1);
        duration = sharedPrefs.getInt("duration", -1);

        if (sharedPrefs.contains("image") && sharedPrefs.getString("image", "").length() > 0) {
            imageUris.clear();
            imageFromCamera.clear();

            imageUris.add(Uri.parse(sharedPrefs.getString("image", "")));
            imageFromCamera.add(sharedPrefs.getBoolean("photoFromCamera", false));
        }

        if (sharedPrefs.contains("ingredients")) {
            ingredients.clear();

            // String.split drops trailing empty pieces, so "a::::b::::::::" restores only [a, b];
            // blank rows come back later through getIngredient.
            String[] ingredientsDraft = sharedPrefs.getString("ingredients", "").split("::::");
            ingredients.addAll(Arrays.asList(ingredientsDraft));
        }

        if (sharedPrefs.contains("steps")) {
            steps.clear();

            String[] stepTexts = sharedPrefs.getString("steps", "").split("::::");
            String[] stepImages = sharedPrefs.getString("stepsImages", "").split("::::");

            for (int i = 0; i < stepTexts.length; i++) {
                Step step = new Step();
                // saveDraft writes a missing description or image as the text "null", so both map
                // back to empty fields here.
                if (!stepTexts[i].equals("null")) {
                    step.setDescription(stepTexts[i]);
                }
                if (!stepImages[i].equals("null")) {
                    step.setImage(new ImageInfo(stepImages[i]));
                }

                steps.add(step);
            }
        }
    }

    @Override
    public void saveDraft() {
        if (!draftEnabled) {
            return;
        }
        SharedPreferences.Editor editor = view.getContext().getSharedPreferences("draft",
                Context.MODE_PRIVATE).edit();

        editor.putInt("type", postType.getId());
        editor.putInt("template", templateId);
        editor.putString("title", title);

        editor.putString("portions", portions);
        editor.putInt("difficulty", difficulty);
        editor.putInt("cost", cost);
        editor.putInt("duration", duration);

        // Recipe image
        if (!imageUris.isEmpty()) {
            // Only the first image is the recipe's main picture, so only it is saved.
            editor.putString("image", imageUris.get(0).toString());
            editor.putBoolean("photoFromCamera", imageFromCamera.get(0));
        }

        // Juntamos la lista de ingredientes
        StringBuilder ingredientsDraft = new StringBuilder();
        for (String ingredient : ingredients) {
            ingredientsDraft.append(ingredient).append("::::");
        }
        if (ingredientsDraft.length() > 0) {
            ingredientsDraft.delete(ingredientsDraft.length() - 4, ingredientsDraft.length());
        }
        editor.putString("ingredients", ingredientsDraft.toString());

        // Juntamos la lista de pasos
        StringBuilder stepsString = new StringBuilder();
        StringBuilder stepsImagesString = new StringBuilder();
        for (Step step : steps) {
            // StringBuilder.append turns a null description into "null", which matches the check
            // in loadDraft.
            stepsString.append(step.getDescription()).append("::::");
            stepsImagesString.append(step.hasImage() ? step.getImage().getBaseUrl() : "null")
                    .append("::::");
        }
        if (stepsString.length() > 0) {
            stepsString.delete(stepsString.length() - 4, stepsString.length());
        }
        if (stepsImagesString.length() > 0) {
            stepsImagesString.delete(stepsImagesString.length() - 4, stepsImagesString.length());
        }
        editor.putString("steps", stepsString.toString());
        editor.putString("stepsImages", stepsImagesString.toString());

        editor.apply();
    }

    @Override
    public void publish() {
        // Recipe checks run in order (main image, title, ingredients, steps), and the first
        // failure is shown and stops publishing.
        if (imageUris == null || imageUris.size() == 0) {
            view.setActivityTitle(view.getString(R.string.error_image_required));
            return;
        }
        if (title == null || title.trim().isEmpty()) {
            view.showFieldError("title", view.getString(R.string.error_title_required));
            return;
        } else if (title.length() > 100) {
            view.setActivityTitle(view.getString(R.string.error_title_too_long));
            return;
        }

        ArrayList<String> ingredientsList = new ArrayList<>();
        for (int i = 0; i < ingredients.size(); i++) {
            // Trimmed rows of 3 or more characters are kept and blank rows skipped; a row of 1 or
            // 2 characters fails with its 1-based position, so "ab" in the third row reports 3.
            if (ingredients.get(i).trim().length() >= 3) {
                ingredientsList.add(ingredients.get(i).trim());
            } else if (!ingredients.get(i).trim().isEmpty()) {
                // If ingredient length is at least 1 char but less than 3, error
                view.setActivityTitle(view.getString(R.string.error_length_ingredient, i + 1));
                return;
            }
        }
        // Needs al least 2 ingredients
        if (ingredientsList.size() < 2) {
            view.setActivityTitle(view.getString(R.string.error_min_ingredients));
            return;
        }

        // Comprobamos cuáles tienen contenido
        ArrayList<Step> validSteps = new ArrayList<>();
        int totalLengthSteps = 0;

        // Only steps with text count, so a step with just an image is dropped. The texts must
        // total at least 100 characters: steps of 60 and 30 characters give 90 and are rejected.
        for (Step step : steps) {
            if (step.getDescription() != null && !step.getDescription().isEmpty()) {
                validSteps.add(step);
                totalLengthSteps += step.getDescription().length();
            }
        }
        if (validSteps.isEmpty()) {
            view.setActivityTitle(view.getString(R.string.error_no_steps));
            return;
        }
        if (totalLengthSteps < 100) {
            view.setActivityTitle(view.getString(R.string.error_length_steps));
            return;
        }

        boolean fromCamera = true;
        for (int i = 0; i < imageFromCamera.size(); i++) {
            if (!imageFromCamera.get(i)) {
                fromCamera = false;
            }
        }
        // Uploads only the first image together with the filtered lists; portions, difficulty,
        // cost and duration are sent as held, which can be -1 after a draft load.
        RecipeUpload upload = new RecipeUpload(this, postType.getId(), templateId,
                title, fromCamera, imageUris.get(0), ingredientsList, validSteps,
                portions, difficulty, cost, duration);

        // Start the upload task
        upload.execute();

        ProgressHelper.showProgressDialog(view.getActivity(), R.string.publish_progress);

        AppApplication.trackEvent("Publish", "Publish", Integer.toString(postType.getId()));
    }

    public int getCost() {
        return cost;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public int getDuration() {
        return duration;
    }

    public int getIngredientCount() {
        return ingredients.size();
    }

    public int getStepCount() {
        return steps.size();
    }

    public String getPortions() {
        return portions;
    }

    public Step getStep(int index) {
        // Grows on demand like getIngredient: a missing index appends one new empty Step and
        // returns it.
        if (index < steps.size()) {
            return steps.get(index);
        } else {
            Step step = new Step();
            steps.add(step);
            return step;
        }
    }

    @Override
    public ArrayList<Category> getCategories() {
        // Returns null instead of a list; template 6 already makes the base constructor hide
        // categories.
        return null;
    }
}
