/*
 * A stateless hashing helper that digests, encodes and then truncates; a missing SHA-256 provider
 * is logged and yields an empty string.
 */
package com.dalraria.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaUtil {

    /**
     * SHA-256 of the string, base64url without padding (PKCE S256), cut to length when longer.
     */
    public static String getSha256Base64Hash(String source, int length) {
        String res = "";
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // US-ASCII turns any non-ASCII character into '?' before hashing.
            byte[] hash = sha256.digest(source.getBytes(StandardCharsets.US_ASCII));
            res = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(e.getMessage());
        }
        // A 32-byte digest encodes to 43 characters, so a length of 43 or more returns it whole.
        if (res.length() > length) {
            res = res.substring(0, length);
        }
        return res;
    }
}
