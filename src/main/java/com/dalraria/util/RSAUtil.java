/*
 * Creates RSA key pairs and encrypts short strings with a given public key, exchanging keys and
 * ciphertext as Base64 text. genKeyPair puts its keys into the shared static keyMap, while encrypt
 * takes its key string as an argument and does not read keyMap.
 */
package com.dalraria.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA tool
 */
public class RSAUtil {

    /**
     * Entry 0 holds the Base64 X.509 public key and entry 1 the Base64 PKCS#8 private key from the
     * last genKeyPair call; each call replaces both.
     */
    public static Map<Integer, String> keyMap = new HashMap<Integer, String>();

    /**
     * generate the private and public key
     */
    public static void genKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        keyPairGen.initialize(2048, new SecureRandom());

        KeyPair keyPair = keyPairGen.generateKeyPair();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();

        keyMap.put(0, Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT));
        keyMap.put(1, Base64.encodeToString(privateKey.getEncoded(), Base64.DEFAULT));
    }

    /**
     * RSA encrypt
     *
     * @param str:
     *            the string to encrypt.
     * @param publicKeyStr:
     *            the public key string.
     * @return the encrypt result
     */
    public static String encrypt(String str, String publicKeyStr) {
        String res = "";
        try {
            byte[] decoded = Base64.decode(publicKeyStr, Base64.NO_WRAP);
            RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(decoded));
            // PKCS#1 v1.5 padding limits input to the key size in bytes less 11, so a 2048-bit key
            // takes at most 245 UTF-8 bytes; longer input, a bad key or any listed crypto error is
            // logged and "" is returned.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] encryptData = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
            res = Base64.encodeToString(encryptData, Base64.NO_WRAP);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            LogUtil.e(e.getMessage());
        }
        return res;
    }
}
