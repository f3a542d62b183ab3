// Stand-in for the Hami Apps SDK's DeviceInfo: hex parsing, the screen width, and the device's
// subscriber and cell identifiers as far as TelephonyManager gives them (else empty strings).
package net.renvifen.hamiapps.sdk.util;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public class DeviceInfo {

    private DeviceInfo() {
    }

    /** "0a1B" gives {0x0a, 0x1b}; an odd length or a non-hex digit is refused. */
    public static byte[] toBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string of odd length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit at " + 2 * i);
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getImsi(Context context) {
        try {
            TelephonyManager telephony = telephony(context);
            String imsi = telephony == null ? null : telephony.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getCellId(Context context) {
        GsmCellLocation cell = gsmCell(context);
        return cell == null || cell.getCid() < 0 ? "" : String.valueOf(cell.getCid());
    }

    public static String getLac(Context context) {
        GsmCellLocation cell = gsmCell(context);
        return cell == null || cell.getLac() < 0 ? "" : String.valueOf(cell.getLac());
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The serving GSM cell, or null without one or without the permission to read it. */
    private static GsmCellLocation gsmCell(Context context) {
        try {
            TelephonyManager telephony = telephony(context);
            CellLocation location = telephony == null ? null : telephony.getCellLocation();
            return location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
