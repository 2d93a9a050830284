/*
 * Shows the details of one reward taken from the launching Intent and lets the user redeem it
 * through a confirmation dialog that hands the request to the presenter. onCreate fills the fields
 * reward and userMail, passes the reward to the presenter and wires the buttons, which read those
 * fields later. The presenter reports back through showRedeemResult, which shows the code or
 * message and then the badges, or through onPointsUpdated, which returns result 274 with the new
 * points and closes the screen. The redeem action is wired only when the reward is available;
 * otherwise the button is drawn as disabled.
 */
package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.presenter.RedeemPresenter;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * Detalle de una recompensa
 */
public class RedeemRewardActivity extends BaseActivity {

    /**
     * Read from the "reward" extra in onCreate and dereferenced there without a check, so the
     * launching Intent must carry it; the click listeners and showRedeemResult read it afterwards.
     */
    private Reward reward;
    /**
     * Only used to fill the confirmation text when the reward is delivered by mail.
     */
    private String userMail;

    /**
     * Created with the field initialisers, so it already exists when onCreate runs, but it holds
     * no reward until setReward is called there.
     */
    private final RedeemPresenter presenter = new RedeemPresenter(RedeemRewardActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Super
        super.onCreate(savedInstanceState);

        // Comprobamos las funcionalidades de la app
        if (!AppApplication.isFeatureEnabled("rewards")) {
            // With the feature off the screen closes before any layout is set; the return is
            // needed because everything below looks up views that would not exist.
            finish();
            return;
        }

        // Verificamos si el usuario sigue logeado
        if (finishIfSessionInvalid()) {
            // When the session check returns true the screen is finished and onCreate stops here,
            // before the reward is read.
            finish();
            return;
        }

        // Vista
        setContentView(R.layout.activity_redeem_reward);

        // Obtenemos la vista raiz
        rootView = findViewById(R.id.root_view);

        // Toolbar como action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Must come before getSupportActionBar(), which otherwise returns null and the up-button
        // setup below is skipped.
        setSupportActionBar(toolbar);
        TextView toolbarText = toolbar.findViewById(R.id.toolbar_text);
        toolbarText.setText(R.string.rewards_redeem);

        // Configuramos la action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Obtenemos el objeto reward del Intent y se lo pasamos al presentador
        this.reward = getIntent().getParcelableExtra("reward");
        // The presenter receives the reward before any listener that calls it is attached.
        this.presenter.setReward(this.reward);

        // Obtenemos el email del usuario y lo guardamos
        userMail = getIntent().getStringExtra("userMail");

        // Datos en vista
        ((TextView) findViewById(R.id.reward_name)).setText(reward.getName());
        ((TextView) findViewById(R.id.reward_description)).setText(reward.getLongDescription());
        ((TextView) findViewById(R.id.reward_points)).setText(ProgressHelper.formatNumber(reward.getPoints(), 1));
        // A positive maximum shows used over maximum, e.g. 2 used of 5 gives "2/5"; a maximum of
        // zero or below shows only the used count, e.g. "3".
        if (reward.getMaxTimes() > 0) {
            ((TextView) findViewById(R.id.reward_times)).setText(reward.getUsedTimes() + "/" + reward.getMaxTimes());
        } else {
            ((TextView) findViewById(R.id.reward_times)).setText("" + reward.getUsedTimes());
        }

        // Logo
        ImageLoader.loadActivityImage(reward.getLogo(), RedeemRewardActivity.this, rootView.<ImageView>findViewById(R.id.reward_logo));

        // Imagen
        ImageLoader.loadActivityImage(reward.getImage(), RedeemRewardActivity.this, rootView.<ImageView>findViewById(R.id.reward_image));

        // Vamos al sitio web
        rootView.findViewById(R.id.web_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Attached in both branches below, so the website stays reachable even when the
                // reward cannot be redeemed.
                presenter.openWebsite();
            }
        });

        // Vemos si la recompensa esta disponible o no
        if (reward.isAvailable()) {

            // Etiqueta
            ((TextView) rootView.findViewById(R.id.reward_status)).setText(R.string.rewards_available);
            ((ImageView) rootView.findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_yes);

            // Canjear
            findViewById(R.id.redeem_button).setOnClickListener(new View.OnClickListener() {
                // This listener exists only for available rewards; the other branch restyles the
                // button and attaches none.
                @Override
                public void onClick(View view) {

                    // Mostramos un dialogo para confirmar
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(RedeemRewardActivity.this);

                    String confirmationText;

                    // For mail delivery the user's address is formatted into the string resource
                    // as its argument.
                    if (reward.isByMail()) {
                        confirmationText = getString(R.string.rewards_confirmation_mail, userMail);
                    } else {
                        confirmationText = getString(R.string.rewards_confirmation);
                    }

                    builder1.setMessage(confirmationText);
                    // Not cancelable, so neither back nor a touch outside closes it; only OK or
                    // Cancel does.
                    builder1.setCancelable(false);

                    builder1.setPositiveButton(R.string.generic_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    presenter.redeem();
                                }
                            });

                    builder1.setNegativeButton(R.string.generic_cancel,
                            new DialogInterface.OnClickListener() {
                                // The listener does nothing; the dialog closes by itself on a
                                // button press, so Cancel leaves the reward unredeemed.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                }
            });

        } else {

            // Etiqueta
            if (reward.getUsedTimes() == reward.getMaxTimes()) {
                ((TextView) findViewById(R.id.reward_status)).setText(R.string.rewards_not_available);
                ((ImageView) findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_no);
            } else {
                ((TextView) findViewById(R.id.reward_status)).setText(R.string.rewards_not_available);
                ((ImageView) findViewById(R.id.reward_status_icon)).setImageResource(R.drawable.icon_no);
            }

            // Canjear
            findViewById(R.id.redeem_button).setBackgroundResource(R.drawable.background_disabled_button);
            ((TextView) findViewById(R.id.redeem_button_text)).setTextColor(
                    ContextCompat.getColor(rootView.getContext(), R.color.colorDarkDisabled));
            ((ImageView) findViewById(R.id.redeem_button_icon)).setColorFilter(
                    ContextCompat.getColor(rootView.getContext(), R.color.colorDarkDisabled));
        }

        // Trackeamos la pantalla
        AppApplication.trackScreen("Rewards/" + reward.getId());
    }

    /**
     * Hands the new points back to the caller: the list screen, on request 548 with result 274,
     * reloads and shows a points snackbar from the "pendingPoints" extra.
     */
    @Override
    public void onPointsUpdated(Points newPoints, int amount) {
        // Necesitamos actualizar los puntos pendientes del usuario
        Intent data = new Intent();
        data.putExtra("pendingPoints", newPoints);

        // Cerramos la actividad y actualizamos los puntos localmente
        setResult(274, data);
        finish();
    }

    /**
     * Shows the redemption outcome in a non-cancelable dialog and, only after the user presses its
     * button, the earned badges and points through the medal dialog controller. A non-empty code
     * takes the richer path; otherwise only the message is shown.
     */
    public void showRedeemResult(final String code, final String message, final ArrayList<Badge> badges, final Points points) {

        // TextUtils.isEmpty is true for both null and "", so either one sends the result down the
        // message-only path.
        if (!TextUtils.isEmpty(code)) {
            // Copiamos al portapapeles el codigo
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label includes the reward name; the code itself is the plain-text content,
            // copied before the dialog appears.
            ClipData clip = ClipData.newPlainText(getString(R.string.rewards_discount_label, reward.getName()), code);
            clipboard.setPrimaryClip(clip);

            // Mostramos el popup
            final AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            // The message and code are placed into an HTML string resource and parsed, so any
            // markup they contain is rendered rather than shown as text.
            builder.setMessage(Html.fromHtml(getString(R.string.rewards_redeem_code, message, code)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.rewards_go_to_web, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                            // Medals are shown first, then the website opens, both from the same
                            // button.
                            getMedalDialogController().showMedals(badges, points);
                            presenter.openWebsite();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            // Mostramos el popup con solo el mensaje
            new AlertDialog.Builder(rootView.getContext())
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                            getMedalDialogController().showMedals(badges, points);
                        }
                    })
                    .show();
        }
    }
}
