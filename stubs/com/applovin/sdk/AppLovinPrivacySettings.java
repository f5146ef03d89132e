// Stand-in for AppLovin's AppLovinPrivacySettings (an ad service, not used for real here): the
// consent is taken and not used.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    public static void setHasUserConsent(boolean consent, Context context) {
    }
}
