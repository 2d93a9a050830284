/*
 * Shows the account settings screen and sends each requested change to an AccountController, which
 * is built in onCreate and holds this activity. onClick either opens another activity or shows a
 * dialog. The nick, email and password dialogs each pass a string key and this activity as
 * listener, so their input comes back through onSubmit under that same key. onSubmit checks the
 * input before it calls the controller. Deletion goes through a confirmation dialog whose listener
 * calls deleteAccount. showAccountDeleted and showSuccess are the public entry points that show
 * the result dialogs.
 */
package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.dialogs.InputDialogFragment;
import net.norderio.androidapps.dialogs.MessageDialogFragment;
import net.norderio.androidapps.presenter.AccountController;

public class AccountActivity extends BaseActivity implements InputDialogFragment.OnInputListener,
	View.OnClickListener {

	private AccountController controller;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		// When finishIfSessionInvalid reports true, setup stops here, so this instance never gets a
		// layout, listeners or controller.
		if( finishIfSessionInvalid() ) return;

		setContentView( R.layout.activity_account );

		Toolbar toolbar = findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );

		TextView title_text = toolbar.findViewById( R.id.toolbar_text );
		title_text.setText( R.string.more_account );

		if( getSupportActionBar() != null ) {
			getSupportActionBar().setDisplayShowHomeEnabled( true );
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		}

		// Set the listeners
		findViewById( R.id.log_points ).setOnClickListener( this );
		findViewById( R.id.change_nick ).setOnClickListener( this );
		findViewById( R.id.change_email ).setOnClickListener( this );
		findViewById( R.id.change_password ).setOnClickListener( this );
		findViewById( R.id.notifications_settings ).setOnClickListener( this );
		findViewById( R.id.delete_account ).setOnClickListener( this );

		// Initialize the controller
		controller = new AccountController( this );

		AppApplication.trackScreen( "Account" );


	}

	@Override
	public void onClick( View view ) {

		// Every branch that uses controller relies on onCreate having got past the session check,
		// because that is the only place controller is assigned.
		switch( view.getId() ) {
			case R.id.log_points:
				startActivity( new Intent( this, LogPointsActivity.class ) );
				break;
			case R.id.change_nick:
				// The first argument is the key that onSubmit switches on, so it must match the
				// case labels there exactly.
				InputDialogFragment.showInputDialog(
					"input_nick",
					getSupportFragmentManager(),
					R.string.account_change_nick,
					R.string.account_change_nick_explanation,
					R.string.account_change_nick_hint,
					0,
					"name",
					this );
				break;
			case R.id.change_email:
				InputDialogFragment.showInputDialog(
					"input_email",
					getSupportFragmentManager(),
					R.string.account_change_email,
					R.string.account_change_email_explanation,
					R.string.account_change_email_hint,
					0,
					"email",
					this );
				break;
			case R.id.change_password:
				// The nick and email dialogs pass 0 in this slot, but this one passes a repeat
				// hint, and onSubmit compares input with input2 only for this key.
				InputDialogFragment.showInputDialog(
					"input_password",
					getSupportFragmentManager(),
					R.string.account_change_password,
					R.string.account_change_password_explanation,
					R.string.account_change_password_hint,
					R.string.account_change_password_repeat_hint,
					"password",
					this );
				break;
			case R.id.notifications_settings:
				startActivity( new Intent( this, NotificationsSettingsActivity.class ) );
				break;
			case R.id.delete_account:
				// The account is deleted only from the listener given here, so tapping the delete
				// row just shows the confirmation.
				MessageDialogFragment.newInstance(
					R.string.account_delete,
					0,
					R.string.account_delete_explanation,
					R.string.generic_close,
					R.string.account_delete,
					new View.OnClickListener() {
						@Override
						public void onClick( View v ) {

							controller.deleteAccount();

						}
					} )
				.show( getSupportFragmentManager(), "delete_account" );

				break;
		}

	}

	@Override
	public boolean onSubmit( String key, String input, String input2 ) {

		// Each case returns false right after showing its error and skips the controller, so no
		// request is made with invalid input.
		switch( key ) {
			case "input_nick":
				if( input.isEmpty() ) {
					showError( R.string.error_field_required );
					return false;
				}
				else {
					controller.changeNick( input );
				}
				break;
			case "input_email":
				if( input.isEmpty() ) {
					showError( R.string.error_email_empty );
					return false;
				}
				else if( !Patterns.EMAIL_ADDRESS.matcher( input ).matches() ) {
					showError( R.string.error_invalid_email );
					return false;
				}
				else {
					controller.changeMail( input );
				}
				break;
			case "input_password":
				// The length check runs before the match check. For example, "abc12" with a
				// different repeat reports too short (5 < 6), not a mismatch. Six or more
				// characters must also equal input2.
				if( input.length() < 6 ) {
					showError( R.string.error_password_too_short );
					return false;
				}
				else if( !input.equals( input2 ) ) {
					showError( R.string.error_passwords_not_match );
					return false;
				}
				else {
					controller.changePassword( input );
				}
				break;
		}

		// Also reached for a key that matches no case, so an unknown key counts as handled without
		// any controller call.
		return true;

	}

	/**
	 * The message formats userName and the app name into one string. The dialog cannot be
	 * cancelled, so OK is the only way out: it opens MainActivity with refreshFragments set to
	 * true and finishes this screen.
	 */
	public void showAccountDeleted( String userName ) {

		new AlertDialog.Builder( this )
			.setMessage( getString(
				R.string.account_delete_success,
				userName,
				getString( R.string.app_name ) ) )
			.setCancelable( false )
			.setPositiveButton( R.string.generic_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {

					Intent intent = new Intent( AccountActivity.this, MainActivity.class );
					intent.putExtra( "refreshFragments", true );
					startActivity( intent );
					finish();
				}
			} ).show();

	}

	/**
	 * AppApplication.restartApp runs only when the caller passes reload as true. Otherwise OK just
	 * closes the dialog.
	 */
	public void showSuccess( final boolean reload ) {

		new AlertDialog.Builder( this )
			.setMessage( R.string.account_success )
			.setCancelable( false )
			.setPositiveButton( R.string.generic_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {

					if( reload ) AppApplication.restartApp( AccountActivity.this );

				}
			} ).show();

	}

	/**
	 * Left empty on purpose, so point updates change nothing on this screen.
	 */
	@Override
	public void onPointsUpdated( final Points points, final int pts ) {

	}

}
