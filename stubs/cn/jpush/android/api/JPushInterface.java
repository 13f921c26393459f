/*
 * Stand-in for cn.jpush:jpush (JPush SDK), which no registry serves. The push service is not
 * part of this build: init only records the application context and the debug flag, so no
 * registration happens and no push broadcasts are sent.
 */
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {

    private static boolean debugMode;
    private static Context appContext;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
