/*
 * Writes caller-supplied JSON to an NFC tag and returns what was read back. WriteAndReadNFCModule
 * launches it with the JSON in the "params" extra. onCreate validates the extra, shows its
 * placeName and prepares foreground dispatch. onNewIntent encodes the params, checks the length
 * and reads the tag's current content, then either writes at once or asks before overwriting a tag
 * that already holds a placeName. writeData writes, re-reads through Ndef and returns the combined
 * data with the UID and an nfcCover flag. The writeStr field holds the raw params after onCreate
 * and the encoded payload after onNewIntent.
 */
package uni.fushun.io.uniplugin_nfc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorladex.tagwriter.nfcv.WD6502;

import java.nio.charset.StandardCharsets;
import java.util.List;

import uni.fushun.io.uniplugin_nfc.nfcread.NdefMessageParser;
import uni.fushun.io.uniplugin_nfc.nfcread.NfcUtil;
import uni.fushun.io.uniplugin_nfc.nfcread.read.ParsedNdefRecord;
import uni.fushun.io.uniplugin_nfc.util.WriteAndReadDataUtil;

public class NativeWriteAndReadNFCActivity extends Activity {
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    /**
     * onNewIntent overwrites this with the writeDataHandle output before writeData writes it, so
     * the log just before that replacement prints the raw form.
     */
    private String writeStr = "";
    TextView write_text;
    /**
     * Both fields hold this activity. The dialog listeners use them to build the AlertDialog and
     * to call writeData from inside anonymous classes.
     */
    NativeWriteAndReadNFCActivity nativeWriteAndReadNFCActivity;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_and_read_uri);

        write_text = findViewById(R.id.write_text);
        context = this;
        nativeWriteAndReadNFCActivity = this;

        //标题栏设置
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(new SpannableString("NFC写入"));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);//程序图标左上角添加返回箭头
        }

        //获取写的内容
        Intent intent = getIntent();
        // A missing or empty params extra ends with "fail" before the NFC adapter is checked.
        writeStr = intent.getStringExtra("params");
        if (writeStr == null || "".equals(writeStr)) {
            Log.e("NFCModule", "写入数据为空");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", "fail");
            resultIntent.putExtra("message", "写入数据为空");
            setResult(WriteAndReadNFCModule.REQUEST_CODE, resultIntent);
            finish();
            return;
        }

        // placeName is only shown on screen. An object without that key shows an empty label.
        JSONObject jsonObject = JSONObject.parseObject(writeStr);
        String placeName = "";
        if (jsonObject.containsKey("placeName")) {
            placeName = jsonObject.getString("placeName");
        }
        SpannableString text = new SpannableString(placeName);
        write_text.setText(text);

        //判断是否支持NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            //说明手机不支持NFC
            Log.e("NFCModule", "手机不支持NFC功能");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", "fail");
            resultIntent.putExtra("message", "手机不支持NFC功能");
            setResult(WriteAndReadNFCModule.REQUEST_CODE, resultIntent);
            finish();
            return;
        }
        if (!nfcAdapter.isEnabled()) {
            //说明NFC功能未开启
            Log.e("NFCModule", "NFC功能不支持或未激活");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", "fail");
            resultIntent.putExtra("message", "NFC功能不支持或未激活");
            setResult(WriteAndReadNFCModule.REQUEST_CODE, resultIntent);
            finish();
            return;
        }

        //防止再次创建Activity
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            //返回键被点击执行操作
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        //通过setForeground的方法，使该Activity始终能接受到NFC消息，并执行onNewIntent的方法
        if (nfcAdapter != null) {
            // Null filters and tech lists mean any tag is dispatched here while this activity is
            // in the foreground. onPause releases it.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //取消NFC消息
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * 读取芯片中的NDEF记录文本
     */
    public String readData(Intent intent) {
        // 获取NdefMessage对象
        NdefMessage[] ndefMessage = NfcUtil.getNdefMsg(intent);
        // An absent or empty message array yields "". Otherwise only the first NDEF message is
        // used, with record view texts joined in order.
        if (null == ndefMessage || ndefMessage.length == 0) {
            return "";
        }
        List<ParsedNdefRecord> records = NdefMessageParser.parse(ndefMessage[0]);
        final int size = records.size();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < size; i++) {
            ParsedNdefRecord record = records.get(i);
            stringBuffer.append(record.getViewText());
        }
        return stringBuffer.toString();
    }


    /**
     * 通过NFC往芯片写入数据
     */
    private void writeData(Intent intent, Tag tag, Integer nfcCover) {
        // nfcCover is passed through to the result unchanged: onNewIntent uses 1 for a direct
        // write and 0 after the user confirms overwriting. Any exception while writing, re-reading
        // or decoding ends with a "fail" result carrying the exception message.
        try {
            WD6502 wd = WD6502.INSTANCE.setTag(tag);
            wd.writeTag(writeStr, false);
            // Joins the getId bytes, read as UTF-8, and the UID with "-". It is used only for
            // logging.
            String id = new String(wd.getId(), StandardCharsets.UTF_8) + "-" + wd.getUid();
            Log.e("NFCModule", "读取返回：" + id);
            String uid = wd.getUid();
            wd.closeTag();

            //写入之后从芯片重新读取，感应时的数据是写入之前的
            Ndef ndef = Ndef.get(tag);
            // The tag Intent still holds the NDEF messages captured at detection, before the
            // write. Replacing EXTRA_NDEF_MESSAGES with a fresh getNdefMessage lets readData see
            // the new content. Without Ndef support, the old messages stay in place.
            if (ndef != null) {
                ndef.connect();
                intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{ndef.getNdefMessage()});
                ndef.close();
            }
            String s = readData(intent);
            Log.e("NFCModule", "读取返回：" + s);
            String destr = WriteAndReadDataUtil.readDataHandle(s);
            // Combines the encoded string that was written with the decoded read-back text. The
            // result is the data returned to the module.
            String writeReadData = WriteAndReadDataUtil.getWriteReadData(writeStr, destr);
            Log.e("NFCModule", "读取返回 解密之后：" + writeReadData);


            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", "success");
            //是否覆盖
            resultIntent.putExtra("nfcCover", nfcCover);
            resultIntent.putExtra("uid", uid);
            resultIntent.putExtra("message", "");

            resultIntent.putExtra("data", writeReadData);
            setResult(WriteAndReadNFCModule.REQUEST_CODE, resultIntent);
            finish();

        } catch (Exception e) {
            Log.e("NFCModule", e.getMessage() + "");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", "fail");
            resultIntent.putExtra("message", e.getMessage());
            setResult(WriteAndReadNFCModule.REQUEST_CODE, resultIntent);
            finish();
        }
    }


    /**
     * 写的时候会调用这个方法
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without EXTRA_TAG are ignored, leaving the activity waiting.
        Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (detectedTag != null) {
            try {
                // The new placeName and payload both come from the launch Intent's params, because
                // onNewIntent does not call setIntent and getIntent() still returns the launching
                // Intent.
                String newPlaceName = JSONObject.parseObject(getIntent().getStringExtra("params")).getString("placeName");
                Log.e("NFCModule", "写入 ----" + writeStr);
                writeStr = WriteAndReadDataUtil.writeDataHandle(getIntent().getStringExtra("params"));
                Log.e("NFCModule", "写入 解密之后----" + writeStr + ",length:" + writeStr.length());
                // The limit applies to the encoded string, not the raw JSON. An encoded payload of
                // 118 characters is rejected before the tag is read or written.
                if (writeStr.length() > 117) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("code", "fail");
                    resultIntent.putExtra("message", "写入长度过长，最长90个文字");
                    setResult(WriteAndReadNFCModule.REQUEST_CODE, resultIntent);
                    finish();
                    return;
                }


                //先读取芯片，确认是否覆盖写入
                String s = readData(intent);
                // readData gets the tag Intent here, so this is the content present before
                // writing.
                Log.e("NFCModule", "读取返回：" + s);
                try {
                    // If the existing content decodes to JSON containing placeName, the write
                    // waits for the user's choice in the dialog.
                    JSONObject jsonObject = JSONObject.parseObject(WriteAndReadDataUtil.readDataHandle(s));
                    if (jsonObject.containsKey("placeName")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("确认是否写入【" + newPlaceName + "】");
                        builder.setMessage("芯片已写入地点【" + jsonObject.getString("placeName") + "】，是否写入新的地点【" + newPlaceName + "】。\r\n@@@@ 写入之后原地点打卡会失效！！！！！");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming writes with nfcCover 0, using the intent and
                                // detectedTag captured at detection. The write happens at click
                                // time.
                                nativeWriteAndReadNFCActivity.writeData(intent, detectedTag, 0);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.e("NFCModule", "取消覆盖写入");
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("code", "fail");
                                resultIntent.putExtra("message", "取消覆盖写入");
                                setResult(WriteAndReadNFCModule.REQUEST_CODE, resultIntent);
                                finish();
                            }
                        });
                        builder.show();
                        // Returning leaves the outcome to the dialog buttons.
                        return;
                    }
                } catch (RuntimeException runtimeException) {
                    // A RuntimeException while decoding or parsing the old content counts as
                    // nothing to overwrite, so control falls through to a direct write with
                    // nfcCover 1.
                    Log.e("NFCModule", "写入读取失败，没有被写入：" + runtimeException.getMessage());
                }
                Log.e("NFCModule", "开始写入");
                nativeWriteAndReadNFCActivity.writeData(intent, detectedTag, 1);

            } catch (Exception e) {
                // Catches failures before the write, such as parsing params or writeDataHandle,
                // and ends with "fail". writeData handles its own exceptions.
                Log.e("NFCModule", e.getMessage());
                Intent resultIntent = new Intent();
                resultIntent.putExtra("code", "fail");
                resultIntent.putExtra("message", e.getMessage());
                setResult(WriteAndReadNFCModule.REQUEST_CODE, resultIntent);
                finish();
            }
        }
    }
}
