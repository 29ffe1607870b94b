// Stand-in for the Smartlook session recording SDK; there is no recorder or dashboard here. Once
// recording, it hands the integration listener session and visitor URLs made from ids it generates.
package com.smartlook.sdk.smartlook;

import android.util.Log;

import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingMode;

import java.util.UUID;

public class Smartlook {
    private static final String TAG = "Smartlook";
    private static final String DASHBOARD = "https://dashboard.example/";
    private static String sVisitorId;
    private static String sSessionId;

    public static void unregisterBlacklistedClass(Class<?> blacklistedClass) {
        // Only logs; Smartlook removes the class from its blacklist.
        Log.i(TAG, "unregisterBlacklistedClass(" + blacklistedClass.getName() + ")");
    }

    public static void setupAndStartRecording(SetupOptions options) {
        Log.i(TAG, "setupAndStartRecording(" + options.apiKey + ", " + options.renderingMode + ")");
        if (sVisitorId == null) sVisitorId = UUID.randomUUID().toString();
        if (options.startNewSession || sSessionId == null) sSessionId = UUID.randomUUID().toString();
    }

    public static void registerIntegrationListener(IntegrationListener listener) {
        // Only listeners registered after setupAndStartRecording get the URLs, called once and
        // then dropped, unlike Smartlook, which keeps the listener for later sessions.
        if (sSessionId == null) return;
        listener.onSessionReady(DASHBOARD + "session/" + sSessionId);
        listener.onVisitorReady(DASHBOARD + "visitor/" + sVisitorId);
    }

    public static class SetupOptions {
        final String apiKey;
        final RenderingMode renderingMode;
        final boolean startNewSession;

        SetupOptions(String apiKey, RenderingMode renderingMode, boolean startNewSession) {
            this.apiKey = apiKey;
            this.renderingMode = renderingMode;
            this.startNewSession = startNewSession;
        }
    }

    public static class SetupOptionsBuilder {
        private final String mApiKey;
        private RenderingMode mRenderingMode;
        private boolean mStartNewSession;

        public SetupOptionsBuilder(String apiKey) {
            mApiKey = apiKey;
        }

        public SetupOptionsBuilder setExperimental(boolean experimental) {
            return this;
        }

        public SetupOptionsBuilder setRenderingMode(RenderingMode renderingMode) {
            mRenderingMode = renderingMode;
            return this;
        }

        public SetupOptionsBuilder startNewSession() {
            mStartNewSession = true;
            return this;
        }

        public SetupOptions build() {
            return new SetupOptions(mApiKey, mRenderingMode, mStartNewSession);
        }
    }
}
