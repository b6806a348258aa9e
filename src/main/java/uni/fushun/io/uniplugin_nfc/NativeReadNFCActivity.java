/*
 * Runs a single NFC read for ReadNFCModule. onCreate checks the adapter and builds a PendingIntent
 * that targets this activity, and onResume and onPause switch foreground dispatch on and off
 * around it. Each tag that arrives through onNewIntent goes through resolveIntent and then
 * setNFCMsgView. The uid field carries the tag UID between those two steps. Results go back as
 * code, message, data and uid extras on a result Intent.
 */
package uni.fushun.io.uniplugin_nfc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;

import com.lorladex.tagwriter.NfcException;
import com.lorladex.tagwriter.nfcv.WD6502;

import java.util.List;

import uni.fushun.io.uniplugin_nfc.nfcread.NdefMessageParser;
import uni.fushun.io.uniplugin_nfc.nfcread.NfcUtil;
import uni.fushun.io.uniplugin_nfc.nfcread.read.ParsedNdefRecord;
import uni.fushun.io.uniplugin_nfc.util.WriteAndReadDataUtil;

public class NativeReadNFCActivity extends Activity {
    private static final String TAG = "NativeReadNFCActivity";
    private NfcAdapter nfcAdapter;
    /**
     * Target of foreground dispatch, built with FLAG_ACTIVITY_SINGLE_TOP so a detected tag reaches
     * this instance through onNewIntent. It stays null when onCreate returns early.
     */
    private PendingIntent mPendingIntent;//NFC消息回传

    /**
     * Set by resolveIntent before the NDEF payload is parsed, and read back by setNFCMsgView when
     * it builds the success result.
     */
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_uri);
        //标题栏设置
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(new SpannableString("NFC感应巡逻"));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);//程序图标左上角添加返回箭头
        }

        //判断是否支持NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an adapter no tag can arrive, so the activity reports "fail" and finishes. The
        // null checks in onResume, onNewIntent and onPause guard this state.
        if (nfcAdapter == null) {
            //说明手机不支持NFC
            Log.e("NFCModule", "手机不支持NFC功能");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", "fail");
            resultIntent.putExtra("message", "手机不支持NFC功能");
            // The result code given to setResult is ReadNFCModule.REQUEST_CODE. ReadNFCModule
            // ignores resultCode and reads only the extras.
            setResult(ReadNFCModule.REQUEST_CODE, resultIntent);
            finish();
            return;
        }
        if (!nfcAdapter.isEnabled()) {
            //说明NFC功能未开启
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", "fail");
            resultIntent.putExtra("message", "NFC功能不支持或未激活");
            setResult(ReadNFCModule.REQUEST_CODE, resultIntent);
            finish();
            return;
        }

        //获取焦点，使得NFC响应
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the up arrow enabled in onCreate. Finishing here sets no result of its own.
        if (item.getItemId() == android.R.id.home) {
            //返回键被点击执行操作
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 当我们的界面处于可见或者可操作的时候，及 onStart()瞬间之后或onPause()瞬间之前会执行这个方法
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        //防止空指针异常
        if (nfcAdapter != null) {
            // Null filters and tech lists mean any discovered tag is dispatched here while this
            // activity is in the foreground. When NFC is off, a "fail" result is recorded but the
            // activity stays open.
            if (nfcAdapter.isEnabled()) {
                nfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
            } else {
                //说明NFC功能未开启
                Intent resultIntent = new Intent();
                resultIntent.putExtra("code", "fail");
                resultIntent.putExtra("message", "请打开nfc功能");
                setResult(ReadNFCModule.REQUEST_CODE, resultIntent);
            }
        }
    }

    /**
     * 检测到NFC标签时调用
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: ");
        // Replacing the stored Intent makes getIntent() below return the tag Intent that
        // resolveIntent parses.
        setIntent(intent);
        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                resolveIntent(getIntent());
            } else {
                //说明NFC功能未开启
                Intent resultIntent = new Intent();
                resultIntent.putExtra("code", "fail");
                resultIntent.putExtra("message", "请打开nfc功能");
                setResult(ReadNFCModule.REQUEST_CODE, resultIntent);
                finish();
            }
        }
    }

    /**
     * 在用户放弃该界面后显示 必须调用
     */
    @Override
    protected void onPause() {
        // Releases the dispatch enabled in onResume before the activity leaves the foreground.
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * 解析NFC 数据
     *
     * @param intent
     */
    private void resolveIntent(Intent intent) {

        //读取UID
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The UID must be read before the NDEF payload is examined. An NfcException here ends the
        // read with "fail".
        try {
            WD6502 wd6502 = WD6502.INSTANCE.setTag(tag);
            //获取uid
            uid = wd6502.getUid();
            wd6502.closeTag();
        } catch (NfcException e) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", "fail");
            resultIntent.putExtra("message", "非NFC启动");
            setResult(ReadNFCModule.REQUEST_CODE, resultIntent);
            finish();
            return;
        }

        // 获取NdefMessage对象
        NdefMessage[] ndefMessage = NfcUtil.getNdefMsg(intent);
        // A null from getNdefMsg is reported as "fail". An empty array passes on and is rejected
        // by setNFCMsgView.
        if (ndefMessage == null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", "fail");
            resultIntent.putExtra("message", "非NFC启动");
            setResult(ReadNFCModule.REQUEST_CODE, resultIntent);
            finish();
        } else {
            setNFCMsgView(ndefMessage);
        }

    }

    /**
     * 设置NFC内容显示
     *
     * @param ndefMessage
     */
    private void setNFCMsgView(NdefMessage[] ndefMessage) {
        if (null == ndefMessage || ndefMessage.length == 0) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", "fail");
            resultIntent.putExtra("message", "没有数据");
            setResult(ReadNFCModule.REQUEST_CODE, resultIntent);
            finish();
            return;
        }
        // Only the first NDEF message is parsed. The view text of its records is joined in order,
        // so records "ab" and "cd" yield "abcd".
        List<ParsedNdefRecord> records = NdefMessageParser.parse(ndefMessage[0]);
        final int size = records.size();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < size; i++) {
            ParsedNdefRecord record = records.get(i);
            stringBuffer.append(record.getViewText());
        }
        String s = stringBuffer.toString();
        Log.e("NFCModule", "读取返回：" + s);

        String destr = null;
        // Any exception from readDataHandle becomes a "fail" result carrying its message, and no
        // uid is returned on that path.
        try {
            //从书写内容中解析出我们原来写入的字符串
            destr = WriteAndReadDataUtil.readDataHandle(s);
        } catch (Exception e) {
            Log.e("NFCModule", "读取失败：" + e.getMessage());
            Intent resultIntent = new Intent();
            resultIntent.putExtra("code", "fail");
            resultIntent.putExtra("message", e.getMessage());
            setResult(ReadNFCModule.REQUEST_CODE, resultIntent);
            finish();
            return;
        }
        Log.e("NFCModule", "读取返回 解密之后：" + destr);

        // No message extra is set on success, so the module passes message as null.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("code", "success");
        resultIntent.putExtra("data", destr);
        resultIntent.putExtra("uid", uid);
        setResult(ReadNFCModule.REQUEST_CODE, resultIntent);
        finish();
    }

}
