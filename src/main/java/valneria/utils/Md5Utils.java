/*
 * Hashes a string with MD5 and returns 32 lowercase hex characters, two per digest byte. The bytes
 * come from String.getBytes() in the platform default charset, and null or empty input gives "".
 */
package valneria.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 簽名工具
 */
public class Md5Utils {

    /**
     * md5雜湊，回傳小寫十六進位字串
     */
    public static String md5Hex(String string) {

        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Masking with 0xff reads the signed byte as 0 to 255, so -1 becomes "ff". A
                // single digit such as "a" from 10 is padded to "0a" below.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}
