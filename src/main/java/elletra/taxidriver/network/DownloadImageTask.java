/*
 * Fetches an image off the UI thread and shows it in the given view. doInBackground opens the URL
 * and decodes a bitmap, and when save is set it also writes the bitmap as JPEG to filepath.
 * onPostExecute then sets the result on the view. Only the first URL argument is used.
 */
package elletra.taxidriver.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    ImageView bmImage;
    boolean save;
    String filepath;

    public DownloadImageTask(ImageView bmImage, boolean save, String filepath) {
        this.bmImage = bmImage;
        this.save = save;
        this.filepath = filepath;
    }

    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap mIcon11 = null;
        try {
            SSLContext sslContext = null;
            sslContext = SSLContext.getInstance("TLSv1");
            sslContext.init(null, null, null);
            // This replaces the process-wide default socket factory, so it affects every later
            // HttpsURLConnection, not just this download.
            HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));

            InputStream in = new URL(urldisplay).openStream();
            mIcon11 = BitmapFactory.decodeStream(in);
            in.close();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            mIcon11.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] imageInByte = stream.toByteArray();
            if(save) {
                FileOutputStream fileOutputStream = new FileOutputStream(filepath);
                fileOutputStream.write(imageInByte);
                fileOutputStream.close();
            }
        } catch (Exception e) {
            // On any failure the returned bitmap may be null, and onPostExecute passes that null
            // straight to the view.
            e.printStackTrace();
        }
        return mIcon11;
    }

    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);
    }
}
