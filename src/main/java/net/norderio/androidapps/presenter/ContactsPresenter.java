/*
 * Loads the device contacts, asks for the contacts permission when it is missing, and removes
 * entries whose titles the user has discarded. fetchContacts stores the listener, runs a
 * ContactsLoader and filters its result against a string set kept in the "user" shared
 * preferences. discardContact adds titles to that set. loadContacts reuses the listener stored by
 * the last fetchContacts call, so that call must come first. Remote invite lists are fetched
 * separately through InviteUserParser.
 */
package net.norderio.androidapps.presenter;

import android.content.Context;
import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.ContactsLoader;
import net.norderio.androidapps.data.net.user.InviteUserParser;
import net.norderio.androidapps.definition.ShareParams;
import net.norderio.androidapps.util.AppInstallChecker;

public class ContactsPresenter {
	private final FragmentActivity fragment;
	private ContactsListener listener;

	public ContactsPresenter(FragmentActivity fragment) {
		this.fragment = fragment;
	}

	private void requestContactsPermission() {
		// Nothing in this class reacts to the permission result, so loading resumes only when
		// loadContacts or fetchContacts is called again.
		ActivityCompat.requestPermissions(fragment, new String[]{Manifest.permission.READ_CONTACTS}, 754);
	}

	public void loadContacts() {
		if (ContextCompat.checkSelfPermission(AppApplication.getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			fetchContacts(listener);
		} else {
			// Without the permission only the error is reported; unlike fetchContacts, no
			// permission request is made here.
			listener.onError();
		}
	}

	public void fetchContacts(final ContactsListener listener) {
		this.listener = listener;
		if (hasContactsPermission()) {
			ContactsLoader loader = new ContactsLoader(new ContactsListener() {
				@Override
				public void onContactsLoaded(ArrayList<ShareParams> contacts) {
					// contacts the user discarded earlier are left out
					Set<String> discarded = new HashSet<>(fragment.getSharedPreferences("user", Context.MODE_PRIVATE).getStringSet("discardedContacts", new HashSet<String>()));
					ArrayList<ShareParams> params = new ArrayList<>();
					for (ShareParams p : contacts) {
						// Matching is by title, so every contact sharing a discarded title is
						// dropped.
						if (!discarded.contains(p.getTitle())) {
							params.add(p);
						}
					}
					listener.onContactsLoaded(params);
				}

				@Override
				public void onError() {
					listener.onError();
				}
			});
			// The loader's argument is whether the WhatsApp package is installed.
			loader.execute(AppInstallChecker.isAppInstalled("com.whatsapp"));
		} else {
			requestContactsPermission();
		}
	}

	public boolean hasContactsPermission() {
		return ContextCompat.checkSelfPermission(fragment, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	public void fetchRemoteList(String sourceUrl, InviteUserParser.InviteUserCallback listener) {
		new InviteUserParser(listener, sourceUrl).execute();
	}

	public void discardContact(ShareParams params) {
		// The copy matters here because the set is modified; editing the returned set directly is
		// not reliably persisted. apply() writes asynchronously.
		Set<String> discarded = new HashSet<>(fragment.getSharedPreferences("user", Context.MODE_PRIVATE).getStringSet("discardedContacts", new HashSet<String>()));
		discarded.add(params.getTitle());
		fragment.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putStringSet("discardedContacts", discarded).apply();
	}

	/**
	 * onError is used both for a missing permission in loadContacts and for a loader failure.
	 */
	public interface ContactsListener {
		void onContactsLoaded(ArrayList<ShareParams> contacts);
		void onError();
	}
}
