/*
 * Checks Security.verifyPurchase with a newly generated 2048-bit RSA key pair. The purchase JSON
 * is signed with SHA1withRSA, and the public key and signature are passed as Base64 without line
 * breaks. The unchanged text verifies. Changing the product id breaks the signature, and a blank
 * key or a string that is not key data returns false rather than throwing.
 */
package com.valtetor.sudoku.utils.billing;

import static org.junit.Assert.*;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SecurityTest {

    @Test
    public void acceptsOnlyTheSignedPurchaseWithItsKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = "{\"productId\":\"coins_100\",\"purchaseState\":0}";
        // The first assertion passes only if verifyPurchase checks with the same algorithm,
        // SHA1withRSA, over the UTF-8 bytes of the JSON.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, json, signature));
        // Only the product id changes, but the signature covers the original bytes, so
        // verification must fail.
        assertFalse(Security.verifyPurchase(key, json.replace("coins_100", "coins_999"), signature));
        assertFalse(Security.verifyPurchase("", json, signature));
        assertFalse(Security.verifyPurchase("not a key", json, signature));
    }
}
