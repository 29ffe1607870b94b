// Stand-in for the Facebook SDK's Graph request; there is no Graph server here: the response's JSON
// echoes the request's path, method and params.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    public void executeAsync() {
        Map<String, Object> params = new HashMap<>();
        for (String key : mParameters.keySet()) {
            params.put(key, String.valueOf(mParameters.get(key)));
        }
        Map<String, Object> json = new HashMap<>();
        json.put("path", mGraphPath);
        json.put("method", mHttpMethod.name());
        json.put("params", params);
        GraphResponse response = new GraphResponse(new JSONObject(json));
        // Never fails or reaches a network: it always completes on the main thread with the echoed
        // JSON.
        new Handler(Looper.getMainLooper()).post(() -> mCallback.onCompleted(response));
    }
}
