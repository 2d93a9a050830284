package net.norderio.androidapps.viewholders;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Step;
import net.norderio.androidapps.ui.custom_views.RatioImageView;
import net.norderio.androidapps.ui.custom_views.RoundedBackgroundSpan;
import net.norderio.androidapps.util.HtmlImageGetter;
import net.norderio.androidapps.util.ImageLoader;

public class StepViewHolder extends RecyclerView.ViewHolder {

    public StepViewHolder(View view) {
        super(view);
    }

    public void bind(Step step, boolean showEmptyImage, Fragment fragment) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        if (step.getTitle() != null) {
            itemView.findViewById(R.id.step_title).setVisibility(View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.step_title)).setText(step.getTitle());
        } else {
            itemView.findViewById(R.id.step_title).setVisibility(View.GONE);

            float density = AppApplication.getDensity();

            stringBuilder.append(Integer.toString(step.getNumber()));
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, stringBuilder.length(), 0);
            stringBuilder.setSpan(new RelativeSizeSpan(1.2f), 0, stringBuilder.length(), 0);
            stringBuilder.setSpan(new RoundedBackgroundSpan(
                            ContextCompat.getColor(itemView.getContext(), R.color.stepIndex),
                            ContextCompat.getColor(itemView.getContext(), R.color.white),
                            (int)(8 * density),
                            (int)(8 * density),
                            (int)(6 * density),
                            (int)(1 * density),
                            0,
                            (int)(4 * density),
                            2 * density,
                            2 * density),
                    0, stringBuilder.length(), 0);
            stringBuilder.append(" ");
        }

        final TextView textView = itemView.findViewById(R.id.step_description);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            stringBuilder.append(Html.fromHtml(HtmlImageGetter.formatHtml(step.getDescription()), Html.FROM_HTML_MODE_LEGACY, null, new HtmlImageGetter(textView.getPaint())));
        else
            stringBuilder.append(Html.fromHtml(HtmlImageGetter.formatHtml(step.getDescription()),  null, new HtmlImageGetter(textView.getPaint())));

        // Trim trailing line breaks
        String text = stringBuilder.toString();
        if(!text.isEmpty()) {
            int idx = text.length() - 1;
            while (idx >= 0 && text.charAt(idx) == '\n')
                idx--;

            stringBuilder.delete(idx + 1, stringBuilder.length());
        }

        textView.setText(stringBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        if (step.hasImage()) {
            itemView.findViewById(R.id.step_image_layout).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.step_image).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.step_image_loading).setVisibility(View.VISIBLE);
            ((RatioImageView) itemView.findViewById(R.id.step_image)).setRatio((float) step.getImage().getHeight() / step.getImage().getWidth());
            ImageLoader.loadFragmentImageHidingPlaceholder(step.getImage(), fragment, itemView.findViewById(R.id.step_image), itemView.findViewById(R.id.step_image_loading));
        } else {
            itemView.findViewById(R.id.step_image_layout).setVisibility(showEmptyImage ? View.INVISIBLE : View.GONE);
            itemView.findViewById(R.id.step_image).setVisibility(View.GONE);
            itemView.findViewById(R.id.step_image_loading).setVisibility(View.GONE);
        }
    }
}
