// Stand-in for com.unity.pk.z, a class of no published library (an obfuscated name): nothing shows
// what z.r(activity) does, so it does nothing.
package com.unity.pk;

import android.app.Activity;

public class z {

    public static void r(Activity activity) {
    }
}
