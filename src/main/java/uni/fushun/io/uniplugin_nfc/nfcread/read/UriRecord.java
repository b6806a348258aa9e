/*
 * Expands an NDEF URI record into full text by turning its first payload byte into a prefix from
 * NdefUriPrefix.
 */
package uni.fushun.io.uniplugin_nfc.nfcread.read;

import android.nfc.NdefRecord;

import com.lorladex.tagwriter.NdefUriPrefix;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * URI记录：前缀代码 + 其余内容
 */
public class UriRecord implements ParsedNdefRecord {
    private final String text;

    public UriRecord(NdefRecord record) {
        byte[] payload = record.getPayload();
        text = payload.length == 0 ? "" : NdefUriPrefix.URI_PREFIX_MAP.getOrDefault(payload[0], "")
                + new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8);
    }

    public static boolean isUri(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI);
    }

    @Override
    public String getViewText() {
        return text;
    }
}
