// Stand-in for DevToDev's push manager; there is no push server here: it logs its calls.
package com.devtodev.push;

import android.content.Intent;
import android.util.Log;

public class DevToDevPushManager {
    private static PushListener sListener;

    public static void setPushListener(PushListener listener) {
        sListener = listener;
    }

    /**
     * Only logs, so the listener is never called.
     */
    public static void init(Intent intent) {
        Log.i("DevToDevPushManager", "init(" + intent + ") listener " + sListener);
    }
}
