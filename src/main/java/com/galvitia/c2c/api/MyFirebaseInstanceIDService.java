/*
 * Holds a log tag and a delegate field; onTokenRefresh has an empty body.
 */
package com.galvitia.c2c.api;

import com.galvitia.c2c.utils.AppDelegate;

public class MyFirebaseInstanceIDService {

    private static final String TAG = "PT_TOKEN";

    private AppDelegate mainDelegate;

    public void onTokenRefresh() {
    }
}
