/*
 * A LinearLayout that inflates the follow-button layout in each constructor and lets setFollowing
 * switch its background, label, icon, text color and icon tint between two looks.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvero.recetasdecocina.R;

public class FollowButton extends LinearLayout {

    /**
     * Kept for string and color lookups in setFollowing.
     */
    private final Context context;

    /**
     * All three constructors inflate into this view itself, so the layout's views become its
     * children.
     */
    public FollowButton(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.button_follow, this);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.button_follow, this);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.button_follow, this);
    }

    /**
     * Both branches set every property, so toggling back and forth leaves nothing from the
     * previous state. The following look clears the icon tint so the icon shows its own colors,
     * while the other look tints it with the button text color.
     */
    public void setFollowing(boolean following) {
        if (following) {
            setBackgroundResource(R.drawable.background_button_white);
            ((TextView) findViewById(R.id.follow_button_text)).setText(context.getString(R.string.generic_following));
            ((ImageView) findViewById(R.id.follow_button_icon)).setImageResource(R.drawable.icon_del);
            ((TextView) findViewById(R.id.follow_button_text)).setTextColor(ContextCompat.getColor(context, R.color.clickableText));
            ((ImageView) findViewById(R.id.follow_button_icon)).setColorFilter(null);
        } else {
            setBackgroundResource(R.drawable.background_button);
            ((TextView) findViewById(R.id.follow_button_text)).setText(context.getString(R.string.generic_follow));
            ((ImageView) findViewById(R.id.follow_button_icon)).setImageResource(R.drawable.icon_add);
            ((TextView) findViewById(R.id.follow_button_text)).setTextColor(ContextCompat.getColor(context, R.color.buttonText));
            ((ImageView) findViewById(R.id.follow_button_icon)).setColorFilter(ContextCompat.getColor(context, R.color.buttonText));
        }

    }
}
