// Stand-in for the Play Store's install-referrer service, the device side of the install referrer:
// it installs the Play Store package on the Robolectric device with a service that answers the
// referrer and timestamps it is given.
package com.android.vending

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object PlayStore {
    private const val ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
    private val SERVICE = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")

    fun install(referrer: String, clickSeconds: Long = 0, installBeginSeconds: Long = 0) {
        val app = RuntimeEnvironment.getApplication()
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = SERVICE.packageName
            longVersionCode = 80837300
        })
        packageManager.addServiceIfNotPresent(SERVICE)
        packageManager.addIntentFilterForService(SERVICE, IntentFilter(ACTION))
        val service = object : IGetInstallReferrerService.Stub() {
            // Ignores the request bundle and gives every caller the same referrer and timestamps,
            // unlike the Play Store, which answers for the requesting package.
            override fun a(request: Bundle): Bundle = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", clickSeconds)
                putLong("install_begin_timestamp_seconds", installBeginSeconds)
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(ACTION).setComponent(SERVICE), SERVICE, service)
    }
}
