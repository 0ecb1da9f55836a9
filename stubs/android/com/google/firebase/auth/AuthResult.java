// Stand-in for Firebase Auth's AuthResult: the outcome of a successful sign-in. The app reads the
// user from FirebaseAuth.getCurrentUser() instead, so it carries nothing.
package com.google.firebase.auth;

public interface AuthResult {
}
