package elletra.taxidriver.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectCar;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.dispatch.DispatchServer;

/** Issue 13: the onboarding steps 1-3 (job 3) and the registration screen ActivityProfile (jobs 57, 59, 60). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityCameraTest.JpegCamera.class)
public class OnboardingProfileTest {

    private DispatchServer server;
    private ActivityMain main;

    @Before
    public void freshInstall() {
        // Statics outlive a test; a new process has no context and no main timer yet.
        VarApplication.context = null;
        if (VarApplication.main_timer != null) VarApplication.main_timer.cancel();
        VarApplication.main_timer = null;
        server = DispatchServer.start();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeLink() {
        Robolectric.buildService(NotificationService.class).destroy();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void newUserAcceptsTermsGrantsEachStepAndReachesCodeEntry() {
        // An unregistered device's service start opens the terms (step 0).
        main.startService();
        ((CheckBox) main.findViewById(R.id.agree)).setChecked(true);
        main.findViewById(R.id.btn_begin).performClick();

        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.CALL_PHONE};
        for (int step = 1; step <= 3; step++) {
            assertEquals(step, VarApplication.ds_main_settings.getConf("login_step", 0));
            assertEquals(View.VISIBLE, main.findViewById(R.id.btn_next).getVisibility());
            main.findViewById(R.id.btn_next).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertEquals(Arrays.asList(asked[step - 1]), Arrays.asList(request.requestedPermissions));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] grants = new int[request.requestedPermissions.length];
            Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
            // The answer comes back as the platform sends it: the permission screen's result, which
            // also ends the pending request (a second request before that is cancelled).
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        }

        assertEquals(4, VarApplication.ds_main_settings.getConf("login_step", 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.editElletraCode).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
    }

    @Test
    public void profileShowsCarsPicksOneCreatesCarAndUploadsDocumentPhoto() throws Exception {
        ((EditText) main.findViewById(R.id.editElletraCode)).setText("123456789");
        main.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray cars;
        String driverId;
        synchronized (server.state) {
            cars = new JSONArray(server.state.getJSONObject("driver").getJSONArray("cars").toString());
            driverId = server.state.getJSONObject("driver").getString("driverID");
        }

        ActivityController<ActivityProfile> controller =
                Robolectric.buildActivity(ActivityProfile.class, new Intent(main, ActivityProfile.class)).setup();
        ActivityProfile profile = controller.get();
        ListView list = profile.findViewById(R.id.list_cars);
        // The timer's driver_get (scheduled on resume) answers; the list shows the driver's cars.
        waitFor(() -> list.getAdapter().getCount() == cars.length());
        assertEquals(cars.getJSONObject(1).getString("carnr"), ((ObjectCar) list.getAdapter().getItem(1)).getCarnr());

        // A tap on the second car stores it.
        list.performItemClick(null, 1, 1);
        assertEquals(cars.getJSONObject(1).getString("id"), VarApplication.ds_main_settings.getConf("car_id", ""));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_connect).getVisibility());

        // Create car: the stand-in adds a car, its answer closes the progress dialog.
        profile.findViewById(R.id.btn_create_car).performClick();
        assertTrue(profile.progressDialog.isShowing());
        waitFor(() -> !profile.progressDialog.isShowing());
        synchronized (server.state) {
            assertEquals(cars.length() + 1, server.state.getJSONObject("driver").getJSONArray("cars").length());
        }

        // A passport photo: ActivityCamera takes it, the result comes back and is uploaded.
        profile.findViewById(R.id.photo_p1).performClick();
        ShadowActivity shadowProfile = shadowOf(profile);
        ShadowActivity.IntentForResult started = shadowProfile.getNextStartedActivityForResult();
        assertEquals(ActivityCamera.class.getName(), started.intent.getComponent().getClassName());
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, started.intent).setup().get();
        camera.findViewById(R.id.btn_camera_shot).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        byte[] jpeg = result.getByteArrayExtra("camera_data");
        shadowProfile.receiveResult(started.intent, Activity.RESULT_OK, result);

        try (InputStream in = new URL("http://127.0.0.1/images/drivers/" + driverId + "/pasp1.jpg").openStream()) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
        // Leaving the screen stops its driver_get timer.
        controller.pause().stop().destroy();
    }
}
