// Stand-in for the User Messaging Platform's ConsentRequestParameters (com.google.android.ump, not
// served): the parameters of a consent update, which the stand-in does not need.
package com.google.android.ump;

public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
