/*
 * Static helpers with no state. Each getter of the device owner's data checks its runtime
 * permission first and returns null when that permission is missing, so callers must handle null.
 * getNombre and getApellidos share nombrePerfil and split the same profile name at its first
 * space. createShortcut hands the request to the launcher and does not check the outcome.
 */
package com.dorrovio.sps.Util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

/**
 * Helpers of the library: sizes, permissions, the device owner's data and home-screen shortcuts.
 */
public class Functions {

	public static int convertirDipEnPixels(int dips, Context contexto){
		// applyDimension multiplies by the screen density. For example, 2 dp at density 2.75 gives
		// 5.5, which rounds to 6 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, contexto.getResources().getDisplayMetrics()));
	}

	public static int getStatusBarHeight(Context contexto){
		// getIdentifier returns 0 when the platform has no such dimension, and the height is then
		// reported as 0.
		int idAlto = contexto.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return idAlto > 0 ? contexto.getResources().getDimensionPixelSize(idAlto) : 0;
	}

	public static boolean checkPermission(String permiso, Context contexto){
		return ContextCompat.checkSelfPermission(contexto, permiso) == PackageManager.PERMISSION_GRANTED;
	}

	/** The device's phone number, or null. */
	@SuppressWarnings("MissingPermission")
	public static String getTelefono(Context contexto){
		if (!checkPermission(Manifest.permission.READ_PHONE_STATE, contexto)) {
			return null;
		}
		TelephonyManager telefono = (TelephonyManager) contexto.getSystemService(Context.TELEPHONY_SERVICE);
		// Even with the permission granted, getLine1Number can return null or an empty value when
		// the SIM does not store the number.
		return telefono == null ? null : telefono.getLine1Number();
	}

	/** The e-mail of the device's first Google account, or null. */
	public static String getEmail(Context contexto){
		if (!checkPermission(Manifest.permission.GET_ACCOUNTS, contexto)) {
			return null;
		}
		// Only "com.google" accounts count, and "first" follows AccountManager's order.
		Account[] cuentas = AccountManager.get(contexto).getAccountsByType("com.google");
		return cuentas.length > 0 ? cuentas[0].name : null;
	}

	/** The first name of the device owner's profile, or null. */
	public static String getNombre(Context contexto){
		String nombre = nombrePerfil(contexto);
		// Splitting with limit 2 keeps everything after the first space together. For "Ana María
		// López", the first name is "Ana".
		return nombre == null ? null : nombre.split(" ", 2)[0];
	}

	/** The surnames of the device owner's profile, or null. */
	public static String getApellidos(Context contexto){
		String nombre = nombrePerfil(contexto);
		// A name with no space has no surname, and index 1 would not exist, so such a name gives
		// null. For "Ana María López" the result is "María López".
		return nombre == null || !nombre.contains(" ") ? null : nombre.split(" ", 2)[1];
	}

	private static String nombrePerfil(Context contexto){
		if (!checkPermission(Manifest.permission.READ_CONTACTS, contexto)) {
			return null;
		}
		// Asks only for the display name of the device owner's profile row.
		Cursor cursor = contexto.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
				new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			// Runs in finally so the cursor is closed even if reading the row throws.
			cursor.close();
		}
	}

	/** Asks the launcher for a home-screen icon that opens the URL. */
	public static void createShortcut(Context contexto, String url, String titulo, Bitmap icono){
		Intent abrir = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The URL doubles as the shortcut id, so two requests for the same URL refer to the same
		// shortcut.
		ShortcutInfoCompat acceso = new ShortcutInfoCompat.Builder(contexto, url)
				.setShortLabel(titulo)
				.setIcon(IconCompat.createWithBitmap(icono))
				.setIntent(abrir)
				.build();
		ShortcutManagerCompat.requestPinShortcut(contexto, acceso, null);
	}
}
