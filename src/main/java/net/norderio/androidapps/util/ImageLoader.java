/*
 * Loads remote images, local URIs and a default avatar into image views through Glide, bound to
 * the lifecycle of an activity or a fragment. The three holder-based entry points call the
 * fragment variant when the holder's fragment is still reachable, otherwise the activity variant,
 * otherwise nothing. Each variant first checks that the host is not finishing or destroyed. It
 * then builds request options with an error drawable and may switch on full disk caching. It calls
 * into() last, once the options and any listener are attached.
 */
package net.norderio.androidapps.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.ImageInfo;

public class ImageLoader {
    /**
     * The fragment is tried first; a holder built from an activity has no fragment reference, so
     * it falls through to the activity branch. If the weakly held host has been collected, no load
     * starts and the view keeps its current content.
     */
    public static void loadImage(ImageInfo image, FragmentHolder holder, ImageView imageView) {
        if (holder.getFragment() != null)
            loadFragmentImage(image, holder.getFragment(), imageView);
        else if (holder.getActivity() != null)
            loadActivityImage(image, holder.getActivity(), imageView);
    }

    /**
     * Same dispatch as loadImage; the placeholder is passed through unchanged and may be null, in
     * which case no listener is attached downstream.
     */
    public static void loadImageHidingPlaceholder(ImageInfo image, FragmentHolder holder, ImageView imageView, View placeholder) {
        if (holder.getFragment() != null)
            loadFragmentImageHidingPlaceholder(image, holder.getFragment(), imageView, placeholder);
        else if (holder.getActivity() != null)
            loadActivityImageHidingPlaceholder(image, holder.getActivity(), imageView, placeholder);
    }

    /**
     * Same dispatch as loadImage, but the chosen variant draws a circle-cropped image or, when
     * there is no base URL, the bundled avatar.
     */
    public static void loadImageOrAvatar(ImageInfo image, FragmentHolder holder, ImageView imageView) {
        if (holder.getFragment() != null)
            loadFragmentImageOrAvatar(image, holder.getFragment(), imageView);
        else if (holder.getActivity() != null)
            loadActivityImageOrAvatar(image, holder.getActivity(), imageView);
    }

    /**
     * Load an image into a visible view, hiding the placeholder once the load finishes or fails
     */
    public static void loadActivityImageHidingPlaceholder(ImageInfo image, Activity activity, ImageView imageView, final View placeholder) {
        // A null image or a null base URL skips the load entirely, leaving the view's visibility
        // and the placeholder untouched; the activity state checks keep Glide.with from being
        // handed a finishing or destroyed activity.
        if (image != null && image.getBaseUrl() != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // The image view is made visible before the request starts, whatever its earlier
            // visibility was.
            imageView.setVisibility(View.VISIBLE);

            RequestOptions options = new RequestOptions()
                    .error(R.drawable.error_img);

            // Full disk caching is used only when getQuery() is empty; a URL with a query keeps
            // Glide's default strategy. getQuery() is dereferenced here, so it must not be null.
            if (image.getQuery().isEmpty())
                options = options.diskCacheStrategy(DiskCacheStrategy.ALL);

            RequestBuilder<Drawable> request = Glide.with(activity)
                    .load(image.getFullUrl());
            request.apply(options);

            // The listener exists only to hide the placeholder; with a null placeholder the
            // request runs without one.
            if (placeholder != null) {
                request.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        placeholder.setVisibility(View.GONE);
                        // Returning false in both callbacks lets Glide carry on normally, so the
                        // error drawable or the loaded image is still set on the view after the
                        // placeholder is hidden.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        placeholder.setVisibility(View.GONE);
                        return false;
                    }
                });
            }

            // into() starts the request, so the options and the listener must be attached before
            // this call.
            request.into(imageView);
        }
    }

    /**
     * Fragment-scoped twin of loadActivityImageHidingPlaceholder: Glide.with(fragment) ties the
     * request to the fragment's lifecycle rather than the activity's.
     */
    public static void loadFragmentImageHidingPlaceholder(ImageInfo image, Fragment fragment, ImageView imageView, final View placeholder) {
        // fragment.getActivity() is null-checked before the finishing and destroyed checks so
        // those calls never run on null.
        if (image != null && image.getBaseUrl() != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing() && !fragment.getActivity().isDestroyed()) {
            imageView.setVisibility(View.VISIBLE);

            RequestOptions options = new RequestOptions()
                    .error(R.drawable.error_img);

            if (image.getQuery().isEmpty())
                options = options.diskCacheStrategy(DiskCacheStrategy.ALL);

            RequestBuilder<Drawable> request = Glide.with(fragment)
                    .load(image.getFullUrl());
            request.apply(options);

            if (placeholder != null) {
                request.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        placeholder.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        placeholder.setVisibility(View.GONE);
                        return false;
                    }
                });
            }

            request.into(imageView);
        }
    }

    /**
     * Loads a Uri with no ImageInfo checks; only the fragment's host activity is checked, so the
     * uri goes to Glide as given.
     */
    public static void loadUriImageHidingPlaceholder(Uri uri, Fragment fragment, ImageView imageView, final View placeholder) {
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing() && !fragment.getActivity().isDestroyed()) {
            imageView.setVisibility(View.VISIBLE);

            // URI loads always cache everything on disk but skip the memory cache, so loading the
            // same uri again decodes it anew instead of reusing an in-memory copy.
            RequestOptions options = new RequestOptions()
                    .error(R.drawable.error_img)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true);

            RequestBuilder<Drawable> request = Glide.with(fragment)
                    .load(uri);
            request.apply(options);

            if (placeholder != null) {
                request.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        placeholder.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        placeholder.setVisibility(View.GONE);
                        return false;
                    }
                });
            }

            request.into(imageView);
        }
    }

    /**
     * Plain load with no visibility change and no listener; the ImageView keeps whatever
     * visibility it had.
     */
    public static void loadActivityImage(ImageInfo image, Activity activity, ImageView imageView) {
        if (image != null && image.getBaseUrl() != null && !activity.isFinishing() && !activity.isDestroyed()) {
            RequestOptions options = new RequestOptions()
                    .error(R.drawable.error_img);

            if (image.getQuery().isEmpty())
                options = options.diskCacheStrategy(DiskCacheStrategy.ALL);

            RequestBuilder<Drawable> request = Glide.with(activity)
                    .load(image.getFullUrl());
            request.apply(options);
            request.into(imageView);
        }
    }

    /**
     * Unlike the other activity variants, the host check comes first and returns early, so a
     * finishing activity leaves the view unchanged even when no image is given.
     */
    public static void loadActivityImageOrAvatar(ImageInfo image, Activity activity, ImageView imageView) {
        if (activity.isFinishing() || activity.isDestroyed())
            return;

        // Both branches circle-crop; a missing image or base URL falls back to the bundled avatar
        // resource instead of skipping the load.
        if (image != null && image.getBaseUrl() != null) {
            RequestBuilder<Drawable> request = Glide.with(activity)
                    .load(image.getFullUrl());

            // Only the remote branch sets an error drawable; no disk cache strategy is chosen
            // here, so Glide's default applies whatever the query is.
            request.apply(new RequestOptions()
                    .error(R.drawable.error_img)
                    .circleCrop());
            request.into(imageView);
        } else {
            RequestBuilder<Drawable> request = Glide.with(activity)
                    .load(R.drawable.avatar);

            request.apply(new RequestOptions()
                    .circleCrop());
            request.into(imageView);
        }
    }

    /**
     * Fragment-scoped twin of loadActivityImageOrAvatar; the request follows the fragment's
     * lifecycle.
     */
    public static void loadFragmentImageOrAvatar(ImageInfo image, Fragment fragment, ImageView imageView) {
        // A null fragment.getActivity() also returns early, before anything is loaded.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing() || fragment.getActivity().isDestroyed())
            return;

        if (image != null && image.getBaseUrl() != null) {
            RequestBuilder<Drawable> request = Glide.with(fragment)
                    .load(image.getFullUrl());

            request.apply(new RequestOptions()
                    .error(R.drawable.error_img)
                    .circleCrop());
            request.into(imageView);
        } else {
            RequestBuilder<Drawable> request = Glide.with(fragment)
                    .load(R.drawable.avatar);

            request.apply(new RequestOptions()
                    .circleCrop());
            request.into(imageView);
        }
    }

    /**
     * This matches loadFragmentImage except for the extra dontAnimate() option.
     */
    public static void loadFragmentImageNoPlaceholder(ImageInfo image, Fragment fragment, ImageView imageView) {
        // With dontAnimate() the loaded drawable is set on the view directly, with no cross-fade
        // or other transition.
        if (image != null && image.getBaseUrl() != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing() && !fragment.getActivity().isDestroyed()) {
            RequestOptions options = new RequestOptions()
                    .error(R.drawable.error_img)
                    .dontAnimate();

            if (image.getQuery().isEmpty())
                options = options.diskCacheStrategy(DiskCacheStrategy.ALL);

            RequestBuilder<Drawable> request = Glide.with(fragment)
                    .load(image.getFullUrl());
            request.apply(options);
            request.into(imageView);
        }
    }

    /**
     * Fragment counterpart of loadActivityImage: the activity is reached through
     * fragment.getActivity(), and a fragment without an activity loads nothing.
     */
    public static void loadFragmentImage(ImageInfo image, Fragment fragment, ImageView imageView) {
        if (image != null && image.getBaseUrl() != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing() && !fragment.getActivity().isDestroyed()) {
            RequestOptions options = new RequestOptions()
                    .error(R.drawable.error_img);

            // Images without a query string get their own disk cache strategy
            if (image.getQuery().isEmpty())
                options = options.diskCacheStrategy(DiskCacheStrategy.ALL);

            RequestBuilder<Drawable> request = Glide.with(fragment)
                    .load(image.getFullUrl());
            request.apply(options);
            request.into(imageView);
        }
    }
}
