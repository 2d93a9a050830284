/*
 * Loads the notification list through NotificationsTask, hands it to NotificationsFragment, and
 * turns a tap on one item into navigation chosen by its deeplink: a user profile, a post, or a
 * plain dialog. Before showing a fresh list, onSuccess compares item dates with the newest date
 * stored in the private "notifications" preferences and flags the items newer than it. It then
 * stores the first item's date for the next load. onNotificationClick indexes the kept list, so
 * clicks only work after a successful load.
 */
package net.norderio.androidapps.presenter;

import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melvero.recetasdecocina.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.user.NotificationsTask;
import net.norderio.androidapps.definition.Banner;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.fragments.NotificationsFragment;
import net.norderio.androidapps.util.DeepLinkUtils;

public class NotificationsPresenter extends AsyncPresenter implements NotificationsTask.NotificationsListener {

    private final NotificationsFragment fragment;
    /**
     * Null until the first onSuccess; loadIfEmpty treats null and empty alike.
     */
    private ArrayList<Banner> notifications;

    public NotificationsPresenter(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(String error) {
        fragment.setRefreshing(false);
        fragment.setActivityTitle(error);
        task = null;
    }


    /**
     * Position indexes the last list from onSuccess. Deeplinks starting with /user or /post, or
     * equal to "dialog", are handled and any other value is ignored. The two navigation branches
     * do nothing while the fragment has no activity.
     */
    public void onNotificationClick(int position) {
        if (this.notifications.get(position).getDeeplink().startsWith("/user")) {
            String user = DeepLinkUtils.getUserNick(this.notifications.get(position).getDeeplink());
            if (fragment.getActivity() != null) {
                // The signed-in user's own profile opens as a MainActivity tab instead of a
                // separate UserActivity.
                if (UserSession.isCurrentUser(user)) {
                    Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
                    intent.putExtra("tab", 4);
                    fragment.getActivity().startActivity(intent);
                } else {
                    Intent userIntent = new Intent(fragment.getActivity(), UserActivity.class);
                    userIntent.putExtra("nick", user);
                    fragment.getActivity().startActivityForResult(userIntent, 7669);
                }

                AppApplication.trackEvent("Notifications", "Go to user");
            }

        } else if (this.notifications.get(position).getDeeplink().startsWith("/post")) {
            int postId = DeepLinkUtils.extractPostId(this.notifications.get(position).getDeeplink());
            if (fragment.getActivity() != null) {
                Intent postIntent = new Intent(fragment.getActivity(), FullPostActivity.class);
                postIntent.putExtra("postId", postId);
                fragment.getActivity().startActivityForResult(postIntent, 7669);
                AppApplication.trackEvent("Notifications", "Go to post");
            }
        } else if (this.notifications.get(position).getDeeplink().equals("dialog")) {
            new AlertDialog.Builder(fragment.getContext())
                    .setMessage(this.notifications.get(position).getCustomText())
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            AppApplication.trackEvent("Notifications", "Open dialog");
        }
    }

    @Override
    public void loadData() {
        // Any previous task goes through cancelTask before the new one replaces the task field.
        cancelTask();
        task = new NotificationsTask(this);
        task.execute();
        fragment.setRefreshing(true);
    }

    public void loadIfEmpty() {
        if (notifications == null || notifications.size() == 0) {
            loadData();
        }
    }

    @Override
    public void onSuccess(ArrayList<Banner> notifications) {
        this.notifications = notifications;
        fragment.setRefreshing(false);
        if (notifications.size() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SharedPreferences prefs = fragment.getContext().getSharedPreferences("notifications", Context.MODE_PRIVATE);
            Date lastDate;
            try {
                // A missing or unparsable stored value falls back to the epoch, so on a first load
                // every item counts as newer.
                lastDate = sdf.parse(prefs.getString("lastNotification", ""));
            } catch (ParseException e) {
                lastDate = new Date(0);
            }
            // Flag every notification newer than the last one seen
            int count = 0;
            // The loop stops at the first item not after lastDate, and index 0's date is stored
            // below, so the list is expected newest first. For example, with dates 12:00, 11:00
            // and 09:00 and a stored 10:00, the first two are flagged.
            while (count < notifications.size() && notifications.get(count).getDate().after(lastDate)) {
                notifications.get(count).setDismissed(true);
                count++;
            }
            prefs.edit().putString("lastNotification", sdf.format(notifications.get(0).getDate())).apply();
        }
        fragment.showNotifications(notifications);
        task = null;
    }
}
