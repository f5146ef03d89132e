// Stand-in for AppLovin's AppLovinPrivacySettings (an ad service, not used for real here): keeps the
// consent it is given and answers it back, as the SDK does.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }
}
