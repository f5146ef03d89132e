// Stand-in for Vungle's SDK entry point (com.vungle:publisher-sdk-android, not served): an ad service
// with nothing to show here, so the consent call does nothing.
package com.vungle.warren;

public class Vungle {

    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    /**
     * Empty here, unlike Vungle's SDK, which records the consent status.
     */
    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
    }
}
