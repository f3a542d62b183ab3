/*
 * Encrypts and decrypts bytes and text with AES in ECB mode with PKCS5 padding, using a 32-byte
 * key built from a password by createKey. The text methods wrap the byte methods: encryptText
 * turns UTF-8 text into upper-case hex, and decryptText parses hex back and decodes UTF-8.
 * Failures are printed and reported as a null result instead of an exception.
 */
package valneria.helper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    /**
     * Pads the password with '0' characters to 32 characters, cuts it to 32, then cuts the UTF-8
     * bytes to 32, so the key always has 32 bytes; abc becomes abc followed by 29 zeros.
     */
    private static SecretKeySpec createKey(String password) {
        String key = password == null ? "" : password;
        StringBuffer keyBuffer = new StringBuffer(32);
        keyBuffer.append(key);

        while (keyBuffer.length() < 32) {
            keyBuffer.append("0");
        }

        if (keyBuffer.length() > 32) {
            keyBuffer.setLength(32);
        }

        byte[] keyArray = null;
        try {
            keyArray = keyBuffer.toString().getBytes("UTF-8");
            // Characters beyond ASCII take several UTF-8 bytes, so 32 characters can exceed 32
            // bytes and are trimmed here.
            if (keyArray.length > 32) {
                keyArray = Arrays.copyOf(keyArray, 32);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new SecretKeySpec(keyArray, "AES");
    }

    // AES
    public static byte[] encrypt(byte[] data, String password) {
        byte[] encodedData = null;
        try {
            SecretKeySpec key = createKey(password);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encodedData = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null on any failure, so callers must check the result.
        return encodedData;
    }
    
    public static String encryptText(String data, String password) {
    	byte[] dataByte = null;
    	try {
			dataByte = data.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} 
    	byte[] encoded = encrypt(dataByte, password);
    	return encoded == null ? null : toHex(encoded);

    }

    public static byte[] decrypt(byte[] encodedData, String password) {
        byte[] decodedData = null;
        try {
            SecretKeySpec key = createKey(password);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            decodedData = cipher.doFinal(encodedData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedData;
    }
    
    public static String decryptText(String data, String password) {
    	byte[] dataByte = null;
    	String textresult = null;
    	try {
			dataByte = fromHex(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	byte[] result = decrypt(dataByte, password);
    	if(result != null)
    		try {
				textresult = new String(result,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		return textresult;
    }

    public static String toHex(byte[] bytes){
        StringBuffer buff = new StringBuffer(bytes.length * 2);
        String hex = "";
        for(int index = 0; index < bytes.length; index ++) {
            // Masking with 0xFF maps a signed byte to 0 through 255, so -1 gives ff and 10 gives
            // a, padded to 0a below.
            hex = Integer.toHexString(bytes[index] & 0xFF);
            if(hex.length() == 1)
            {
                buff.append("0");
            }
            buff.append(hex);
        }
        return buff.toString().toUpperCase();

    }
    
    private static byte[] fromHex(String hex) {
		byte[] result = null;
		if (hex == null || hex.length() < 2) {
			result = new byte[0];
		} else {
			hex = hex.toLowerCase();
			// An odd-length string loses its last character, and a non-hex pair throws
			// NumberFormatException, which decryptText catches.
			result = new byte[hex.length() / 2];
			for (int i = 0; i < result.length; i++) {
				result[i] = (byte) (0xFF & Integer.parseInt(
						hex.substring(i * 2, i * 2 + 2), 16));
			}
		}
		return result;
	}


}
