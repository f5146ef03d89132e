// Stand-in for IronSource's mediation SDK entry point (com.ironsource.sdk:mediationsdk, not served):
// an ad service with nothing to show here, so the consent and lifecycle calls do nothing.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {

    public static void setConsent(boolean consent) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
