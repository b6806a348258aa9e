/*
 * Converts text to and from a chain of per-character hex codes: each UTF-16 char becomes "0xu"
 * plus its unpadded hex, and unicodeToString reads back what stringToUnicode writes.
 */
package uni.fushun.io.uniplugin_nfc.util;

/**
 * String与Unicode之间的转换
 */
public class UnicodeUtil {

    /**
     * 将String类型字符串转换为Unicode
     */
    public static String stringToUnicode(String s) {
        // 存放unicode字符串，使用StringBuffer使其是可变的
        StringBuffer unicode = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // 取出每一个字符
            char c = s.charAt(i);
            // 转换为unicode
            unicode.append("\\u" + Integer.toHexString(c));
        }
        return unicode.toString().replaceAll("\\\\", "0x");
    }

    /**
     * 将Unicode转换为String类型
     */
    public static String unicodeToString(String unicode) {
        unicode = unicode.replace("0x", "\\");
        // 存放转换后的字符串，使用StringBuffer使其是可变的
        StringBuffer str = new StringBuffer();
        String[] hex = unicode.split("\\\\u");
        for (int i = 1; i < hex.length; i++) {
            // 转换为字符
            int data = Integer.parseInt(hex[i], 16);
            str.append((char) data);
        }
        return str.toString();
    }
}
