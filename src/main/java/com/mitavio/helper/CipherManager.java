/*
 * Encrypts and decrypts Base64 text with AES in CBC mode with PKCS5 padding, under a key fixed at
 * construction and the same constant 16-byte IV in both directions. Because of this, text produced
 * by encrypt round-trips through decrypt under an equal key. The constructor fits any key bytes to
 * the 16 bytes of AES-128.
 */
package com.mitavio.helper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.util.encoders.Base64;

public class CipherManager {

    private SecretKey secretKey;

    public CipherManager(byte[] keyBytes) {
        secretKey = getSecretKey(keyBytes);
    }

    /**
     * Base64-decodes the message and then decrypts it. Any failure, such as bad Base64, wrong key
     * or bad padding, is printed and returns null instead of throwing.
     */
    public String decrypt(String message) {

        try {
            System.out.println("Message:" + message);
            IvParameterSpec iv = new IvParameterSpec("1234567890123456".getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] plainTextBytes = cipher.doFinal(Base64.decode(message.getBytes()));
            // The bytes become a String in the platform default charset, matching the getBytes
            // call in encrypt.
            return new String(plainTextBytes);

        } catch (Throwable thr) {
            thr.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike decrypt, this method passes every cipher failure up to the caller as a checked
     * exception.
     */
    public String encrypt(String str) throws NoSuchPaddingException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException,
            UnsupportedEncodingException,
            InvalidAlgorithmParameterException {

        IvParameterSpec iv = new IvParameterSpec("1234567890123456".getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

        byte[] encrypted = cipher.doFinal(str.getBytes());

        return new String(Base64.encode(encrypted));
    }

    /**
     * The key is zero-padded or truncated to 16 bytes. For example, a 5-byte key fills bytes 0 to
     * 4 and leaves 11 zeros, and a 20-byte key keeps only its first 16 bytes.
     */
    private SecretKey getSecretKey(byte[] key) {
        byte[] keyBytes = new byte[16];
        Arrays.fill(keyBytes, (byte) 0x0);
        System.arraycopy(key, 0, keyBytes, 0, key.length < keyBytes.length ? key.length : keyBytes.length);
        return new SecretKeySpec(keyBytes, "AES");
    }
}
