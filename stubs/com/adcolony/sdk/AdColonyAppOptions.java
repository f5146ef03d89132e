// Stand-in for AdColony's AdColonyAppOptions (com.adcolony:sdk, not served): an ad service with
// nothing to show here, so the privacy settings are taken and not used.
package com.adcolony.sdk;

public class AdColonyAppOptions {

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consentString) {
        return this;
    }
}
