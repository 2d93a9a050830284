package net.norderio.androidapps.util;

import android.content.pm.PackageManager;

import net.norderio.androidapps.AppApplication;

/**
 * Tells whether another app is installed on the device, so share and invite targets can be
 * offered only when their app is there.
 */
public class AppInstallChecker {

    public static boolean isAppInstalled(String packageName) {
        try {
            AppApplication.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
