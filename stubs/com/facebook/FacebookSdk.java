/*
 * Stand-in for the Facebook SDK's entry class (an analytics and sign-in service that is not
 * rebuilt here). It only keeps what the app hands it; nothing is sent anywhere.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static boolean debugEnabled;
    private static Context applicationContext;

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
