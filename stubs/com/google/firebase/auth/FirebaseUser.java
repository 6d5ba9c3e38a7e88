/*
 * Stand-in for Firebase Auth's user (see FirebaseAuth beside it): the anonymous user signed in.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    FirebaseUser() {
    }
}
