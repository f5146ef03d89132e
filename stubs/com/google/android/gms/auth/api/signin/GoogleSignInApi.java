// Stand-in for Google Sign-In's GoogleSignInApi (play-services-auth; the sign-in service is not
// rebuilt here): reads the result of the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
