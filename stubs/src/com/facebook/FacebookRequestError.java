/*
 * Stand-in for the Facebook Android SDK 3 (a sign-in service that no registry here serves and that
 * can't be reached). It signs in the Facebook user that the stand-in's data file names and answers
 * the Graph paths the app asks for from that file.
 */
package com.facebook;

public class FacebookRequestError {

    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    /**
     * toString gives only the message, where the SDK's also lists HTTP status, error code and
     * type.
     */
    @Override
    public String toString() {
        return message;
    }
}
