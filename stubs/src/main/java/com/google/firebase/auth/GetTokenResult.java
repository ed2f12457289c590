/*
 * STAND-IN for Firebase Authentication's GetTokenResult (see FirebaseAuth): a signed-in user's token.
 */
package com.google.firebase.auth;

public class GetTokenResult {

    final String token;

    GetTokenResult(String token) {
        this.token = token;
    }
}
