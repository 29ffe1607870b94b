/*
 * Bridges a native game engine running inside an SDL/nimx activity to Android services. Native
 * code calls the public methods here to load and show rewarded ads, run Google Play billing, log
 * in to Facebook, open links, mail and store pages, and read device data; results come back
 * through the external functions. Most entry points post their work to the UI thread with
 * runOnUiThread, and runOnUiThreadSync blocks the caller when a value must be returned. onCreate
 * sets up analytics, push, attribution, ads and session recording. The billing helper sits in a
 * companion field shared by all instances, gets activity results first in onActivityResult, and is
 * disposed by onDestroy, which then ends the whole process.
 */
package com.dalveria.reelvalley

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.android.vending.billing.util.IabHelper
import com.android.vending.billing.util.IabResult
import com.android.vending.billing.util.Inventory
import com.android.vending.billing.util.Purchase
import com.android.vending.billing.util.SkuDetails
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener
import com.appsflyer.AppsFlyerLib
import com.devtodev.core.DevToDev
import com.devtodev.push.DevToDevPushManager
import com.devtodev.push.PushListener
import com.devtodev.push.data.PushMessage
import com.devtodev.push.logic.notification.ActionButton
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.applinks.AppLinkData
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.model.GameRequestContent
import com.facebook.share.widget.GameRequestDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.smartlook.sdk.smartlook.IntegrationListener
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingMode
import io.github.yglukhov.nimx.NimxActivity
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.libsdl.app.SDLActivity

/**
 * Acts as its own rewarded-ad listener and DevToDev push listener, so the SDKs call the overrides
 * below on this activity.
 */
class MainActivity : NimxActivity(), RewardedVideoAdListener, PushListener {

    private lateinit var mRewardedVideoAd: RewardedVideoAd
    /**
     * Set true only by onRewarded and reported to native code when the ad closes; it is cleared
     * when a video starts and after each close, so a reward never carries over into the next ad.
     */
    var videoWatched = false

    /**
     * Only the most recently created web view is tracked here; onWindowFocusChanged toggles its
     * visibility and removeWebview clears it.
     */
    private var mWebView: RTTWebView? = null

    /**
     * Implemented in native code. The purchase and product callbacks receive an empty string on
     * failure and a JSON object otherwise; onIapInitialized gets 0 for success and 1 for a setup
     * failure.
     */
    external fun onPurchaseFinished(jsonString: String)
    external fun onProductInfoAvailable(jsonString: String)
    external fun onLoadAddMob(successeful: Boolean)
    external fun onShowAddMob(successeful: Boolean)
    external fun onIapInitialized(code: Int)

    /**
     * Prefers the external cache dir, which is null when external storage is unavailable, and
     * falls back to the internal cache; the http subfolder is handed to WebCaching. Any exception
     * is only logged, so startup continues without a cache.
     */
    private fun initWebCache() {
        try {
            var httpCacheDir = this.externalCacheDir
            if (httpCacheDir == null) httpCacheDir = this.cacheDir
            val folder = File(httpCacheDir, "http")
            WebCaching.instance.init(folder)
        } catch (e: Exception) {
            Log.i("ReelValleyMainActivity", "HTTP response cache installation failed:$e")
        }
    }

    // Runs the block on the UI thread and blocks the caller until it has finished
    fun runOnUiThreadSync(p: () -> Unit) {
        // The runnable itself is the monitor. The caller holds its lock while posting, and wait
        // releases that lock, so the UI thread can only enter synchronized(this) and notify after
        // the caller is waiting, and the wake-up cannot be lost.
        val r = object: Runnable {
            override fun run() {
                p()
                synchronized(this) {
                    (this as Object).notify()
                }
            }
        }
        // Must be called off the UI thread: on the UI thread runOnUiThread runs the block at once,
        // the notify comes before the wait, and the caller would wait forever.
        synchronized(r) {
            runOnUiThread(r)
            try {
                (r as Object).wait()
            } catch (e: InterruptedException) {
                Log.e("NIM_APP", "runOnUiThreadSync interrupted: " + e.message);
                Log.d("NIM_APP", Log.getStackTraceString(e));
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Blocks until the view exists so the native caller gets it back directly. The view is added
     * at its full width and height, then placed through margins; for example x=40 and y=100 put
     * its top-left corner 40 px right of and 100 px below the content origin.
     */
    fun createWebview(data: String?, baseURL: String?, replacementMap: List<String>, x: Int, y: Int, width: Int, height: Int, tex: Int): RTTWebView? {
        var result: RTTWebView? = null
        runOnUiThreadSync {
            val webView = SlotWebView(this, data, baseURL, replacementMap, width, height, tex)
            addContentView(webView, ViewGroup.MarginLayoutParams(width, height))
            val lp = webView.layoutParams as ViewGroup.MarginLayoutParams
            lp.leftMargin = x
            lp.topMargin = y
            webView.layoutParams = lp;
            result = webView
            mWebView = webView
        }
        return result
    }

    /**
     * A null webview is ignored. Loading about:blank before detaching stops the current page,
     * free() runs after removal, and mWebView is cleared whichever view was removed.
     */
    fun removeWebview(webview: RTTWebView?) {
        webview?.let {
            runOnUiThreadSync {
                it.load("about:blank")
                val parent = it.parent as ViewGroup
                parent.removeView(it)
                it.free()
                mWebView = null
            }
        }
    }

    /**
     * SDL loads the native libraries named here, so the external functions of this class must be
     * implemented in the main library.
     */
    override fun getLibraries(): Array<String> {
        return arrayOf("main")
    }

    /**
     * Advertising ID filled in by determineAdvertisingInfo; it stays empty until that background
     * lookup succeeds.
     */
    private var mAdID: String = ""

    /**
     * getAdvertisingIdInfo blocks, so it runs on a new thread. A failure is only recorded to
     * Crashlytics and leaves mAdID unchanged.
     */
    private fun determineAdvertisingInfo() {
        val activity = this
        thread() {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity)
                mAdID = adInfo.id
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate()")
        super.onCreate(savedInstanceState)

        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(object: OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        // A failed token fetch is only logged and no registration is sent.
                        if (!task.isSuccessful) {
                            Log.w(TAG, "getInstanceId failed", task.getException())

                            return
                        }

                        // Get new Instance ID token
                        val token = task.result!!.token

                        // Hands the push token to Utils together with this activity.
                        Utils.sendRegistrationToServer(token, this@MainActivity)

                    }
                    })

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // DevToDev is initialised before its push manager, which receives the launch intent.
        DevToDev.init(this, DEVTODEV_APP_ID, DEVTODEV_SECRET_KEY)
        DevToDevPushManager.setPushListener(this)
        DevToDevPushManager.init(this.intent)

        mCallbackManager = CallbackManager.Factory.create()

        initAppsFlyer()

        // Dynamic links are only read and logged here; nothing from them is passed to native code.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this, object: OnSuccessListener<PendingDynamicLinkData?> {
                    override fun onSuccess(pendingDynamicLinkData: PendingDynamicLinkData?) {
                        Log.i(TAG, "getDynamicLink:onSuccess")
                        // Get deep link from result (may be null if no link is found)
                        var deepLink: Uri? = null
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.link;
                        }

                        if (deepLink != null) {
                            Log.i(TAG, "getDynamicLink:onSuccess:" + deepLink);
                        } else {
                            Log.e(TAG, "getDynamicLink:onSuccess:null")
                        }
                    }
                    })
                .addOnFailureListener(this, object: OnFailureListener {
                    override fun onFailure(e: Exception) {
                        Log.e(TAG, "getDynamicLink:onFailure", e)
                    }
                    })

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears all of this app's notifications when the activity starts; onNewIntent does the
        // same.
        notificationManager.cancelAll()

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID")
        // Single rewarded-ad instance used by loadAdMob, showAdMob and isAdMobLoaded; its
        // callbacks arrive on this activity.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        val options = Smartlook.SetupOptionsBuilder("YOUR_SMARTLOOK_API_KEY")
            .setExperimental(true)
            .setRenderingMode(RenderingMode.NATIVE)
            .startNewSession()
            .build()
        // WebView is removed from Smartlook's blacklisted classes before recording starts.
        Smartlook.unregisterBlacklistedClass(WebView::class.java)
        Smartlook.setupAndStartRecording(options)
        // Smartlook's session and visitor dashboard links are stored as Crashlytics custom keys,
        // so a crash report carries the matching recording.
        Smartlook.registerIntegrationListener(object: IntegrationListener {
            override fun onSessionReady(dashboardSessionUrl: String) {
                FirebaseCrashlytics.getInstance().setCustomKey("Session Recording URL", dashboardSessionUrl)
            }
            override fun onVisitorReady(dashboardVisitorUrl: String) {
                FirebaseCrashlytics.getInstance().setCustomKey("Visitor URL", dashboardVisitorUrl)
            }
        });

        initWebCache();
        determineAdvertisingInfo()
    }

    /**
     * Looks up a deferred Facebook app link and passes its target URI to native code as a string,
     * or null when there is no link data or no target.
     */
    fun fetchAppLinkData() {
        runOnUiThread(
                {
                    AppLinkData.fetchDeferredAppLinkData(this,
                            AppLinkData.CompletionHandler {
                                val url = it?.targetUri?.let { it.toString() }
                                onAppLinkDataFetched(url)
                            })
                }
        )
    }

    external fun onAppLinkDataFetched(targetUri: String?)

    override fun onRewardedVideoAdLeftApplication() {
        Log.d(TAG, "onRewardedVideoAdLeftApplication")
    }

    /**
     * Reports to native code whether the reward was earned during this showing, then resets the
     * flag for the next ad.
     */
    override fun onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed")
        onShowAddMob(videoWatched)
        videoWatched = false
    }

    /**
     * Load results go to native code as false here and as true in onRewardedVideoAdLoaded; the
     * error code is only logged.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        Log.d(TAG, "onRewardedVideoAdFailedToLoad = $errorCode")
        onLoadAddMob(false)
    }

    override fun onRewardedVideoAdLoaded() {
        Log.d(TAG, "onRewardedVideoAdLoaded")
        onLoadAddMob(true)
    }

    override fun onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened")
    }

    /**
     * Clears any earlier reward, so a video closed before onRewarded reports false.
     */
    override fun onRewardedVideoStarted() {
        videoWatched = false
        Log.d(TAG, "onRewardedVideoStarted")
    }

    override fun onRewardedVideoCompleted() {
        Log.d(TAG, "onRewardedVideoCompleted")
    }

    /**
     * Reward type and amount are only logged; native code learns only that a reward happened,
     * through onRewardedVideoAdClosed.
     */
    override fun onRewarded(rewardItem: RewardItem) {
        Log.d(TAG, "rewardItem.getType() ${rewardItem.getType()}")
        Log.d(TAG, "rewardItem.getAmount() ${rewardItem.getAmount()}")
        videoWatched = true
    }

    /**
     * Creates a new billing helper and starts its setup. mIabHelper is replaced only when setup
     * succeeds, so after a failure any earlier helper remains and native code gets 1.
     */
    fun iapInit() {
        val activity = this
        runOnUiThread(
                java.lang.Runnable {
                    val iabHelper = IabHelper(activity, IAB_PUBLIC_KEY)

                    iabHelper.enableDebugLogging(true)
                    Log.i(TAG, "Starting refresh of iabHelper.")
                    iabHelper.startSetup(IabHelper.OnIabSetupFinishedListener {result ->
                        if (!result.isSuccess()) {
                            reportError("Problem setting up in-app billing: $result")
                            activity.onIapInitialized(1)
                            return@OnIabSetupFinishedListener
                        }
                        mIabHelper = iabHelper
                        activity.onIapInitialized(0)
                    })
                }
        )
    }

    /**
     * Requires iapInit to have reported success, because mIabHelper is dereferenced with !!. On
     * success native code gets the JSON from inventoryToJson and on a query failure an empty
     * string; if another async billing call is running it gets no callback at all.
     */
    fun iapGetProducts(skus: List<String>) {
        val activity = this;
        runOnUiThread(
            java.lang.Runnable {
                try {
                    mIabHelper!!.queryInventoryAsync(true, skus, null, IabHelper.QueryInventoryFinishedListener() { result: IabResult, inv: Inventory ->
                        if (result.isFailure()) {
                            reportError("Failed to query inventory: $result")
                            activity.onProductInfoAvailable("")
                            return@QueryInventoryFinishedListener
                        }
                        val resultObj = inventoryToJson(inv, skus)
                        activity.onProductInfoAvailable(resultObj.toString())
                    })
                } catch (e: IabHelper.IabAsyncInProgressException) {
                    reportError("Error trying to query inventory. Another async operation in progress.")
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        )
    }

    /**
     * Returns seven strings in fixed order: manufacturer, model, network country, OS release,
     * locale country, screen size and advertising ID. Screen size is width x height in pixels, so
     * 1080 and 2340 give 1080x2340; the ad ID is empty until determineAdvertisingInfo has
     * finished.
     */
    fun getDeviceInfo() : List<String> {
        var manufacturer = Build.MANUFACTURER
        var model = Build.MODEL
        var os = Build.VERSION.RELEASE;

        val tm = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Country of the current mobile network, which can differ from the locale country read
        // below.
        val countrycode = tm.networkCountryIso
        val localeCountry = Locale.getDefault().country
        val dm: DisplayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(dm)

        val screenSize = dm.widthPixels.toString() + "x" + dm.heightPixels.toString()

        return listOf(manufacturer, model, countrycode, os.toString(), localeCountry, screenSize, mAdID)
    }

    /**
     * Reads the load state on the UI thread and waits for it, so the answer can be returned to a
     * caller on another thread.
     */
    fun isAdMobLoaded(): Boolean {
        var rewarded = false
        runOnUiThreadSync {
            rewarded = mRewardedVideoAd.isLoaded()
        }
        return rewarded
    }

    /**
     * The outcome comes back through onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
     */
    fun loadAdMob(id: String?) {
        runOnUiThread(
                java.lang.Runnable {
                    mRewardedVideoAd.loadAd(id,
                            AdRequest.Builder().build())
                }
        )
    }

    /**
     * When no ad is loaded nothing is shown and native code gets no callback; otherwise the
     * outcome arrives through onRewardedVideoAdClosed.
     */
    fun showAdMob() {
        runOnUiThread(
                java.lang.Runnable {
                    if (mRewardedVideoAd.isLoaded()) {
                        mRewardedVideoAd.show()
                    } else {
                        Log.d(TAG,"adMob: loading canceled")
                    }

                }
        )
    }
    /**
     * Starts a Play purchase for sku with an optional developer payload. The result comes back
     * through onActivityResult, which hands it to mIabHelper, and from there to the listener
     * below.
     */
    fun iapPurchaseProduct(sku: String, payload: String?) {
        val activity = this
        runOnUiThread(
            java.lang.Runnable {
                // On success native code first receives the purchase JSON from getInfo, and only
                // then is the purchase consumed; consume is given no listener, so its result is
                // not observed here.
                val purchaseFinishedListener = IabHelper.OnIabPurchaseFinishedListener() {
                    result: IabResult, purchase: Purchase? ->
                    Log.i(TAG, "Purchase finished: $result, purchase: $purchase")
                    if (result.isFailure()) {
                        reportError("Error purchasing: $result")
                        activity.onPurchaseFinished("")
                        return@OnIabPurchaseFinishedListener
                    }
                    Log.i(TAG, "Purchase successful.")
                    val purchaseInfo = getInfo(purchase!!).toString()
                    Log.i(TAG, "Purchase info - $purchaseInfo");
                    activity.onPurchaseFinished(purchaseInfo)
                    try {
                        mIabHelper!!.consumeAsync(purchase, null)
                    } catch (e: IabHelper.IabAsyncInProgressException) {
                        reportError("Error trying to consume purchase ${purchase.getSku()}. Another async operation in progress.");
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }

                }
                // If another billing call is already running, the purchase flow is not started and
                // native code gets no onPurchaseFinished.
                try {
                    // 10001 is the request code of the purchase flow
                    mIabHelper!!.launchPurchaseFlow(activity, sku, 10001, purchaseFinishedListener, payload)
                } catch (e: IabHelper.IabAsyncInProgressException) {
                    reportError("Error while trying to consume product with SKU ${sku}. Another async operation in progress.")
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        )
    }

    /**
     * Starts AppsFlyer tracking and registers a listener for in-app purchase validation, whose
     * results are only logged.
     */
    private fun initAppsFlyer() {
        // Init tracking
        AppsFlyerLib.getInstance().startTracking(application, APPSFLYER_DEV_KEY)
        AppsFlyerLib.getInstance().registerValidatorListener(this, object: AppsFlyerInAppPurchaseValidatorListener {
            override fun onValidateInApp() {
                Log.d(TAG, "Purchase validated successfully")
            }
            override fun onValidateInAppFailure(error: String) {
                Log.d(TAG, "onValidateInAppFailure called: $error")
            }
        })
    }

    /**
     * httpMethod must name an HttpMethod constant such as GET or POST; null fails at !! and an
     * unknown name makes valueOf throw. Native code receives a two-element array holding the hash
     * codes of params and of the response, together with the response itself.
     */
    fun performGraphRequest(token: AccessToken?, graphPath: String?, params: Bundle, httpMethod: String?) {
        runOnUiThread(
            java.lang.Runnable {
                val method = HttpMethod.valueOf(httpMethod!!)
                GraphRequest(token, graphPath, params, method, { response ->
                    var result = JSONArray()
                    result.put(params.hashCode())
                    result.put(response.hashCode())
                    onPerformGraphRequestComplete(result, response)
                }).executeAsync()
            }
        )
    }


    /**
     * Each callback unregisters itself before reporting, so one registration serves one login.
     * Success passes the LoginResult, cancel passes two nulls and an error passes only the
     * exception.
     */
    fun setupLoginCallback() {
        LoginManager.getInstance().registerCallback(mCallbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult?) {
                    LoginManager.getInstance().unregisterCallback(mCallbackManager)
                    onPerformLoginCallback(null, loginResult)
                }

                override fun onCancel() {
                    var thread = Thread.currentThread()
                    Log.e("ReelValleyMainActivity", thread.getName())
                    LoginManager.getInstance().unregisterCallback(mCallbackManager)
                    onPerformLoginCallback(null, null)
                }

                override fun onError(error: FacebookException) {
                    LoginManager.getInstance().unregisterCallback(mCallbackManager)
                    onPerformLoginCallback(error, null)
                }
            })
    }

    /**
     * Starts the login directly on the calling thread and registers no callback of its own.
     */
    fun performLoginWithReadPermissionsSelf(permissions : Collection<String>?) {
        LoginManager.getInstance().logInWithReadPermissions(this, permissions)
    }

    /**
     * Registers the login callback before starting the login so the result is not missed; both
     * steps run on the UI thread.
     */
    fun performLoginWithReadPermissions(permissions : Collection<String>?) {
        runOnUiThread(
                java.lang.Runnable {
                    setupLoginCallback()
                    performLoginWithReadPermissionsSelf(permissions)
                }
        )
    }

    fun performLoginWithPublishPermissionsSelf(permissions : Collection<String>?) {
        LoginManager.getInstance().logInWithPublishPermissions(this, permissions)
    }

    /**
     * Same sequence as the read variant, but asks for publish permissions.
     */
    fun performLoginWithPublishPermissions(permissions : Collection<String>?) {
        runOnUiThread(
                java.lang.Runnable {
                    setupLoginCallback()
                    performLoginWithPublishPermissionsSelf(permissions)
                }
        )
    }

    /**
     * Opens WebViewActivity with url as the url extra; the flags start it as a separate document
     * task each time.
     */
    fun openWebViewActivity(url: String?)
    {
        val ctx = SDLActivity.getContext()

        runOnUiThread(
                java.lang.Runnable {
                    val intent = Intent(ctx, WebViewActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
                    intent.putExtra("url", url)
                    startActivity(intent)
                }
        )
    }

    /**
     * Subject and body are URI-encoded into the mailto link and also set as extras. A failure to
     * start, such as no app handling mailto, is only recorded.
     */
    fun openSendEmail(to: String, subj: String, msg: String)
    {
        runOnUiThread(java.lang.Runnable {
            val emailIntent = Intent()
            emailIntent.setAction(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + to + "?subject=" + Uri.encode(subj) + "&body=" + Uri.encode(msg)))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
            emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, Array<String>(1){ to })
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(emailIntent)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        })
    }

    /**
     * Uses the Facebook app through its fb link when the app is installed and enabled; a missing
     * or disabled app falls through to opening url in WebViewActivity.
     */
    fun openFacebookPage(url: String) {
        val context = this.applicationContext

        runOnUiThread(
            java.lang.Runnable {
                try {
                    val applicationInfo = context.packageManager.getApplicationInfo("com.facebook.katana", 0)
                    if (applicationInfo.enabled) {
                        val uri = Uri.parse("fb://facewebmodal/f?href=$url")
                        val intent = Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
                        startActivity(intent);
                        return@Runnable
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                openWebViewActivity(url)
            }
        )
    }

    /**
     * Registers the result callback before the dialog is shown. Every outcome reaches native code
     * with a two-element array of the dialog's hash and the result's or error's hash; a cancel is
     * turned into a FacebookException, so native code sees it as an error.
     */
    fun performShowGameDialog(dialog: GameRequestDialog, content : GameRequestContent) {
        runOnUiThread(
            java.lang.Runnable {
                dialog.registerCallback(mCallbackManager, object : FacebookCallback<GameRequestDialog.Result> {
                    override fun onSuccess(result: GameRequestDialog.Result) {
                        var resultArr = JSONArray()
                        resultArr.put(dialog.hashCode())
                        resultArr.put(result.hashCode())
                        performShowGameDialogCallback(resultArr, null, result)
                    }
                    override fun onCancel() {
                        var error = FacebookException("Request has been cancelled")
                        var resultArr = JSONArray()
                        resultArr.put(dialog.hashCode())
                        resultArr.put(error.hashCode())
                        performShowGameDialogCallback(resultArr, error, null)
                    }
                    override fun onError(error: FacebookException) {
                        var resultArr = JSONArray()
                        resultArr.put(dialog.hashCode())
                        resultArr.put(error.hashCode())
                        performShowGameDialogCallback(resultArr, error, null)
                    }
                })
                dialog.show(content);
            }
        )
    }

    /**
     * setIntent keeps getIntent pointing at the newest launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    /**
     * Disposes the billing helper and clears the shared field, then ends the whole process, so
     * nothing outlives this activity.
     */
    override fun onDestroy() {
        Log.i(TAG,"onDestroy()");
        super.onDestroy()
        mIabHelper?.let {
            try {
                it.dispose()
            } catch (e: IabHelper.IabAsyncInProgressException) {
                reportError("Error onDestroy.");
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            mIabHelper = null;
        }
        // Terminate the whole app process if main activity destroyed
        Log.v(TAG,"Exiting app globally...");
        moveTaskToBack(true);
        Process.killProcess(Process.myPid());
        exitProcess(1)
    }

    /**
     * The billing helper gets the result first, for purchases started by launchPurchaseFlow. Only
     * when it declines or does not exist do the Facebook callback manager and the superclass
     * receive it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "onActivityResult($requestCode,$resultCode,$data");
        // Pass on the activity result to the helper for handling
        if (mIabHelper == null || !mIabHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            if (mCallbackManager != null && mCallbackManager!!.onActivityResult(requestCode, resultCode, data)) {
                Log.i(TAG, "onActivityResult handled by FacebookCallbackManager.");
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.i(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Hides the tracked web view while the window has no focus. On regaining focus from KitKat on,
     * the system bars are hidden in sticky immersive mode, so a swipe shows them only briefly.
     */
    override fun onWindowFocusChanged(hasFocus : Boolean) {
        Log.i(TAG,"onWindowFocusChanged($hasFocus)")
        mWebView?.isVisible = hasFocus
        super.onWindowFocusChanged(hasFocus)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            val decorView = window.decorView
            val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            decorView.systemUiVisibility = uiOptions
        }
    }

    /**
     * Created in onCreate and shared by the Facebook login and game request callbacks;
     * onActivityResult forwards results to it.
     */
    var mCallbackManager: CallbackManager? = null

    /**
     * Builds the JSON passed to onPurchaseFinished. If a put fails, the object is returned with
     * only the fields set before the failure.
     */
    fun getInfo(purchase: Purchase) : JSONObject {
        val sku = purchase.sku

        var purchaseInfo = JSONObject();

        try {

            purchaseInfo.put("sku", sku)

            purchaseInfo.put("token", purchase.getToken())
            purchaseInfo.put("orderId", purchase.getOrderId())
            purchaseInfo.put("signature", purchase.getSignature())
            purchaseInfo.put("originalJson", purchase.getOriginalJson())
        } catch (e: JSONException) {
            Log.i(TAG, "Failed to get purchase info for $sku")
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        return purchaseInfo;
    }

    /**
     * Push events from DevToDev are accepted and ignored.
     */
    override fun onPushNotificationsReceived(pushMessage: Map<String, String>) {}
    override fun onPushNotificationOpened(pushMessage: PushMessage, actionButton: ActionButton) {}
    override fun onRegisteredForPushNotifications(deviceToken: String) {}
    override fun onFailedToRegisteredForPushNotifications(errorDesc: String) {}

    /**
     * Only a response code of OK leads to a callback, which passes the referrer details, or null
     * if reading them threw. Other codes and disconnects produce no callback.
     */
    fun retrieveInstallReferrer() {
        runOnUiThread(
                java.lang.Runnable{
                    val referrerClient = InstallReferrerClient.newBuilder(this@MainActivity).build()
                    referrerClient.startConnection(object : InstallReferrerStateListener {
                        override fun onInstallReferrerSetupFinished(responseCode: Int) {
                            when (responseCode) {
                                InstallReferrerClient.InstallReferrerResponse.OK -> {
                                    var response: ReferrerDetails? = null
                                    try {
                                        response = referrerClient.installReferrer
                                    } catch (e: Exception) {
                                        FirebaseCrashlytics.getInstance().recordException(e)
                                    }
                                    retrieveInstallReferrerCallback(response)
                                    referrerClient.endConnection()
                                }
                            }
                        }

                        override fun onInstallReferrerServiceDisconnected() {
                        }
                    })
                }
        )
    }

    /**
     * A null url is logged and dropped. The browser opens in its own document task and leaves no
     * history entry.
     */
    fun openBrowserUrl(url: String?)
    {
        if (url == null) {
            Log.e(TAG, "Url shouldn't be null")
            return
        }

        val uri = Uri.parse(url)
        val openBrowser = Intent(Intent.ACTION_VIEW, uri)
        openBrowser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(openBrowser)
    }

    /**
     * Opens this app's store page through the market scheme, and falls back to the web store URL
     * when no app can handle it.
     */
    fun goForRatingApp() {
        val ctx = SDLActivity.getContext()
        val appId = ctx.packageName
        val uri = Uri.parse("market://details?id=$appId")
        val goMarket = Intent(Intent.ACTION_VIEW, uri)
        goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goMarket)
        } catch (e: ActivityNotFoundException) {
            openBrowserUrl("http://play.google.com/store/apps/details?id=".plus(appId))
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun verifyDeveloperPayload(p: Purchase) : Boolean {
        p.developerPayload

        return true
    }

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    companion object {
        const val TAG = "ReelValleyMainActivity";

        const val IAB_PUBLIC_KEY = "YOUR_IAB_PUBLIC_KEY"

        const val APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"
        const val DEVTODEV_APP_ID = "YOUR_DEVTODEV_APP_ID"
        const val DEVTODEV_SECRET_KEY = "YOUR_DEVTODEV_SECRET_KEY"

        var mIabHelper: IabHelper? = null; // Does not exists = not initialized or unavailable

        @JvmStatic
        external fun onActivityDestroy()

        @JvmStatic
        external fun onFacebookLoginSuccess(jFBUserData :String?)

        @JvmStatic
        external fun onPerformGraphRequestComplete(remap : JSONArray?, response : GraphResponse?)

        @JvmStatic
        external fun onPerformLoginCallback(error: FacebookException?, response: LoginResult?)

        @JvmStatic
        external fun performShowGameDialogCallback(remap : JSONArray?, error : FacebookException?, response : GameRequestDialog.Result?)

        @JvmStatic
        external fun retrieveInstallReferrerCallback(details: ReferrerDetails?)

        /**
         * Builds an object keyed by SKU for each requested SKU the inventory has details for; the
         * others are left out. price is the amount in micros, so 1.99 becomes 1990000. A SKU whose
         * JSON puts fail is skipped entirely.
         */
        fun inventoryToJson(inventory: Inventory, skus : List<String>): JSONObject {

            var result = JSONObject()

            var skuDetails: SkuDetails
            var jsonProductDetails: JSONObject

            for (sku in skus) {
                if (inventory.hasDetails(sku)) {
                    skuDetails = inventory.getSkuDetails(sku)

                    jsonProductDetails = JSONObject()
                    try {
                        jsonProductDetails.put("localizedPrice", skuDetails.price)
                        jsonProductDetails.put("price", skuDetails.priceAmountMicros)
                        jsonProductDetails.put("currency", skuDetails.priceCurrencyCode)
                        jsonProductDetails.put("description", skuDetails.description)
                        var title = skuDetails.title
                        // Cut the title off at the first '(' and trim it
                        val i = title.indexOf('(')
                        // For example, a title of Gold Pack (Reel Valley) becomes Gold Pack; a
                        // title with no '(' is kept unchanged.
                        if (i != -1) title = title.substring(0, i).trim { it <= ' ' }
                        jsonProductDetails.put("title", title)
                        result.put(sku, jsonProductDetails)

                    } catch (e: JSONException) {
                        Log.i(TAG, "Failed to get product details for $sku")
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            }
            return result;
        }
    }

    /**
     * Only logs; nothing is shown to the user.
     */
    fun reportError(message : String) {
        Log.e(TAG, "**** MainActivity Error: $message")
    }

    /**
     * Builds and shows a dialog, so it must run on the UI thread; showSystemAlert posts it there.
     */
    fun alert(message: String) {
        var bld : AlertDialog.Builder = AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.i(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    fun showSystemAlert(message: String) {

        val activity = this

        runOnUiThread (
            java.lang.Runnable {
                Log.i(TAG, "Show system alert with msg$message")
                activity.alert(message)
            }
        )

    }

    /**
     * Logs a screen-view event using the name as both screen name and screen class; it needs
     * onCreate to have set mFirebaseAnalytics.
     */
    fun performanceScreen(screenName: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }
}
