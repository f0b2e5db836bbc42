package elletra.taxidriver.main;

import android.os.Process;

/**
 * Ends the app's process, the way the system does when it kills it.
 */
public class Exit {

	/**
	 * With killSafely, pending finalizers run before the process is killed.
	 */
	public static void killApp(boolean killSafely) {
		VarApplication.log("Exit :: killApp");
		if (killSafely) {
			System.runFinalization();
		}
		Process.killProcess(Process.myPid());
	}
}
