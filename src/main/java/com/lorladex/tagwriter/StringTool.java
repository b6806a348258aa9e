/*
 * Byte and string conversions shared through one stateless instance.
 */
package com.lorladex.tagwriter;

public class StringTool {
    public static final StringTool INSTANCE = new StringTool();

    private StringTool() {
    }

    // 每个字节两位大写十六进制
    public String byteToUpperCaseHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a byte as unsigned in two digits, so (byte) 0xE1 gives "E1" and 0x05
            // gives "05".
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }

    // 每个字符一个字节
    public byte[] toAsciiByte(String s) {
        byte[] result = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            // The cast keeps only the low 8 bits of each char.
            result[i] = (byte) s.charAt(i);
        }
        return result;
    }
}
