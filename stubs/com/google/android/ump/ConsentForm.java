// Stand-in for the User Messaging Platform's ConsentForm (com.google.android.ump, not served): with
// consent not required there is nothing to ask, so showing the form dismisses it at once without an
// error.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener dismissedListener) {
        dismissedListener.onConsentFormDismissed(null);
    }
}
