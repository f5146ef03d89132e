// Stand-in for the AdMob mediation adapter for AdColony (com.google.ads.mediation:adcolony, not
// served): hands out the one AdColonyAppOptions that the adapter would use.
package com.google.ads.mediation.adcolony;

import com.adcolony.sdk.AdColonyAppOptions;

public class AdColonyMediationAdapter {
    private static final AdColonyAppOptions appOptions = new AdColonyAppOptions();

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }
}
