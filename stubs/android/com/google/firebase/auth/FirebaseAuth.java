// Stand-in for Firebase Auth's FirebaseAuth, with no server: anonymous sign-in only.
// Nothing is signed in at process start. signInAnonymously() returns a real play-services Task
// that completes on the main looper (posted, as with the real SDK); it creates a user with a new
// random uid, or keeps the anonymous user already signed in, as the real SDK does.
// Test hook: FirebaseAuth.resetForTesting() signs the current user out (static state outlives a
// test in the same JVM).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public Task<AuthResult> signInAnonymously() {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (currentUser == null) {
                    currentUser = new FirebaseUser(newUid());
                }
            }
            source.setResult(new AuthResult() {
            });
        });
        return source.getTask();
    }

    /** Test hook: forgets the signed-in user, as at process start. */
    public static void resetForTesting() {
        INSTANCE.currentUser = null;
    }

    private static String newUid() {
        StringBuilder sb = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            sb.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return sb.toString();
    }
}
