package net.norderio.androidapps.ui.activities;

import java.security.Permission;

/**
 * Lets a test run the app's own restart and exit (AppApplication.restartApp, exitApp) up to their
 * System.exit, which then throws instead of ending the test JVM. Needs
 * -Djava.security.manager=allow (surefire's argLine).
 */
public final class ExitGuard extends SecurityManager {

    private static final class Exit extends SecurityException {
        private static final long serialVersionUID = 1L;
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
        throw new Exit();
    }

    /** Runs the action; true when it reached System.exit. */
    public static boolean exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new ExitGuard());
        try {
            action.run();
            return false;
        } catch (Exit e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
