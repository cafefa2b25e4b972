/*
 * Turns a byte array into lowercase hex pairs separated by colons.
 */
package de.brabevia.android.util;

public class PrintHelper {
    public static String byteArrayToHex(byte[] bytes) {
        // Two digits and a colon per byte, minus the last colon: {0x0a, 0xff} gives "0a:ff".
        StringBuilder sb = new StringBuilder(Math.max(bytes.length * 3 - 1, 0));
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02x", bytes[i]));
            if (i < bytes.length - 1) {
                sb.append(":");
            }
        }
        return sb.toString();
    }
}
