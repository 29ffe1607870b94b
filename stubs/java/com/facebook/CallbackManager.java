// Stand-in for the Facebook SDK's CallbackManager; the Facebook screens are not rebuilt. It keeps a
// callback for each request code and hands it the screen's activity result: an "error" extra ->
// onError, RESULT_OK -> onSuccess, anything else -> onCancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class CallbackManager {
    public static final String ERROR_EXTRA = "error";

    private final Map<Integer, BiConsumer<Integer, Intent>> mCallbacks = new HashMap<>();

    public interface ResultParser<RESULT> {
        RESULT parse(Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback, ResultParser<RESULT> parser) {
        mCallbacks.put(requestCode, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra(ERROR_EXTRA);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(parser.parse(data));
            } else {
                callback.onCancel();
            }
        });
    }

    public void unregisterCallback(int requestCode) {
        mCallbacks.remove(requestCode);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> callback = mCallbacks.get(requestCode);
        if (callback == null) return false;
        callback.accept(resultCode, data);
        return true;
    }
}
