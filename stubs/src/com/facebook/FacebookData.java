/*
 * Stand-in for the Facebook Android SDK 3 (a sign-in service that no registry here serves and that
 * can't be reached). It signs in the Facebook user that the stand-in's data file names and answers
 * the Graph paths the app asks for from that file.
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The stand-in's Facebook user and friends: facebook.json on the class path (stubs/data), or the
 * file that the system property facebook.stub.data names. No "user" means no one can sign in.
 */
final class FacebookData {

    private FacebookData() {
    }

    static JSONObject user() {
        return load().optJSONObject("user");
    }

    static JSONArray friends() {
        JSONArray friends = load().optJSONArray("friends");
        return friends == null ? new JSONArray() : friends;
    }

    private static JSONObject load() {
        String path = System.getProperty("facebook.stub.data");
        try {
            InputStream in = path != null ? new FileInputStream(path) : FacebookData.class.getResourceAsStream("/facebook.json");
            if (in == null) {
                return new JSONObject();
            }
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            try {
                return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            } finally {
                scanner.close();
            }
        } catch (IOException e) {
            return new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
