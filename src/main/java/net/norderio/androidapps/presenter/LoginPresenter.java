/*
 * Signs the user in with a nick and password, a Google account or a Facebook token through a Login
 * task. On success it stores the profile, login method and profile requirements, and starts chat
 * sync when that feature is enabled. Callbacks from Login clear loginTask and report to a
 * LoginView, which can be a BaseActivity or a BaseFragment for progress and errors. logout is
 * static and also runs after any login error, wiping local user data and signing out of Facebook
 * and Google.
 */
package net.norderio.androidapps.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.login.Login;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.ProfileRequirements;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.services.ChatService;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.fragments.BaseFragment;
import net.norderio.androidapps.util.ChatNotifications;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ProgressHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter implements Login.LoginListener{
	private final LoginView view;
	/**
	 * Non-null while a Login request runs; only the password login checks it, to ignore repeated
	 * calls.
	 */
	private Login loginTask;
	/**
	 * 0 password, 1 Google, 2 Facebook; written to the login preferences only when a login
	 * succeeds or ends banned.
	 */
	private int loginMethod;

	public LoginPresenter(LoginView view){
		this.view=view;
	}

	/**
	 * Clears six SharedPreferences files and resets profile requirements to
	 * ProfileRequirements(true, true). It signs out of Facebook and Google when signed in, removes
	 * all Firebase app index entries asynchronously (only logging the outcome), cancels chat sync
	 * and sets custom dimension 1 to No.
	 */
	public static void logout(){
		Context context=AppApplication.getContext();
		context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().apply();
		context.getSharedPreferences("login", Context.MODE_PRIVATE).edit().clear().apply();
		context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().clear().apply();
		context.getSharedPreferences("draft", Context.MODE_PRIVATE).edit().clear().apply();
		context.getSharedPreferences("chat_notifications", Context.MODE_PRIVATE).edit().clear().apply();
		context.getSharedPreferences("manufacturer", Context.MODE_PRIVATE).edit().clear().apply();
		AppApplication.setProfileRequirements(new ProfileRequirements(true, true));

		if(AccessToken.getCurrentAccessToken() != null){
			LoginManager.getInstance().logOut();
		}
		if(AppApplication.getGoogleSignInClient()!=null){
			AppApplication.getGoogleSignInClient().signOut();
		}
		Task<Void> task = FirebaseAppIndex.getInstance().removeAll();
		task.addOnSuccessListener(new OnSuccessListener<Void>(){
			@Override
			public void onSuccess(Void aVoid){
				CrashLogger.logMessage(Log.INFO, "App Indexing API: Successfully removed all");
			}
		});
		task.addOnFailureListener(new OnFailureListener(){
			@Override
			public void onFailure(Exception exception){
				CrashLogger.logMessage(Log.ERROR, "App Indexing API: Failed to remove all, "+exception.getMessage());
			}
		});
		ChatService.cancelChatSync();
		AppApplication.setCustomDimensionValue(1, "No");
	}

	private void saveLoginMethod(){
		SharedPreferences login=AppApplication.getContext().getSharedPreferences("login", Context.MODE_PRIVATE);
		login.edit().putInt("loginMethod", loginMethod).apply();
	}

	public void login(String nick, String password){
		if(loginTask!=null){
			return;
		}
		loginMethod=0;
		boolean cancel=false;
		// The password must be non-empty and at least 4 characters: abc fails and abcd passes.
		// Both fields are always checked, so every error shows at once.
		if(TextUtils.isEmpty(password) || !(password.length()>=4)){
			view.showFieldError("password", R.string.error_invalid_password);
			cancel=true;
		}else{
			// -1 clears an earlier error on that field.
			view.showFieldError("password", -1);
		}
		if(TextUtils.isEmpty(nick)){
			view.showFieldError("email", R.string.error_field_required);
			cancel=true;
		}else{
			view.showFieldError("email", -1);
		}
		// The progress dialog needs an activity, so a view that is neither a BaseActivity nor a
		// BaseFragment gets none.
		if(!cancel){
			if(view instanceof BaseActivity){
				ProgressHelper.showProgressDialog(((BaseActivity) view), R.string.generic_loading);
			}else if(view instanceof BaseFragment){
				ProgressHelper.showProgressDialog(((BaseFragment) view).getActivity(), R.string.generic_loading);
			}
			loginTask=new Login(this, nick, password);
			loginTask.execute();
		}
	}

	public void loginWithGoogle(GoogleSignInAccount account){
		loginMethod=1;
		// The Google account id is sent as the token; the avatar stays empty when there is no
		// photo URL.
		String user_token=account.getId();
		String email=account.getEmail();
		String avatar="";
		if(account.getPhotoUrl()!=null){
			avatar=account.getPhotoUrl().toString();
		}
		startLoginTask(user_token, email, avatar, 1);
	}

	public void loginWithFacebook(AccessToken token){
		loginMethod=2;
		// The Graph me request runs asynchronously and the login task starts in its callback. It
		// uses the user id from the request's token, and the email only when the field is present
		// and not null.
		GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback(){
			@Override
			public void onCompleted(JSONObject object, GraphResponse response){
				String user_token = response.getRequest().getAccessToken().getUserId();
				String email = "";
				if(object!=null){
					try{
						if(object.has("email") && !object.isNull("email")){
							email=object.getString("email");
						}
					}catch(JSONException ex){
						CrashLogger.logMessage(Log.ERROR, "Error attemptLoginFacebook parsing email");
					}
				}
				startLoginTask(user_token, email, "", 2);
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "email, user_friends");
		request.setParameters(parameters);
		request.executeAsync();
	}

	private void startLoginTask(String accessToken, String email, String avatarUrl, int type){
		// type matches loginMethod: 1 for Google, 2 for Facebook.
		loginTask=new Login(this, accessToken, email, avatarUrl, type);
		loginTask.execute();
	}

	@Override
	public void onLoggedIn(UserProfile profile, ProfileRequirements profileRequirements, ArrayList<Badge> badges, Points points){
		// Cleared first so that login can be called again.
		loginTask=null;
		ProgressHelper.dismissProgressDialog();
		AppApplication.setCustomDimensionValue(1, "Yes");
		UserSession.saveUser(profile);
		saveLoginMethod();
		AppApplication.setProfileRequirements(profileRequirements);
		//Start chat service if enabled
		if(AppApplication.isFeatureEnabled("chat")){
			ChatService.scheduleChatSync();
			ChatNotifications.syncFromServer();
		}
		view.showLoginSuccess(badges, points);
	}

	@Override
	public void onLoginError(String result){
		loginTask=null;
		// An activity shows the message as error text, while a fragment puts it in the activity
		// title. logout then clears any stored user data and provider sessions.
		if(view instanceof BaseActivity){
			((BaseActivity) view).showErrorText(result);
		}else if(view instanceof BaseFragment){
			((BaseFragment) view).setActivityTitle(result);
		}
		logout();
		CrashLogger.logMessage(Log.ERROR, "LoginPresenter: Error onLoginError: "+result);
	}

	@Override
	public void onBanned(UserProfile profile, String bannedMessage){
		loginTask=null;
		ProgressHelper.dismissProgressDialog();
		CrashLogger.logMessage(Log.ERROR, "LoginPresenter: Banned: "+bannedMessage);
		// A banned user is still saved along with the login method before the view shows the ban
		// message.
		UserSession.saveUser(profile);
		saveLoginMethod();
		view.showBannedMessage(bannedMessage);
	}

	@Override
	public void onLoginCancelled(){
		loginTask=null;
		ProgressHelper.dismissProgressDialog();
	}

	/**
	 * showFieldError takes a field name (password or email here) and a string resource id, or -1
	 * to clear the field's error.
	 */
	public interface LoginView{
		void showFieldError(String fieldName, int errorString);

		void showLoginSuccess(ArrayList<Badge> badges, Points points);

		void showBannedMessage(String reason);
	}
}
