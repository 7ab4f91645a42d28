/*
 * Turns a string into Base64 text of its DES ciphertext, under a key held by one shared instance
 * that getInstance creates on first use. setKey replaces the key, and encrypt reads it on every
 * call, so a new key applies to the next call. Any crypto or encoding failure is printed, and the
 * input comes back unchanged.
 */
package com.garsaro.push;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncryptor {
    private static DesEncryptor instance;

    /**
     * DESKeySpec uses only the first 8 bytes of this key's UTF-8 form and throws
     * InvalidKeyException if there are fewer.
     */
    protected String key = "YOUR_DES_KEY";

    protected DesEncryptor() {
    }

    public void setKey(String k) {
        key = k;
    }

    public static DesEncryptor getInstance() {
        if (instance == null) {
            instance = new DesEncryptor();
        }
        return instance;
    }

    public String encrypt(String message) {
        // Starts as the plain message, so a caller whose call hits any caught exception gets its
        // own input back instead of ciphertext.
        String encrypted = message;
        try {
            DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF8"));
            SecretKey keyFactory = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);

            byte[] messageBytes = message.getBytes("UTF8");

            // With no mode or padding named, the provider's default transformation for DES is
            // used.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, keyFactory);

            // Base64.DEFAULT wraps lines and appends a newline. A 5-byte message pads to one
            // 8-byte block, which gives 12 Base64 characters plus the newline.
            encrypted = Base64.encodeToString(cipher.doFinal(messageBytes), Base64.DEFAULT);
            Log.d("PHAndroidCore", "Encrypted: " + encrypted);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return encrypted;
    }
}
