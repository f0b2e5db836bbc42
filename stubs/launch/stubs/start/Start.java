/*
 * The host's part of the start command (README): Robolectric stands in for the device. It brings up the dispatch
 * stand-in, launches ActivityMain as a fresh install and lets the app run its own timers and service for a while
 * (as the device would, it names its networks and creates the services that the app starts), then writes a picture of the screen to target/screen.png and prints the texts of the visible views.
 * Not a test: surefire runs it only when asked for by name (-Dtest=Start).
 */
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.viewer.ActivityMain;
import stubs.dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        DispatchServer.start();
        Application device = RuntimeEnvironment.getApplication();
        for (NetworkInfo network : ((ConnectivityManager) device.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        for (int second = 0; second < Integer.getInteger("seconds", 10); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent started = shadowOf(device).getNextStartedService();
            if (started != null) {
                Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
            }
            Thread.sleep(200);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png; visible texts:");
        print(root);
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
