// Stand-in for the Smartlook SDK's rendering modes.
package com.smartlook.sdk.smartlook.analytics.video.annotations;

public enum RenderingMode {
    NATIVE
}
