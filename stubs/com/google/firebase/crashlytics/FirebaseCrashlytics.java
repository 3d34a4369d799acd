/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics).
 * No registry reachable from this build serves com.google.firebase:*, and crash reports need
 * Google's backend, which cannot be reached here. This keeps what the app tags reports with
 * (user id and custom keys) in memory and writes it to the log. Only the members the app calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance = null;

    private String str_UserId = "";
    private final Map<String, String> customKeys = new LinkedHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setUserId(String identifier) {
        str_UserId = identifier == null ? "" : identifier;
        Log.d(TAG, "userId=" + str_UserId);
    }

    public synchronized void setCustomKey(String key, String value) {
        if (key == null) {
            return;
        }
        customKeys.put(key, value == null ? "" : value);
        Log.d(TAG, key + "=" + customKeys.get(key));
    }
}
