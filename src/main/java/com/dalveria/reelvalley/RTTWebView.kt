/*
 * Renders a WebView's page into an OpenGL texture instead of the screen. updateTexImage creates a
 * SurfaceTexture and Surface for the texture id on first use while the view is visible, and
 * latches new frames into that texture. onDraw diverts each WebView draw into drawToSurface, which
 * paints onto the Surface's hardware canvas. Touches are ignored, and the latest one is kept,
 * until startHandleTouch or makeFakeTouch turns handling on; the next single-finger release turns
 * it off again. free, createSurface and drawToSurface all share the instance lock.
 */
package com.dalveria.reelvalley

import android.app.Activity
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.firebase.crashlytics.FirebaseCrashlytics

open class RTTWebView(
    val activity: Activity,
    private val mWidth: Int,
    private val mHeight: Int,
    private val tex: Int
) : WebView(activity) {
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var lastMotion: MotionEvent? = null
    private var handlesTouches = false
    private var mLastUpdateTextureTime: Number = 0
    private var mLastDrawToSurfaceTime: Number = 0
    /**
     * Hiding releases the surface at once; showing again leaves recreating it to the next
     * updateTexImage call.
     */
    var isVisible: Boolean = true
        set(value) {
            field = value
            if (!field) {
                free()
            }
        }

    init {
        webChromeClient = WebChromeClient();
        webViewClient = WebViewClient();
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        settings.javaScriptEnabled = true;
        settings.mediaPlaybackRequiresUserGesture = false
    }

    fun lastUpdateTextureTime(): Number {
        return mLastUpdateTextureTime
    }

    fun lastDrawToSurfaceTime(): Number {
        return mLastDrawToSurfaceTime
    }

    /**
     * Dispatches a down event stamped 5 ms ago and an up event stamped 1 ms ago through the
     * activity, so they reach this view through the normal hierarchy; handling is switched on
     * first so that onTouchEvent forwards them.
     */
    fun makeFakeTouch(x: Float, y: Float) {
        handlesTouches = true
        val downTime = SystemClock.uptimeMillis() - 10
        val downEvent = MotionEvent.obtain(
            downTime, SystemClock.uptimeMillis() - 5,
            MotionEvent.ACTION_DOWN, x, y, 0
        )
        activity.dispatchTouchEvent(downEvent)
        val upEvent = MotionEvent.obtain(
            SystemClock.uptimeMillis() - 5, SystemClock.uptimeMillis() - 1,
            MotionEvent.ACTION_UP, x, y, 0
        )
        activity.dispatchTouchEvent(upEvent)
    }

    open fun tap() {
        activity.runOnUiThread { makeFakeTouch(1f, 1f) }
    }

    fun evalJS(js: String) {
        activity.runOnUiThread { evaluateJavascript(js, null) }
    }

    fun startHandleTouch() {
        activity.runOnUiThread {
            handlesTouches = true
            // Replays the copy stored while touches were ignored, so the last ignored touch
            // reaches the page.
            if (lastMotion != null) {
                activity.dispatchTouchEvent(lastMotion)
            }
        }
    }

    fun load(url: String) {
        loadUrl(url)
    }

    fun free() {
        synchronized(this) {
            Log.d("NIM_APP_J", "wv delete surface")
            if (surfaceTexture != null) {
                surfaceTexture!!.release()
                surfaceTexture = null
            }
            if (surface != null) {
                surface!!.release()
                surface = null
            }
        }
    }


    override fun onPause() {
        super.onPause()
        Log.d("NIM_APP_J", "WEBVIEW onPause")
    }

    override fun onResume() {
        super.onResume()
        Log.d("NIM_APP_J", "WEBVIEW onResume")
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!handlesTouches || surface == null) {
            // A copy, as the system recycles e once it is dispatched.
            lastMotion = MotionEvent.obtain(e);
            return false;
        }

        var rv: Boolean = super.onTouchEvent(e);
        // A single-finger release switches handling off again, so each later gesture needs
        // startHandleTouch or a synthesized tap first.
        if (e.action == MotionEvent.ACTION_UP && e.pointerCount == 1) {
            handlesTouches = false;
            rv = false;
        }

        return rv;
    }

    @Synchronized
    fun drawToSurface() {
        val surf = surface
        try {
            var canvas: Canvas? = null;

            if (surf != null) {
                canvas = surf.lockHardwareCanvas();
            }

            // If no surface exists, the WebView paints into a null canvas; any failure skips the
            // timestamp update.
            super.onDraw(canvas)

            if (surf != null) {
                surf.unlockCanvasAndPost(canvas);
            }
            mLastDrawToSurfaceTime = System.currentTimeMillis()
        }
        catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        Log.d("NIM_APP_J", "WEBVIEW onDraw")

        if (!isVisible && surface != null) {
            free();
            return;
        }

        // A tex of 0 names no texture, so the surfaces are dropped; the on-screen canvas is never
        // painted.
        if (tex == 0) {
            free();
        }
        else if (isVisible && surface != null) {
            Log.d("NIM_APP_J", "WEBVIEW drawToSurface")
            drawToSurface()
        }
    }

    @Synchronized
    fun createSurface() {
        Log.d("NIM_APP_J", "creating surface")
        // Needs a GL context current on this thread; the buffer size sets the resolution the page
        // renders at.
        surfaceTexture = SurfaceTexture(tex)
        surfaceTexture!!.setDefaultBufferSize(mWidth , mHeight )
        surface = Surface(surfaceTexture)
    }

    fun updateTexImage() {
        val surf = surface

        // surf was read before the surface is created, so the call that creates it latches no
        // frame; latching starts on the next call.
        if (isVisible && (surf === null || !surf.isValid)) {
            createSurface();
        }

        if (isVisible && surf !== null) {
            val texture = surfaceTexture
            try {
                texture?.updateTexImage();
                mLastUpdateTextureTime = System.currentTimeMillis()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }
}
