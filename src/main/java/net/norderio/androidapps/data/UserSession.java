/*
 * Reads and writes the logged-in user in the private "user" shared preferences: nick, token, id
 * and image url. A non-empty token is what counts as logged in, so each getter checks it first and
 * otherwise returns -1, null or "". saveUser writes the fields together, while setAvatarUrl and
 * setNick change one field each. Writes use apply, so later reads in the process see them at once
 * while the disk write happens in the background.
 */
package net.norderio.androidapps.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.util.CrashLogger;

public class UserSession {

    public static boolean isLoggedIn() {
        // A missing token reads as "", so a user who never logged in counts as logged out.
        final String token = AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", "");
        return !token.isEmpty();
    }

    public static int getUserId() {
        if (!isLoggedIn()) {
            return -1;
        }

        // Also -1 when logged in but no id was saved.
        return AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getInt("id", -1);
    }

    @Nullable
    public static String getAvatarUrl() {
        if (!isLoggedIn()) {
            return null;
        }

        // null when no image was ever saved, because saveUser skips the key for users without an
        // image.
        return AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("img", null);
    }

    @Nullable
    public static String getNickname() {
        if (!isLoggedIn()) {
            return null;
        }

        // Logged in with no stored nick gives "", not null.
        return AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("nick", "");
    }

    /**
     * The value the invite link (share_link) carries: the user's nickname, which the link's
     * /referrer/ path stores on the invited device. "" when logged out.
     */
    @NonNull
    public static String getShareLinkParam() {
        if (!isLoggedIn()) {
            return "";
        }

        // Login was checked just above, so getNickname gives the stored nick or "" here.
        return getNickname();
    }

    @NonNull
    public static String getToken() {
        if (!isLoggedIn()) {
            return "";
        }

        return AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", "");
    }

    public static boolean isCurrentUser(@Nullable String nickname) {
        // A null name or a logged-out state never matches.
        return nickname != null && isLoggedIn() && nickname.equals(UserSession.getNickname());
    }

    public static boolean isCurrentUser(int userId) {
        // Logged out, this is false even for -1.
        return isLoggedIn() && userId == getUserId();
    }

    public static void saveUser(@NonNull UserProfile user) {
        CrashLogger.logMessage(Log.DEBUG, "UserDataSource: user saved.");

        // Opened with the same name and mode as the readers, so they see what is written here.
        final SharedPreferences preferences = AppApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor
                .putString("nick", user.getNick())
                .putString("token", user.getToken())
                .putInt("id", user.getId());
        // When the profile has no image, any earlier "img" value stays in place and is not
        // cleared.
        if (user.getImage() != null) {
            editor.putString("img", user.getImage().getFullUrl());
        }
        editor.apply();
    }

    public static void setAvatarUrl(String avatarUrl) {
        AppApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit()
                .putString("img", avatarUrl)
                .apply();
    }

    public static void setNick(String nickname) {
        CrashLogger.logMessage(Log.DEBUG, "UserDataSource: nick saved.");

        AppApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit()
                .putString("nick", nickname)
                .apply();
    }
}
