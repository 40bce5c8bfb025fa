/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding. It returns the ciphertext as Base64
 * without line breaks, or null on any error.
 */
package com.braralin.www.begourmet.api;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {

    private static final String key = "8080808080808080";
    public static String EncryptMethod(String value) {

        try {
            SecretKeySpec skey;
            IvParameterSpec ivspec ;
            Cipher cipher ;

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The key string's UTF-8 bytes fill a 16-byte buffer, zero-padded when shorter and cut
            // off when longer, giving an AES-128 key.
            byte[] input = new byte[16];
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);

            for (int x = 0; x < input.length; x++) {
                if ( x >= keyBytes.length) {
                    input[x] = 0x00;
                } else {
                    input[x] = keyBytes[x];
                }
            }
            skey = new SecretKeySpec(input, "AES");
            // The same buffer also serves as the IV, so equal inputs always produce equal output.
            ivspec = new IvParameterSpec(input);
            cipher.init(Cipher.ENCRYPT_MODE, skey, ivspec);

            // A null value throws here, and the catch turns that into a null return.
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            return new String(Base64.encode(data, Base64.NO_WRAP));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
}
