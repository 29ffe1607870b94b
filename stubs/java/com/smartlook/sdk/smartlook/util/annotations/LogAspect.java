// Stand-in for the Smartlook SDK's log aspects.
package com.smartlook.sdk.smartlook.util.annotations;

public enum LogAspect {
    PRIVATE
}
