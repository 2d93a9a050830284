/*
 * Five-item bottom bar inflated from the main_bar layout. A click maps the item to a tab id and
 * hands it to OnTabSelectedListener, and highlightTab maps a tab id back to an item to colour. The
 * third item is visible only while logged in, and the tab ids of the fourth item depend on that
 * same login state. Below Lollipop, separate stroke views are recoloured as well. setListener must
 * be called before any item is clicked, because onClick does not check for null.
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

import androidx.core.content.ContextCompat;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.data.UserSession;

public class MainBar extends LinearLayout implements View.OnClickListener {

    /**
     * Indexed by item position: ids item1 to item5 map to indexes 0 to 4.
     */
    private final RelativeLayout[] itemLayouts = new RelativeLayout[5];
    private final ImageView[] itemIcons = new ImageView[5];
    /**
     * Filled only below Lollipop; otherwise the entries stay null, and every access sits behind
     * the same version check.
     */
    private final View[] itemStrokes = new View[5];

    private int backgroundDefaultColor;
    private int backgroundSelectedColor;
    private int strokeDefaultColor;
    private int strokeSelectedColor;
    private int iconDefaultColor;
    private int iconSelectedColor;
    private OnTabSelectedListener listener;
    private boolean userLogged;

    public MainBar(Context context) {
        super(context);
        inflateViews(context);
    }

    public MainBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews(context);
    }

    public MainBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateViews(context);
    }

    private void inflateViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.main_bar, this);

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

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            itemStrokes[0] = findViewById(R.id.item1_stroke);
            itemStrokes[1] = findViewById(R.id.item2_stroke);
            itemStrokes[2] = findViewById(R.id.item3_stroke);
            itemStrokes[3] = findViewById(R.id.item4_stroke);
            itemStrokes[4] = findViewById(R.id.item5_stroke);

            strokeDefaultColor = ContextCompat.getColor(context, R.color.mainBarStrokeDefault);
            strokeSelectedColor = ContextCompat.getColor(context, R.color.mainBarStrokeSelected);
        }

        backgroundDefaultColor = ContextCompat.getColor(context, R.color.mainBarBackgroundDefault);
        backgroundSelectedColor = ContextCompat.getColor(context, R.color.mainBarBackgroundSelected);
        iconDefaultColor = ContextCompat.getColor(context, R.color.mainBarIconDefault);
        iconSelectedColor = ContextCompat.getColor(context, R.color.mainBarIconSelected);

        itemLayouts[0].setOnClickListener(this);
        itemLayouts[1].setOnClickListener(this);
        itemLayouts[2].setOnClickListener(this);
        itemLayouts[3].setOnClickListener(this);
        itemLayouts[4].setOnClickListener(this);

        // Initial visibility of the third item follows the session state at inflation time.
        setUserLogged(UserSession.isLoggedIn());
    }

    /**
     * Tab ids 0 and 1 select items 0 and 1, and tab 2 selects item 2 while logged in. Ids 3 and 4
     * both select item 3, and id 5 selects item 4. Any id outside 0 to 5 leaves every item in its
     * default colours.
     */
    public void highlightTab(int tabId) {
        // Tab id 4 (and 2 while logged out) is shown on the fourth item, tab id 5 on the fifth
        if((tabId == 2 && !userLogged) || tabId == 4) {
            tabId = 3;
        } else if(tabId == 5) {
            tabId = 4;
        }
        // Every item is repainted, so at most one item shows the selected colours afterwards.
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

    public void setBadgeVisible(boolean visible) {
        if(visible) {
            findViewById(R.id.badge).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.badge).setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item1:
                listener.onTabSelected(0);
                break;
            case R.id.item2:
                listener.onTabSelected(1);
                break;
            case R.id.item3:
                listener.onTabSelected(2);
                break;
            case R.id.item4:
                // The fourth item reports 4 while logged in and 3 while logged out, and
                // highlightTab maps both ids back to index 3.
                listener.onTabSelected(userLogged ? 4 : 3);
                break;
            case R.id.item5:
                listener.onTabSelected(5);
                break;
        }
    }

    public void setListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * highlightTab is not re-run here, so a highlight set under the old login state stays on its
     * item until highlightTab is called again.
     */
    public void setUserLogged(boolean userLogged) {
        this.userLogged = userLogged;
        if(userLogged) {
            itemLayouts[2].setVisibility(VISIBLE);
        } else {
            itemLayouts[2].setVisibility(GONE);
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int tabId);
    }
}
