/*
 * Encrypts text with AES in CBC mode, using an IV and a key taken from the first 16 characters of
 * two strings given at construction. The constructor builds the IV, the key and the cipher once.
 * Each encrypt call re-initialises that shared cipher, pads the text with spaces to whole 16-byte
 * blocks and returns the raw ciphertext. toHex turns that ciphertext into a lowercase hex string.
 */
package com.MineVel.utils;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private Cipher cipher;
    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;

    private String ivText = "";
    private String keyText = "";


    /**
     * Both arguments must be at least 16 characters long, or substring throws; any characters
     * after the sixteenth are ignored.
     */
    public AesCipher(String data1, String data2) {
        this.ivText = data1.substring(0, 16);
        this.keyText = data2.substring(0, 16);

        ivSpec = new IvParameterSpec(this.ivText.getBytes());
        keySpec = new SecretKeySpec(this.keyText.getBytes(), "AES");
        try {
            // NoPadding requires input whose length is a multiple of 16 bytes, which is why
            // encrypt pads the text itself before doFinal.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e1) {
            e1.printStackTrace();
        }
    }

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0)
            throw new Exception("Empty string");

        try {
            // Initialising on every call resets the cipher to the same key and IV, so the single
            // Cipher instance can be reused across calls.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] encrypted = cipher.doFinal(padToBlock(text).getBytes());
            return encrypted;
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return null;
        String result = "";
        for (int i = 0; i < buf.length; i++) {
            // Bytes below 16 get a leading zero so every byte yields exactly two digits, e.g. 0x0A
            // becomes "0a" and -1 (0xFF after masking) becomes "ff".
            if ((buf[i] & 0xFF) < 16)
                result = result + "0"
                        + Integer.toHexString(buf[i] & 0xFF);
            else
                result = result + Integer.toHexString(buf[i] & 0xFF);
        }
        return result;
    }

    // Pads with spaces up to the next 16-byte boundary (always adds at least one)
    private static String padToBlock(String source) {
        // e.g. a 5-byte text gets 11 spaces to reach 16 bytes, while a 16-byte text gets 16 spaces
        // to reach 32.
        int padSize = 16 - source.getBytes().length % 16;
        for (int i = 0; i < padSize; i++)
            source += " ";
        return source;
    }
}
