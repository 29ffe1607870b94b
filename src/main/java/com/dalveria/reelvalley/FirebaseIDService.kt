/*
 * Receives each refreshed push token from Firebase Messaging, passes it to the app's server
 * registration and to AppsFlyer for uninstall tracking.
 */
package com.dalveria.reelvalley

import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService

class FirebaseIDService : FirebaseMessagingService() {



    override fun onNewToken(refreshedToken: String) {

        Log.i(TAG, "Refreshed token: " + refreshedToken)

        Utils.sendRegistrationToServer(refreshedToken, this)
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, refreshedToken)
    }

    companion object {
        const val TAG = "FirebaseIIDService"

        const val prodUrl = "https://game-api.example/updatePushTok"
        const val stageUrl = "https://stage-api.example/stage-master/updatePushTok"
        /**
         * Resolves to prodUrl, not stageUrl.
         */
        const val updateTokenUrl = prodUrl
    }
}
