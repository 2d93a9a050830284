/*
 * Runs account changes for AccountActivity one at a time: each change starts a ChangeUserParser
 * request for a server path with one value, shows a progress dialog and records an analytics
 * event, and the busy flag ignores further requests until a callback clears it. Deleting the
 * account chains into a logout whose success and failure both end in onLoggedOut.
 */
package net.norderio.androidapps.presenter;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.login.Logout;
import net.norderio.androidapps.data.net.user.ChangeUserParser;
import net.norderio.androidapps.ui.activities.AccountActivity;
import net.norderio.androidapps.util.ProgressHelper;

public class AccountController extends AsyncPresenter implements ChangeUserParser.ChangeUserCallback, Logout.LogoutListener {
	private final AccountActivity activity;
	/**
	 * Set when a request starts and cleared in onChanged, onChangeError and onLoggedOut; it stays
	 * set from account cancellation until the logout finishes.
	 */
	private boolean busy = false;
	/**
	 * Set only by changeNick and cleared only on error, so onChanged reports a nick change once
	 * one has been requested and has not failed since.
	 */
	private String pendingNick;
	/**
	 * URL returned by account cancellation, kept until the logout ends and passed to
	 * showAccountDeleted.
	 */
	private String pendingUrl;

	public AccountController(AccountActivity activity) {
		this.activity = activity;
	}

	public void changeMail(String mail) {
		if (!busy) {
			busy = true;
			task = new ChangeUserParser(this, "user/changemail", mail);
			task.execute();

			ProgressHelper.showProgressDialog(activity, R.string.generic_loading);

			AppApplication.trackEvent("Account", "Change mail");
		}
	}

	public void changeNick(String nick) {
		if (!busy) {
			busy = true;
			pendingNick = nick;
			task = new ChangeUserParser(this, "user/changenick", nick);
			task.execute();

			ProgressHelper.showProgressDialog(activity, R.string.generic_loading);

			AppApplication.trackEvent("Account", "Change nick");
		}
	}

	public void changePassword(String password) {
		if (!busy) {
			busy = true;
			task = new ChangeUserParser(this, "user/changepassword", password);
			task.execute();

			ProgressHelper.showProgressDialog(activity, R.string.generic_loading);

			AppApplication.trackEvent("Account", "Change password");
		}
	}

	@Override
	public void loadData() {

	}

	@Override
	public void onLoggedOut() {
		ProgressHelper.dismissProgressDialog();
		busy = false;

		LoginPresenter.logout();

		activity.showAccountDeleted(pendingUrl);
	}

	@Override
	public void onChanged() {
		busy = false;
		task = null;

		ProgressHelper.dismissProgressDialog();

		activity.showSuccess(pendingNick != null);
	}

	@Override
	public void onChangeError(String result) {
		busy = false;
		task = null;
		pendingNick = null;

		activity.showErrorText(result);
	}

	public void deleteAccount() {
		if (!busy) {
			busy = true;
			task = new ChangeUserParser(this, "user/cancelaccount", null);
			task.execute();

			ProgressHelper.showProgressDialog(activity, R.string.generic_loading);

			AppApplication.trackEvent("Account", "Delete account");
		}
	}

	@Override
	public void onAccountCancelled(String url) {
		task = null;
		pendingUrl = url;

		// busy stays true while the logout runs, so no other change can start.
		new Logout(this).execute();
	}

	@Override
	public void onLogoutFailed(String message) {
		// A failed logout still runs LoginPresenter.logout and shows the deleted-account screen.
		onLoggedOut();
	}
}
