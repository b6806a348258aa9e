package com.lorladex.tagwriter;

import java.util.LinkedHashMap;
import java.util.Map;

// NFC Forum URI 记录的前缀代码，按代码顺序
public class NdefUriPrefix {
    public static final Map<Byte, String> URI_PREFIX_MAP = new LinkedHashMap<>();

    static {
        String[] prefixes = {"", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
                "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://",
                "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:",
                "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:",
                "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:"};
        for (int i = 0; i < prefixes.length; i++) {
            // The 36 indexes fit in a byte unchanged, and the LinkedHashMap keeps them in code
            // order.
            URI_PREFIX_MAP.put((byte) i, prefixes[i]);
        }
    }
}
