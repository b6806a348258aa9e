/*
 * Pulls NDEF messages out of an Intent: null when the action is none of the three NFC discovery
 * actions, an empty array when discovery carried no NDEF messages extra, otherwise the messages in
 * their original order.
 */
package uni.fushun.io.uniplugin_nfc.nfcread;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

public class NfcUtil {

    /**
     * 取出NFC启动意图中的NdefMessage，非NFC启动返回null，芯片没有数据返回空数组
     */
    public static NdefMessage[] getNdefMsg(Intent intent) {
        String action = intent.getAction();
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            return null;
        }
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages == null) {
            return new NdefMessage[0];
        }
        NdefMessage[] messages = new NdefMessage[rawMessages.length];
        for (int i = 0; i < rawMessages.length; i++) {
            // The extra comes back typed as a Parcelable array, so each element is cast on its
            // own.
            messages[i] = (NdefMessage) rawMessages[i];
        }
        return messages;
    }
}
