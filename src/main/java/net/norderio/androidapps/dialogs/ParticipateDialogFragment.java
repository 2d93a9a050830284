/*
 * Lets the user spend points to enter a draw, showing the draw's name, the user's current entries
 * and points, and a live countdown to the draw's end. setRaffle has to be called before the dialog
 * is built, because onCreateDialog reads everything from that presenter and the participate button
 * sends the chosen amount back to it. The amount lives in one text field that the seek bar, the
 * min and max buttons and a text watcher all write, and the watcher caps it at the available
 * points. A CountDownTimer updates the countdown every second and, when it finishes, turns the
 * participate button into a disabled end label.
 */
package net.norderio.androidapps.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.presenter.DrawPresenter;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ProgressHelper;

import org.joda.time.DateTime;

public class ParticipateDialogFragment extends DialogFragment {

    /**
     * Source of the draw, the user's points and the participate action. It is set through
     * setRaffle rather than the arguments.
     */
    private DrawPresenter raffle;
    /**
     * Cancelled in onDestroy and onDismiss so ticks stop writing to a dialog that is gone.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void onResume() {
        super.onResume();
        // Back is handled here because setCancelable(false) in onCreateDialog blocks the default
        // cancel. Returning true consumes the key.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_participate, null);

        ((TextView) dialogView.findViewById(R.id.name)).setText(raffle.getDraw().getName());

        // The mail line appears only when the presenter has a draw title, which is formatted into
        // draw_info_mail.
        if (raffle.getDrawTitle() != null) {
            dialogView.findViewById(R.id.info_mail).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.info_mail)).setText(getString(R.string.draw_info_mail, new Object[]{raffle.getDrawTitle()}));
        } else {
            dialogView.findViewById(R.id.info_mail).setVisibility(View.GONE);
        }

        // There are three wordings: one for zero entries, a singular string for one entry, and a
        // formatted count for any other number.
        if (raffle.getDraw().getUserParticipations() == 0) {
            ((TextView) dialogView.findViewById(R.id.current_participations)).setText(getString(R.string.draw_no_participations));
        } else {
            String currentParticipations;
            if (raffle.getDraw().getUserParticipations() == 1) {
                currentParticipations = getString(R.string.draw_current_participations_one);
            } else {
                currentParticipations = getString(R.string.draw_current_participations, new Object[]{ProgressHelper.formatNumber(raffle.getDraw().getUserParticipations(), 0)});
            }

            // The fromHtml overload that takes a mode flag exists from API 24 (N). Older versions
            // use the one-argument form, and both turn the string's markup into styled text.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                ((TextView) dialogView.findViewById(R.id.current_participations)).setText(Html.fromHtml(currentParticipations, Html.FROM_HTML_MODE_LEGACY));
            } else {
                ((TextView) dialogView.findViewById(R.id.current_participations)).setText(Html.fromHtml(currentParticipations));
            }
        }

        // Zero points shows a fixed message; any other amount is formatted and rendered from
        // markup, like the entries line.
        if (raffle.getPoints() == 0) {
            ((TextView) dialogView.findViewById(R.id.available_points)).setText(getString(R.string.draw_no_points));
        } else {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                ((TextView) dialogView.findViewById(R.id.available_points)).setText(Html.fromHtml(getString(R.string.draw_available_points, new Object[]{ProgressHelper.formatNumber(raffle.getPoints(), 0)}), Html.FROM_HTML_MODE_LEGACY));
            } else {
                ((TextView) dialogView.findViewById(R.id.available_points)).setText(Html.fromHtml(getString(R.string.draw_available_points, new Object[]{ProgressHelper.formatNumber(raffle.getPoints(), 0)})));
            }
        }

        dialogView.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        dialogView.findViewById(R.id.participate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field sends nothing; otherwise the text is parsed and passed to the
                // presenter. The watcher below keeps the value at or below the available points.
                if (!((EditText) dialogView.findViewById(R.id.points)).getText().toString().isEmpty()) {
                    raffle.participate(Integer.parseInt(((EditText) dialogView.findViewById(R.id.points)).getText().toString()));
                }
            }
        });

        // The seek bar selects a percentage of the available points
        ((SeekBar) dialogView.findViewById(R.id.seek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Example: 250 points at progress 40 gives 250*40/100 = 100. Progress 0 gives 0, which
            // Math.max raises to 1. Integer division rounds down, and setting the text here also
            // runs the watcher below.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((EditText) dialogView.findViewById(R.id.points)).setText("" + Math.max(1, raffle.getPoints() * progress / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((EditText) dialogView.findViewById(R.id.points)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Never allow more points than the user has
                try {
                    // Setting the capped text runs this method again, but the new value equals the
                    // points, so the check passes without looping. Text that fails to parse, such
                    // as a number too large for an int, lands in the catch and resets the field to
                    // 1.
                    if (!s.toString().isEmpty() && Integer.parseInt(s.toString()) > raffle.getPoints()) {
                        ((EditText) dialogView.findViewById(R.id.points)).setText("" + raffle.getPoints());
                    }
                } catch (Exception e) {
                    CrashLogger.logMessage(Log.ERROR, e.getMessage());
                    ((EditText) dialogView.findViewById(R.id.points)).setText("1");
                }
            }
        });

        // Puts both controls at the minimum. If the seek bar was elsewhere, its listener also
        // writes max(1, 0) = 1.
        dialogView.findViewById(R.id.min_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) dialogView.findViewById(R.id.points)).setText("1");
                ((SeekBar) dialogView.findViewById(R.id.seek)).setProgress(0);
            }
        });

        // Progress 100 gives points*100/100, the full amount, which matches the text set just
        // before.
        dialogView.findViewById(R.id.max_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) dialogView.findViewById(R.id.points)).setText("" + raffle.getPoints());
                ((SeekBar) dialogView.findViewById(R.id.seek)).setProgress(100);
            }
        });

        // Cancels a timer left from an earlier build of the dialog so that only one keeps ticking.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Runs from now until the draw's end date, ticking every 1000 ms. An end date already
        // passed gives a non-positive duration, and CountDownTimer then goes straight to onFinish
        // when started.
        countDownTimer = new CountDownTimer(raffle.getDraw().getDateTo().getTime() - DateTime.now().getMillis(), 1000) {
            @Override
            public void onTick(long l) {
                try {
                    // Split the remaining time into days, hours, minutes and seconds
                    long seconds = l / 1000;
                    // Example: l = 90061000 gives 90061 s, which splits into 1 day, 1 h, 1 min and
                    // 1 s and is shown with the singular day word.
                    int days = (int) seconds / 86400;
                    seconds = seconds - days * 86400;
                    int hours = (int) seconds / 3600;
                    seconds = seconds - hours * 3600;
                    int minutes = (int) seconds / 60;
                    seconds = seconds - minutes * 60;

                    // More than one day uses generic_days and exactly one day uses generic_day.
                    // Under a day, the days part is left out.
                    if (days > 1) {
                        ((TextView) dialogView.findViewById(R.id.countdown)).setText(
                                days + " " + getString(R.string.generic_days) + " " + hours + "h " + minutes + "m " + seconds + "s"
                        );
                    } else if (days == 1) {
                        ((TextView) dialogView.findViewById(R.id.countdown)).setText(
                                days + " " + getString(R.string.generic_day) + " " + hours + "h " + minutes + "m " + seconds + "s"
                        );
                    } else {
                        ((TextView) dialogView.findViewById(R.id.countdown)).setText(
                                hours + "h " + minutes + "m " + seconds + "s"
                        );
                    }
                } catch (Exception e) {
                    // A failed tick is only logged, so the countdown keeps running.
                    CrashLogger.logMessage(Log.ERROR, "CountDownTimer " + e.getMessage());
                }
            }

            @Override
            public void onFinish() {
                // At the end, the countdown hides and the participate button loses its click
                // listener, so no more entries can be sent from this dialog.
                dialogView.findViewById(R.id.countdown).setVisibility(View.GONE);
                ((TextView) dialogView.findViewById(R.id.participate_button)).setText(getString(R.string.draw_end));
                dialogView.findViewById(R.id.participate_button).setBackgroundResource(R.drawable.background_disabled_button);
                dialogView.findViewById(R.id.participate_button).setOnClickListener(null);
            }
        };
        countDownTimer.start();

        // Turns off back and outside-touch cancelling; the close button and the back-key listener
        // from onResume remain.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops the ticks once the dialog is dismissed.
        countDownTimer.cancel();
    }

    /**
     * Must be called before the dialog is shown, because onCreateDialog reads the presenter
     * directly.
     */
    public void setRaffle(DrawPresenter raffle) {
        this.raffle = raffle;
    }

}
