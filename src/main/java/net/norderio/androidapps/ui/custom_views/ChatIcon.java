/*
 * A chat icon with a count badge, inflated from custom_chat_icon. Tapping anywhere on it opens
 * ChatActivity from the view's own context.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.ui.activities.ChatActivity;

public class ChatIcon extends FrameLayout implements View.OnClickListener {

    public ChatIcon(Context context) {
        this(context, null);
    }

    public ChatIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated with this view as its parent, so the badge is found with findViewById on this
        // view.
        LayoutInflater.from(context).inflate(R.layout.custom_chat_icon, this, true);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();

        context.startActivity(new Intent(context, ChatActivity.class));
    }

    public void setCount(int messageCount) {
        //No unread messages
        if(messageCount == 0) {
            // A count of 0 hides the badge but keeps its space in the layout. Any other value,
            // negative ones included, is shown as text.
            findViewById(R.id.badge).setVisibility(INVISIBLE);
        }

        else {
            findViewById(R.id.badge).setVisibility(VISIBLE);
            ((TextView) findViewById(R.id.badge)).setText(Integer.toString(messageCount));
        }
    }
}
