/*
 * Robolectric tests of the rewards list and the redeem screen. `list` waits for the adapter to be
 * set and rows to be laid out, and `open` clicks a row and builds `RedeemRewardActivity` from the
 * intent that click started. The first test redeems a reward, then follows the chain from the
 * confirmation dialog to the coupon dialog, the website intent, the medal dialog and the screen's
 * result. It then hands that result back to the list, which reloads. The second test checks that a
 * balance too small for a reward blocks the redeem.
 */
package net.norderio.androidapps.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.ui.activities.RedeemRewardActivity;
import net.norderio.androidapps.ui.activities.RewardsActivity;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class RewardsTest extends ScreenTest {

    private static RecyclerView list(RewardsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rewards_list);
        // The adapter may still be null while loading, so it is checked before its count.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /**
     * Builds the redeem screen from the intent the row click started, so that intent's extras
     * reach the new screen.
     */
    private static RedeemRewardActivity open(RewardsActivity activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        return Robolectric.buildActivity(RedeemRewardActivity.class, started(activity, RedeemRewardActivity.class)).setup().get();
    }

    @Test
    public void redeemingTakesThePointsAndShowsCouponAndMedal() throws JSONException {
        start("ana");
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        RecyclerView list = list(rewards);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Tienes 125 puntos", text(rewards.getRootView(), R.id.user_points_text));
        assertEquals("Delantal de cocina", text(list.getChildAt(0), R.id.reward_name));
        // Reads as times redeemed over the limit, as the seed data gives it.
        assertEquals("2/10", text(list.getChildAt(0), R.id.reward_times));

        // Pull to refresh loads the list again.
        SwipeRefreshLayout refresh = rewards.findViewById(R.id.swipable_refresh);
        // Calling the refresh listener directly stands in for the pull gesture; the indicator must
        // be on at once and off after the reload.
        rewards.onRefresh();
        assertTrue(refresh.isRefreshing());
        waitUntil(() -> !refresh.isRefreshing());

        RedeemRewardActivity redeem = open(rewards, 1);
        assertEquals("Libro de recetas", text(redeem.getRootView(), R.id.reward_name));
        assertEquals("Un libro digital con 50 postres de la comunidad.", text(redeem.getRootView(), R.id.reward_description));
        redeem.findViewById(R.id.redeem_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends only on a new alert that is not the progress dialog, which is the coupon
        // dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog coupon = ShadowAlertDialog.getLatestAlertDialog();
        ClipboardManager clipboard = (ClipboardManager) redeem.getSystemService(Context.CLIPBOARD_SERVICE);
        // The coupon code is put on the clipboard and ends the dialog's message, so both are
        // compared.
        String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(code.startsWith("CUPON-"));
        assertTrue(((TextView) coupon.findViewById(android.R.id.message)).getText().toString().endsWith(code));
        // 125 before, 85 after, so this reward costs 40 points.
        assertEquals(85, server.store().profileOf("ana").getInt("points"));

        // Going to the website, the medal won by the first redeem shows, then the screen returns.
        coupon.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so that the website intent and the medal dialog exist
        // before they are checked.
        ShadowLooper.idleMainLooper();
        Intent web = Shadows.shadowOf(redeem).getNextStartedActivity();
        assertEquals("https://localhost/rewards/2", web.getDataString());
        DialogFragment medal = (DialogFragment) redeem.getSupportFragmentManager().findFragmentByTag("apimessage_dialog");
        assertNotNull(medal);
        // While the medal dialog is open the screen stays; dismissing it finishes the screen.
        assertFalse(redeem.isFinishing());
        medal.dismiss();
        waitUntil(redeem::isFinishing);
        // 274 is the result code this screen sets; the list uses the same code below.
        assertEquals(274, Shadows.shadowOf(redeem).getResultCode());

        // Back on the list, the result reloads it with the points left.
        Shadows.shadowOf(rewards).receiveResult(new Intent(rewards, RedeemRewardActivity.class), 274,
                Shadows.shadowOf(redeem).getResultIntent());
        waitUntil(() -> text(rewards.getRootView(), R.id.user_points_text).equals("Tienes 85 puntos"));
    }

    @Test
    public void aRewardTheUserCannotAffordCannotBeRedeemed() throws JSONException {
        start("carla");
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        RecyclerView list = list(rewards);
        // A reward above this user's balance is marked as unavailable in its row.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rewards_not_available),
                text(list.getChildAt(0), R.id.reward_status));

        RedeemRewardActivity redeem = open(rewards, 0);
        // Clears the dialog record so that a null result below means the click opened no dialog at
        // all.
        ShadowDialog.reset();
        redeem.findViewById(R.id.redeem_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // The balance stays at 50, so nothing was charged.
        assertEquals(50, server.store().profileOf("carla").getInt("points"));
    }
}
