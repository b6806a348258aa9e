/*
 * Exposes readData to the uni-app JavaScript side. It opens NativeReadNFCActivity for a result and
 * keeps the callback in cb. onActivityResult copies the activity's code, message, uid and data
 * extras into a JSON object for that callback. Nothing is launched, and the callback is not
 * stored, when the SDK context is not an Activity.
 */
package uni.fushun.io.uniplugin_nfc;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * NFC扫描
 */
public class ReadNFCModule extends UniModule {

    String TAG = "NFCReadModule";
    /**
     * NativeReadNFCActivity also uses this value 1000 as its result code.
     */
    public static int REQUEST_CODE = 1000;
    //定义一个全局的将返回值传回给前端的回调对象
    private UniJSCallback cb = null;

    // 界面返回后的处理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent, as when the activity finishes without setResult, is replaced so the
        // extras below read as null.
        if (data == null) data = new Intent();
        if (cb == null) return;
        Log.e(TAG, "原生页面返回----" + data.getStringExtra("code"));
        //读取界面返回结果
        if (requestCode == REQUEST_CODE && data.hasExtra("code")) {
            // Both branches build the same four keys, so a result lacking "code" still reaches the
            // callback, with null fields.
            JSONObject result = new JSONObject();
            result.put("code", data.getStringExtra("code"));
            result.put("message", data.getStringExtra("message"));
            result.put("uid", data.getStringExtra("uid"));
            result.put("data", data.getStringExtra("data"));
            cb.invoke(result);
        } else {
            //其他返回
            JSONObject result = new JSONObject();
            result.put("code", data.getStringExtra("code"));
            result.put("uid", data.getStringExtra("uid"));
            result.put("data", data.getStringExtra("data"));
            result.put("message", data.getStringExtra("message"));
            cb.invoke(result);
        }
    }

    //UniJSMethod注解，uiThread = true 表示在主线程执行
    @UniJSMethod(uiThread = true)
    public void readData(UniJSCallback callback) {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), NativeReadNFCActivity.class);
            //将返回值用全局变量接收
            cb = callback;
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
