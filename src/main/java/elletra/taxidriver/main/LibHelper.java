/*
 * Small helpers for dp-to-pixel conversion and for reading the app's label and version name. Each
 * falls back to a fixed value instead of throwing.
 */
package elletra.taxidriver.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

public class LibHelper {	
	public static int dpToPx(Context context, int dp){
		float scale = 0;
		try {
			scale = context.getResources().getDisplayMetrics().density;
		}catch (Throwable e) {
			e.printStackTrace();
			return dp;
		}
		
		// Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5 px. If density cannot be read, dp is returned unscaled.
		return (int) (dp * scale + 0.5f);	
	}
	
	public static String getAppName(Context context){	
		String appName = "AppName";	
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			CharSequence applicationLabel = context.getPackageManager().getApplicationLabel(info);
			// A label that is not a String fails the cast and is caught, leaving the default name.
			if(applicationLabel!=null)
				appName = (String) applicationLabel;
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return appName;
	}

	public static String getAppVersion(Context context){	
		String appVersion = "X.X";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String applicationLable = pinfo.versionName;
			if(applicationLable!=null)
				appVersion = applicationLable;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appVersion;
	}
}
