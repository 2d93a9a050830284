/*
 * Shows the profile editing form and moves data between it and a ProfileController that is built
 * in the constructor. Each onResume shows a progress dialog and calls loadData. bindProfile then
 * fills the fixed fields, builds the extra fields and topic rows, and wires the level picker.
 * submitForm reads every field, including the extra fields found by the tags stored in
 * extraFieldKeys, and calls saveProfile. Errors come back through showFieldError or
 * showErrorResource, which dismiss the progress dialog and mark the field named in the error.
 * onStop cancels the controller's task, and leaving the screen goes through a confirmation dialog.
 */
package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Choice;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Topic;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.presenter.ProfileController;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.ProgressHelper;

public class ChangeProfileActivity extends BaseActivity {

	private CustomEditText bio;
	/**
	 * Holds the view tags of the extra fields in creation order. createExtraFieldView adds one tag
	 * per field, bindProfile clears the list before rebuilding, and submitForm looks each tag up
	 * again.
	 */
	private final ArrayList<String> extraFieldKeys = new ArrayList<>();
	private CustomEditText city;
	private final ProfileController profileController;
	private CustomEditText url;
	private CustomEditText facebook;
	private CustomEditText twitter;
	private CustomEditText instagram;
	private CustomEditText gplus;
	private CustomEditText snapchat;
	private CustomEditText youtube;

	public ChangeProfileActivity() {

		// These are set in the constructor so they are already in place when BaseActivity's
		// onCreate runs.
		requiresLogin = true;
		backEnabled = false;

		// Because this runs in the constructor, the controller exists before onCreate, and it is
		// handed the activity itself.
		profileController = new ProfileController( this );
	}

	@Override
	public void onBackPressed() {

		// super.onBackPressed is never called, so back only closes the screen when Yes is chosen.
		// No does nothing, and the dialog cannot be dismissed any other way.
		new AlertDialog.Builder( this )
			.setMessage( getString( R.string.profile_edit_confirm_exit ) )
			.setCancelable( false )
			.setPositiveButton( R.string.generic_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick( final DialogInterface dialog, final int which ) {

					finish();

				}

			} )
			.setNegativeButton( R.string.generic_no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick( final DialogInterface dialog, final int which ) {

				}

			} )
			.show();

	}

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		// Stops setup, so no layout, fields or listeners are set when the session check finishes
		// the activity.
		if( finishIfSessionInvalid() ) return;

		setContentView( R.layout.activity_change_profile );

		rootView = findViewById( R.id.root_view );

		// Toolbar
		final Toolbar toolbar = findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );

		final TextView title_text = toolbar.findViewById( R.id.toolbar_text );
		title_text.setText( R.string.profile_edit );

		AppApplication.trackScreen( "Profile/me/edit" );

		if( getSupportActionBar() != null ) {
			getSupportActionBar().setDisplayShowHomeEnabled( true );
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		}

		rootView = findViewById( R.id.root_view );

		// Get references to the fields
		url = findViewById( R.id.profile_url );
		bio = findViewById( R.id.profile_bio );
		city = findViewById( R.id.profile_city );
		facebook = findViewById( R.id.profile_facebook );
		twitter = findViewById( R.id.profile_twitter );
		gplus = findViewById( R.id.profile_gplus );
		snapchat = findViewById( R.id.profile_snapchat );
		instagram = findViewById( R.id.profile_instagram );
		youtube = findViewById( R.id.profile_youtube );

		// Changes button
		rootView.findViewById( R.id.submit_button ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( final View view ) {

				submitForm();

			}

		} );

		// Label of the topics
		final String preferred_topics_txt = getText( R.string.preferred_topics ).toString();
		final int space_index = preferred_topics_txt.indexOf( " " );
		if( space_index != -1 ) {
			final TextView topics_title_txt = rootView.findViewById( R.id.topics_title );
			topics_title_txt.setText( preferred_topics_txt.substring( 0, space_index ) );
		}

	}

	@Override
	public void onResume() {

		super.onResume();

		// Skips the reload and the snackbar once the activity has been asked to exit.
		if( exitRequested ) return;

		// Check pending points
		if( getIntent() != null
			&& getIntent().hasExtra( "pendingPoints" )
			&& getIntent().getParcelableExtra( "pendingPoints" ) != null ) {
			// The extra is removed after it is shown, so a later onResume with the same intent
			// does not show the points again.
			ProgressHelper.showPointsSnackbar( (Points) getIntent().getParcelableExtra( "pendingPoints" ), this );
			getIntent().removeExtra( "pendingPoints" );
		}

		// showFieldError dismisses this dialog before it marks an error.
		ProgressHelper.showProgressDialog( this, R.string.generic_receiving );

		// Load the form
		profileController.loadData();

	}

	@Override
	public void onStop() {

		// The task is cancelled before super.onStop, so it is cancelled whenever the activity
		// stops, not only when it finishes.
		profileController.cancelTask();

		super.onStop();

	}

	public void showSavedDialog() {

		new AlertDialog.Builder( this )
			.setMessage( R.string.profile_changed )
			.setCancelable( false )
			.setPositiveButton( R.string.generic_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					// Returns result code 675 to the activity that started this one before
					// closing.
					setResult( 675 );
					finish();
				}
			} ).show();

	}

	public void submitForm() {

		// The keyboard is hidden only when a view has focus. The window token comes from rootView
		// rather than from the focused view.
		View view = this.getCurrentFocus();
		if( view != null ) {

			InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
			if( imm != null ) imm.hideSoftInputFromWindow( rootView.getWindowToken(), 0 );

		}

		// Each Choice gets its position in extraFieldKeys, not the term's own index. For example,
		// keys "extra_4" and "extra_7" become Choice 0 and Choice 1.
		int i = 0;
		final ArrayList<Choice> extra_fields = new ArrayList<>();
		Choice extra_field;
		for( String id: extraFieldKeys ) {
			extra_field = new Choice( i++ );
			// The cast relies on every stored tag naming a CustomEditText under rootView, which
			// holds because createExtraFieldView records the tag and builds the view together.
			extra_field.setValue( ( (CustomEditText) rootView.findViewWithTag( id ) ).getText() );
			extra_fields.add( extra_field );
		}

		// Arguments are positional, so their order must match saveProfile's parameters. Note that
		// instagram comes before snapchat here.
		profileController.saveProfile(
			url.getText(),
			bio.getText(),
			city.getText(),
			facebook.getText(),
			twitter.getText(),
			gplus.getText(),
			instagram.getText(),
			snapchat.getText(),
			youtube.getText(),
			extra_fields );

	}

	/**
	 * When levelTitles and levelImages are non-null, each must have at least three entries,
	 * because indexes 0 to 2 are read for levels 1 to 3.
	 */
	public void bindProfile(
		UserProfile profile,
		ArrayList<Topic> topics,
		String[] levelTitles,
		ImageInfo[] levelImages ) {

		// Configure the manage account view
		rootView.findViewById( R.id.manage_account ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {

				Intent intent = new Intent( ChangeProfileActivity.this, AccountActivity.class );
				startActivity( intent );

			}

		} );

		// Create the extra fields
		extraFieldKeys.clear();
		if( profile.getAttributes().isEmpty() ) {
			rootView.findViewById( R.id.extra_fields_label ).setVisibility( View.GONE );
			rootView.findViewById( R.id.extra_fields_layout ).setVisibility( View.GONE );
		}
		else {
			( (ViewGroup) rootView.findViewById( R.id.extra_fields_layout ) ).removeAllViews();
			for( final Choice extra_field: profile.getAttributes() ) {
				( (ViewGroup) rootView.findViewById( R.id.extra_fields_layout ) ).addView( createExtraFieldView( extra_field ) );
			}
		}

		// Set the values of the fields
		if( !TextUtils.isEmpty( profile.getWebsite() ) ) url.setText( profile.getWebsite() );
		if( !TextUtils.isEmpty( profile.getBio() ) ) bio.setText( profile.getBio() );
		if( !TextUtils.isEmpty( profile.getCity() ) ) city.setText( profile.getCity() );
		if( !TextUtils.isEmpty( profile.getFacebook() ) ) facebook.setText( profile.getFacebook() );
		if( !TextUtils.isEmpty( profile.getTwitter() ) ) twitter.setText( profile.getTwitter() );
		if( !TextUtils.isEmpty( profile.getGooglePlus() ) ) gplus.setText( profile.getGooglePlus() );
		if( !TextUtils.isEmpty( profile.getInstagram() ) ) instagram.setText( profile.getInstagram() );
		if( !TextUtils.isEmpty( profile.getSnapchat() ) ) snapchat.setText( profile.getSnapchat() );
		if( !TextUtils.isEmpty( profile.getYoutube() ) ) youtube.setText( profile.getYoutube() );

		// Level selection
		if( levelTitles != null && levelImages != null ) {
			final int iconColor = ContextCompat.getColor( rootView.getContext(), R.color.icon );
			final int defaultColor = ContextCompat.getColor( rootView.getContext(), R.color.colorDisabled );

			rootView.findViewById( R.id.level_layout ).setVisibility( View.VISIBLE );

			// Level 1
			( (TextView) rootView.findViewById( R.id.level1_txt ) ).setText( levelTitles[0] );
			ImageLoader.loadActivityImage( levelImages[0], this, ( rootView.findViewById( R.id.level1_img ) ) );
			// Each tap calls setLevel with that level and tints only the tapped image with
			// iconColor. The other two get defaultColor, so exactly one level looks selected.
			rootView.findViewById( R.id.level1_img ).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					profileController.setLevel( 1 );
					( (ImageView) rootView.findViewById( R.id.level1_img ) ).setColorFilter( iconColor );
					( (ImageView) rootView.findViewById( R.id.level2_img ) ).setColorFilter( defaultColor );
					( (ImageView) rootView.findViewById( R.id.level3_img ) ).setColorFilter( defaultColor );

				}

			} );

			// Level 2
			( (TextView) rootView.findViewById( R.id.level2_txt ) ).setText( levelTitles[1] );
			ImageLoader.loadActivityImage( levelImages[1], this, ( rootView.findViewById( R.id.level2_img ) ) );
			rootView.findViewById( R.id.level2_img ).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					profileController.setLevel( 2 );
					( (ImageView) rootView.findViewById( R.id.level1_img ) ).setColorFilter( defaultColor );
					( (ImageView) rootView.findViewById( R.id.level2_img ) ).setColorFilter( iconColor );
					( (ImageView) rootView.findViewById( R.id.level3_img ) ).setColorFilter( defaultColor );

				}

			} );

			// Level 3
			( (TextView) rootView.findViewById( R.id.level3_txt ) ).setText( levelTitles[2] );
			ImageLoader.loadActivityImage( levelImages[2], this, ( rootView.findViewById( R.id.level3_img ) ) );
			rootView.findViewById( R.id.level3_img ).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					profileController.setLevel( 3 );
					( (ImageView) rootView.findViewById( R.id.level1_img ) ).setColorFilter( defaultColor );
					( (ImageView) rootView.findViewById( R.id.level2_img ) ).setColorFilter( defaultColor );
					( (ImageView) rootView.findViewById( R.id.level3_img ) ).setColorFilter( iconColor );

				}

			} );

			// Current level
			switch( profile.getExperience() ) {
				case 1:
					( (ImageView) rootView.findViewById( R.id.level1_img ) ).setColorFilter( iconColor );
					( (ImageView) rootView.findViewById( R.id.level2_img ) ).setColorFilter( defaultColor );
					( (ImageView) rootView.findViewById( R.id.level3_img ) ).setColorFilter( defaultColor );
					break;
				case 2:
					( (ImageView) rootView.findViewById( R.id.level1_img ) ).setColorFilter( defaultColor );
					( (ImageView) rootView.findViewById( R.id.level2_img ) ).setColorFilter( iconColor );
					( (ImageView) rootView.findViewById( R.id.level3_img ) ).setColorFilter( defaultColor );
					break;
				case 3:
					( (ImageView) rootView.findViewById( R.id.level1_img ) ).setColorFilter( defaultColor );
					( (ImageView) rootView.findViewById( R.id.level2_img ) ).setColorFilter( defaultColor );
					( (ImageView) rootView.findViewById( R.id.level3_img ) ).setColorFilter( iconColor );
					break;
			}

		}

		// Topics
		( (ViewGroup) rootView.findViewById( R.id.topics_list_layout ) ).removeAllViews();
		if( topics != null && !topics.isEmpty() ) {

			// Show the topics section
			rootView.findViewById( R.id.topics_layout ).setVisibility( View.VISIBLE );

			// Create one topic row for each topic
			for( final Topic topic: topics ) {

				// The inflated view is not attached by inflate, so that it gets the list's layout
				// params. The addView on the next line is the one that inserts it.
				View view = LayoutInflater.from( this ).inflate(
					R.layout.row_preferred_topic,
					(ViewGroup) rootView.findViewById( R.id.topics_list_layout ),
					false );

				( (ViewGroup) rootView.findViewById( R.id.topics_list_layout ) ).addView( view );

				( (TextView) view.findViewById( R.id.name ) ).setText( topic.getName() );
				view.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick( View v ) {

						// The selection is stored on the Topic object itself, and the row's check
						// icon and background are switched to match.
						boolean checked = !topic.isSelected();
						topic.setSelected( checked );

						( (ImageView) v.findViewById( R.id.check ) ).setImageResource(
							checked ? R.drawable.icon_checkbox_checked : R.drawable.icon_checkbox_unchecked
						);
						v.setBackgroundResource(
							checked ? R.drawable.background_topic_selected : R.drawable.background_topic_unselected
						);

					}

				} );

				// Only selected rows are changed here. Unselected rows keep the default look from
				// row_preferred_topic.
				if( topic.isSelected() ) {
					( (ImageView) view.findViewById( R.id.check ) ).setImageResource( R.drawable.icon_checkbox_checked );
					view.setBackgroundResource( R.drawable.background_topic_selected );
				}

			}

		}

	}

	/**
	 * Builds one edit text for an attribute and records its tag in extraFieldKeys at the same
	 * time. For example, index 3 gets the tag "extra_3". The bottom margin is 5 scaled by density,
	 * so a density of 2.0 gives 10 pixels.
	 */
	private View createExtraFieldView( final Choice term ) {

		final CustomEditText editText = new CustomEditText( this );
		editText.setTag( "extra_" + term.getIndex() );
		editText.setText( term.getValue() );
		editText.setHint( term.getLabel() );

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT );
		params.setMargins( 0, 0, 0, (int) ( AppApplication.getDensity() * 5F ) );
		editText.setLayoutParams( params );

		extraFieldKeys.add( "extra_" + term.getIndex() );

		return editText;

	}

	/**
	 * Resolves the string resource and then follows the same path as showFieldError.
	 */
	public void showErrorResource( final String fields, final int message ) {

		showFieldError( fields, getString( message ) );

	}

	public void showFieldError( final String fields, final String message ) {

		// Clear the progress dialog
		ProgressHelper.dismissProgressDialog();

		// The names url, city and the six social fields map to their own edit text. Any other
		// name, including "bio" and any extra field, falls to the default case. There, a null
		// message is replaced by the generic error text.
		switch( fields ) {
			case "url":
				url.setError( message );
				break;
			case "city":
				city.setError( message );
				break;
			case "facebook":
				facebook.setError( message );
				break;
			case "twitter":
				twitter.setError( message );
				break;
			case "gplus":
				gplus.setError( message );
				break;
			case "instagram":
				instagram.setError( message );
				break;
			case "snapchat":
				snapchat.setError( message );
				break;
			case "youtube":
				youtube.setError( message );
				break;
			default:
				showErrorText( message == null ? getString( R.string.error_generic ) : message );
				break;
		}

	}

	/**
	 * Left empty, so point updates do not change this screen.
	 */
	@Override
	public void onPointsUpdated( final Points points, final int pendingPoints ) {

	}

}
