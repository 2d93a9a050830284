/*
 * Shows a modal share dialog for a post with images: its first image, an optional points
 * explanation and a row of share buttons, with the Instagram, Messenger, Pinterest, Twitter and
 * WhatsApp buttons made visible only when their apps are installed. show stores the post,
 * presenter and points in plain fields through setData, so they exist only in this instance, and
 * onCreateDialog closes the dialog when it is rebuilt without them. Each share button forwards the
 * post to LaunchPresenter.performShare with a target code, while the close and no-more buttons
 * dismiss it, the latter also saving a flag in the "user" preferences.
 */
package net.norderio.androidapps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.presenter.LaunchPresenter;
import net.norderio.androidapps.util.AppInstallChecker;
import net.norderio.androidapps.util.ImageLoader;

public class ShareDialogHelper extends DialogFragment implements View.OnClickListener {

	private Post2 post;
	private LaunchPresenter listener;
	private Points points;

	public static void show(FragmentManager fragmentManager, LaunchPresenter listener, Post2 post, Points points) {
		// A post without images is never shown, because onCreateDialog loads
		// post.getImages().get(0).
		if (post == null || post.getImages() == null || post.getImages().isEmpty())
			return;

		ShareDialogHelper sdh = new ShareDialogHelper();
		sdh.setData(listener, post, points);

		// Replace any share dialog that is already showing
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag("share_dialog");
		if (prev != null)
			ft.remove(prev);

		// Registering under the fixed tag "share_dialog" is what lets the next call find and
		// remove this instance.
		ft.add(sdh, "share_dialog");
		ft.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Because setCancelable(false) blocks cancelling, this makes back dismiss the dialog
		// explicitly and consumes the key.
		getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					ShareDialogHelper.this.dismiss();

					return true;
				}
				return false;
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A recreated dialog has lost its post and listener, which its state doesn't keep, so it closes.
		if (post == null) {
			dismissAllowingStateLoss();
			// A plain dialog is still returned so the framework has one while the dismissal takes
			// effect.
			return super.onCreateDialog(savedInstanceState);
		}
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share, null);
		view.findViewById(R.id.dialog_close).setOnClickListener(this);
		view.findViewById(R.id.no_more_button).setOnClickListener(this);

		// Without points the explanation is made INVISIBLE rather than GONE, so it keeps its space
		// in the layout.
		if (points != null)
			((TextView) view.findViewById(R.id.explanation)).setText(
				getString(R.string.share_dialog_explanation, points.getPoints(), points.getDaily())
			);
		else
			view.findViewById(R.id.explanation).setVisibility(View.INVISIBLE);

		// The image load needs an activity; without one the image view is left as inflated.
		if (getActivity() != null)
			ImageLoader.loadActivityImage(post.getImages().get(0), getActivity(), view.findViewById(R.id.img));

		// Each optional target is shown and wired only if its package is installed; the Facebook
		// button below is wired unconditionally and keeps its layout visibility.
		if (AppInstallChecker.isAppInstalled("com.instagram.android")) {
			view.findViewById(R.id.share_instagram).setVisibility(View.VISIBLE);
			view.findViewById(R.id.share_instagram).setOnClickListener(this);
		}

		view.findViewById(R.id.share_facebook).setOnClickListener(this);
		if (AppInstallChecker.isAppInstalled("com.facebook.orca")) {
			view.findViewById(R.id.share_messenger).setVisibility(View.VISIBLE);
			view.findViewById(R.id.share_messenger).setOnClickListener(this);
		}

		if (AppInstallChecker.isAppInstalled("com.pinterest")) {
			view.findViewById(R.id.share_pinterest).setVisibility(View.VISIBLE);
			view.findViewById(R.id.share_pinterest).setOnClickListener(this);
		}

		if (AppInstallChecker.isAppInstalled("com.twitter.android")) {
			view.findViewById(R.id.share_twitter).setVisibility(View.VISIBLE);
			view.findViewById(R.id.share_twitter).setOnClickListener(this);
		}

		if (AppInstallChecker.isAppInstalled("com.whatsapp")) {
			view.findViewById(R.id.share_whatsapp).setVisibility(View.VISIBLE);
			view.findViewById(R.id.share_whatsapp).setOnClickListener(this);
		}

		// Taps outside and back no longer cancel, leaving the close button, the no-more button and
		// the key listener in onResume to close it.
		setCancelable(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		return builder.create();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.dialog_close:
				dismissAllowingStateLoss();
				break;

			case R.id.no_more_button:
				// The flag is stored in the private "user" preferences only when an activity is
				// attached, but the dialog is dismissed either way.
				if (getActivity() != null)
					getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("shareDialogNoMore", true).apply();
				dismissAllowingStateLoss();
				break;

			// Share buttons leave the dialog open; each passes the post, a target code and 1 to
			// performShare.
			case R.id.share_facebook:
				listener.performShare(post, 0, 1);
				break;

			case R.id.share_instagram:
				listener.performShare(post, 5, 1);
				break;

			case R.id.share_messenger:
				listener.performShare(post, 7, 1);
				break;

			case R.id.share_pinterest:
				listener.performShare(post, 6, 1);
				break;

			case R.id.share_twitter:
				listener.performShare(post, 1, 1);
				break;

			case R.id.share_whatsapp:
				listener.performShare(post, 2, 1);
				break;
		}
	}

	/**
	 * Must be called before the dialog is created, since onCreateDialog dismisses itself while
	 * post is null.
	 */
	public void setData(LaunchPresenter listener, Post2 post, Points points) {
		this.listener = listener;
		this.post = post;
		this.points = points;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A transparent window background leaves only the inflated layout's own drawing visible.
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
