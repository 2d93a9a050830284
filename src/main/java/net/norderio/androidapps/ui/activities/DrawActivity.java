/*
 * Shows the current draw with its name, description, image, a live countdown to its end, the
 * user's participation count and a participate button, followed by lists of upcoming and past
 * draws. The DrawPresenter, built with this activity, is asked to refresh on every onResume. The
 * screen is filled through showDraw or showNoDraw, and both end in populateDrawLists. The
 * countdown timer and the participation dialog are state kept across calls: onStop cancels the
 * presenter task and the timer, showDraw replaces the timer, and the dialog opened from the button
 * is dismissed by showErrorText or onPointsLoaded.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melvero.recetasdecocina.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Contest;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.dialogs.MessageDialogFragment;
import net.norderio.androidapps.dialogs.ParticipateDialogFragment;
import net.norderio.androidapps.presenter.DrawPresenter;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;
import net.norderio.androidapps.util.ReviewHelper;

import org.joda.time.DateTime;

public class DrawActivity extends BaseActivity {
    /**
     * Class attributes
     */
    private final DrawPresenter drawPresenter = new DrawPresenter(this);
    /**
     * Set only when the participate button opens a dialog, so it is null until the first such
     * click and afterwards holds the most recent dialog.
     */
    private ParticipateDialogFragment participateDialog;
    /**
     * At most one timer runs at a time: showDraw cancels the previous one before creating another,
     * and onStop cancels it.
     */
    private CountDownTimer countdownTimer;

    /**
     * When participateDialog exists and is added, the dialog is
     * dismissed before the base class shows the error, so the error is not left behind an open
     * dialog.
     */
    @Override
    public void showErrorText(String errorStr){
        if (participateDialog != null && participateDialog.isAdded()) {
           participateDialog.dismiss();
        }
        super.showErrorText(errorStr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before any layout is set when the base class has already requested an exit or the
        // session check has finished the activity.
        if (exitRequested || finishIfSessionInvalid())
            return;

        // With the "draws" feature off, the screen closes at once, before a layout is set.
        if (!AppApplication.isFeatureEnabled("draws")) {
            finish();
            return;
        }

        setContentView(R.layout.activity_draw);

        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView textView = toolbar.findViewById(R.id.toolbar_text);
        textView.setText(R.string.draw_draw);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        AppApplication.trackScreen("Draw");
    }

    /**
     * After a participation earns points, this offers the invite screen, and choosing it also
     * finishes this one. The dialog is not shown while finishing, or once ReviewHelper.maybeShowReview
     * reports "draw".
     */
    @Override
    public void onPointsUpdated(Points points, int daysActive){
        DialogFragment pointsEarnedDialog = MessageDialogFragment.newInstance(-1, R.drawable.icon_done,
                R.string.draw_participate_complete, R.string.invite_cancel, R.string.invite_goto,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(new Intent(DrawActivity.this, InviteFriendsActivity.class));
                        finish();
                    }
                });
        // The dialog object is built first but shown only while the activity is not finishing and
        // no review prompt has taken its place.
        if (!isFinishing() && !ReviewHelper.maybeShowReview(this, "draw")) {
            pointsEarnedDialog.show(getSupportFragmentManager(), "participateComplete");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.draw_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.draw_help_action) {
            DialogFragment dialog = MessageDialogFragment.newInstance(R.string.draw_help_title,
                    R.drawable.icon_draw, R.string.draw_help_explanation, R.string.generic_close,
                    -1, null);
            dialog.show(getSupportFragmentManager(), "participateComplete");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including a return from the login or invite screens, so the
        // lists are rebuilt and showDraw starts a fresh countdown.
        drawPresenter.refreshDraw();
    }

    @Override
    public void onStop() {
        // The presenter task and the timer are cancelled before the base onStop, so neither keeps
        // updating views while the screen is hidden; onResume starts the load again.
        drawPresenter.cancelTask();
        if (countdownTimer != null)
            countdownTimer.cancel();
        super.onStop();
    }

    public void hideLoadingLayout(){
        rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    /**
     * Rebuilds both draw lists from scratch. Earlier rows are removed first, so repeated refreshes
     * never duplicate entries. An empty list hides both its label and its container, and a
     * non-empty one shows them again. Upcoming and past rows share the partial_draw layout, and
     * only past rows fill the winner line.
     */
    private void populateDrawLists(ArrayList<Contest> nextFinalDraws,
                                   ArrayList<Contest> previousFinalDraws){
        ((LinearLayout)rootView.findViewById(R.id.next_layout)).removeAllViews();
        ((LinearLayout)rootView.findViewById(R.id.prev_layout)).removeAllViews();

        if (nextFinalDraws.isEmpty()) {
            rootView.findViewById(R.id.next_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.next_layout).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.next_label).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.next_layout).setVisibility(View.VISIBLE);
            for (Contest draw : nextFinalDraws) {
                View view = LayoutInflater.from(this).inflate(R.layout.partial_draw, ((LinearLayout)rootView.findViewById(R.id.next_layout)), false);
                ((TextView) view.findViewById(R.id.name)).setText(draw.getName());
                // Dates are printed as dd/MM/yyyy, start first and end second, joined by the
                // draw_to string with single spaces.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                ((TextView)view.findViewById(R.id.date)).setText(sdf.format(draw.getDateFrom()) + " " + getString(R.string.draw_to) +
                        " " + sdf.format(draw.getDateTo()));
                ImageLoader.loadActivityImageHidingPlaceholder(draw.getImage(), this, view.findViewById(R.id.image), view.findViewById(R.id.loading));
                ((LinearLayout) rootView.findViewById(R.id.next_layout)).addView(view);
            }
        }

        if (previousFinalDraws.isEmpty()) {
            rootView.findViewById(R.id.prev_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.prev_layout).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.prev_label).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.prev_layout).setVisibility(View.VISIBLE);
            for (Contest draw : previousFinalDraws) {
                View view = LayoutInflater.from(this).inflate(R.layout.partial_draw, ((LinearLayout)rootView.findViewById(R.id.prev_layout)), false);
                ((TextView)view.findViewById(R.id.name)).setText(draw.getName());
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                ((TextView)view.findViewById(R.id.date)).setText(sdf.format(draw.getDateFrom()) + " " + getString(R.string.draw_to) +
                        " " + sdf.format(draw.getDateTo()));
                ImageLoader.loadActivityImageHidingPlaceholder(draw.getImage(), this, view.findViewById(R.id.image), view.findViewById(R.id.loading));

                // Past rows always make the winner line visible; a null winner shows the
                // in-process text instead of a name.
                view.findViewById(R.id.winner).setVisibility(View.VISIBLE);
                if (draw.getWinner() != null) {
                    // The winner resource is formatted with the name and rendered as HTML. On
                    // Android N and later the two-argument fromHtml is used, because the
                    // single-argument form is deprecated there.
                    String winner = getString(R.string.draw_winner, draw.getWinner());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        ((TextView)view.findViewById(R.id.winner)).setText(Html.fromHtml(winner, Html.FROM_HTML_MODE_LEGACY));
                    else
                        ((TextView)view.findViewById(R.id.winner)).setText(Html.fromHtml(winner));
                } else {
                    ((TextView)view.findViewById(R.id.winner)).setText(getString(R.string.draw_in_process));
                }

                ((LinearLayout)rootView.findViewById(R.id.prev_layout)).addView(view);
            }
        }
    }

    /**
     * Fills the top section for a running draw. Every top view is made visible first because
     * showNoDraw may have hidden it on an earlier refresh.
     */
    public void showDraw(Contest currentDraw, ArrayList<Contest> nextFinalDraws,
                         ArrayList<Contest> previousFinalDraws){

        rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.name).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.countdown).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.current_participations).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.image).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.participate_button).setVisibility(View.VISIBLE);

        ((TextView)rootView.findViewById(R.id.name)).setText(currentDraw.getName());
        ((TextView)rootView.findViewById(R.id.description)).setText(currentDraw.getDescription());
        ImageLoader.loadActivityImage(currentDraw.getImage(), this, rootView.findViewById(R.id.image));

        // Logged-out users still see the button, but a tap opens the login dialog instead of the
        // participation dialog.
        if (!UserSession.isLoggedIn()) {
            rootView.findViewById(R.id.participate_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProgressHelper.showLoginDialog(DrawActivity.this);
                }
            });
        } else {
            // With zero points the button is restyled as disabled and shows the no-points text;
            // this branch sets no new click listener.
            if (drawPresenter.getPoints() == 0) {
                ((TextView)rootView.findViewById(R.id.participate_button)).setText(getString(R.string.draw_no_points));
                rootView.findViewById(R.id.participate_button).setBackgroundResource(R.drawable.background_disabled_button);
            } else {
                // A reload that finds points again restores the button's own text and background.
                ((TextView)rootView.findViewById(R.id.participate_button)).setText(getString(R.string.draw_participate));
                rootView.findViewById(R.id.participate_button).setBackgroundResource(R.drawable.background_button);
                rootView.findViewById(R.id.participate_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Points are checked again at click time, so the dialog opens only while
                        // the presenter reports a positive balance.
                        if (drawPresenter.getPoints() > 0) {
                            participateDialog = new ParticipateDialogFragment();
                            participateDialog.setRaffle(drawPresenter);
                            participateDialog.show(getSupportFragmentManager(), "participate");
                        }
                    }
                });
            }
        }

        // Zero participations uses plain text and exactly one uses the singular string. Any other
        // count goes through ProgressHelper.formatNumber with no decimals into the plural string;
        // for example, 3 becomes formatNumber(3, 0).
        if (currentDraw.getUserParticipations() == 0) {
            ((TextView)rootView.findViewById(R.id.current_participations)).setText(getString(R.string.draw_no_participations));
        } else {
            String currentParticipations;
            if (currentDraw.getUserParticipations() == 1) {
                currentParticipations = getString(R.string.draw_current_participations_one);
            } else {
                currentParticipations = getString(R.string.draw_current_participations, ProgressHelper.formatNumber(currentDraw.getUserParticipations(), 0));
            }

            // Both participation strings are rendered as HTML, choosing the fromHtml overload by
            // API level as for the winner line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ((TextView)rootView.findViewById(R.id.current_participations)).setText(Html.fromHtml(currentParticipations, Html.FROM_HTML_MODE_LEGACY));
            else
                ((TextView)rootView.findViewById(R.id.current_participations)).setText(Html.fromHtml(currentParticipations));
        }

        if (countdownTimer != null)
            countdownTimer.cancel();

        // The duration is the draw's end time minus now in milliseconds, with one tick per second.
        // If the end has already passed, the duration is zero or negative and CountDownTimer calls
        // onFinish right after start.
        countdownTimer = new CountDownTimer(currentDraw.getDateTo().getTime() - DateTime.now().getMillis(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    // Whole seconds are split into days, hours, minutes and seconds by successive
                    // subtraction. For 93,784,000 ms, 93,784 s gives 1 day and leaves 7,384 s;
                    // that gives 2 h and leaves 184 s, which is 3 m and 4 s. The text shown is "1
                    // <day> 2h 3m 4s".
                    long seconds = millisUntilFinished / 1000;

                    int days = (int) seconds / (24 * 60 * 60);
                    seconds = seconds - (days * 24 * 60 * 60);

                    int hours = (int) seconds / (60 * 60);
                    seconds = seconds - (hours * 60 * 60);

                    int mins = (int) seconds / 60;
                    seconds = seconds - (mins * 60);

                    // More than one day uses the plural day word and exactly one uses the
                    // singular; under a day, the day part is left out entirely.
                    if (days > 1)
                        ((TextView) rootView.findViewById(R.id.countdown)).setText(days + " " + getString(R.string.generic_days) + " " + hours + "h " + mins + "m " + seconds + "s");
                    else if (days == 1)
                        ((TextView) rootView.findViewById(R.id.countdown)).setText(days + " " + getString(R.string.generic_day) + " " + hours + "h " + mins + "m " + seconds + "s");
                    else
                        ((TextView) rootView.findViewById(R.id.countdown)).setText(hours + "h " + mins + "m " + seconds + "s");
                } catch (Exception ex) {
                    // A failure while formatting one tick is logged and that tick is skipped; the
                    // timer keeps running.
                    CrashLogger.logMessage(Log.ERROR, "CountDownTimer " + ex.getMessage());
                }
            }

            @Override
            public void onFinish() {
                ((TextView)rootView.findViewById(R.id.countdown)).setText(getString(R.string.draw_end));
                // Once time runs out, the countdown shows the end text and the participate button
                // disappears.
                rootView.findViewById(R.id.participate_button).setVisibility(View.GONE);
            }
        };
        countdownTimer.start();

        populateDrawLists(nextFinalDraws, previousFinalDraws);
    }

    /**
     * Fills the screen when no draw is running. Text views become INVISIBLE so they keep their
     * space, while the image and the button are GONE. The description view is reused for the
     * centered no-current-draw message at 18sp.
     */
    public void showNoDraw(ArrayList<Contest> nextFinalDraws, ArrayList<Contest> previousFinalDraws){
        rootView.findViewById(R.id.title).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.name).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.countdown).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.current_participations).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.image).setVisibility(View.GONE);
        rootView.findViewById(R.id.participate_button).setVisibility(View.GONE);

        ((TextView)rootView.findViewById(R.id.description)).setText(getString(R.string.draw_no_current));
        ((TextView)rootView.findViewById(R.id.description)).setTextSize(18f);
        ((TextView)rootView.findViewById(R.id.description)).setGravity(Gravity.CENTER);

        populateDrawLists(nextFinalDraws, previousFinalDraws);
    }

    /**
     * After a participation, the dialog is dismissed, the presenter reloads the draw data, and the
     * earned badges and points go to the base class medal dialog.
     */
    public void onPointsLoaded(ArrayList<Badge> badges, Points points){
        participateDialog.dismiss();
        drawPresenter.loadData();
        getMedalDialogController().showMedals(badges, points);
    }
}
