package net.norderio.androidapps.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class AnimationUtils2 {

    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    public static void animateInWithFade(final ImageView imageView, final View heartView) {
        heartView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);

        //Set initial values
        heartView.setScaleY(0.1f);
        heartView.setScaleX(0.1f);
        heartView.setAlpha(1f);

        imageView.setScaleY(0.1f);
        imageView.setScaleX(0.1f);

        AnimatorSet set = new AnimatorSet();

        //Intial heart animation
        ObjectAnimator scaleYHeart = ObjectAnimator.ofFloat(heartView, "scaleY", 0.1f, 1.f);
        scaleYHeart.setDuration(200);
        scaleYHeart.setInterpolator(decelerateInterpolator);

        ObjectAnimator scaleXHeart = ObjectAnimator.ofFloat(heartView, "scaleX", 0.1f, 1.f);
        scaleXHeart.setDuration(200);
        scaleXHeart.setInterpolator(decelerateInterpolator);

        ObjectAnimator fadeHeart = ObjectAnimator.ofFloat(heartView, "alpha", 1f, 0f);
        fadeHeart.setDuration(200);
        fadeHeart.setStartDelay(150);
        fadeHeart.setInterpolator(decelerateInterpolator);

        //Initial image animation
        ObjectAnimator scaleYImage = ObjectAnimator.ofFloat(imageView, "scaleY", 0.1f, 1.f);
        scaleYImage.setDuration(300);
        scaleYImage.setInterpolator(decelerateInterpolator);

        ObjectAnimator scaleXImage = ObjectAnimator.ofFloat(imageView, "scaleX", 0.1f, 1.f);
        scaleXImage.setDuration(300);
        scaleXImage.setInterpolator(decelerateInterpolator);

        //Follow-up image animation
        ObjectAnimator scaleYImage2 = ObjectAnimator.ofFloat(imageView, "scaleY", 1.f, 1f);
        scaleYImage.setDuration(300);
        scaleYImage.setInterpolator(decelerateInterpolator);

        ObjectAnimator scaleXImage2 = ObjectAnimator.ofFloat(imageView, "scaleX", 1.f, 1f);
        scaleXImage.setDuration(300);
        scaleXImage.setInterpolator(decelerateInterpolator);

        //Diminish image animation
        ObjectAnimator scaleYImage3 = ObjectAnimator.ofFloat(imageView, "scaleY", 1.f, 0f);
        scaleYImage3.setDuration(300);
        scaleYImage3.setInterpolator(accelerateInterpolator);

        ObjectAnimator scaleXImage3 = ObjectAnimator.ofFloat(imageView, "scaleX", 1.f, 0f);
        scaleXImage3.setDuration(300);
        scaleXImage3.setInterpolator(accelerateInterpolator);

        // Build animation sequence.
        set.playTogether(
                scaleYHeart,
                scaleXHeart,
                fadeHeart,
                scaleYImage,
                scaleXImage
        );

        set.play(scaleYImage2)
           .with(scaleXImage2)
           .after(scaleYImage);

        set.play(scaleYImage3)
           .with(scaleXImage3)
           .after(scaleYImage2);

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideViews(imageView, heartView);
            }
        });

        set.start();
    }

    public static void hideViews(ImageView imageView, View heartView) {
        heartView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    public static void hideView(ImageView imageView) {
        imageView.setVisibility(View.GONE);
    }

    public static void animateIn(final ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);

        //Set initial values
        imageView.setScaleY(0.1f);
        imageView.setScaleX(0.1f);

        AnimatorSet set = new AnimatorSet();

        //Initial image animation
        ObjectAnimator scaleYImage = ObjectAnimator.ofFloat(imageView, "scaleY", 0.1f, 1.f);
        scaleYImage.setDuration(300);
        scaleYImage.setInterpolator(decelerateInterpolator);

        ObjectAnimator scaleXImage = ObjectAnimator.ofFloat(imageView, "scaleX", 0.1f, 1.f);
        scaleXImage.setDuration(300);
        scaleXImage.setInterpolator(decelerateInterpolator);

        ObjectAnimator scaleYImage2 = ObjectAnimator.ofFloat(imageView, "scaleY", 1.f, 1f);
        scaleYImage.setDuration(300);
        scaleYImage.setInterpolator(decelerateInterpolator);

        ObjectAnimator scaleXImage2 = ObjectAnimator.ofFloat(imageView, "scaleX", 1.f, 1f);
        scaleXImage.setDuration(300);
        scaleXImage.setInterpolator(decelerateInterpolator);

        ObjectAnimator scaleYImage3 = ObjectAnimator.ofFloat(imageView, "scaleY", 1.f, 0f);
        scaleYImage3.setDuration(300);
        scaleYImage3.setInterpolator(accelerateInterpolator);

        ObjectAnimator scaleXImage3 = ObjectAnimator.ofFloat(imageView, "scaleX", 1.f, 0f);
        scaleXImage3.setDuration(300);
        scaleXImage3.setInterpolator(accelerateInterpolator);

        // Build animation sequence.
        set.playTogether(
                scaleYImage,
                scaleXImage
        );

        set.play(scaleYImage2)
                .with(scaleXImage2)
                .after(scaleYImage);

        set.play(scaleYImage3)
                .with(scaleXImage3)
                .after(scaleYImage2);

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideView(imageView);
            }
        });

        set.start();
    }
}
