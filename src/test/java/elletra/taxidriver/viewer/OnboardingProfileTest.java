/*
 * Drives the first-run flow and the ActivityProfile registration screen against the DispatchServer
 * that AppSession holds. Each test begins with a fresh launch that yields main and server. Tests
 * that open the profile through profile() keep its controller in screen, so the teardown can
 * pause, stop and destroy it before AppSession.close. The server's JSON state is read only under
 * its monitor, directly or through uploads() and carStatus(). Photos come from ActivityCamera,
 * whose capture the JpegCamera shadow supplies, and reach the profile through
 * ShadowActivity.receiveResult.
 */
package elletra.taxidriver.viewer;

import static elletra.taxidriver.AppSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectCar;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.dispatch.DispatchServer;

/** Issue 13: the onboarding steps 1-3 (job 3) and the registration screen ActivityProfile (jobs 57, 59, 60). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityCameraTest.JpegCamera.class)
public class OnboardingProfileTest {

    /**
     * The DispatchServer taken after the launch in freshInstall; the tests read and lock its state
     * JSON.
     */
    private DispatchServer server;
    private ActivityMain main;
    /**
     * Set only by profile(). It stays null in tests that build ActivityProfile themselves, and the
     * teardown then skips it.
     */
    private ActivityController<ActivityProfile> screen;

    @Before
    public void freshInstall() throws Exception {
        // Every test starts from this launch, and tests that need a driver call login on top of
        // it.
        main = AppSession.launch();
        server = AppSession.server;
    }

    @After
    public void closeLink() throws Exception {
        // Leaving the registration screen stops its driver_get timer.
        if (screen != null) screen.pause().stop().destroy();
        AppSession.close();
    }

    @Test
    public void newUserMeetsTermsThenStepsThenCodeEntryAndGetsFixes() throws Exception {
        // A fresh install opens at the terms (step 0): the box only there, begin enabled by it.
        waitFor(() -> main.findViewById(R.id.btn_begin).isShown());
        assertTrue(main.findViewById(R.id.agree).isShown());
        assertFalse(main.findViewById(R.id.btn_begin).isEnabled());
        ((CheckBox) main.findViewById(R.id.agree)).setChecked(true);
        main.findViewById(R.id.btn_begin).performClick();
        assertFalse(main.findViewById(R.id.agree).isShown());

        // Each step asks for its permission; a denial (location, call) shows the step again, a grant leads on.
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.CALL_PHONE};
        for (int step = 1; step <= 3; step++) {
            main.findViewById(R.id.btn_next).performClick();
            // For steps 1 and 3 a denial comes first. login_step must still equal the step and
            // btn_next must show again, so a second click asks once more.
            if (step != 2) {
                // The permissions that answer returns must be exactly the one this step is meant
                // to ask for.
                assertArrayEquals(new String[]{asked[step - 1]}, AppSession.answer(false));
                assertEquals(step, VarApplication.ds_main_settings.getConf("login_step", 0));
                assertTrue(main.findViewById(R.id.btn_next).isShown());
                main.findViewById(R.id.btn_next).performClick();
            }
            // After the grant the loop moves on to the next step; after step 3 the code entry must
            // show.
            assertArrayEquals(new String[]{asked[step - 1]}, AppSession.answer(true));
            // Fine location, asked alone and granted, starts GPS at once.
            if (step == 1) assertFalse(shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                    .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        }
        assertTrue(main.findViewById(R.id.editElletraCode).isShown());
        assertFalse(main.findViewById(R.id.agree).isShown());

        // The code logs in; the service, started by the app, starts GPS itself.
        AppSession.enterCode(AppSession.CODE);
        // MENU must reach 1, the same value that the disconnect test later sees drop to 0 and
        // return with connect.
        waitFor(() -> VarApplication.MENU == 1);
        waitFor(() -> main.findViewById(R.id.textNoGPS).isShown());
        // The fix must be recorded as NotificationService.gpsLastLocation, which the next line
        // checks to 1e-6.
        AppSession.fix(55.7512, 37.6184, 0);
        assertEquals(55.7512, NotificationService.gpsLastLocation.getLatitude(), 1e-6);
        // The first fix ends "no fix": the warning line hides.
        waitFor(() -> !main.findViewById(R.id.textNoGPS).isShown());
    }

    @Test
    public void profileShowsCarsPicksOneCreatesCarAndUploadsDocumentPhoto() throws Exception {
        // main is replaced by the screen that login returns.
        main = AppSession.login();
        JSONArray cars;
        String driverId;
        synchronized (server.state) {
            // The cars are copied through toString, so later server changes such as the created
            // car do not alter the expected list.
            cars = new JSONArray(server.state.getJSONObject("driver").getJSONArray("cars").toString());
            driverId = server.state.getJSONObject("driver").getString("driverID");
        }

        ActivityController<ActivityProfile> controller =
                Robolectric.buildActivity(ActivityProfile.class, new Intent(main, ActivityProfile.class)).setup();
        ActivityProfile profile = controller.get();
        ListView list = profile.findViewById(R.id.list_cars);
        // The timer's driver_get (scheduled on resume) answers; the list shows the driver's cars.
        waitFor(() -> list.getAdapter().getCount() == cars.length());
        // Index 1 is the second car both in the server's array and in the adapter, so the two
        // orders must match.
        assertEquals(cars.getJSONObject(1).getString("carnr"), ((ObjectCar) list.getAdapter().getItem(1)).getCarnr());

        // A tap on the second car stores it.
        list.performItemClick(null, 1, 1);
        assertEquals(cars.getJSONObject(1).getString("id"), VarApplication.ds_main_settings.getConf("car_id", ""));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_connect).getVisibility());

        // Create car: the stand-in adds a car, its answer closes the progress dialog.
        profile.findViewById(R.id.btn_create_car).performClick();
        // The dialog shows at once on the click and hides only when the server's answer comes.
        assertTrue(profile.progressDialog.isShowing());
        waitFor(() -> !profile.progressDialog.isShowing());
        synchronized (server.state) {
            // The server's list must grow by exactly one car.
            assertEquals(cars.length() + 1, server.state.getJSONObject("driver").getJSONArray("cars").length());
        }

        // A passport photo: ActivityCamera takes it, the result comes back and is uploaded.
        profile.findViewById(R.id.photo_p1).performClick();
        ShadowActivity shadowProfile = shadowOf(profile);
        ShadowActivity.IntentForResult started = shadowProfile.getNextStartedActivityForResult();
        // The photo tap must start ActivityCamera for a result. Its intent is reused to build the
        // camera activity.
        assertEquals(ActivityCamera.class.getName(), started.intent.getComponent().getClassName());
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, started.intent).setup().get();
        camera.findViewById(R.id.btn_camera_shot).performClick();
        // The shot must finish the camera with RESULT_OK and put the JPEG bytes under camera_data.
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        byte[] jpeg = result.getByteArrayExtra("camera_data");
        // The server is busy for 3 s; the screen takes the result without waiting for it.
        int uploads = uploads();
        // The latch lets the test thread go on only once the other thread holds server.state's
        // monitor, so the server is surely busy when the result arrives.
        CountDownLatch busy = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (server.state) {
                busy.countDown();
                try {
                    // Holds the monitor for 3000 ms, and anything that locks the state blocks for
                    // that long.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        busy.await();
        long taken = System.currentTimeMillis();
        shadowProfile.receiveResult(started.intent, Activity.RESULT_OK, result);
        // Handing over the result must take under 3000 ms. It would not if that call waited on the
        // locked state.
        assertTrue(System.currentTimeMillis() - taken < 3000);
        // uploads() locks the state itself, so this wait can pass only after the busy thread lets
        // go.
        waitFor(() -> uploads() > uploads);
        // The file the server gives at the driver's images path must match the taken JPEG byte for
        // byte. pasp1.jpg is the name expected for the photo_p1 shot.
        try (InputStream in = new URL("https://127.0.0.1/images/drivers/" + driverId + "/pasp1.jpg").openStream()) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
        // Leaving the screen stops its driver_get timer.
        controller.pause().stop().destroy();
    }

    private int uploads() {
        synchronized (server.state) {
            // Gives 0 while the uploads key is absent, before any upload.
            return server.state.has("uploads") ? server.state.optJSONArray("uploads").length() : 0;
        }
    }

    private ActivityProfile profile() {
        // Keeps the controller in screen so closeLink destroys it even if the test fails.
        screen = Robolectric.buildActivity(ActivityProfile.class, new Intent(main, ActivityProfile.class)).setup();
        return screen.get();
    }

    /** The stand-in's status of a car: 0 off line. */
    private int carStatus(int car) throws Exception {
        synchronized (server.state) {
            // car_state maps car ids, as strings, to objects. A car with no entry gives 0, off
            // line, and so does an entry with no status, through optInt.
            JSONObject state = server.state.getJSONObject("car_state").optJSONObject(String.valueOf(car));
            return state == null ? 0 : state.optInt("status");
        }
    }

    @Test
    public void disconnectTakesTheCarOffLineAndConnectBringsThePickedCarOn() throws Exception {
        main = AppSession.login();
        // car_id is the car that login connected. The wait below checks that the server shows it
        // on line and that the list has at least two cars.
        int car = VarApplication.ds_main_settings.getConf("car_id", 0);
        ActivityProfile profile = profile();
        ListView list = profile.findViewById(R.id.list_cars);
        waitFor(() -> carStatus(car) != 0 && list.getAdapter().getCount() > 1);

        profile.findViewById(R.id.btn_disconnect).performClick();
        // Disconnect must set that car to 0 on the server and also bring MENU to 0.
        waitFor(() -> carStatus(car) == 0 && VarApplication.MENU == 0);

        // Takes whichever of the first two entries is not the current car. If item 0 is the
        // current car the index is 1, otherwise 0.
        int other = ((ObjectCar) list.getAdapter().getItem(0)).getId().equals(String.valueOf(car)) ? 1 : 0;
        list.performItemClick(null, other, other);
        // Read after the tap, so picked is the id that the click stored.
        int picked = VarApplication.ds_main_settings.getConf("car_id", 0);
        profile.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> carStatus(picked) != 0 && VarApplication.MENU == 1);
        // The old car must stay off line after the other one connects.
        assertEquals(0, carStatus(car));
    }

    @Test
    public void profileStaysUpThroughItsTimersDriverGet() throws Exception {
        main = AppSession.login();
        ActivityProfile profile = profile();
        ListView list = profile.findViewById(R.id.list_cars);
        waitFor(() -> list.getAdapter().getCount() > 1);
        // The ListView's count before the new car is made.
        int cars = list.getCount();
        // A car created here joins the server's list; back on the screen, the timer fetches the driver at once.
        profile.findViewById(R.id.btn_create_car).performClick();
        waitFor(() -> !profile.progressDialog.isShowing());
        screen.pause().resume();
        // Nothing here runs the main looper during the sleep. The check below therefore sees the
        // state after the driver_get answer can have come in but before the main thread has taken
        // it.
        Thread.sleep(2000);
        // Until the main thread's turn the list and its adapter agree, or the next layout throws.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // In the end the list shows exactly one car more than before.
        waitFor(() -> list.getCount() == cars + 1);
    }

    @Test
    public void carPhotoShowsAfterItIsTaken() throws Exception {
        main = AppSession.login();
        ActivityProfile profile = profile();
        ImageView photo = profile.findViewById(R.id.photo_car);
        // Keeps the drawable shown before the shot. Afterwards the test needs a different object
        // there, not merely different content.
        Object before = photo.getDrawable();
        photo.performClick();
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, started.intent).setup().get();
        camera.findViewById(R.id.btn_camera_shot).performClick();
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        assertNotSame(before, photo.getDrawable());
    }

    @Test
    public void photoThatCannotBeStoredIsReported() throws Exception {
        main = AppSession.login();
        ActivityProfile profile = profile();
        // A file stands where the driver's photo folder goes, so the photo can't be written.
        File folder = new File(Environment.getExternalStorageDirectory(), "TaxiDriver/d" + VarApplication.ds_main_settings.getConf("driver_id", "0"));
        // Any old folder is emptied and then removed, because delete fails on a directory that is
        // not empty. listFiles returns null when the path is missing or is a file.
        File[] old = folder.listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        folder.delete();
        folder.getParentFile().mkdirs();
        // createNewFile returns false if anything already exists there, so this confirms a plain
        // file now holds the folder's name.
        assertTrue(folder.createNewFile());
        profile.findViewById(R.id.photo_p2).performClick();
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, started.intent).setup().get();
        camera.findViewById(R.id.btn_camera_shot).performClick();
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        // Idling the main looper lets the toast be posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest toast text is also the assertion message, so a failure shows what was shown
        // instead.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Фото не сохранено"));
    }
}
