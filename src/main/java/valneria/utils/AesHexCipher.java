/*
 * Encrypts a cleartext string with an AES key derived from a seed string, and returns the
 * ciphertext as an uppercase hex string. The seed seeds a SHA1PRNG generator, which drives 128-bit
 * AES key generation. The cleartext is then encrypted under that key, and the resulting bytes go
 * through toHex. encrypt runs the whole chain, while toHex can also be called on its own.
 */
package valneria.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesHexCipher{
    /**
     * Both strings become bytes through the platform default charset, so the same text can give
     * different bytes, and so a different key or ciphertext, where that charset differs.
     */
    public static String encrypt(String seed, String cleartext) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        byte[] rawKey = deriveKey(seed.getBytes());
        byte[] result = aesEncrypt(rawKey, cleartext.getBytes());
        return toHex(result);
    }
    
    /**
     * Return the secret key from the input seed.
     */
    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException
    {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);
        // The 128-bit size fixes the key at 16 bytes, and the seeded generator is passed in so key
        // generation draws its randomness from it rather than from a default source.
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }
    
    /**
     * Run the encryption algorithm to obtain the result.
     */
    private static byte[] aesEncrypt(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // Only the algorithm name is given, so mode and padding are the provider's defaults, and
        // the ciphertext length depends on them.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }
    
    /**
     * Convert binary to hex string.
     */
    public static String toHex(byte[] buf) {
        // A null array gives an empty string instead of throwing.
        if (buf == null) {
            return "";
        }
        
        // Capacity is preset to the exact output length of two characters per byte.
        StringBuffer result = new StringBuffer(2 * buf.length);
        
        for (int i = 0; i < buf.length; i++) {
            appendHexOfByte(result, buf[i]);
        }
        
        return result.toString();
    }
    
    private static void appendHexOfByte(StringBuffer sb, byte b) {
    	final String HEX = "0123456789ABCDEF";
        // The 0x0f mask drops sign-extension bits so negative bytes still index 0 to 15. For b =
        // -1, b >> 4 is -1, which masks to 15 ('F'), and the low nibble also gives 'F', so the
        // pair is "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
