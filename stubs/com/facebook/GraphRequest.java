// Stand-in for the Facebook SDK's GraphRequest. There is no Graph API to reach and no signed-in
// user, so every request fails: executeAndWait returns a response with a FacebookRequestError, and
// executeAsync hands that response to the callback on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, callback == null ? null : new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    /** No request is ever sent, so the parameters are not kept. */
    public void setParameters(Bundle parameters) {
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = failedResponse();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    public void executeAsync() {
        final GraphResponse response = failedResponse();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted(response);
                }
            });
        }
    }

    private GraphResponse failedResponse() {
        String reason = accessToken == null ? "not signed in to Facebook" : "Facebook is not available";
        return new GraphResponse(new FacebookRequestError("Graph request to /" + graphPath.replaceFirst("^/", "")
                + " failed: " + reason));
    }
}
