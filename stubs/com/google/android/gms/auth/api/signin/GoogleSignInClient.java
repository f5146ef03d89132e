// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth; the sign-in service is not
// rebuilt here): silent sign-in always gives the one local account; signing out always succeeds. The
// sign-in intent names the sign-in screen, which nothing here opens.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forResult(GoogleSignInAccount.createDefault());
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
