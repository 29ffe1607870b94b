// Stand-in for Firebase Dynamic Links; there is no link server here: the link is the intent's data URI.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks sInstance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return sInstance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        // Any data URI counts as a link, with no server lookup.
        if (intent == null || intent.getData() == null) return new Task<>(null, null);
        return new Task<>(new PendingDynamicLinkData(intent.getData()), null);
    }
}
