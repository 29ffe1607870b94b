// Stand-in for the Facebook SDK's login result.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.List;

/**
 * Unlike the Facebook SDK's LoginResult, this stub has no getters, such as getAccessToken.
 */
public class LoginResult {
    private final AccessToken mAccessToken;
    private final List<String> mGrantedPermissions;

    public LoginResult(AccessToken accessToken, List<String> grantedPermissions) {
        mAccessToken = accessToken;
        mGrantedPermissions = grantedPermissions;
    }

    @Override
    public String toString() {
        return "{LoginResult " + mAccessToken + " permissions:" + mGrantedPermissions + "}";
    }
}
