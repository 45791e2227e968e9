// Stand-in for Firebase's instance id result (see FirebaseInstanceId): the app's registration token.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
