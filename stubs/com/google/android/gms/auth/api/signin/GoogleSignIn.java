// Stand-in for Google Sign-In's GoogleSignIn (play-services-auth; the sign-in service is not rebuilt
// here): hands out a client that signs in one local player. GoogleSignInOptions and
// GoogleSignInAccount are the real classes from play-services-base.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public class GoogleSignIn {

    /**
     * The options are ignored here, unlike in the real client.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
