/*
 * Builds a two-page recipe publishing form and keeps a draft presenter in step with each edit.
 * onCreateView finds the step and ingredient containers and wires the portions field, three option
 * spinners and the add, next and previous buttons. onActivityCreated then creates the image picker
 * and a RecipePublishPresenter, loads the saved draft and calls populateFields, which fills the
 * views and binds one row per stored step and ingredient. Each text watcher writes into the
 * presenter and saves the draft at once, while spinner changes are only written into the
 * presenter. Picked images return through onImageReady, which reads pendingPhotoIndex to decide
 * whether the picture is the main photo (value 1) or belongs to a step (step index plus 10).
 */
package net.norderio.androidapps.ui.fragments.publish;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.adapters.ItemSpinnerAdapter;
import net.norderio.androidapps.presenter.ImagePresenter;
import net.norderio.androidapps.presenter.RecipePublishPresenter;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.definition.Poll;
import net.norderio.androidapps.definition.PollOption;
import net.norderio.androidapps.definition.Step;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.util.FragmentHolder;
import net.norderio.androidapps.util.ImageLoader;

public class PublishRecipeFragment extends BasePostFragment implements
        ImagePresenter.ImageCallback, View.OnClickListener {

    /**
     * Holds one step row per step, in step order, so the child at position i is always bound to
     * presenter step i.
     */
    private LinearLayout stepsContainer;
    /**
     * Holds one EditText per ingredient; the child position is the ingredient index passed to
     * replaceIngredient.
     */
    private LinearLayout ingredientsContainer;
    private CustomEditText peopleInput;
    private AppCompatSpinner difficultySpinner, durationSpinner, costSpinner;

    public PublishRecipeFragment() {
        // Sets the inherited layoutId to the recipe form layout.
        layoutId = R.layout.fragment_new_receipt;
    }

    /**
     * Option values are stored in the presenter and mapped back to spinner positions by
     * getPositionForId when a draft is loaded. Renumbering an option makes saved drafts select
     * a different entry. An unknown tag returns a Poll with no name and no options.
     */
    private Poll buildFilter(String tag) {
        Poll filter = new Poll();
        switch (tag) {
            case "difficulty":
                filter.setName(getString(R.string.filters_difficulty_title));
                filter.getOptions().add(new PollOption(getString(R.string.filters_difficulty_1), 1));
                filter.getOptions().add(new PollOption(getString(R.string.filters_difficulty_2), 2));
                filter.getOptions().add(new PollOption(getString(R.string.filters_difficulty_3), 3));
                filter.getOptions().add(new PollOption(getString(R.string.filters_difficulty_4), 4));
                break;
            case "duration":
                filter.setName(getString(R.string.filters_length_title));
                filter.getOptions().add(new PollOption(getString(R.string.filters_length_1), 1));
                filter.getOptions().add(new PollOption(getString(R.string.filters_length_2), 2));
                filter.getOptions().add(new PollOption(getString(R.string.filters_length_3), 3));
                filter.getOptions().add(new PollOption(getString(R.string.filters_length_4), 4));
                // Option values are not contiguous here: 5 and 7 are skipped, so the value differs
                // from the list position from the fifth entry on (position 4 holds value 6,
                // position 10 holds value 13).
                filter.getOptions().add(new PollOption(getString(R.string.filters_length_6), 6));
                filter.getOptions().add(new PollOption(getString(R.string.filters_length_8), 8));
                filter.getOptions().add(new PollOption(getString(R.string.filters_length_9), 9));
                filter.getOptions().add(new PollOption(getString(R.string.filters_length_10), 10));
                filter.getOptions().add(new PollOption(getString(R.string.filters_length_11), 11));
                filter.getOptions().add(new PollOption(getString(R.string.filters_length_12), 12));
                filter.getOptions().add(new PollOption(getString(R.string.filters_length_13), 13));
                break;
            case "cost":
                filter.setName(getString(R.string.filters_cost_title));
                filter.getOptions().add(new PollOption(getString(R.string.filters_cost_1), 1));
                filter.getOptions().add(new PollOption(getString(R.string.filters_cost_2), 2));
                filter.getOptions().add(new PollOption(getString(R.string.filters_cost_3), 3));
                break;
        }
        return filter;
    }

    @Override
    public void onClick(View v) {
        // Handles only the two views that register this fragment as their listener; the ingredient
        // button and the page buttons use their own listeners.
        switch (v.getId()) {
            case R.id.add_step: {
                View item = LayoutInflater.from(v.getContext()).inflate(R.layout.row_add_receipt_step, stepsContainer, false);
                stepsContainer.addView(item);
                // After addView the new row is the last child, so childCount - 1 is its index:
                // with three rows present, the new fourth row is bound to step 3 and shows the
                // number 4.
                bindStepRow((RelativeLayout) item, stepsContainer.getChildCount() - 1);
                break;
            }
            case R.id.add_photo:
                // The value 1 marks the main photo, so onImageReady stores the result in image
                // slot 0 instead of a step.
                pendingPhotoIndex = 1;
                mediaPicker.onRefresh();
                break;
        }
    }

    @Override
    public boolean isActive() {
        // Returns false whenever it handles the action itself: first by closing an open picker
        // overlay, then by switching from page two back to page one. It returns true only when no
        // picker is shown and page one is already visible.
        if (mediaPicker.isViewShown()) {
            mediaPicker.removeOverlay();
            return false;
        }
        if (rootView.findViewById(R.id.part1).getVisibility() == View.VISIBLE)
            return true;
        rootView.findViewById(R.id.part1).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.part2).setVisibility(View.GONE);
        return false;
    }

    @Override
    public void populateFields() {
        super.populateFields();

        // Every cast here requires onActivityCreated to have assigned a RecipePublishPresenter to
        // postData before this runs.
        peopleInput.setText(((RecipePublishPresenter) postData).getPortions());
        // getPositionForId turns a stored option value back into a list position. For duration, a
        // stored 6 selects position 4.
        difficultySpinner.setSelection(((ItemSpinnerAdapter) difficultySpinner.getAdapter()).getPositionForId(((RecipePublishPresenter) postData).getDifficulty()));
        durationSpinner.setSelection(((ItemSpinnerAdapter) durationSpinner.getAdapter()).getPositionForId(((RecipePublishPresenter) postData).getDuration()));
        costSpinner.setSelection(((ItemSpinnerAdapter) costSpinner.getAdapter()).getPositionForId(((RecipePublishPresenter) postData).getCost()));

        // Load photo
        if (postData.getImageCount() > 0 && postData.getImageUris().get(0) != null) {
            showPhotoPreview(postData.getImageUris().get(0));
        }

        // Load steps
        bindStepRow((RelativeLayout) stepsContainer.getChildAt(0), 0);
        bindStepRow((RelativeLayout) stepsContainer.getChildAt(1), 1);
        bindStepRow((RelativeLayout) stepsContainer.getChildAt(2), 2);
        int stepsCount = ((RecipePublishPresenter) postData).getStepCount();
        for (int i = stepsContainer.getChildCount(); i < stepsCount; i++) {
            View item = LayoutInflater.from(getContext()).inflate(R.layout.row_add_receipt_step, stepsContainer, false);
            stepsContainer.addView(item);
            bindStepRow((RelativeLayout) item, stepsContainer.getChildCount() - 1);
        }

        // Load ingredients
        bindIngredientRow((EditText) ingredientsContainer.getChildAt(0), 0);
        bindIngredientRow((EditText) ingredientsContainer.getChildAt(1), 1);
        bindIngredientRow((EditText) ingredientsContainer.getChildAt(2), 2);
        int ingredientsCount = ((RecipePublishPresenter) postData).getIngredientCount();
        for (int i = ingredientsContainer.getChildCount(); i < ingredientsCount; i++) {
            EditText item = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.row_ingredient_publish, ingredientsContainer, false);
            ingredientsContainer.addView(item);
            bindIngredientRow(item, ingredientsContainer.getChildCount() - 1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // The picker is created before the presenter. The draft is loaded before populateFields so
        // that the views show its values.
        mediaPicker = new ImagePresenter(this, (BaseActivity) getActivity(), (ViewGroup) rootView.getRootView().findViewById(R.id.root_view), -1);
        postData = new RecipePublishPresenter(this);
        if (savedInstance != null)
            pendingPhotoIndex = savedInstance.getInt("photoToUpload");
        postData.loadDraft();
        populateFields();

        if (getActivity().getIntent().hasExtra("attachedPhoto")) {
            // Set to 1 before the intent's photo goes to the picker, so it is handled as the main
            // photo.
            pendingPhotoIndex = 1;
            ((ImagePresenter) mediaPicker).onImagePicked((Uri) getActivity().getIntent().getParcelableExtra("attachedPhoto"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Both containers are looked up here because populateFields and the add buttons rely on
        // them being set.
        stepsContainer = rootView.findViewById(R.id.steps);
        ingredientsContainer = rootView.findViewById(R.id.ingredients);

        // People field
        peopleInput = rootView.findViewById(R.id.people);
        // Stores the portions as raw text and saves the draft after every change, including the
        // change caused by populateFields setting the text.
        peopleInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ((RecipePublishPresenter) postData).setPortions(s.toString());
                postData.saveDraft();
            }
        });

        // Other inputs
        FragmentHolder holder = new FragmentHolder(this);
        difficultySpinner = rootView.findViewById(R.id.difficulty);
        difficultySpinner.setAdapter(new ItemSpinnerAdapter(buildFilter("difficulty"), holder));
        // Stores the item id the adapter reports for the chosen row, cast to int. It does not save
        // the draft; the value is written with the next saveDraft call made elsewhere.
        difficultySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((RecipePublishPresenter) postData).setDifficulty((int) id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        durationSpinner = rootView.findViewById(R.id.duration);
        durationSpinner.setAdapter(new ItemSpinnerAdapter(buildFilter("duration"), holder));
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((RecipePublishPresenter) postData).setDuration((int) id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        costSpinner = rootView.findViewById(R.id.cost);
        costSpinner.setAdapter(new ItemSpinnerAdapter(buildFilter("cost"), holder));
        costSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((RecipePublishPresenter) postData).setCost((int) id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        rootView.findViewById(R.id.add_photo).setOnClickListener(this);
        rootView.findViewById(R.id.add_step).setOnClickListener(this);
        // Mirrors the add-step button: it appends a row and binds it to the last index so the
        // ingredient list and the presenter stay aligned.
        rootView.findViewById(R.id.add_ingredient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText item = (EditText) LayoutInflater.from(v.getContext()).inflate(R.layout.row_ingredient_publish, ingredientsContainer, false);
                ingredientsContainer.addView(item);
                bindIngredientRow(item, ingredientsContainer.getChildCount() - 1);
            }
        });
        rootView.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.part1).setVisibility(View.GONE);
                rootView.findViewById(R.id.part2).setVisibility(View.VISIBLE);
                // Scrolls the outer scroll view, found through the root view, back to the top so
                // page two opens at its start.
                rootView.getRootView().findViewById(R.id.scroll_view).scrollTo(0, 0);
                postData.saveDraft();

                // The presenter's type number is sent as the event label.
                AppApplication.trackEvent("Publish", "Go to Page 2", Integer.toString(postData.getType()));
            }
        });
        rootView.findViewById(R.id.prev_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.part2).setVisibility(View.GONE);
                rootView.findViewById(R.id.part1).setVisibility(View.VISIBLE);
                postData.saveDraft();

                AppApplication.trackEvent("Publish", "Go to Page 1", Integer.toString(postData.getType()));
            }
        });

        return rootView;
    }

    @Override
    public void onImageReady(Uri image, boolean isCamera) {
        // Decodes pendingPhotoIndex: 1 is the main photo, and any other value is treated as a step
        // index offset by 10.
        if (pendingPhotoIndex == 1) {
            // Add image to list
            postData.putImage(0, image, isCamera);
            showPhotoPreview(image);
        } else {
            // Set step image
            ImageInfo stepImage = new ImageInfo(image.toString());
            ((RecipePublishPresenter) postData).getStep(pendingPhotoIndex - 10).setImage(stepImage);

            // Update UI
            ImageView imageView = stepsContainer.getChildAt(pendingPhotoIndex - 10).findViewById(R.id.photo);
            imageView.setPadding(2, 2, 2, 2);
            // A colour filter with zero alpha leaves the loaded image's colours as they are.
            imageView.setColorFilter(Color.argb(0, 0, 0, 0));
            ImageLoader.loadFragmentImageNoPlaceholder(stepImage, this, imageView);
        }
        // Saves in both branches, so a picked image is kept even if the user leaves before editing
        // anything else.
        postData.saveDraft();
    }

    private void showPhotoPreview(Uri image) {
        // The preview is drawn into the add_photo button itself, centre-cropped by Glide.
        ImageView imageView = rootView.findViewById(R.id.add_photo);
        imageView.setPadding(5, 5, 5, 5);
        RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(image);
        requestBuilder.apply(new RequestOptions().centerCrop());
        requestBuilder.into(imageView);
    }

    /**
     * The item must be the container child at position index, because the image lookup below uses
     * stepsContainer.getChildAt(index) and not item.
     */
    private void bindStepRow(final RelativeLayout item, final int index) {
        final Step step = ((RecipePublishPresenter) postData).getStep(index);

        TextView stepNumber = item.findViewById(R.id.step_number);
        // Step numbers are 1-based on screen: index 0 shows 1.
        stepNumber.setText(index + 1 + "");
        EditText stepDesc = item.findViewById(R.id.step_description);
        stepDesc.setText(step.getDescription());

        if (step.hasImage()) {
            ImageView imageView = stepsContainer.getChildAt(index).findViewById(R.id.photo);
            imageView.setPadding(2, 2, 2, 2);
            imageView.setColorFilter(Color.argb(0, 0, 0, 0));
            ImageLoader.loadFragmentImageNoPlaceholder(step.getImage(), this, imageView);
        }

        item.findViewById(R.id.add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingPhotoIndex = index + 10; // offset by 10 to tell step photos from the main photo
                mediaPicker.onRefresh();
            }
        });
        EditText stepEdit = item.findViewById(R.id.step_description);
        stepEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher holds the Step object fetched at bind time, so edits go straight
                // into that instance before the draft is saved.
                step.setDescription(s.toString());
                postData.saveDraft();
            }
        });
    }

    private void bindIngredientRow(EditText item, final int index) {
        // Hints repeat in a cycle of three by index: index 4 gets the second hint.
        switch (index % 3) {
            case 0:
                item.setHint(R.string.publish_ingredient_hint_1);
                break;
            case 1:
                item.setHint(R.string.publish_ingredient_hint_2);
                break;
            case 2:
                item.setHint(R.string.publish_ingredient_hint_3);
                break;
        }
        item.setText(((RecipePublishPresenter) postData).getIngredient(index));
        item.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ((RecipePublishPresenter) postData).replaceIngredient(index, s.toString());
                postData.saveDraft();
            }
        });
    }
}
