/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served by the registries
 * here). It reaches no server: it only keeps, in this process, the user signed in anonymously until
 * signOut.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static FirebaseAuth instancia;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instancia == null) {
            instancia = new FirebaseAuth();
        }
        return instancia;
    }

    public synchronized void signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser();
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
