/*
 * A record read from a tag, reduced to the text shown for it.
 */
package uni.fushun.io.uniplugin_nfc.nfcread.read;

public interface ParsedNdefRecord {
    String getViewText();
}
