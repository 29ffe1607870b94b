/*
 * Sends an overlay exception to the error log under the given tag, prefixes its message with the
 * bracketed aspect and attaches the stack trace.
 */
package app.webview.overlay

import android.util.Log
import com.smartlook.sdk.smartlook.util.annotations.LogAspect

/**
 * Logs exceptions of the overlay code under the aspect they belong to.
 */
internal object Logger {

    fun log(aspect: LogAspect, tag: String, exception: Throwable) {
        Log.e(tag, "[$aspect] ${exception.message}", exception)
    }
}
