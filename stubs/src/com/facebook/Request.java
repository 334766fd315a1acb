/*
 * Stand-in for the Facebook Android SDK 3 (a sign-in service that no registry here serves and that
 * can't be reached). It signs in the Facebook user that the stand-in's data file names and answers
 * the Graph paths the app asks for from that file.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Callback callback;

    /**
     * The parameters and HTTP method are ignored, unlike the SDK, which sends them to the Graph
     * API.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    Callback getCallback() {
        return callback;
    }

    /** Answers "me" and "me/friends" for the signed-in stand-in user. */
    Response executeAndWait() {
        JSONObject user = FacebookData.user();
        if (session == null || !session.isOpened() || user == null) {
            return new Response(null, new FacebookRequestError("No open session"));
        }
        try {
            if ("me".equals(graphPath)) {
                return new Response(user, null);
            } else if ("me/friends".equals(graphPath)) {
                return new Response(new JSONObject().put("data", FacebookData.friends()), null);
            }
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(e.getMessage()));
        }
        // Any path but these two gives an error here instead of a network call.
        return new Response(null, new FacebookRequestError("Unknown path " + graphPath));
    }
}
