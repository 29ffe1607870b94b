// Stand-in for the SDL engine's activity: it loads the game's native libraries; there is no engine here.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static SDLActivity mSingleton;

    public static Context getContext() {
        return mSingleton;
    }

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        for (String lib : getLibraries()) {
            // A missing library throws out of onCreate here, unlike SDL, which catches the link
            // error and shows an error dialog.
            System.loadLibrary(lib);
            Log.i("SDL", "loaded lib" + lib + ".so");
        }
    }
}
