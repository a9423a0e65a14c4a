// Stand-in for the Facebook SDK's GraphResponse. The stand-in GraphRequest only makes failed
// responses: no JSON body, and the error.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return null;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
