package elletra.taxidriver.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import elletra.taxidriver.network.NetworkDCU;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The core: settings store, request signature and the broadcast dispatch of BaseActivity. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	@Before
	public void freshProcess() {
		// Statics outlive a test; a new process starts with no stored context.
		VarApplication.context = null;
	}

	@Test
	public void settingSurvivesReopenedStores() {
		VarApplication.ds_main_settings.saveStr("account_title", "Такси 7");
		VarApplication.ds_main_settings.close();
		VarApplication.conf.clear();

		// What a new process does: the Application opens the stores and loads the settings.
		((VarApplication) RuntimeEnvironment.getApplication()).onCreate();

		assertEquals("Такси 7", VarApplication.ds_main_settings.getConf("account_title", ""));
	}

	@Test
	public void dcuRequestIsSignedWithMd5OfDocumentedString() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		NetworkDCU.api("ping", null);

		String url = null;
		for (String line : VarApplication.array_logs) {
			if (line.contains("DCU API: ")) url = line.substring(line.indexOf("https://"));
		}
		assertNotNull(url);
		Matcher m = Pattern.compile("/api/method/ping/api_id/([^/]+)/random/(\\d+)/sig/([0-9a-f]{32})$").matcher(url);
		assertEquals(true, m.find());
		assertEquals(c.getString(R.string.api_id), m.group(1));
		// "api_id=7method=pingrandom=42" followed by the key, as NetworkDCU documents it.
		String signed = "api_id=" + m.group(1) + "method=pingrandom=" + m.group(2) + c.getString(R.string.api_key);
		byte[] digest = MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"));
		assertEquals(String.format("%032x", new BigInteger(1, digest)), m.group(3));
	}

	@Test
	public void sendReachesHandlerOfStartedMain() {
		Robolectric.buildActivity(ActivityMain.class).setup();
		VarApplication.ds_main_settings.saveStr("manual_connect", "1");

		// The sender's spelling differs from the handler's: it must still reach ABR_Authorized.
		BaseActivity.sendAutorizedAction(VarApplication.context, "{\"error\":0}");
		BaseActivity.sendConnectionErrorAction(VarApplication.context, "Нет соединения!");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("0", VarApplication.ds_main_settings.getConf("manual_connect", ""));
		assertEquals("Нет соединения!", ShadowToast.getTextOfLatestToast());
	}
}
