package com.google.firebase.iid;

/**
 * Stand-in for the result of a push token request.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
