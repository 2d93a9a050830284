/*
 * Builds one checklist row in code: a checkbox icon and a TextViewTTF in a horizontal
 * LinearLayout, with sizes scaled by screen density. setIngredient composes the text as an
 * optional quantity, an optional measure followed by the ingredients_of string, then the
 * ingredient text, with the leading part set in bold. Title rows lose the icon and are bold
 * throughout. Each tap flips the checked state, swaps the icon and adds or removes a strikethrough
 * over the whole text. setIngredient must be called before the first tap, because onClick works on
 * ingredientText.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Ingredient;

public class IngredientView extends LinearLayout implements View.OnClickListener {

    /**
     * Styled text shared by setIngredient, which rebuilds it, and onClick, which adds or removes
     * the strikethrough on it.
     */
    private SpannableStringBuilder ingredientText;
    /**
     * Created on the first check and then reused, so removeSpan gets the same instance that
     * setSpan attached.
     */
    private StrikethroughSpan strikeSpan;
    private AppCompatImageView checkIcon;
    private TextViewTTF nameView;
    private boolean checked = false;

    public IngredientView(Context context) {
        super(context);

        initViews(context);
    }

    private void initViews(Context context) {
        // Layout properties
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        Float density = AppApplication.getDensity();
        // Padding in dp is 28 left, 8 top, 12 right and 8 bottom. For example, density 2 gives 56,
        // 16, 24 and 16 px.
        this.setPadding((int) (density * 28), (int) (density * 8), (int) (density * 12), (int) (density * 8));

        checkIcon = new AppCompatImageView(context);
        LayoutParams layoutParams = new LayoutParams((int) (density * 20), (int) (density * 20));
        layoutParams.setMargins(0, 0, (int) (density * 10), 0);
        checkIcon.setLayoutParams(layoutParams);
        checkIcon.setImageResource(R.drawable.icon_checkbox_unchecked);
        addView(checkIcon);

        nameView = new TextViewTTF(context);
        addView(nameView);

        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The text is set again after each span change so the TextView redraws with or without the
        // strikethrough.
        checked = !checked;
        if(checked) {
            if(strikeSpan == null)
                strikeSpan = new StrikethroughSpan();
            checkIcon.setImageResource(R.drawable.icon_checkbox_checked);
            ingredientText.setSpan(strikeSpan, 0, ingredientText.length(), 0);
            nameView.setText(ingredientText);
        } else {
            checkIcon.setImageResource(R.drawable.icon_checkbox_unchecked);
            ingredientText.removeSpan(strikeSpan);
            nameView.setText(ingredientText);
        }
    }

    public void setIngredient(Ingredient ingredient) {
        this.ingredientText = new SpannableStringBuilder();

        int endOfBoldPart = 0;
        // Non-positive units show no quantity. Units of 0.25, 0.5 and 0.75 print as fractions, and
        // 0.33f prints as 1/3. Whole values drop the decimal part (2.0 becomes "2"), and any other
        // value prints through Float.toString (1.5 becomes "1.5").
        if(ingredient.getUnit()> 0) {
            if(ingredient.getUnit() == 0.25) {
                ingredientText.append("1/4");
            } else if(ingredient.getUnit() == 0.33f) {
                ingredientText.append("1/3");
            } else if(ingredient.getUnit() == 0.5) {
                ingredientText.append("1/2");
            } else if(ingredient.getUnit() == 0.75) {
                ingredientText.append("3/4");
            } else if((int)ingredient.getUnit() == ingredient.getUnit()) {
                ingredientText.append(Integer.toString((int)ingredient.getUnit()));
            } else {
                ingredientText.append(Float.toString(ingredient.getUnit()));
            }
            // The bold range ends before the trailing space, so only the number itself is bold.
            endOfBoldPart = ingredientText.length();
            ingredientText.append(" ");
        }
        // With a measure, the bold range grows to cover it. For unit 2, measure "cups" and text
        // "flour", the row reads "2 cups", then the ingredients_of string, then "flour", with only
        // "2 cups" in bold.
        if(ingredient.getMeasure() != null) {
            ingredientText.append(ingredient.getMeasure());
            endOfBoldPart = ingredientText.length();
            ingredientText.append(" ");
            ingredientText.append(getResources().getString(R.string.ingredients_of));
            ingredientText.append(" ");
        }
        ingredientText.append(ingredient.getText());

        // For a title the whole text is bold, the check icon is removed and the padding changes to
        // 24, 12, 12 and 4 dp.
        if(ingredient.isTitle()) {
            endOfBoldPart = ingredientText.length();
            removeView(checkIcon);
            // Layout properties
            Float density = AppApplication.getDensity();
            this.setPadding((int) (density * 24), (int) (density * 12), (int) (density * 12), (int) (density * 4));
        }

        // With no quantity, measure or title flag, endOfBoldPart stays 0 and no bold span is
        // added.
        if(endOfBoldPart > 0) {
            ingredientText.setSpan(new StyleSpan(Typeface.BOLD), 0, endOfBoldPart, 0);
        }

        nameView.setText(ingredientText);
    }
}
