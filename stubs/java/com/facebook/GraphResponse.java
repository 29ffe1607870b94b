// Stand-in for the Facebook SDK's Graph response.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mJson;

    public GraphResponse(JSONObject json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return "{Response: " + mJson + "}";
    }
}
