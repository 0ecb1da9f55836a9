/*
 * Persists the user's name and id in one private preferences file named by PREF_NAME. Writes use
 * apply, so they finish asynchronously. Reads fall back to "User" for a missing name and to null
 * for a missing id.
 */
package com.norsavex.livechatvideo.videochat;

import android.content.Context;
import android.content.SharedPreferences;

public class EB_SharedPreferences {
    private static final String PREF_NAME = "com.random.chat.app.j6uybihbuy7788yo9";

    private static final String USERNAME = "USERNAME";
    private static final String USERID = "USERID";

    private final SharedPreferences sharedPreferences;


    public EB_SharedPreferences(Context context) {
        // Uses the application context, so the wrapper holds no reference to an activity.
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    public void setUserName(String userName) {
        sharedPreferences.edit().putString(USERNAME, userName).apply();
    }
    public String getUserName() {
        return sharedPreferences.getString(USERNAME,"User");
    }
    public void setUserId(String userId) {
        sharedPreferences.edit().putString(USERID, userId).apply();
    }

    public String getUserId() {
        return sharedPreferences.getString(USERID,null);
    }

    /**
     * Removes both keys; after this, getUserName returns "User" and getUserId returns null.
     */
    public void clear() {
        sharedPreferences.edit().clear().apply();
    }
}
