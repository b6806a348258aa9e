/*
 * Drives both uni-app modules end to end through UniHostExample, which runs step scripts against
 * one Wd6502Chip and collects every callback answer in order. The chip and the result list survive
 * across host.run calls within a test, so later runs see what earlier runs wrote, and
 * results.get(n) counts callbacks over the whole test. Assertions check the callback JSON, the
 * chip's user memory and its mode bytes.
 */
package uni.fushun.io.uniplugin_nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.alibaba.fastjson.JSONObject;
import com.lorladex.tagwriter.NfcException;
import com.lorladex.tagwriter.nfcv.WD6502;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import uni.fushun.io.uniplugin_nfc.util.WriteAndReadDataUtil;

@RunWith(RobolectricTestRunner.class)
public class NfcJobsTest {
    private static final String EAST = "writeData {\"placeName\":\"东门\",\"id\":3,\"placeType\":\"1\"}";
    private static final String WEST = "writeData {\"placeName\":\"西门\",\"id\":4,\"placeType\":\"2\"}";
    private static final String UID = "E0040150A1B2C3D4";
    /**
     * These are the expected first bytes of user memory after a place is written: capability
     * container E1 40 18 00, then NDEF TLV 03 with length 0xB9, then a short well-known record D1
     * 01 with payload length 0xB5, type 'U' and prefix code 00, meaning no prefix.
     */
    private static final byte[] NDEF_HEADER = {(byte) 0xE1, 0x40, 0x18, 0x00, 0x03, (byte) 0xB9, (byte) 0xD1, 0x01, (byte) 0xB5, 0x55, 0x00};

    private final UniHostExample host = new UniHostExample();

    private String message(int call) {
        return host.results.get(call).getString("message");
    }

    private static void assertPlace(JSONObject result, String placeName, String placeType, int id) {
        assertEquals("success", result.getString("code"));
        assertEquals(UID, result.getString("uid"));
        JSONObject data = JSONObject.parseObject(result.getString("data"));
        assertEquals(placeName, data.getString("placeName"));
        assertEquals(placeType, data.getString("placeType"));
        assertEquals(id, data.getIntValue("id"));
        // 63 is the length of the tamper code that the chip appends to its NDEF record.
        assertEquals(63, data.getString("encrypt").length());
    }

    private String userMemory() {
        return new String(host.chip.user, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void writeData_writesOverAPlaceOnceConfirmed() throws Exception {
        host.run("on", EAST, "tap", WEST, "tap", "tap", "ok"); // held to the phone twice while the dialog is up

        assertPlace(host.results.get(0), "东门", "1", 3);
        // The first write, onto a blank chip, reports nfcCover 1, and the confirmed overwrite
        // reports 0.
        assertEquals(1, host.results.get(0).getIntValue("nfcCover"));
        assertPlace(host.results.get(1), "西门", "2", 4);
        assertEquals(0, host.results.get(1).getIntValue("nfcCover"));
        assertArrayEquals(NDEF_HEADER, Arrays.copyOf(host.chip.user, NDEF_HEADER.length));
        // The place name is stored as "0xu" plus each character's hex code point: 西 is U+897F and
        // 门 is U+95E8.
        assertTrue(userMemory().contains("\"n\":\"0xu897f0xu95e8\""));
    }

    @Test
    public void readData_readsThePlaceAndUid() throws Exception {
        host.run("on", EAST, "tap", "readData", "tap");

        assertPlace(host.results.get(1), "东门", "1", 3);
    }

    @Test
    public void wd6502_writesAUrlWithItsPrefixCodeAndLocks() throws Exception {
        Tag tag = host.chip.tap().getParcelableExtra(NfcAdapter.EXTRA_TAG);
        WD6502 wd = WD6502.INSTANCE.setTag(tag);
        wd.writeTag("https://www.example.com/p", true);

        assertEquals(UID, wd.getUid());
        assertEquals(0x02, host.chip.user[10]);
        assertTrue(userMemory().startsWith("example.com/p0000", 11));
        // Passing true to writeTag left initialisation mode, so the second write below is refused.
        assertFalse(host.chip.isInitMode());
        WD6502 locked = WD6502.INSTANCE.setTag(host.chip.tap().getParcelableExtra(NfcAdapter.EXTRA_TAG));
        NfcException e = assertThrows(NfcException.class, () -> locked.writeTag("https://www.example.com/q", false));
        assertEquals("此芯片不是初始化模式，无法写入！", e.getMessage());
    }

    @Test
    public void writeData_refusesEmptyAndTooLongData() throws Exception {
        host.run("on", "writeData");
        assertEquals("写入数据为空", message(0)); // at once, before any screen

        // This runs again on the same chip, so its answer is result index 1; user[0] still being 0
        // shows that nothing was written.
        host.run("on", "writeData {\"placeName\":\"" + "东门".repeat(8) + "\",\"id\":3,\"placeType\":\"1\"}", "tap");
        assertEquals("写入长度过长，最长90个文字", message(1));
        assertEquals(0, host.chip.user[0]);
    }

    @Test
    public void writeData_cancelKeepsThePlace() throws Exception {
        host.run("on", EAST, "tap", WEST, "tap", "cancel");

        assertEquals("取消覆盖写入", message(1));
        assertTrue(userMemory().contains("\"n\":\"0xu4e1c0xu95e8\""));
    }

    @Test
    public void readData_failsOnAChipItCannotRead() throws Exception {
        host.run("on", "readData", "tap");
        // A valid TLV holding a URI record with an empty payload, copied over the blank chip so
        // that the next read finds a record but no data.
        byte[] emptyUri = {(byte) 0xE1, 0x40, 0x18, 0x00, 0x03, 0x04, (byte) 0xD1, 0x01, 0x00, 0x55};
        System.arraycopy(emptyUri, 0, host.chip.user, 0, emptyUri.length);
        host.run("on", "readData", "tap");
        host.run("on", EAST, "tap");
        host.chip.lost = true; // taken away before its UID was read
        host.run("on", "readData", "tap");

        assertEquals("没有数据", message(0));
        assertEquals("读取的信息错误，请重新读取", message(1));
        // Index 2 is the write that refilled the chip, and the lost chip's read is index 3.
        assertEquals("fail", host.results.get(3).getString("code"));
        assertEquals("非NFC启动", message(3));
    }

    @Test
    public void readDataHandle_needsTheTamperCode() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> WriteAndReadDataUtil.readDataHandle("{\"n\":\"0xu4e1c\",\"id\":3}000000"));
        assertEquals("未获取到安全校验密钥串", e.getMessage());
    }

    @Test
    public void bothScreens_answerWithoutNfc() throws Exception {
        // Two runs, each calling both modules without a tap: results 0 and 1 come from the absent
        // run, and 2 and 3 from the switched-off run.
        host.run("absent", EAST, "readData");
        host.run("off", EAST, "readData");

        assertEquals("手机不支持NFC功能", message(0));
        assertEquals("手机不支持NFC功能", message(1));
        assertEquals("NFC功能不支持或未激活", message(2));
        assertEquals("NFC功能不支持或未激活", message(3));
    }

    @Test
    public void backArrow_stillAnswersTheCallback() throws Exception {
        host.run("on", EAST, "back", "readData", "back");

        assertEquals("写入失败", message(0));
        // Leaving the read screen by the back arrow gives an answer without a code.
        assertNull(host.results.get(1).getString("code"));
    }

    @Test
    public void bothModules_ignoreResultsBeforeTheirCall() {
        // Called before any readData or writeData, with no callback stored, these must return
        // without throwing.
        new ReadNFCModule().onActivityResult(1, Activity.RESULT_OK, new Intent());
        new WriteAndReadNFCModule().onActivityResult(1, Activity.RESULT_OK, new Intent());
    }
}
