// Stands in for Firebase Cloud Functions' client (com.google.firebase:firebase-functions): callable
// functions are answered in-process by AppBackend.
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static FirebaseFunctions instance;

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) instance = new FirebaseFunctions();
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
