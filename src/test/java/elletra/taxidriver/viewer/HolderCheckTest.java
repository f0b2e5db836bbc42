/*
 * Logs in and runs one meter ride by tapping start and then stop. It waits for the receipt panel,
 * then decodes the QR image in R.id.check_qr with ZXing. The decoded text must equal the qr_text
 * field of the config object in the DispatchServer's state, which is read under that state's
 * monitor.
 */
package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import elletra.taxidriver.AppSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The receipt (job 24): after a meter ride the receipt's QR code reads back as the qr_text of the
 * driver's config (qr_check 1 there).
 */
@RunWith(RobolectricTestRunner.class)
public class HolderCheckTest {

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    @Test
    public void receiptQrCodeDecodesToTheConfigsText() throws Exception {
        ActivityMain main = AppSession.login();
        main.findViewById(R.id.btn_taxo_start).performClick();
        main.findViewById(R.id.btn_taxo_stop).performClick();
        // The receipt appears after stop, not at once, so holderCheck is polled until it reports
        // shown before its views are read.
        AppSession.waitFor(() -> ActivityMain.holderCheck.isShow());

        ImageView qr = main.findViewById(R.id.check_qr);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // The cast needs the QR to be set as a BitmapDrawable; any other drawable throws
        // ClassCastException here.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The code is black on transparent; read it as it shows on a white receipt.
        for (int i = 0; i < pixels.length; i++) {
            // The top byte is alpha, so 0 marks a fully transparent pixel. RGBLuminanceSource
            // ignores alpha and would judge such a pixel by its colour bits alone. Turning it into
            // opaque white 0xFFFFFFFF gives the light background the reader needs.
            if ((pixels[i] >>> 24) == 0) pixels[i] = 0xFFFFFFFF;
        }
        // HybridBinarizer turns the luminance into black and white. QRCodeReader throws
        // NotFoundException when it finds no code, which fails the test.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
        synchronized (AppSession.server.state) {
            assertEquals(AppSession.server.state.getJSONObject("config").getString("qr_text"), read);
        }
    }
}
