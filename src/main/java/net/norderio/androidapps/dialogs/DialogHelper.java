/*
 * Shows a modal dialog with a title, a message and a spinner of options, and hands the chosen
 * position back through DialogResultListener. The static show methods build the fragment, store
 * every display value in its arguments Bundle and replace any fragment already under the same tag;
 * onCreateDialog reads that Bundle to build the view. The listener lives in a field, and onAttach
 * restores it from the target fragment or the host activity when the fragment is recreated without
 * it.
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
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;

public class DialogHelper extends DialogFragment {
	private DialogResultListener listener;

	/**
	 * Resolves the options from a string-array resource through the application context, then
	 * delegates to the array overload.
	 */
	public static void show(String tag, FragmentManager fragmentManager, int titleResId, int textResId, int acceptButtonTextResId, int optionsResId, int defaultPosition, DialogResultListener listener) {
		show(tag, fragmentManager, titleResId, textResId, acceptButtonTextResId, AppApplication.getContext().getResources().getStringArray(optionsResId), defaultPosition, listener);
	}

	public static void show(String tag, FragmentManager fragmentManager, int titleResId, int textResId, int acceptButtonTextResId, String[] options, int defaultPosition, DialogResultListener listener) {
		DialogHelper dh = new DialogHelper();
		dh.setListener(listener);
		// Setting the target fragment lets onAttach find a Fragment listener again after the
		// dialog is recreated.
		if (listener instanceof Fragment)
			dh.setTargetFragment((Fragment) listener, 0);

		// Display values go into the arguments rather than fields because the arguments Bundle is
		// kept across recreation.
		Bundle args = new Bundle();
		args.putInt("titleResId", titleResId);
		args.putInt("textResId", textResId);
		args.putInt("acceptButtonTextResId", acceptButtonTextResId);
		args.putStringArray("options", options);
		args.putInt("defaultPosition", defaultPosition);
		dh.setArguments(args);

		// Removing a previous fragment with the same tag in the same transaction keeps one
		// instance of this dialog per tag.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag(tag);
		if (prev != null)
			ft.remove(prev);

		dh.show(ft, tag);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A recreated dialog has no listener; the fragment or activity that showed it takes the choice.
		if (listener == null && getTargetFragment() instanceof DialogResultListener)
			listener = (DialogResultListener) getTargetFragment();
		else if (listener == null && context instanceof DialogResultListener)
			listener = (DialogResultListener) context;
	}

	@Override
	public void onResume() {
		super.onResume();
		// setCancelable(false) in onCreateDialog stops back from cancelling, so this listener
		// makes back dismiss the dialog explicitly; returning true consumes the key.
		getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					DialogHelper.this.dismiss();

					return true;
				}
				return false;
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle extras = getArguments();
		int titleResId = extras.getInt("titleResId");
		int textResId = extras.getInt("textResId");
		int acceptButtonTextResId = extras.getInt("acceptButtonTextResId");
		String[] options = extras.getStringArray("options");
		int defaultPosition = extras.getInt("defaultPosition");

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_spinner_aux, null);

		// A title id of zero or less hides the title view.
		if (titleResId > 0)
			((TextView) view.findViewById(R.id.title)).setText(titleResId);
		else
			view.findViewById(R.id.title).setVisibility(View.GONE);

		((TextView) view.findViewById(R.id.text)).setText(getString(textResId, new Object[]{}));

		final Spinner spinner = view.findViewById(R.id.spinner);
		spinner.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_item, options));
		spinner.setSelection(defaultPosition);

		view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelper.this.dismiss();
			}
		});

		TextView textView = view.findViewById(R.id.buttonAccept);
		textView.setText(acceptButtonTextResId);
		view.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the accept button does nothing; otherwise the dialog closes
				// only when the listener returns true, so a listener can keep it open to reject a
				// choice.
				if (listener != null) {
					if (listener.onSpinnerItemSelected(getTag(), spinner.getSelectedItemPosition()))
						DialogHelper.this.dismiss();
				}
			}
		});

		// Taps outside and back no longer cancel; closing happens through the close button, the
		// accept button or the key listener in onResume.
		setCancelable(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		return builder.create();
	}

	public void setListener(DialogResultListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A transparent window background leaves only the inflated layout's own drawing visible.
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Receives the dialog's tag and the selected spinner position; the return value decides
	 * whether the dialog is dismissed.
	 */
	public interface DialogResultListener {
		boolean onSpinnerItemSelected(String tag, int position);
	}
}
