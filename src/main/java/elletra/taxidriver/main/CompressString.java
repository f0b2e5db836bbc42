/*
 * Round-trips strings through GZIP. compress turns a string into gzip bytes and decompress
 * reverses it, while the Base64 variants wrap both for text transport. NO_WRAP keeps line breaks
 * out of the encoded output. Both directions use the platform default charset, so both ends must
 * agree on it.
 */
package elletra.taxidriver.main;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressString {
    public static byte[] compress(String string){
        try {
            // The output buffer's initial size is the string length, and it grows if the data
            // needs more.
            ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(string.getBytes());
            // Closing the gzip stream writes the trailer; bytes taken before close would be
            // incomplete.
            gos.close();
            byte[] compressed = os.toByteArray();
            os.close();
            return compressed;		
        } catch (IOException e) {
        	return null;
		}
    }

    public static String decompress(byte[] compressed){
        try{
            final int BUFFER_SIZE = 32;
            ByteArrayInputStream is = new ByteArrayInputStream(compressed);
            GZIPInputStream gis = new GZIPInputStream(is, BUFFER_SIZE);
            // collect all bytes first so multi-byte characters are not split between reads
            ByteArrayOutputStream string = new ByteArrayOutputStream();
            byte[] data = new byte[BUFFER_SIZE];
            int bytesRead;
            // read returns -1 at end of stream; until then, each chunk of up to 32 bytes is
            // appended.
            while ((bytesRead = gis.read(data)) != -1) {
                string.write(data, 0, bytesRead);
            }
            gis.close();
            is.close();
            return string.toString();
        }catch (IOException e) {
        	return null;
        }           
    }
	
	public static String compressBase64(String strToCompress){		
		byte[] compress = compress(strToCompress);
		return Base64.encodeToString(compress, Base64.NO_WRAP);	
	}
	
	public static String decompressBase64(String strEncoded){
		byte[] decodeBase64 = Base64.decode(strEncoded, Base64.NO_WRAP);
		return decompress(decodeBase64);
	}
	
    public static boolean testCompression(String stringToTest) {
        final byte[] compressed = compress(stringToTest);
        Log.d("compress-test", "Compressed to " + compressed.length + " bytes");
        String decompressed = decompress(compressed);
        Log.d("compress-test", "Decompressed to " + decompressed);
        // True only if the round trip reproduces the input exactly.
        return stringToTest.equals(decompressed);
    }   
}
