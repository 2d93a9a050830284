/*
 * Lists notifications followed by a trailing empty row. Each row bolds the first @mention, loads
 * an avatar or a plain image depending on where the notification links to, and is styled by its
 * dismissed flag. setNotifications swaps the list and redraws everything. A tap restyles the row
 * to normal and hands its position to the NotificationsFragment.
 */
package net.norderio.androidapps.adapters;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Banner;
import net.norderio.androidapps.ui.custom_views.TextViewTTF;
import net.norderio.androidapps.ui.fragments.NotificationsFragment;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

public class NotificationsAdapter extends RecyclerView.Adapter {
    private final NotificationsFragment fragment;
    /**
     * Null until the first setNotifications; getItemCount treats null or empty as no rows at all,
     * so the trailing row appears only when there is content.
     */
    private ArrayList<Banner> notifications;

    public NotificationsAdapter(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    public void setNotifications(ArrayList<Banner> notifications) {
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 0 is a notification row; any other type gets the empty spacer.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.adapter_notification, parent, false);
            return new NotificationViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.row_empty_space, parent, false);
            return new EmptyViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 notifications, positions 0 to 2 get type 0 and the trailing position 3 gets type
        // 1.
        return position < notifications.size() ? 0 : 1;
    }

    // One extra empty row follows the notifications
    @Override
    public int getItemCount() {
        return notifications == null || notifications.size() == 0 ? 0 : notifications.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The spacer holder is skipped, so its position never indexes the list.
        if (holder instanceof NotificationViewHolder)
            ((NotificationViewHolder) holder).bind(fragment, notifications.get(position));
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        private EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public NotificationViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(final NotificationsFragment fragment, Banner notification) {
            final SpannableString spanText = new SpannableString(notification.getDescription());
            final StyleSpan bss = new StyleSpan(Typeface.BOLD);
            // Bold the @mention up to the next space
            int pos = spanText.toString().indexOf("@");
            // An @ at index 0 is not bolded, since pos must be above 0. For "hola @ana te sigue",
            // pos 5 and endPos 9 bold "@ana". With no later space endPos is -1, so the span runs
            // to the end.
            if (pos > 0) {
                int endPos = spanText.toString().indexOf(" ", pos);
                spanText.setSpan(bss, pos, endPos < pos ? spanText.length() : endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ((TextView) itemView.findViewById(R.id.notification_message)).setText(spanText);
            ((TextView) itemView.findViewById(R.id.notification_time)).setText(ProgressHelper.formatDate(notification.getDate()));
            // With an image URL, deep links starting with /user load as an avatar inside a circle
            // border and others inside a rectangle border. Without a URL the bundled notification
            // icon shows and the border is cleared.
            if (!TextUtils.isEmpty(notification.getImage().getBaseUrl())) {
                if (notification.getDeeplink().startsWith("/user")) {
                    ImageLoader.loadFragmentImageOrAvatar(notification.getImage(), fragment, itemView.findViewById(R.id.notification_image));
                    itemView.findViewById(R.id.notification_image).setBackgroundResource(R.drawable.circle_border);
                } else {
                    ImageLoader.loadFragmentImage(notification.getImage(), fragment, itemView.findViewById(R.id.notification_image));
                    itemView.findViewById(R.id.notification_image).setBackgroundResource(R.drawable.rectangle_border);
                }
            } else {
                ((ImageView) itemView.findViewById(R.id.notification_image)).setImageResource(R.drawable.bb_notificaciones);
                itemView.findViewById(R.id.notification_image).setBackgroundResource(0);
            }
            // Both branches set font, time color, clock tint and background, so a recycled row
            // never keeps the other row's styling.
            if (notification.isDismissed()) {
                ((TextViewTTF) itemView.findViewById(R.id.notification_message)).setBold(itemView.getContext());
                ((TextView) itemView.findViewById(R.id.notification_time)).setTextColor(androidx.core.content.ContextCompat.getColor(itemView.getContext(), R.color.text));
                ((ImageView) itemView.findViewById(R.id.clock_icon)).setColorFilter(androidx.core.content.ContextCompat.getColor(itemView.getContext(), R.color.text));
                itemView.findViewById(R.id.notification_layout).setBackgroundColor(androidx.core.content.ContextCompat.getColor(itemView.getContext(), R.color.colorDisabled));
            } else {
                ((TextViewTTF) itemView.findViewById(R.id.notification_message)).setNormal(itemView.getContext());
                ((TextView) itemView.findViewById(R.id.notification_time)).setTextColor(androidx.core.content.ContextCompat.getColor(itemView.getContext(), R.color.hint));
                ((ImageView) itemView.findViewById(R.id.clock_icon)).clearColorFilter();
                itemView.findViewById(R.id.notification_layout).setBackgroundColor(0);
            }
            // The listener is set again on every bind and reads the position at tap time.
            itemView.findViewById(R.id.notification_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((TextViewTTF) itemView.findViewById(R.id.notification_message)).setNormal(itemView.getContext());
                    // Restyles the row as normal before opening it, without touching the Banner,
                    // so a later bind restyles it from the flag again.
                    itemView.findViewById(R.id.notification_layout).setBackgroundColor(0);
                    fragment.openItem(getAdapterPosition());
                }
            });
        }
    }
}
