/*
 * Adds a launcher shortcut at most once while the app's preferences are kept. A boolean in the
 * SharedPreferences file named after TAG records that the request was sent. putIfNead checks this
 * flag, sets it, and then broadcasts the launcher install intent.
 */
package elletra.taxidriver.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;

public class ShortCut {
    private static String TAG = "ShortCut";
    
    private static void setShortCut(Context context, boolean value){
        final SharedPreferences prefs = context.getSharedPreferences(TAG, 0);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("ShortCut", value);       
        // commit writes synchronously, so the flag is stored before the broadcast goes out.
        edit.commit();
    }
 
    private static boolean getShortCut(Context context){
        final SharedPreferences prefs = context.getSharedPreferences(TAG, 0);
        return prefs.getBoolean("ShortCut", false);
    }
   
    private static void createShortCut(Context context, int name, int icon, Intent shortcutIntent){
		Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");      
		// Asks the launcher not to add a second shortcut with the same name.
		addIntent.putExtra("duplicate", false);      
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(name));            
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(context, icon);      
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource); 
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);          
		context.sendBroadcast(addIntent);      
    }
   
    public static void putIfNead(Context context, int name, int icon, Intent intent){
        if(!getShortCut(context)){
            // The flag is set whether or not any launcher handles the broadcast, so a failed
            // install is never retried.
            setShortCut(context, true);
            createShortCut(context, name, icon, intent);
        }
    }   
}
