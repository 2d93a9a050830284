/*
 * Wraps an EditText inside a BufferTextInputLayout so callers get a floating hint, an error line
 * and a preset input style from one view. The constructor inflates the layout, reads hint, type
 * and hint color from XML attributes, and installs a focus listener. setError, clearError and that
 * listener together decide when an error shows. getText, setText, setHint and addTextWatcher pass
 * through to the inner widgets, and setType can also be called later to add a preset.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppStyleables;

import org.buffer.android.buffertextinputlayout.BufferTextInputLayout;

public class CustomEditText extends FrameLayout {

    private final EditText editText;
    private final BufferTextInputLayout textInputLayout;

    public CustomEditText(Context context) {
        this(context, null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors end here with null attrs and defStyle 0. With no
     * attrs the styled attributes yield null strings, so the hint is null and no type preset is
     * applied.
     */
    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.custom_edit_text, this);

        editText = findViewById(R.id.edit_text);
        textInputLayout = findViewById(R.id.text_input);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AppStyleables.CustomEditText, 0, 0);

        try {
            // attribute indexes: 0 hint, 1 hint color, 2 type
            textInputLayout.setHint(typedArray.getString(0));
            String type = typedArray.getString(2);
            if (type != null) {
                setType(type);
            }
            // The border color falls back to opaque white when the attribute is absent.
            textInputLayout.setHintBordersColor(typedArray.getColor(1, Color.rgb(255,255,255)));
        } finally {
            // Recycling in finally returns the TypedArray even if setType or a setter throws.
            typedArray.recycle();
        }

        // Gaining focus while an error is shown removes the error text and turns error mode off,
        // so the message disappears as soon as the user returns to the field.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && textInputLayout.isErrorEnabled()) {
                    textInputLayout.setError(null);
                    textInputLayout.setErrorEnabled(false);
                }
            }
        });
    }

    /**
     * Leading and trailing whitespace is removed, so "  soup " yields "soup" and a blank field
     * yields an empty string.
     */
    public String getText() {
        return editText.getText().toString().trim();
    }

    /**
     * Unrecognised strings, including ones that differ only in case, change nothing. Presets only
     * add settings, so calling it twice keeps earlier ones: "title" then "email" leaves both the
     * 100-character limit and the email input type.
     */
    public void setType(String type) {
        switch (type) {
            case "long":
                editText.setMinLines(6);
                editText.setMaxLines(10);
                editText.setHorizontalScrollBarEnabled(false);
                editText.setVerticalScrollBarEnabled(true);
                break;
            case "semilong":
                editText.setMinLines(3);
                editText.setMaxLines(6);
                editText.setHorizontalScrollBarEnabled(false);
                editText.setVerticalScrollBarEnabled(true);
                break;
            case "title":
                // setFilters replaces any filters already on the field with this single length
                // limit.
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(100);
                editText.setFilters(FilterArray);
                editText.setMaxLines(3);
                break;
            case "email":
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                break;
            case "uri":
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
                break;
            case "password":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                textInputLayout.setPasswordVisibilityToggleEnabled(true);
                textInputLayout.setPasswordVisibilityToggleDrawable(R.drawable.more_politica);
                break;
            case "number":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "name":
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);
                break;
            case "time":
                editText.setInputType(InputType.TYPE_DATETIME_VARIATION_TIME | InputType.TYPE_CLASS_DATETIME);
                break;
        }
    }

    /**
     * Focus is cleared first so that the user's next tap into the field fires the focus listener,
     * which removes this error.
     */
    public void setError(String text) {
        editText.clearFocus();
        textInputLayout.setError(text);
    }

    public void setError(int text) {
        editText.clearFocus();
        // -1 acts as a sentinel that clears the error text; any other value is looked up as a
        // string resource id.
        if (text == -1) {
            textInputLayout.setError(null);
        } else {
            textInputLayout.setError(getContext().getString(text));
        }
    }

    public void clearError() {
        textInputLayout.setErrorEnabled(false);
        textInputLayout.setError(null);
    }

    public void setHint(String text) {
        textInputLayout.setHint(text);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

}
