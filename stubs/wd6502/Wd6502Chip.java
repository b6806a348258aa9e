// Stand-in for the Fudan WD6502 NFC-V chip (a device): answers the commands that the driver
// com.lorladex.tagwriter.nfcv.WD6502 sends over a plain memory, reads its NDEF back to the screen that
// wrote it, and on each tap makes the Tag and the discovery Intent that the phone's NFC service would hand
// the screen's foreground dispatch.
package wd6502;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Wd6502Chip extends INfcTag.Default {
    private static final int NFC_V = 5;
    private static final int NDEF = 6;
    private static final byte[] OK = {0x00};

    private final byte[] id = new byte[8];           // UID, least significant byte first
    public final byte[] user = new byte[32 * 4];     // user blocks 0x00-0x1F
    private final byte[] config = new byte[0x20 * 4]; // custom blocks: 0x0D TT message, 0x0F mode, 0x10-0x12 key
    private byte status;                              // TT status byte, bit1 = NDEF mirror
    public boolean lost;                              // taken away before the driver's first command

    /**
     * @param uid 16 hex digits, E0 first
     */
    public Wd6502Chip(String uid) {
        for (int i = 0; i < 8; i++) {
            id[7 - i] = (byte) Integer.parseInt(uid.substring(i * 2, i * 2 + 2), 16);
        }
        config[0x0F * 4 + 2] = (byte) 0xA5; // initialisation mode until the lock sequence overwrites it
        config[0x0F * 4 + 3] = 0x5A;
    }

    public boolean isInitMode() {
        return config[0x0F * 4 + 2] == (byte) 0xA5 && config[0x0F * 4 + 3] == 0x5A;
    }

    /**
     * The chip held to the phone: a new Tag, and the Intent that discovery hands the screen.
     */
    public Intent tap() {
        Tag tag = new Tag(id, new int[]{NFC_V, NDEF}, new Bundle[]{new Bundle(), new Bundle()}, 1, 0, this);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, id);
        NdefMessage message = readNdef();
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        }
        return intent;
    }

    // the NDEF TLV in user memory (E1 .. .. .. 03 len record), the tamper-tag code appended while mirrored
    private NdefMessage readNdef() {
        if (user[0] != (byte) 0xE1 || user[4] != 0x03) {
            return null;
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(user, 6, Math.min(user[5] & 0xFF, user.length - 6));
        if ((status & 0x02) != 0) {
            record.writeBytes(tamperCode().getBytes(StandardCharsets.US_ASCII));
        }
        try {
            return new NdefMessage(record.toByteArray());
        } catch (FormatException e) {
            return null;
        }
    }

    // 63 upper-case hex digits from the key and TT message; a digest's hex has no leading zero
    private String tamperCode() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(config, 0x0D * 4, 4);
            digest.update(config, 0x10 * 4, 12);
            return new BigInteger(1, digest.digest()).toString(16).toUpperCase().substring(0, 63);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public boolean isNdef(int serviceHandle) {
        return true;
    }

    @Override
    public NdefMessage ndefRead(int serviceHandle) {
        return readNdef();
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public TransceiveResult transceive(int serviceHandle, byte[] cmd, boolean raw) {
        if (lost) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(cmd));
    }

    private byte[] answer(byte[] cmd) {
        switch (cmd[1] & 0xFF) {
            case 0xC2: // custom write: 4 bytes to block cmd[11]
                System.arraycopy(cmd, 12, config, cmd[11] * 4, 4);
                return OK;
            case 0xC3: { // custom read; 0x0E reads back the TT message written at 0x0D
                int block = cmd[11] == 0x0E ? 0x0D : cmd[11];
                byte[] res = new byte[5];
                System.arraycopy(config, block * 4, res, 1, 4);
                return res;
            }
            case 0xD0: // TT status: 0x00 read, 0x10 write, 0x80 lock
                if (cmd[11] == 0x00) {
                    return new byte[]{0x00, status};
                }
                if (cmd[11] == 0x10) {
                    status = cmd[12];
                }
                return OK;
            case 0xB2: // private mode: handshake
                return new byte[]{0x00, id[0], id[1]};
            case 0x21: // write single block cmd[10]
                System.arraycopy(cmd, 11, user, cmd[10] * 4, 4);
                return OK;
            case 0xC4: // lock custom block
            case 0x22: // lock block
            case 0xB3: // private mode password
            case 0xB4: // private mode cookie
                return OK;
            default:
                return new byte[]{0x01, 0x01}; // error: command not supported
        }
    }
}
