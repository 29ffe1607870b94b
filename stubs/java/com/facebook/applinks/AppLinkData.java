// Stand-in for the Facebook SDK's deferred app link; there is no Facebook server here: the handler
// gets the link a test's own call set, else null.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    private static Uri sDeferredLink;
    private final Uri mTargetUri;

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData(Uri targetUri) {
        mTargetUri = targetUri;
    }

    /** Test hook: the deferred link that the next fetches find. */
    public static void setDeferredAppLink(Uri targetUri) {
        sDeferredLink = targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        // Calls the handler at once on the calling thread; the real fetch runs in the background.
        handler.onDeferredAppLinkDataFetched(sDeferredLink == null ? null : new AppLinkData(sDeferredLink));
    }

    public Uri getTargetUri() {
        return mTargetUri;
    }
}
