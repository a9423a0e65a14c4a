/*
 * Turns byte arrays into upper-case hex strings, two digits per byte, with the empty string for
 * null.
 */
package app.util;

public abstract class HexUtils {
    private static void appendHexByte(StringBuffer stringBuffer, byte b) {
        // Masking with 15 makes negative bytes work: -1 gives FF.
        stringBuffer.append("0123456789ABCDEF".charAt((b >> 4) & 15));
        stringBuffer.append("0123456789ABCDEF".charAt(b & 15));
    }

    public static String toHexString(byte[] bArr) {
        if (bArr == null) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer(bArr.length * 2);
        for (int i = 0; i < bArr.length; i++) {
            appendHexByte(stringBuffer, bArr[i]);
        }
        return stringBuffer.toString();
    }
}
