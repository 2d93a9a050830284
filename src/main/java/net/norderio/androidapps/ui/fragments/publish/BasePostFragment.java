/*
 * Base for post-publishing form fragments: it inflates a layout chosen by the subclass, copies
 * each title and description edit into the PublishPresenter and saves a draft after every change,
 * and fills the fields and category spinner back from that presenter. Subclasses must set layoutId
 * before onCreateView runs, and must assign postData and mediaPicker before any text is set or
 * back presses arrive. Back presses and permission results go to the media picker, as do activity
 * results when one is set. Publish outcomes and per-field errors are shown through
 * showPublishResult and showFieldError.
 */
package net.norderio.androidapps.ui.fragments.publish;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.adapters.BaseSpinnerAdapter;
import net.norderio.androidapps.adapters.CategorySpinnerAdapter;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.presenter.PermissionView;
import net.norderio.androidapps.presenter.PublishPresenter;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.activities.NewPostActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.ui.fragments.BaseFragment;
import net.norderio.androidapps.util.FragmentHolder;

public abstract class BasePostFragment extends BaseFragment {

  protected CustomEditText titleField;
  protected CustomEditText descriptionField;
  private AppCompatSpinner categorySpinner;
  protected PublishPresenter postData;
  protected int layoutId;
  protected PermissionView mediaPicker;
  /**
   * Slot number of the photo waiting for a picked image; it is written to the saved state under
   * "photoToUpload" so subclasses can restore it.
   */
  protected int pendingPhotoIndex;
  protected boolean newPost;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Retaining the instance keeps rootView across configuration changes, which the early return
    // below depends on.
    setRetainInstance(true);

    // On recreation the retained view may still sit in its old parent; Android throws if a view
    // with a parent is added again, so it is detached first.
    if (savedInstanceState != null && rootView != null) {
      if (rootView.getParent() != null)
        ((ViewGroup) rootView.getParent()).removeView(rootView);
      return rootView;
    }

    // Inflated with no parent; the fragment framework attaches the returned view itself.
    rootView = inflater.inflate(layoutId, null, false);

    titleField = rootView.findViewById(R.id.title);
    // Every title edit, including the setText in populateFields, stores the title and saves the
    // draft, so postData must already exist when text is set.
    titleField.addTextWatcher(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
      @Override
      public void afterTextChanged(Editable editable) {
        postData.setTitle(editable.toString());
        postData.saveDraft();
      }
    });

    descriptionField = rootView.findViewById(R.id.description);
    // The description field is optional, and layouts without it skip this watcher.
    if (descriptionField != null)
        descriptionField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mentions allow only ASCII letters, digits, '-' and '_', while hashtags allow any
                // Unicode letter; for "Hola @ana #piña!" both "@ana" and "#piña" are italicised in
                // place before the text is stored.
                Matcher mentionMatcher = Pattern.compile("@([A-Za-z0-9-_]+)").matcher(editable.toString());
                Matcher hashtagMatcher = Pattern.compile("#([\\p{L}0-9-_]+)").matcher(editable.toString());
                while (mentionMatcher.find())
                    editable.setSpan(new StyleSpan(Typeface.ITALIC),
                            mentionMatcher.start(), mentionMatcher.end(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                while (hashtagMatcher.find())
                    editable.setSpan(new StyleSpan(Typeface.ITALIC),
                            hashtagMatcher.start(), hashtagMatcher.end(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                postData.setDescription(editable.toString());
                postData.saveDraft();
            }
        });

    categorySpinner = rootView.findViewById(R.id.category);

    return rootView;
  }

    public void showPublishResult(ArrayList<Badge> badges, Points points) {
    if (getActivity() != null) {
      // Any host that is not a NewPostActivity is cast to CreateProfileActivity, so the fragment
      // must live in one of these two.
      if (getActivity() instanceof NewPostActivity)
       ((NewPostActivity) getActivity()).getMedalDialogController().showMedals(badges, points, 1);
      else
        ((CreateProfileActivity) getActivity()).getMedalDialogController().showMedals(badges, points, 1);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("photoToUpload", pendingPhotoIndex);
    // The draft is also saved here, so state is persisted even if no edit happened since the last
    // save.
    postData.saveDraft();
  }

  @Override
  public void setActivityTitle(String title) {
    super.setActivityTitle(title);
    AppApplication.trackEvent("Publish", "Get error", Integer.toString(postData.getType()));
  }

  public PublishPresenter getDraft() {
    return postData;
  }

  public void hideCategories() {
    // The view is looked up again rather than using categorySpinner, so this works even before it
    // is assigned and does nothing when the layout has no category view.
    if (rootView.findViewById(R.id.category) != null)
      rootView.findViewById(R.id.category).setVisibility(View.GONE);
  }

  /**
   * Handle possible backPress calls that concern the fragment.
   * @return Should go back to previous activity.
   */
  public boolean isActive() {
    // An open picker overlay consumes the back press: it is closed and false keeps the user on the
    // form.
    if (mediaPicker.isViewShown()) {
      mediaPicker.removeOverlay();
      return false;
    }

    return true;
  }

  public void populateFields() {

    if (titleField != null)
      titleField.setText(postData.getTitle());
    if (descriptionField != null)
      descriptionField.setText(postData.getDescription());

    // The spinner is built only when the layout has one and the presenter has loaded categories.
    if (categorySpinner != null && postData.getCategories() != null) {
        BaseSpinnerAdapter spinnerAdapter = new CategorySpinnerAdapter(postData.getCategories(), new FragmentHolder(this));
      categorySpinner.setAdapter(spinnerAdapter);
      // The stored category id is converted to an adapter position so the saved choice is shown
      // preselected.
      categorySpinner.setSelection(spinnerAdapter.getPositionForId(postData.getCategoryId()));
      categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long itemId) {
          // The adapter's item id is used directly as the category id, narrowed to int.
          postData.setCategoryId((int) itemId);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
      });
    }
  }

  public void submit() {
    // The keyboard is hidden only when some view holds focus, using this fragment's window token.
    if (getActivity().getCurrentFocus() != null) {
      InputMethodManager imm = (InputMethodManager) getActivity().
              getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    postData.publish();
  }

  /* Activity and permission results are forwarded to the media picker. */

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (mediaPicker != null)
      mediaPicker.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the request code and grant results are passed on; the permission names are dropped.
    mediaPicker.onRequestPermissionsResult(requestCode, grantResults);
  }

  public void setNewPost(boolean newPost) {
    this.newPost = newPost;
  }

  public void showFieldError(String field, String message) {
    // Only the exact names "title" and "description" show an error; any other name is just
    // tracked.
    if (field.equals("title"))
      titleField.setError(message);
    if (field.equals("description"))
      descriptionField.setError(message);

    AppApplication.trackEvent("Publish", "Get error", Integer.toString(postData.getType()));
  }
}
