/*
 * Maps integer post-type codes to the classes that render, edit and parse each kind of post, and
 * adds a few publish-screen helpers. The same codes drive both holder factories, the form-fragment
 * factory, the JSON template switch and the two type predicates, so a new type has to be added to
 * each switch consistently. Codes that a factory switch does not list yield null, which callers
 * must handle.
 */
package net.norderio.androidapps.util;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.viewholders.AbstractFullPostHolder;
import net.norderio.androidapps.viewholders.AbstractListPostHolder;
import net.norderio.androidapps.viewholders.ChoiceViewHolder;
import net.norderio.androidapps.viewholders.FullPostChoiceViewHolder;
import net.norderio.androidapps.viewholders.FullPostHolder;
import net.norderio.androidapps.viewholders.FullPostStepViewHolder;
import net.norderio.androidapps.viewholders.MultiPictureHolder;
import net.norderio.androidapps.viewholders.RecipeDetailHolder;
import net.norderio.androidapps.viewholders.RecipeHeaderHolder;
import net.norderio.androidapps.viewholders.SingleImageHolder;
import net.norderio.androidapps.viewholders.SinglePhotoHolder;
import net.norderio.androidapps.viewholders.SliderPostHolder;
import net.norderio.androidapps.viewholders.VideoPostHolder;
import net.norderio.androidapps.viewholders.VideoViewHolder;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.Post;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.definition.Recipe;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.activities.NewPostActivity;
import net.norderio.androidapps.ui.fragments.publish.BasePostFragment;
import net.norderio.androidapps.ui.fragments.publish.MultiPictureFragment;
import net.norderio.androidapps.ui.fragments.publish.PublishEventFragment;
import net.norderio.androidapps.ui.fragments.publish.PublishPhotoChoiceFragment;
import net.norderio.androidapps.ui.fragments.publish.PublishRecipeFragment;
import net.norderio.androidapps.ui.fragments.publish.PublishVideoFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFactory {
    public static int getDefaultTab() {
        // Logged-in users start on the timeline (tab 0) and anonymous users on the menu (tab 5).
        return UserSession.isLoggedIn() ? 0 : 5;
    }

    /**
     * Builds the full-post holder for a view type. Types 4 and 6 share one holder and the picture
     * layout, and 7 reuses that layout with a different holder. Any other type, such as 2, returns
     * null. Views are inflated with attachToRoot false, since RecyclerView attaches them itself.
     */
    public static AbstractFullPostHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new SliderPostHolder(inflater.inflate(R.layout.adapter_slide, parent, false));
            case 3:
                return new FullPostChoiceViewHolder(inflater.inflate(R.layout.adapter_choice, parent, false));
            case 4:
            case 6:
                return new FullPostStepViewHolder(inflater.inflate(R.layout.adapter_picture, parent, false));
            case 5:
                return new VideoPostHolder(inflater.inflate(R.layout.adapter_video, parent, false));
            case 7:
                return new SinglePhotoHolder(inflater.inflate(R.layout.adapter_picture, parent, false));
        }

        return null;
    }

    /**
     * Each returned fragment is flagged as a new post; types 2 and 4 and any unlisted code get no
     * form and null is returned, so callers must check before showing it.
     */
    public static BasePostFragment createFormFragment(int viewType) {
        BasePostFragment fragment = null;

        switch (viewType) {
            case 1:
                fragment = new MultiPictureFragment();
                fragment.setNewPost(true);
                break;
            case 3:
                fragment = new PublishPhotoChoiceFragment();
                fragment.setNewPost(true);
                break;
            case 5:
                fragment = new PublishVideoFragment();
                fragment.setNewPost(true);
                break;
            case 6:
                fragment = new PublishRecipeFragment();
                fragment.setNewPost(true);
                break;
            case 7:
                fragment = new PublishEventFragment();
                fragment.setNewPost(true);
                break;
        }

        return fragment;
    }

    /**
     * Reads the PostType parcelable from the launching intent and dereferences it, so the intent
     * must carry "postType". Only post type id 2 shows the change-to-receipt button and the invite
     * row; other ids leave both views as they are.
     */
    public static void setupReceiptButtons(NewPostActivity activity) {
        //Receipt button
        if (activity.getIntent().<PostType>getParcelableExtra("postType").getId() == 2) {
            activity.findViewById(R.id.change_to_receipt_layout).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.change_to_receipt_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching relaunches this activity with the post type of id 5 from the
                    // database and finishes the current one, so the current screen closes.
                    Intent intent = new Intent(activity, NewPostActivity.class);
                    intent.putExtra("postType", AppDatabase.getPostType(activity, 5));
                    activity.startActivity(intent);
                    activity.finish();
                    AppApplication.trackEvent("Publish", "Change to receipt");
                }
            });

            //Invite Layout
            activity.findViewById(R.id.invite_layout).setVisibility(View.VISIBLE);
            // Each tap flips the activity's result flag and shows the checked or unchecked icon
            // that matches the value toggleResultFlag() returns.
            activity.findViewById(R.id.invite_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ImageView)activity.findViewById(R.id.invite_checkbox)).setImageResource(activity.toggleResultFlag() ? R.drawable.icon_checkbox_checked : R.drawable.icon_checkbox_unchecked);
                }
            });
        }
    }

    /**
     * The JSON "template" field picks the parser: 4 gives a Post, 6 a Recipe, and every other
     * value a plain Post2. A missing or non-integer field throws JSONException before any parsing.
     */
    public static Post2 parsePostDefinition(JSONObject definition) throws JSONException {
        switch (definition.getInt("template")) {
            case 4:
                return Post.fromJson(definition);
            case 6:
                return Recipe.fromJson(definition);
            default:
                return Post2.fromJson(definition);
        }
    }

    /**
     * List-row counterpart of createViewHolder with the same type-to-layout mapping, inflating
     * from the parent's context; unlisted types again return null.
     */
    public static AbstractListPostHolder createPostViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 1:
                return new MultiPictureHolder(inflater.inflate(R.layout.adapter_slide, parent, false));
            case 3:
                return new ChoiceViewHolder(inflater.inflate(R.layout.adapter_choice, parent, false));
            case 4:
            case 6:
                return new FullPostHolder(inflater.inflate(R.layout.adapter_picture, parent, false));
            case 5:
                return new VideoViewHolder(inflater.inflate(R.layout.adapter_video, parent, false));
            case 7:
                return new SingleImageHolder(inflater.inflate(R.layout.adapter_picture, parent, false));
        }

        return null;
    }

    /**
     * Always a RecipeHeaderHolder on the best-related row layout; no view type is consulted.
     */
    public static RecyclerView.ViewHolder createBestRelatedViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new RecipeHeaderHolder(inflater.inflate(R.layout.row_best_related, parent, false));
    }

    /**
     * Only view type 6 gets an extra detail row; every other type returns null, which the caller
     * must treat as no extra row.
     */
    public static RecyclerView.ViewHolder createReceiptExtraViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        switch (viewType) {
            case 6:
                return new RecipeDetailHolder(inflater.inflate(R.layout.row_receipt_extra, parent, false));
            default:
                return null;
        }
    }

    /**
     * The invite text is formatted with the current user's nickname; the event is tracked after
     * startActivity, so it is only recorded when launching did not throw.
     */
    public static void openInviteFriends(Context context) {
        Intent intent = new Intent(context, InviteFriendsActivity.class);
        intent.putExtra("custom_text", context.getString(R.string.invite_from_new_receipt_text, UserSession.getNickname()));
        context.startActivity(intent);

        AppApplication.trackEvent("Publish", "Go to Invite");
    }

    /**
     * Accepts exactly 1, 3, 4, 5, 6 and 7; the standard check below uses the same set minus 4, so
     * 4 is valid but not standard, and 2 is neither.
     */
    public static boolean isValidPostType(int viewType) {
        return viewType == 1 || viewType == 3 || viewType == 6 || viewType == 4 || viewType == 5 || viewType == 7;
    }

    public static boolean isStandardPostType(int viewType) {
        return viewType == 1 || viewType == 3 || viewType == 6 || viewType == 5 || viewType == 7;
    }
}
