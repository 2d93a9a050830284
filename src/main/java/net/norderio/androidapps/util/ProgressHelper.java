/*
 * Static UI helpers shared across screens. They show and dismiss one progress dialog, add and
 * remove a tagged login dialog fragment, format dates and counts for display, show a points
 * snackbar, handle link taps in text views and build a contact email. The progress methods share
 * the static dialog field: each show call first dismisses the current dialog, setProgressValue
 * updates whatever is current, and dismissProgressDialog clears the field. parseDate produces the
 * Date that formatDate turns into a relative label. In linkifyText the view's tag passes a flag
 * from the long-click listener to the touch listener's next release.
 */
package net.norderio.androidapps.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.kennyc.bottomsheet.BottomSheet;
import com.melvero.recetasdecocina.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.LocaleHelper;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.dialogs.LoginDialogFragment;
import net.norderio.androidapps.ui.activities.BaseActivity;

public class ProgressHelper {

    /**
     * Implemented by callers of linkifyText. A mention receives the username without its leading
     * '@', a hashtag receives its text with the '#' kept, and anything else receives the span's
     * URL.
     */
    public interface TextFormatterCallback {
        void onMentionClick(String username);

        void onHashtagClick(String hashtag);

        void onUrlClick(String url);
    }

    /**
     * The one dialog tracked across all callers; it keeps a reference to the Activity that created
     * it until dismissProgressDialog clears it.
     */
    private static ProgressDialog progressDialog;

    /**
     * Shows an indeterminate, non-cancelable spinner. Nothing happens when the activity is null,
     * finishing or destroyed, and in that case any dialog already tracked stays as it is.
     */
    public static void showProgressDialog(@Nullable Activity activity, @StringRes int message) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // Dismissing first keeps an earlier dialog from staying on screen after the field is
            // overwritten and nothing refers to it any more.
            if (progressDialog != null) {
                dismissProgressDialog();
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // A message id of 0 falls back to the generic loading text; the string is resolved
            // through the application context rather than the activity.
            progressDialog.setMessage(AppApplication.getContext().getString(message != 0 ? message : R.string.generic_loading));
            progressDialog.show();
        }
    }

    /**
     * Shows a horizontal bar from 0 to 100 for setProgressValue to advance. Only a null activity
     * is rejected here; no finishing or destroyed check is made.
     */
    public static void showUploadProgress(@Nullable Activity activity, @StringRes int message) {
        if (activity == null) {
            return;
        }

        if (progressDialog != null) {
            dismissProgressDialog();
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(AppApplication.getContext().getString(message != 0 ? message : R.string.generic_loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * The value is meant for the 0..100 range set in showUploadProgress. It is a no-op when no
     * dialog is tracked.
     */
    public static void setProgressValue(int value) {
        if (progressDialog != null) {
            progressDialog.setProgress(value);
        }
    }

    /**
     * A dismiss that throws IllegalArgumentException is logged rather than rethrown. The field is
     * cleared even when the dialog was not showing, so the next show call starts fresh.
     */
    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                CrashLogger.logMessage(Log.ERROR, e.getMessage());
            }
        }
        progressDialog = null;
    }

    /**
     * Any fragment already under the "login_dialog" tag is removed in the same transaction that
     * adds the new one, so after the commit at most one login dialog is attached. commit runs
     * asynchronously, and nothing is done when the activity is finishing.
     */
    public static void showLoginDialog(BaseActivity baseActivity) {
        if (!baseActivity.isFinishing()) {
            LoginDialogFragment dialog = new LoginDialogFragment();

            FragmentTransaction transaction = baseActivity.getSupportFragmentManager().beginTransaction();
            Fragment prevFragment = baseActivity.getSupportFragmentManager().findFragmentByTag("login_dialog");
            if (prevFragment != null) {
                transaction.remove(prevFragment);
            }
            transaction.add(dialog, "login_dialog");
            transaction.commit();
        }
    }

    /**
     * Does nothing when no fragment carries the tag. Unlike showLoginDialog, there is no finishing
     * check before committing.
     */
    public static void dismissLoginDialog(BaseActivity baseActivity) {
        Fragment dialog = baseActivity.getSupportFragmentManager().findFragmentByTag("login_dialog");
        if (dialog != null) {
            FragmentTransaction transaction = baseActivity.getSupportFragmentManager().beginTransaction();
            transaction.remove(dialog);
            transaction.commit();
        }
    }

    /**
     * Uses the device's default time zone and builds a new formatter on each call.
     */
    public static String formatDayMonth(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");
        return dateFormat.format(date);
    }

    /**
     * Reads the server's "yyyy-MM-dd HH:mm:ss" text in a fixed time zone, independent of the
     * device zone. Each call builds its own formatter, because SimpleDateFormat instances are not
     * safe to share between threads.
     */
    public static Date parseDate(String dateString) {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        server.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));

        try {
            return server.parse(dateString);
        } catch (ParseException e) {
            CrashLogger.logMessage(Log.ERROR, "Error parsing date from server");
            CrashLogger.logException(e);
            // Unparseable input yields the current time, never null. formatDate will then show
            // it as "right now".
            return new Date();
        }
    }

    /**
     * Returns the largest whole unit that has elapsed. For example, a 90-minute difference gives 0
     * days and 1 hour, so the result is hour_ago. A future date makes every unit zero or negative
     * and falls through to the right-now text.
     */
    public static String formatDate(Date date) {
        long timeDifference = (new Date()).getTime() - date.getTime();

        long daysAgoFormatting = TimeUnit.MILLISECONDS.toDays(timeDifference);
        // Only more than 30 whole days switches to an absolute date; exactly 30 days still gives
        // days_ago with 30.
        if (daysAgoFormatting > 30) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            return formatter.format(date);
        }

        // The int cast is safe because at most 30 days remain at this point.
        int days = (int) TimeUnit.MILLISECONDS.toDays(timeDifference);
        if (days == 1) {
            return AppApplication.getContext().getString(R.string.day_ago);
        } else if (days > 0) {
            return AppApplication.getContext().getString(R.string.days_ago, days);
        }

        int hours = (int) TimeUnit.MILLISECONDS.toHours(timeDifference);
        if (hours == 1) {
            return AppApplication.getContext().getString(R.string.hour_ago);
        } else if (hours > 0) {
            return AppApplication.getContext().getString(R.string.hours_ago, hours);
        }

        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(timeDifference);
        if (minutes == 1) {
            return AppApplication.getContext().getString(R.string.minute_ago);
        } else if (minutes > 0) {
            return AppApplication.getContext().getString(R.string.minutes_ago, minutes);
        }

        int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(timeDifference);
        // From 31 to 59 seconds the count is shown, for example 45 gives seconds_ago with 45; 30
        // seconds or less shows the right-now text.
        if (seconds > 30) {
            return AppApplication.getInstance().getResources().getString(R.string.seconds_ago, seconds);
        }

        return AppApplication.getInstance().getResources().getString(R.string.generic_right_now);
    }

    /**
     * Type 0 uses the default locale's grouping. Type 1 truncates, so 1500 becomes "1k" and
     * 2750000 becomes "2m". Type 2 keeps two decimals, so 1500 becomes "1.50k", or "1,50k" in a
     * comma-decimal locale. Any other type returns an empty string, and negative numbers fall
     * through to plain digits.
     */
    public static String formatNumber(int number, int type) {
        String result = "";
        if (type == 0) {
            result = NumberFormat.getNumberInstance().format(number);
        } else if (type == 1) {
            if (number >= 1000000) {
                result = (number / 1000000) + "m";
            } else if (number >= 1000) {
                result = (number / 1000) + "k";
            } else {
                result = Integer.toString(number);
            }
        } else if (type == 2) {
            if (number >= 1000000) {
                // The app locale from LocaleHelper sets the decimal separator, so it follows the
                // in-app language rather than the system default.
                result = String.format(LocaleHelper.getLocale(AppApplication.getContext()), "%.2fm", (double) number / 1000000);
            } else if (number >= 1000) {
                result = String.format(LocaleHelper.getLocale(AppApplication.getContext()), "%.2fk", (double) number / 1000);
            } else {
                result = Integer.toString(number);
            }
        }
        return result;
    }

    /**
     * Returns silently for null points or when the "points" feature is off. The activity must be
     * non-null because its root view anchors the snackbar.
     */
    public static void showPointsSnackbar(Points points, final BaseActivity activity) {
        if (points == null) {
            return;
        }

        if (!AppApplication.isFeatureEnabled("points")){
            return;
        }

        Snackbar snackbar = Snackbar.make(activity.getRootView(), "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackbarView = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView snackTextView = snackbarView.findViewById(R.id.snackbar_text);
        // The built-in text view is made invisible instead of removed, so it still takes layout
        // space next to the custom view.
        snackTextView.setVisibility(View.INVISIBLE);

        LayoutInflater inflater = (activity).getLayoutInflater();
        // Inflating with a null parent means the root's layout params from XML are not applied
        // before the view is added to the snackbar.
        View view = inflater.inflate(R.layout.checkin_points_snackbar, null);

        ImageView snackImage = view.findViewById(R.id.checkpoint_snackbar_image);
        snackImage.setImageResource(R.drawable.icon_points);

        TextView snackTitle = view.findViewById(R.id.checkpoint_snackbar_title);
        snackTitle.setText(activity.getString(R.string.generic_fmt_title_points, points.getPoints()));

        TextView snackText = view.findViewById(R.id.checkpoint_snackbar_text);
        snackText.setText(points.getDescription());

        // Index 0 places the custom content before the hidden built-in text view.
        snackbarView.addView(view, 0);
        snackbar.show();

    }

    public static void linkifyText(final TextView textView, final ProgressHelper.TextFormatterCallback callback) {
        linkifyText(textView, callback, R.color.clickableText);
    }

    /**
     * Each call adds another TextWatcher and replaces the touch and long-click listeners. Links
     * are only recomputed when the text changes, so callers set the text after this call.
     */
    public static void linkifyText(final TextView textView, final ProgressHelper.TextFormatterCallback callback, int color) {

        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // No scheme is given for mentions and hashtags, so each span's URL is the matched
                // text itself, such as "@user" or "#tag". Mentions allow ASCII letters, digits,
                // '-' and '_', while hashtags accept any Unicode letter.
                Linkify.addLinks(s, Pattern.compile("@([A-Za-z0-9-_]+)"), null, null, null);
                Linkify.addLinks(s, Pattern.compile("#([\\p{L}0-9-_]+)"), null, null, null);
                Linkify.addLinks(s, Pattern.compile("http://\\S+\\.\\S+"), null, null, null);
                Linkify.addLinks(s, Pattern.compile("https://\\S+\\.\\S+"), null, null, null);
                Linkify.addLinks(s, Pattern.compile("www\\.\\S+\\.\\S+"), "https://", null, null);
            }
        });

        textView.setLinkTextColor(ContextCompat.getColor(textView.getContext(), color));
        // This clears the movement method set at the start, so taps on links reach the callback
        // only through the touch listener below, not through LinkMovementMethod.
        textView.setMovementMethod(null);

        // Always returns false, so the view still handles each event itself, which keeps
        // long-click detection working.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                TextView widget = (TextView) v;
                CharSequence text = widget.getText();
                if (text instanceof Spanned) {
                    Spannable buffer = (Spannable) text;

                    int action = event.getAction();

                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        // Subtracting padding and adding scroll turns the touch point into layout
                        // coordinates, which are then mapped to a character offset under the
                        // finger.
                        x -= widget.getTotalPaddingLeft();
                        y -= widget.getTotalPaddingTop();

                        x += widget.getScrollX();
                        y += widget.getScrollY();

                        Layout layout = widget.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);

                        // When spans overlap at this offset, only the first one returned is used.
                        URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                        if (link.length != 0) {
                            if (action == MotionEvent.ACTION_UP) {
                                // A tag set by the long-click listener means this release ends a
                                // long press. The tag is cleared and no callback fires, so copying
                                // text does not also open the link.
                                if (textView.getTag() == null) {
                                    if (link[0].getURL().startsWith("@")) {
                                        // Strips the '@', so "@user" is passed on as "user".
                                        callback.onMentionClick(link[0].getURL().substring(1, link[0].getURL().length()));
                                    } else if (link[0].getURL().startsWith("#")) {
                                        callback.onHashtagClick(link[0].getURL());
                                    } else {
                                        callback.onUrlClick(link[0].getURL());
                                    }
                                } else {
                                    textView.setTag(null);
                                }
                            } else if (action == MotionEvent.ACTION_DOWN) {
                                // Pressing highlights the whole span by selecting its range.
                                Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                            }
                        } else if (action == MotionEvent.ACTION_UP) {
                            textView.setTag(null);
                        }
                    }
                }

                return false;
            }
        });

        // Copies the whole text, with the same text as clip label and content, then confirms with
        // a short snackbar. Returning false reports the long press as not consumed.
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard =
                        (ClipboardManager) AppApplication.getContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    CharSequence text = textView.getText();
                    ClipData clip = ClipData.newPlainText(text, text);
                    clipboard.setPrimaryClip(clip);

                    Snackbar snackbar = Snackbar.make(textView.getRootView(), textView.getContext().getString(R.string.copied_to_clipboard), Snackbar.LENGTH_SHORT);
                    View sbView = snackbar.getView();
                    TextView snackbarText = sbView.findViewById(R.id.snackbar_text);
                    snackbarText.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.white));
                    snackbar.show();

                    // The flag is set only when a clipboard service was available.
                    textView.setTag("long_action");
                }

                return false;
            }
        });
    }

    /**
     * Builds a mailto intent. The subject carries the app name and nickname, and the body has
     * blank lines for the user's message followed by the username, app version and device id. The
     * version stays empty if the package lookup fails.
     */
    public static void sendContactEmail(FragmentActivity activity) {
        String username = UserSession.getNickname();
        String version = "";

        try {
            PackageInfo pInfo = AppApplication.getInstance().getPackageManager().getPackageInfo(AppApplication.getInstance().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrashLogger.logException(e);
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // A bare "mailto:" leaves the recipient to EXTRA_EMAIL and limits ACTION_SENDTO to apps
        // that handle email.
        intent.setData(Uri.parse("mailto:"));

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppApplication.getInstance().getString(R.string.app_contact_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, AppApplication.getInstance().getString(R.string.contact_subject,
                AppApplication.getInstance().getString(R.string.app_name), username));
        // The four CRLF pairs leave blank space above the diagnostic lines for the user to write
        // in.
        String extraText = AppApplication.getInstance().getString(R.string.contact_body_first_line) + "\r\n\r\n\r\n\r\n";
        extraText += AppApplication.getInstance().getString(R.string.contact_body_username, username) + "\r\n";
        extraText += AppApplication.getInstance().getString(R.string.contact_body_app, version) + "\r\n";
        extraText += AppApplication.getInstance().getString(R.string.contact_body_dev, DeviceUtils.getAndroidId());

        intent.putExtra(Intent.EXTRA_TEXT, extraText);

        // Below API 23 the library bottom sheet is tried first. If it returns null, or on newer
        // releases, the system chooser is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Dialog sheetDialog = BottomSheet.createShareBottomSheet(activity, intent, activity.getString(R.string.generic_contact), true);
            if (sheetDialog != null) {
                sheetDialog.show();
                return;
            }
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.generic_contact)));
    }
}
