/*
 * A single answer option in a poll. It starts in a labelled state, set by setOption, and switches
 * to a result state through setVote and showPercent. Colours are read once at inflation. setOption
 * resets to the labelled look, while setVote applies either the selected colours or the disabled
 * ones. Images load through ImageLoader, with a loading view that is shown first.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvero.recetasdecocina.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.util.AnimationUtils2;
import net.norderio.androidapps.util.FragmentHolder;
import net.norderio.androidapps.util.ImageLoader;

public class ChoiceView extends FrameLayout {

    private ImageView checkIcon;

    private View header;
    private View bottomBar;
    private MaterialProgressBar progressBar;
    private TextView percentText;
    private TextView optionText;

    private int backgroundColor;
    private int textColor;
    private int disabledColor;
    private int darkDisabledColor;

    public ChoiceView(Context context) {
        super(context);

        initViews(context);
    }

    public ChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public ChoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    private void initViews(Context context) {

        inflate(context, R.layout.choice_view, this);

        checkIcon = findViewById(R.id.vote_check);
        header = findViewById(R.id.header);
        bottomBar = findViewById(R.id.bottom_bar);
        optionText = findViewById(R.id.result_option);
        percentText = findViewById(R.id.result_percent);
        progressBar = findViewById(R.id.result_progress);

        backgroundColor = ContextCompat.getColor(context, R.color.choiceViewBackground);
        textColor = ContextCompat.getColor(context, R.color.choiceViewText);
        disabledColor = ContextCompat.getColor(context, R.color.colorDisabled);
        darkDisabledColor = ContextCompat.getColor(context, R.color.colorDarkDisabled);
    }

    public View getHeader() {
        return header;
    }

    public void setImageTouchListener(OnTouchListener listener) {
        findViewById(R.id.image).setOnTouchListener(listener);
    }

    /**
     * The selected option gets the normal colours and the untinted progress bar. Any other option
     * is greyed out, and its progress bar is tinted with SRC_IN. Either way the label is swapped
     * for the result layout.
     */
    public void setVote(boolean isSelected) {

        if(isSelected) {
            checkIcon.setImageResource(R.drawable.icon_checkbox_checked);
            checkIcon.setColorFilter(0);
            header.setBackgroundColor(backgroundColor);
            bottomBar.setBackgroundColor(backgroundColor);
            optionText.setTextColor(textColor);
            percentText.setTextColor(textColor);
            progressBar.getProgressDrawable().clearColorFilter();
        }

        else {
            checkIcon.setImageResource(R.drawable.icon_checkbox_unchecked);
            checkIcon.setColorFilter(darkDisabledColor);
            header.setBackgroundColor(disabledColor);
            bottomBar.setBackgroundColor(disabledColor);
            optionText.setTextColor(darkDisabledColor);
            percentText.setTextColor(darkDisabledColor);
            progressBar.getProgressDrawable().setColorFilter(darkDisabledColor, PorterDuff.Mode.SRC_IN);
        }

        findViewById(R.id.label_option).setVisibility(View.GONE);
        findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
    }

    public void showPercent(int votes, int totalVoters) {
        // The percentage is truncated, so 1 vote of 3 shows "33% (1)". Because the division is
        // done in float, a total of 0 throws no exception: 0 votes gives NaN, which casts to 0.
        int percent = ((int) (((float) votes) / totalVoters * 100));

        progressBar.setProgress(percent);
        percentText.setText(percent + "% (" + votes + ")");
    }

    /**
     * The parameter is a boxed Boolean, so passing null throws when it is unboxed.
     */
    public void setBottomBarVisible(Boolean isVisible) {
        if(isVisible) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    public void showConfirmation() {

        ImageView imageView = findViewById(R.id.img_confirmation);

        AnimationUtils2.animateIn(imageView);
    }

    public void setOption(int index) {
        // The index becomes a capital letter by adding 65, so 0 gives "A" and 1 gives "B". The
        // same string fills both the label and the result text.
        String optionText = getResources().getString(R.string.choice_option_n, ((char) (index + 65)) + "");

        ((TextView) findViewById(R.id.label_option)).setText(optionText);

        this.optionText.setText(optionText);

        // This resets everything setVote changes except the text colours, the progress tint and
        // the confirmation image.
        checkIcon.setImageResource(R.drawable.icon_checkbox_unchecked);
        checkIcon.setColorFilter(0);
        header.setBackgroundColor(backgroundColor);
        bottomBar.setBackgroundColor(backgroundColor);
        findViewById(R.id.label_option).setVisibility(View.VISIBLE);
        findViewById(R.id.result_layout).setVisibility(View.GONE);
        progressBar.setProgress(0);
    }

    public void loadImage(ImageInfo imageInfo, FragmentHolder fragmentHolder) {
        // The loading view is made visible before each load, so a reused view shows it again.
        findViewById(R.id.loading).setVisibility(VISIBLE);

        ImageLoader.loadImageHidingPlaceholder(imageInfo, fragmentHolder, findViewById(R.id.image), findViewById(R.id.loading));
    }
}
