package net.norderio.androidapps.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

import net.norderio.androidapps.AppApplication;

public class DeviceUtils {

    public static String getCountryCode() {
        TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = telephonyManager.getSimCountryIso();

        if (simCountry == null || simCountry.isEmpty())
            simCountry = Locale.getDefault().getCountry();

        return simCountry.toUpperCase();
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        return Settings.Secure.getString(AppApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
