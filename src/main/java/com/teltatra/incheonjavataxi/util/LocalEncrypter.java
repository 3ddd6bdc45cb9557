/*
 * All overloads go through the String returnEncryptCode. The int forms convert the number with
 * Integer.toString first. The URL forms add URL-encoding because Base64 output can contain '+',
 * '/' and '='. Any cipher or encoding failure is thrown to the caller as Exception, and a null
 * String fails on getBytes.
 */
package com.teltatra.incheonjavataxi.util;

import android.util.Base64;

import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts web API parameter values for transport: AES (ECB, PKCS5 padding) with the key below,
 * Base64 without line breaks; the URL forms are URL-encoded on top.
 */
public class LocalEncrypter {

    /**
     * The key bytes come from the platform default charset. Its 16 ASCII characters give a 16-byte
     * key, which selects AES-128.
     */
    private static final byte[] KEY = "tElTaTrAjAvAtAxI".getBytes();

    public static String returnEncryptCode(String value) throws Exception {
        // A new Cipher is created on each call, so calls share no cipher state.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String returnEncryptCode(int value) throws Exception {
        return returnEncryptCode(Integer.toString(value));
    }

    public static String returnEncryptURLCode(String value) throws Exception {
        // For example, a '+' in the Base64 text becomes "%2B", '/' becomes "%2F" and '=' becomes
        // "%3D".
        return URLEncoder.encode(returnEncryptCode(value), "UTF-8");
    }

    public static String returnEncryptURLCode(int value) throws Exception {
        return returnEncryptURLCode(Integer.toString(value));
    }
}
