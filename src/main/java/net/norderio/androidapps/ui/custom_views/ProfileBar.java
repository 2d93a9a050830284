/*
 * Five-item profile bar inflated from the profile_bar layout, where items two to five each show a
 * count (posts, followers, following and medals). Clicks report the item index 0 to 4 to an
 * optional listener, and highlightTab colours the item with that index. The follow and medals
 * feature flags, checked once during inflation, hide items three and four and item five
 * respectively. Follower and following counts are also kept in fields so the add methods can
 * adjust them relative to the last value set.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.util.ProgressHelper;

public class ProfileBar extends LinearLayout implements View.OnClickListener {

    private final RelativeLayout[] itemLayouts = new RelativeLayout[5];
    private final ImageView[] itemIcons = new ImageView[5];
    private final View[] itemStrokes = new View[5];

    private int backgroundDefaultColor;
    private int backgroundSelectedColor;
    private int strokeDefaultColor;
    private int strokeSelectedColor;
    private int iconDefaultColor;
    private int iconSelectedColor;
    private TextView postsView;
    private TextView followersView;
    private TextView followingView;
    private TextView medalsView;
    private OnItemSelectedListener listener;
    /**
     * Both counts start at 0 until a set method stores a value.
     */
    private int followers;
    private int following;

    public ProfileBar(Context context) {
        super(context);
        inflateViews(context);
    }

    public ProfileBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews(context);
    }

    public ProfileBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateViews(context);
    }

    private void inflateViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.profile_bar, this);

        itemLayouts[0] = findViewById(R.id.item1);
        itemLayouts[1] = findViewById(R.id.item2);
        itemLayouts[2] = findViewById(R.id.item3);
        itemLayouts[3] = findViewById(R.id.item4);
        itemLayouts[4] = findViewById(R.id.item5);

        itemIcons[0] = findViewById(R.id.item1_img);
        itemIcons[1] = findViewById(R.id.item2_img);
        itemIcons[2] = findViewById(R.id.item3_img);
        itemIcons[3] = findViewById(R.id.item4_img);
        itemIcons[4] = findViewById(R.id.item5_img);

        // Stroke views and their colours exist only below Lollipop; highlightTab uses the same
        // check before touching them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            itemStrokes[0] = findViewById(R.id.item1_stroke);
            itemStrokes[1] = findViewById(R.id.item2_stroke);
            itemStrokes[2] = findViewById(R.id.item3_stroke);
            itemStrokes[3] = findViewById(R.id.item4_stroke);
            itemStrokes[4] = findViewById(R.id.item5_stroke);

            strokeDefaultColor = ContextCompat.getColor(context, R.color.profileBarStrokeDefault);
            strokeSelectedColor = ContextCompat.getColor(context, R.color.profileBarStrokeSelected);
        }
        // The first item has no value text; items two to five map to posts, followers, following
        // and medals.
        postsView = findViewById(R.id.item2_value);
        followersView = findViewById(R.id.item3_value);
        followingView = findViewById(R.id.item4_value);
        medalsView = findViewById(R.id.item5_value);

        backgroundDefaultColor = ContextCompat.getColor(context, R.color.profileBarBackgroundDefault);
        backgroundSelectedColor = ContextCompat.getColor(context, R.color.profileBarBackgroundSelected);
        iconDefaultColor = ContextCompat.getColor(context, R.color.profileBarIconDefault);
        iconSelectedColor = ContextCompat.getColor(context, R.color.profileBarIconSelected);

        itemLayouts[0].setOnClickListener(this);
        itemLayouts[1].setOnClickListener(this);
        itemLayouts[2].setOnClickListener(this);
        itemLayouts[3].setOnClickListener(this);
        itemLayouts[4].setOnClickListener(this);

        // Feature flags are read only here, so a flag that changes later does not affect an
        // existing bar.
        if(!AppApplication.isFeatureEnabled("follow")) {
            itemLayouts[2].setVisibility(GONE);
            itemLayouts[3].setVisibility(GONE);
        }

        if(!AppApplication.isFeatureEnabled("medals")) {
            itemLayouts[4].setVisibility(GONE);
        }
    }

    /**
     * Unlike MainBar, the id is used directly as the index. Hidden items are still recoloured, and
     * an id outside 0 to 4 leaves all items in their default colours.
     */
    public void highlightTab(int tabId) {
        for(int i = 0; i < 5; i++) {
            if (tabId == i) {
                itemLayouts[i].setBackgroundColor(backgroundSelectedColor);
                itemIcons[i].setColorFilter(iconSelectedColor);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    itemStrokes[i].setBackgroundColor(strokeSelectedColor);
                }
            } else {
                itemLayouts[i].setBackgroundColor(backgroundDefaultColor);
                itemIcons[i].setColorFilter(iconDefaultColor);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    itemStrokes[i].setBackgroundColor(strokeDefaultColor);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored.
        if(listener != null) {
            switch (v.getId()) {
                case R.id.item1:
                    listener.onItemSelected(0);
                    break;
                case R.id.item2:
                    listener.onItemSelected(1);
                    break;
                case R.id.item3:
                    listener.onItemSelected(2);
                    break;
                case R.id.item4:
                    listener.onItemSelected(3);
                    break;
                case R.id.item5:
                    listener.onItemSelected(4);
                    break;
            }
        }
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setNumPosts(int numPosts) {
        postsView.setText(ProgressHelper.formatNumber(numPosts, 1));
    }

    /**
     * Adds num, which may be negative, to the stored count and then goes through setNumFollowers
     * so the field and the text stay in step. For example, 10 followers plus addFollowers(1) shows
     * 11.
     */
    public void addFollowers(int num) {
        this.followers += num;
        setNumFollowers(followers);
    }

    public void setNumFollowers(int num) {
        this.followers = num;
        followersView.setText(ProgressHelper.formatNumber(num, 1));
    }

    public void addFollowing(int num) {
        this.following += num;
        setNumFollowing(following);
    }

    public void setNumFollowing(int num) {
        this.following = num;
        followingView.setText(ProgressHelper.formatNumber(num, 1));
    }

    /**
     * The medal count is shown as a plain integer, not through ProgressHelper.formatNumber.
     */
    public void setNumMedals(int num) {
        medalsView.setText(num + "");
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int itemId);
    }
}
