/*
 * Reduces an NDEF message to its URI records, each wrapped as a UriRecord for display, in record
 * order; other record types are skipped, so a message with no URI record yields an empty list,
 * never null.
 */
package uni.fushun.io.uniplugin_nfc.nfcread;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.List;

import uni.fushun.io.uniplugin_nfc.nfcread.read.ParsedNdefRecord;
import uni.fushun.io.uniplugin_nfc.nfcread.read.UriRecord;

public class NdefMessageParser {

    /**
     * 解析NdefMessage中的记录，只取URI记录
     */
    public static List<ParsedNdefRecord> parse(NdefMessage message) {
        List<ParsedNdefRecord> records = new ArrayList<>();
        for (NdefRecord record : message.getRecords()) {
            if (UriRecord.isUri(record)) {
                records.add(new UriRecord(record));
            }
        }
        return records;
    }
}
