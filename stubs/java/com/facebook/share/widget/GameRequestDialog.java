// Stand-in for the Facebook SDK's game request dialog; the Facebook screen is not rebuilt. show()
// starts it for a result, and the CallbackManager hands that result to the callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    public static final int REQUEST_CODE = 64213;
    public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";
    private final Activity mActivity;

    public GameRequestDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback,
                data -> new Result(data.getStringExtra("request"), data.getStringArrayListExtra("to")));
    }

    public void show(GameRequestContent content) {
        // The content is ignored and the intent carries none of it, unlike the real dialog, which
        // sends the request's message and recipients.
        mActivity.startActivityForResult(new Intent(ACTION_GAME_REQUEST), REQUEST_CODE);
    }

    public static final class Result {
        private final String mRequestId;
        private final List<String> mRecipients;

        Result(String requestId, List<String> recipients) {
            mRequestId = requestId;
            mRecipients = recipients;
        }

        @Override
        public String toString() {
            return "{GameRequest " + mRequestId + " to:" + mRecipients + "}";
        }
    }
}
