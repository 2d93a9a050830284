package net.norderio.androidapps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.norderio.androidapps.ui.activities.AppStarter;
import net.norderio.androidapps.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the API stand-in, launches SplashActivity as the
 * launcher does, lets the app reach its main screen, prints the texts that screen shows and writes
 * a screenshot of it to start-screen.png in the build directory. The user is the seed's "ana";
 * -Dstart.nick= (empty) starts without a session, having skipped the create-profile screen.
 * Not named *Test, so the normal test run leaves it out:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w360dp-h640dp-xhdpi")
public class StartApp extends AppStarter {

    @Test
    public void start() throws Exception {
        String nick = System.getProperty("start.nick", "ana");
        if (nick.isEmpty()) {
            app.getSharedPreferences("install", 0).edit().putBoolean("omitCreateProfile", true).apply();
        } else {
            logIn(nick);
        }
        MainActivity main = startMain().get();
        // Let the lists and their images load.
        long until = System.currentTimeMillis() + 3000;
        waitUntil(() -> System.currentTimeMillis() > until);

        View screen = main.getWindow().getDecorView();
        System.out.println("Main screen texts:");
        printTexts(screen);

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The build directory is where the stand-in's keystore lies.
        File png = new File(new File(System.getProperty("stub.keystore", "target/stub-keystore.p12")).getParentFile(), "start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
