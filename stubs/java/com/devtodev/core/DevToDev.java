// Stand-in for the DevToDev analytics SDK; there is no analytics server here: it logs its calls.
package com.devtodev.core;

import android.content.Context;
import android.util.Log;

public class DevToDev {
    public static void init(Context context, String appId, String secret) {
        Log.i("DevToDev", "init(" + appId + ")");
    }
}
