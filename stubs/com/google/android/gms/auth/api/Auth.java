// Stand-in for Google Sign-In's Auth entry point (play-services-auth; the sign-in service is not
// rebuilt here): a returned sign-in screen always gives the one local account; no data gives no
// result, as the real API does.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

public class Auth {

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) return null;
            return new GoogleSignInResult(GoogleSignInAccount.createDefault(), Status.RESULT_SUCCESS);
        }
    };
}
