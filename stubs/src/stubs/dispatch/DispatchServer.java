/*
 * Stand-in for the taxi dispatch server, which can't be had here (it commands the drivers' devices):
 * the directory API, the city API, chat REST and files, on loopback, with its starting data from
 * stubs/data/dispatch.json. Written from the app's own calls.
 */
package stubs.dispatch;

import org.json.JSONObject;

public class DispatchServer {
    private static DispatchServer instance;

    /** The stand-in's state: the data file as loaded, changed by the calls. Lock on it to change it. */
    public final JSONObject state = new JSONObject();

    /** Starts the stand-in once per JVM and answers the running one. */
    public static synchronized DispatchServer start() {
        if (instance == null) {
            instance = new DispatchServer();
        }
        return instance;
    }
}
