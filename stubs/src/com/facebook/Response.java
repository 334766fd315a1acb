/*
 * Stand-in for the Facebook Android SDK 3 (a sign-in service that no registry here serves and that
 * can't be reached). It signs in the Facebook user that the stand-in's data file names and answers
 * the Graph paths the app asks for from that file.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {

    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(final JSONObject json, FacebookRequestError error) {
        this.error = error;
        this.graphObject = json == null ? null : new GraphObject() {
            public JSONObject getInnerJSONObject() {
                return json;
            }
        };
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        // Shows only the error or the JSON, while the SDK's also gives the response code and cache
        // flag.
        return "{Response: " + (error != null ? error : graphObject.getInnerJSONObject()) + "}";
    }
}
