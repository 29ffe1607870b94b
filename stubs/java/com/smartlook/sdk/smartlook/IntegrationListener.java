// Stand-in for the Smartlook SDK's integration listener.
package com.smartlook.sdk.smartlook;

public interface IntegrationListener {
    void onSessionReady(String dashboardSessionUrl);
    void onVisitorReady(String dashboardVisitorUrl);
}
