package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.presenter.RewardsPresenter;
import net.norderio.androidapps.adapters.RewardsAdapter;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * Lista de recompensas
 */
public class RewardsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept as a field for onRefresh and the scroll listener; showRewards looks the same view up
     * again from rootView.
     */
    private SwipeRefreshLayout refreshLayout;

    private final RewardsPresenter presenter = new RewardsPresenter(RewardsActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Super
        super.onCreate(savedInstanceState);

        // Comprobamos las funcionalidades de la app
        if (!AppApplication.isFeatureEnabled("rewards")) {
            finish();
            return;
        }

        // Verificamos si el usuario sigue logeado
        if (finishIfSessionInvalid())
            return;

        // Vista
        setContentView(R.layout.activity_rewards);

        // Obtenemos la vista raiz
        rootView = findViewById(R.id.root_view);

        // Toolbar como action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarText = toolbar.findViewById(R.id.toolbar_text);
        toolbarText.setText(R.string.generic_rewards);

        // Configuramos la action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Obtenemos el control de refresco y le escuchamos
        refreshLayout = findViewById(R.id.swipable_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);

        // Lista de recompensas
        RecyclerView rewardsList = findViewById(R.id.rewards_list);

        // Layout manager para la lista
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false);
        rewardsList.setLayoutManager(linearLayoutManager);
        rewardsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Desactivamos el control de arrastre para refrescar si la primera fila no esta visible
                refreshLayout.setEnabled(((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        // Trackeamos la pantalla
        AppApplication.trackScreen("Rewards");
    }

    @Override
    public void onResume() {

        // Super
        super.onResume();

        // Cargamos los datos si no lo hemos hecho ya
        presenter.loadRewardsIfEmpty();
    }

    /**
     * Cancelled before super on every stop; onResume asks the presenter to load again when the
     * list is still empty.
     */
    @Override
    public void onStop() {

        // Cancelamos la tarea
        presenter.cancelTask();

        // Super
        super.onStop();
    }

    /**
     * Logged-out users see the explanation text instead of their points; points are formatted with
     * formatPoints(points, 0).
     */
    public void showRewards(final ArrayList<Reward> rewards, final int points) {

        // Ocultamos el control de refresco
        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipable_refresh);
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);

        // Actualizamos los puntos del usuario
        if (UserSession.isLoggedIn()) {
            String pointsText = getString(R.string.rewards_you_have_points, ProgressHelper.formatNumber(points, 0));
            // The flag overload of Html.fromHtml exists only from API 24 (N); older devices use
            // the single-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                ((TextView) rootView.findViewById(R.id.user_points_text)).setText(Html.fromHtml(pointsText, Html.FROM_HTML_MODE_LEGACY));
            else
                ((TextView) rootView.findViewById(R.id.user_points_text)).setText(Html.fromHtml(pointsText));
        } else {
            ((TextView) rootView.findViewById(R.id.user_points_text)).setText(R.string.rewards_explanation);
        }

        // Ocultamos el layout que muestra el progreso y mostramos el empty layout en el caso de que no haya
        // recompensas o mostramos la lista de recompensas
        rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        // Both null and an empty list show the empty layout and hide the whole refresh container,
        // list included.
        if (rewards == null || rewards.size() == 0) {
            rootView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.swipable_refresh).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.swipable_refresh).setVisibility(View.VISIBLE);
        }

        // Rellenamos el adaptador
        RecyclerView rewardsList = rootView.findViewById(R.id.rewards_list);
        // The adapter is created once and then reused; its list is cleared and refilled in place
        // rather than replaced.
        if (rewardsList.getAdapter() == null)
            rewardsList.setAdapter(new RewardsAdapter(this));
        ((RewardsAdapter) rewardsList.getAdapter()).getRewards().clear();
        // A null list leaves the adapter empty after the clear above.
        if (rewards != null)
            ((RewardsAdapter) rewardsList.getAdapter()).getRewards().addAll(rewards);
        rewardsList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Also called from onActivityResult, so the spinner is shown for that reload too; showRewards
     * turns it off.
     */
    @Override
    public void onRefresh() {

        // Cargamos los datos
        this.presenter.loadData();

        // Mostramos la barra de progreso
        refreshLayout.setRefreshing(true);
    }

    public void updateUserPoints(final int rewardId) {
        this.presenter.redeemReward(rewardId);
    }

    @Override
    public void onPointsUpdated(Points newPoints, int amount) {
        // Nada
    }

    /**
     * Para cuando la actividad devuelve resultado
     * @param requestCode El codigo de vuelta
     * @param resultCode El codigo de resultado
     * @param data Los datos del intent, si los hay
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Si tenemos que recargar despues del reward details volvemos a recargar los datos
        if (requestCode == 548 && resultCode == 274) {
            // Any other result, including RESULT_CANCELED from back navigation, leaves the list as
            // it is.
            onRefresh();

            // Si tenemos que actualizar los puntos del usuario mandamos el mensaje
            if (data != null && data.hasExtra("pendingPoints")) {
                // Points are forwarded after the reload starts; the extra is optional, so both its
                // presence and data itself are checked.
                ProgressHelper.showPointsSnackbar((Points) data.getParcelableExtra("pendingPoints"), RewardsActivity.this);
            }
        }
    }
}
