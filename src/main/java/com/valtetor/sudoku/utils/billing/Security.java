/*
 * Checks that Play Billing purchase data was signed by the holder of the app's licence key. The
 * Base64 public key is decoded into an RSA key, and the signed purchase JSON, read as UTF-8 bytes,
 * is checked against the decoded signature. Every failure is logged under TAG and returns false
 * rather than throwing.
 */
package com.valtetor.sudoku.utils.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Play Billing's purchase check: the purchase JSON must carry a SHA1withRSA signature made with
 * the private half of the app's licence key (the Base64 X.509 public key).
 */
public class Security {
    /**
     * Log tag for the two warnings below.
     */
    private static final String TAG = "Security";

    /**
     * True only when the signature over signedData verifies with the key. No key, no data, no
     * signature, a key or signature that does not decode, or a signature that does not match
     * give false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Empty or null inputs are rejected before any decoding, so a missing signature never
        // reaches the crypto code.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // Base64 or X.509 decoding errors throw here and are caught below as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // A signature that decodes but does not match returns false. One that cannot be
            // decoded, or has the wrong length for the key, throws and is caught.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
