package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import elletra.taxidriver.main.VarApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.DispatchServer;

/**
 * The receipt (job 24): after a meter ride the receipt's QR code reads back as the qr_text setting.
 */
@RunWith(RobolectricTestRunner.class)
public class HolderCheckTest {

    @Test
    public void receiptQrCodeDecodesToItsText() throws Exception {
        // Statics outlive a test; a new process starts with no stored context.
        VarApplication.context = null;
        DispatchServer.start();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        String text = "Спасибо за поездку! Такси 123";
        VarApplication.ds_main_settings.saveStr("qr_check", 1);
        VarApplication.ds_main_settings.saveStr("qr_text", text);

        ActivityMain.holderTaxometer.btn_taxo_start.performClick();
        ActivityMain.holderTaxometer.btn_taxo_stop.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ImageView qr = activity.findViewById(R.id.check_qr);
        assertEquals(View.VISIBLE, qr.getVisibility());
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The code is black on transparent; read it as it shows on a white receipt.
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) == 0) pixels[i] = 0xFFFFFFFF;
        }
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
        assertEquals(text, read);
    }
}
