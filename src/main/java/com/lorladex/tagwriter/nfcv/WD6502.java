/*
 * Binds a shared singleton to one NFC-V tag and drives it through a one-time setup. setTag checks
 * the tech list and 8-byte id, connects, and caches whether the chip reports init mode. writeTag
 * writes a uid-derived 4-byte message and a 10-byte key, checks each by reading it back, sets
 * status flags and fills 32 blocks with a URI NDEF record; lock then freezes those settings. Each
 * chip command is a hand-built byte array carrying the tag id, sent through NfcV.transceive. Most
 * writes count as success only when the whole reply is the single byte 00. setTag must succeed
 * before any other call, because nfc, id, uid and initMode are filled there.
 */
package com.lorladex.tagwriter.nfcv;

import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcV;
import android.util.Log;

import com.lorladex.tagwriter.NdefUriPrefix;
import com.lorladex.tagwriter.NfcException;
import com.lorladex.tagwriter.StringTool;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class WD6502 {
    private String uid;
    /**
     * Fixed label returned by getManufacture; nothing here changes it.
     */
    private String manufacture = "Fudan Microelectronics";
    private NfcV nfc;
    private byte[] id;
    private Tag tag;
    private int maxTransceiveLength;

    /**
     * Result of isInitMode from the last setTag. writeTag and lock branch on it, and nothing
     * updates it afterwards, not even exitInitMode.
     */
    private boolean initMode;

    private WD6502() {
    }

    /**
     * The constructor is private, so this is the only instance; a setTag for a new tag replaces
     * nfc, id, uid and initMode for every caller.
     */
    public static WD6502 INSTANCE = new WD6502();

    /**
     * Rebinds only when given a different Tag object; the same object returns at once without
     * reconnecting or re-reading the mode. Each failure surfaces as NfcException, including an
     * IOException from connect or transceive.
     */
    public WD6502 setTag(Tag tag) throws NfcException {
        try {
            if (tag == null) {
                throw new NfcException("芯片不支持！");
            }
            if (this.tag == null || this.tag != tag) {
                this.tag = tag;
                // Closes the previous tag's connection before its handle is overwritten.
                if (this.nfc != null && this.nfc.isConnected()) {
                    this.nfc.close();
                }
                nfc = NfcV.get(tag);
                if (nfc == null) {
                    throw new NfcException("芯片不支持！");
                }
                List<String> techStrings = Arrays.asList(tag.getTechList());
                // Requires NfcV plus at least one of Ndef or NdefFormatable.
                if (!techStrings.contains(NfcV.class.getName()) ||
                        !(techStrings.contains(Ndef.class.getName()) || techStrings.contains(NdefFormatable.class.getName()))) {
                    throw new NfcException("不支持此协议芯片写码!");
                }

                if (!nfc.isConnected()) {
                    nfc.connect();
                }
                maxTransceiveLength = nfc.getMaxTransceiveLength();
                id = nfc.getTag().getId();

                // Only 8-byte ids ending in 0xE0 pass. The bytes are reversed so uid reads most
                // significant first: id 11 22 33 44 55 66 77 E0 gives uid E077665544332211, which
                // makeTTMessage and makeKey slice by hex position.
                if (id.length == 8 && id[id.length - 1] == (byte) 0xE0) {
                    byte[] bytes = new byte[id.length];
                    int index = 0;
                    for (int i = id.length - 1; i >= 0; i--, index++) {
                        bytes[index] = id[i];
                    }
                    uid = StringTool.INSTANCE.byteToUpperCaseHex(bytes);
                } else {
                    throw new NfcException("不支持的芯片厂家！");
                }
                // Must run after id is set, because the mode query embeds id.
                initMode = isInitMode();
            }
            return INSTANCE;
        } catch (IOException e) {
            throw new NfcException("数据传输错误", e.getCause());
        }
    }

    /**
     * Needs a prior setTag, since nfc is null until then.
     */
    public Tag getTag() {
        return nfc.getTag();
    }

    /**
     * Same precondition as getTag; a failed close is only logged.
     */
    public void closeTag() {
        if (nfc.isConnected()) {
            try {
                nfc.close();
            } catch (IOException e) {
                Log.w("NFC-V close Failed", e.getMessage() + "");
            }
        }
    }

    public String getUid() {
        return uid;
    }

    public String getManufacture() {
        return manufacture;
    }

    public byte[] getId() {
        return id;
    }

    public void writeTag(String uri, boolean autoLock) throws NfcException {
        try {
            // Uses the mode cached at setTag time, so a tag not in init mode is rejected before
            // anything is written.
            if (initMode) {
                // If status bit 4 is set, all flags are cleared first, so the message and key are
                // written with them off; setTTStatus(false, false, false) sends status byte 0x0D.
                if (getTTStatus()) {
                    if (!setTTStatus(false, false, false)) {
                        throw new NfcException("TT 禁用失败！");
                    } else {
                        Log.d("WD6502TT写码", "TT 禁用成功！");
                    }
                }

                String ttMessage = makeTTMessage("5236C948");
                if (!setTTMessage(ttMessage)) {
                    throw new NfcException("TT Message 写入失败！");
                } else {
                    // The write reply alone is not taken as proof: the message is re-read and
                    // compared as uppercase hex, the form both hashUid and getTTMessage produce.
                    String ttMessageRead = getTTMessage();
                    if (!ttMessageRead.equals(ttMessage)) {
                        throw new NfcException("TT Message 写入校验失败！");
                    } else {
                        Log.d("WD6502TT写码", "TT Message 写入校验成功！");
                    }
                }

                String key = makeKey("12ABC25E6DF2544f5755");
                if (!setKey(key)) {
                    throw new NfcException("密钥写入失败！");
                } else {
                    // getKey drops the four padding digits that setKey appends, so its 20-digit
                    // result compares directly with key.
                    String readKey = getKey();
                    if (!readKey.equals(key)) {
                        throw new NfcException("密钥写入校验失败！");
                    } else {
                        Log.d("WD6502TT写码", "密钥写入成功！");
                    }
                }

                // Flags are enabled only after message and key are verified; all three true gives
                // status byte 0x5F.
                if (!setTTStatus(true, true, true)) {
                    throw new NfcException("TT 使能失败！");
                }

                if (!setNDEF(uri)) {
                    throw new NfcException("NDEF 写入失败！");
                }
            } else {
                Log.d("WD6502TT写码", "此芯片不是初始化模式，无法写入！");
                throw new NfcException("此芯片不是初始化模式，无法写入！");
            }

            // Locking is reached only after every write above succeeded.
            if (autoLock) {
                lock();
            }
        } catch (IOException e) {
            throw new NfcException("传输失败!");
        }
    }

    /**
     * Steps run in a fixed order and stop at the first failure, leaving earlier locks in place.
     * Outside init mode only the CRC16 lock is tried. Unlike writeTag, IOException propagates to
     * the caller.
     */
    public void lock() throws IOException, NfcException {
        if (initMode) {
            if (!lockKey()) {
                throw new NfcException("密钥锁定失败！");
            }
            if (!lockTTStatus()) {
                throw new NfcException("TT 锁定失败！");
            }
            if (!lockCRC16()) {
                throw new NfcException("CRC 口令锁定失败！");
            }
            if (!lockPrivateMode("00000000", "52364817")) {
                throw new NfcException("私有模式锁定失败！");
            }
            if (!exitInitMode()) {
                throw new NfcException("快速初始化模式退出失败！");
            }
            if (!lockTT()) {
                throw new NfcException("防拆检测及 NDEF 镜像锁定失败！");
            }
            if (!lockCommonBlocks()) {
                throw new NfcException("普通数据区锁定失败！");
            }
        } else {
            Log.d("WD6502TT写码", "此芯片不是初始化模式！");
            if (!lockCRC16()) {
                throw new NfcException("CRC 口令锁定失败！");
            }
        }
    }

    /**
     * Reads register 0x0F and tests whether the last two reply bytes are A5 5A. A reply shorter
     * than two bytes makes subSequence throw.
     */
    private boolean isInitMode() throws IOException {
        byte[] cmd = new byte[12];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xC3;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        cmd[11] = 0x0F;
        byte[] res = nfc.transceive(cmd);
        String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
        return result.subSequence(result.length() - 4, result.length()).equals("A55A");
    }

    /**
     * Derives the message from the first 8 uid hex digits, which always begin with E0. For
     * example, uid half E0021234 with key 0000FFFF gives 1FFD1234.
     */
    private String makeTTMessage(String key) throws NfcException {
        if (key.length() != 8) {
            throw new NfcException("密钥长度有误！");
        }
        return hashUid(uid.substring(0, 8), key);
    }

    /**
     * Writes the four bytes to block 0x0D. Non-hex input makes Integer.valueOf throw
     * NumberFormatException.
     */
    private boolean setTTMessage(String hashKey) throws IOException, NfcException {
        if (hashKey.length() != 8) {
            throw new NfcException("TT 格式不正确！");
        }

        byte[] cmd = new byte[16];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xC2;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        cmd[11] = 0x0D;
        // Each pair of hex digits becomes one byte, most significant pair first.
        cmd[12] = Integer.valueOf(hashKey.substring(0, 2), 16).byteValue();
        cmd[13] = Integer.valueOf(hashKey.substring(2, 4), 16).byteValue();
        cmd[14] = Integer.valueOf(hashKey.substring(4, 6), 16).byteValue();
        cmd[15] = Integer.valueOf(hashKey.substring(6, 8), 16).byteValue();
        byte[] res = nfc.transceive(cmd);
        String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
        return result.equals("00");
    }

    /**
     * The reply starts with a status byte, and hex digits 2 to 9 are the next four data bytes. The
     * status is not checked here, and a reply under five bytes makes substring throw.
     */
    private String getTTMessage() throws IOException {
        byte[] cmd = new byte[12];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xC3;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        cmd[11] = 0x0E;

        byte[] res = nfc.transceive(cmd);
        String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
        result = result.substring(2, 10);
        return result;
    }

    /**
     * Reports bit 4 of the second reply byte, the bit setTTStatus drives with enableDeterTear.
     */
    private boolean getTTStatus() throws IOException {
        byte[] cmd = new byte[13];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xD0;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        cmd[11] = 0x00;
        cmd[12] = 0x00;
        byte[] res = nfc.transceive(cmd);
        // The zero prefix guarantees at least five digits, and sign extension of negative bytes
        // leaves the low bits unchanged. For example, res[1] = 0x12 gives 00000010010, and the
        // character five from the end is 1.
        String tmp = "000000" + Integer.toBinaryString(res[1]);
        tmp = tmp.substring(tmp.length() - 5, tmp.length() - 4);
        return tmp.equals("1");
    }

    /**
     * Bit 7 is always 0, so the value stays at or below 0x7F and byteValue never wraps. For
     * example, all three flags true gives 01011111, which is 0x5F.
     */
    private boolean setTTStatus(boolean enableDeterTear, boolean enableNdef, boolean useKey) throws IOException {
        byte[] cmd = new byte[13];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xD0;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        cmd[11] = 0x10;
        // 状态字节：bit6 = useKey, bit4 = enableDeterTear, bit1 = enableNdef, bit3/bit2/bit0 固定为 1
        String tmp = "0" + (useKey ? "1" : "0") + "0" + (enableDeterTear ? "1" : "0") + "11" + (enableNdef ? "1" : "0") + "1";
        cmd[12] = Integer.valueOf(tmp, 2).byteValue();
        byte[] res = nfc.transceive(cmd);
        String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
        return result.equals("00");
    }

    /**
     * Two-flag form that always sets useKey.
     */
    private boolean setTTStatus(boolean enableDeterTear, boolean enableNdef) throws IOException {
        return setTTStatus(enableDeterTear, enableNdef, true);
    }

    /**
     * Sends operand 0x80 with 0x5F, the same status byte writeTag enables just before.
     */
    private boolean lockTTStatus() throws IOException {
        byte[] cmd = new byte[13];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xD0;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        cmd[11] = (byte) 0x80;
        cmd[12] = (byte) 0x5F;
        byte[] res = nfc.transceive(cmd);
        String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
        return result.equals("00");
    }

    /**
     * Builds 20 hex digits from two 10-digit hashes. The first uses uid digits 0 to 9 and the
     * second uses uid digits 6 to 15, so digits 6 to 9 feed both.
     */
    private String makeKey(String key) throws NfcException {
        if (key.length() != 20) {
            throw new NfcException("密钥长度有误！");
        }
        String key1 = hashUid(uid.substring(0, 10), key.substring(0, 10));
        String key2 = hashUid(uid.substring(6, 16), key.substring(10, 20));
        return key1 + key2;
    }

    /**
     * XORs the two hex values and inverts every bit. Both inputs fit in 40 bits, so the XOR is
     * non-negative and its complement is negative. Its hex string then always has 16 digits, and
     * the last key.length() digits can always be taken.
     */
    private String hashUid(String uidHalf, String key) {
        Long xor = Long.valueOf(uidHalf, 16) ^ Long.valueOf(key, 16);
        String result = Long.toHexString(~xor);
        result = result.substring(result.length() - key.length());
        return result.toUpperCase();
    }

    private boolean setKey(String key) throws IOException, NfcException {
        if (key.length() != 20) {
            throw new NfcException("密钥长度有误！");
        }

        // Pads to 24 digits so the key splits into three 8-digit chunks for blocks 16, 17 and 18.
        key = key + "0000";

        byte[] cmd = new byte[16];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xC2;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        // Stops at the first block whose reply is not 00, leaving earlier blocks already written.
        for (int i = 16; i < 19; i++) {
            cmd[11] = (byte) i;
            String writeData = key.substring((i - 16) * 8, (i - 15) * 8);
            cmd[12] = Integer.valueOf(writeData.substring(0, 2), 16).byteValue();
            cmd[13] = Integer.valueOf(writeData.substring(2, 4), 16).byteValue();
            cmd[14] = Integer.valueOf(writeData.substring(4, 6), 16).byteValue();
            cmd[15] = Integer.valueOf(writeData.substring(6, 8), 16).byteValue();

            byte[] res = nfc.transceive(cmd);
            String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
            if (!result.equals("00")) {
                return false;
            }
        }
        return true;
    }

    private String getKey() throws IOException, NfcException {
        byte[] cmd = new byte[12];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xC3;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        StringBuilder result = new StringBuilder();
        for (int i = 16; i < 19; i++) {
            cmd[11] = (byte) i;
            byte[] res = nfc.transceive(cmd);
            String temp = StringTool.INSTANCE.byteToUpperCaseHex(res);
            // Each reply must start with status 00; the next four bytes are that block's data.
            if (!temp.substring(0, 2).equals("00")) {
                throw new NfcException("密钥读取失败！");
            }
            result.append(temp.substring(2, 10));
        }
        // Three blocks give 24 digits, and the first 20 drop the padding.
        return result.substring(0, 20);
    }

    /**
     * Same command as lockCRC16 and lockTT, aimed at 0x10, the first key block.
     */
    private boolean lockKey() throws IOException {
        byte[] cmd = new byte[12];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xC4;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        cmd[11] = 0x10;
        byte[] res = nfc.transceive(cmd);
        String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
        return result.equals("00");
    }

    /**
     * In this command the id starts at offset 2, the block number sits at offset 10 and data fills
     * offsets 11 to 14. Thirty-two blocks of 4 bytes cover the 128 bytes from makeUrlNdef, and
     * writing stops at the first failed block.
     */
    private boolean setNDEF(String uri) throws IOException {
        byte[] cmd = new byte[15];
        cmd[0] = 0x22;
        cmd[1] = 0x21;
        System.arraycopy(id, 0, cmd, 2, id.length);
        byte[] data = makeUrlNdef(uri);
        for (int i = 0; i <= 31; i++) {
            cmd[10] = (byte) i;
            cmd[11] = data[i * 4];
            cmd[12] = data[i * 4 + 1];
            cmd[13] = data[i * 4 + 2];
            cmd[14] = data[i * 4 + 3];
            byte[] res = nfc.transceive(cmd);
            String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
            if (!result.equals("00")) {
                return false;
            }
        }
        return true;
    }

    // 全部设置为普通网址 忽略http部分
    private byte[] makeUrlNdef(String uri) {
        // The 256 padding characters ensure there is always enough text for the 117 bytes copied
        // after the header and prefix byte. Unused space is therefore filled with ASCII '0', not
        // zero bytes.
        uri = uri + "0000000000000000000000000000000000000000000000000000000000000000" +
                "0000000000000000000000000000000000000000000000000000000000000000" +
                "0000000000000000000000000000000000000000000000000000000000000000" +
                "0000000000000000000000000000000000000000000000000000000000000000";
        byte[] ndefHeader = new byte[]{(byte) 0xE1, 0x40, 0x18, 0x00, 0x03, (byte) 0xB9, (byte) 0xD1, 0x01, (byte) 0xB5, 0x55};
        byte prefix = 0x00;
        // The first map entry, in iteration order, whose non-empty value starts the URI is
        // stripped and replaced by its key byte; key 0 is skipped, so with no match the prefix
        // byte stays 0 and the whole URI is kept.
        for (Byte i : NdefUriPrefix.URI_PREFIX_MAP.keySet()) {
            String value = NdefUriPrefix.URI_PREFIX_MAP.get(i);
            if (i != 0 && uri.startsWith(value)) {
                prefix = i;
                uri = uri.substring(value.length());
                break;
            }
        }
        byte[] text = StringTool.INSTANCE.toAsciiByte(uri);
        // 128字节
        byte[] result = new byte[128];
        System.arraycopy(ndefHeader, 0, result, 0, ndefHeader.length);
        result[ndefHeader.length] = prefix;
        // Copies exactly 117 bytes from index 11, so longer URIs are cut off.
        System.arraycopy(text, 0, result, ndefHeader.length + 1, result.length - ndefHeader.length - 1);
        return result;
    }

    /**
     * Same lock command with operand 0x13.
     */
    private boolean lockCRC16() throws IOException {
        byte[] cmd = new byte[12];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xC4;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        cmd[11] = 0x13;
        byte[] res = nfc.transceive(cmd);
        String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
        return result.equals("00");
    }

    /**
     * Reads two bytes after the status with 0xB2 and doubles them to 8 hex digits, for example
     * ABCD becomes ABCDABCD. It XORs them with handPass, so 12345678 gives B9F9FDB5, then writes
     * the result to 0x0F with 0xB3.
     */
    private boolean lockPrivateMode(String handPass, String privateCookie) throws IOException {
        byte[] cmd = new byte[11];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xB2;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        byte[] res = nfc.transceive(cmd);
        String handPassTemp = StringTool.INSTANCE.byteToUpperCaseHex(res);
        String privateReadPass = handPassTemp.substring(2, 6);
        handPassTemp = privateReadPass + privateReadPass;
        // Left-padding with zeros and keeping the last 8 digits restores dropped leading zeros,
        // for example 0xABCDEF becomes 00ABCDEF.
        handPassTemp = "00000000" + Long.toHexString(Long.valueOf(handPass, 16) ^ Long.valueOf(handPassTemp, 16));
        handPassTemp = handPassTemp.substring(handPassTemp.length() - 8).toUpperCase();

        cmd = new byte[16];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xB3;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        cmd[11] = 0x0F;
        cmd[12] = Integer.valueOf(handPassTemp.substring(0, 2), 16).byteValue();
        cmd[13] = Integer.valueOf(handPassTemp.substring(2, 4), 16).byteValue();
        cmd[14] = Integer.valueOf(handPassTemp.substring(4, 6), 16).byteValue();
        cmd[15] = Integer.valueOf(handPassTemp.substring(6, 8), 16).byteValue();
        res = nfc.transceive(cmd);
        String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
        if (!result.equals("00")) {
            return false;
        } else {
            // Reuses the same frame with only the command byte and data changed. The reply to this
            // last send is ignored and true is returned regardless.
            cmd[1] = (byte) 0xB4;
            cmd[12] = Integer.valueOf(privateCookie.substring(0, 2), 16).byteValue();
            cmd[13] = Integer.valueOf(privateCookie.substring(2, 4), 16).byteValue();
            cmd[14] = Integer.valueOf(privateCookie.substring(4, 6), 16).byteValue();
            cmd[15] = Integer.valueOf(privateCookie.substring(6, 8), 16).byteValue();
            nfc.transceive(cmd);
            return true;
        }
    }

    /**
     * Writes 00 00 20 DF to register 0x0F, the register isInitMode reads to look for A5 5A.
     */
    private boolean exitInitMode() throws IOException {
        byte[] cmd = new byte[16];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xC2;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        cmd[11] = 0x0F;
        cmd[14] = 0x20;
        cmd[15] = (byte) 0xDF;
        byte[] res = nfc.transceive(cmd);
        String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
        if (!result.equals("00")) {
            return false;
        }
        return true;
    }

    /**
     * Same lock command aimed at 0x0D, the block setTTMessage writes.
     */
    private boolean lockTT() throws IOException {
        byte[] cmd = new byte[12];
        cmd[0] = 0x22;
        cmd[1] = (byte) 0xC4;
        cmd[2] = 0x1D;
        System.arraycopy(id, 0, cmd, 3, id.length);
        cmd[11] = 0x0D;
        byte[] res = nfc.transceive(cmd);
        String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
        return result.equals("00");
    }

    /**
     * Uses the same id-at-offset-2 layout as setNDEF and locks the same 32 blocks one by one,
     * stopping at the first failure.
     */
    private boolean lockCommonBlocks() throws IOException {
        byte[] cmd = new byte[11];
        cmd[0] = 0x22;
        cmd[1] = 0x22;
        System.arraycopy(id, 0, cmd, 2, id.length);
        for (int i = 0; i <= 31; i++) {
            cmd[10] = (byte) i;
            byte[] res = nfc.transceive(cmd);
            String result = StringTool.INSTANCE.byteToUpperCaseHex(res);
            if (!result.equals("00")) {
                return false;
            }
        }
        return true;
    }
}
