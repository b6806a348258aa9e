/*
 * Exposes writeData to the uni-app JavaScript side. It passes options.data as the "params" extra
 * to NativeWriteAndReadNFCActivity and stores the callback. onActivityResult maps the activity's
 * result extras to a JSON object for that callback. Empty input is rejected at once through the
 * callback, without launching anything.
 */
package uni.fushun.io.uniplugin_nfc;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class WriteAndReadNFCModule extends UniModule {

    String TAG = "NFCModule";
    public static int REQUEST_CODE = 1000;
    //定义一个全局的将返回值传回给前端的回调对象
    private UniJSCallback cb = null;

    // 界面返回后的处理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (cb == null) return;
        Log.e(TAG, "原生页面返回----" + (data != null ? data.getStringExtra("code") : null));
        //写入界面返回结果
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("code")) {
            // nfcCover defaults to 1 when the extra is absent, which is the case for every "fail"
            // result from the activity, since only its success path sets it.
            JSONObject result = new JSONObject();
            result.put("code", data.getStringExtra("code"));
            result.put("data", data.getStringExtra("data"));
            //是否需要覆盖写入
            result.put("nfcCover", data.getIntExtra("nfcCover", 1));
            result.put("uid", data.getStringExtra("uid"));
            result.put("message", data.getStringExtra("message"));
            cb.invoke(result);
        } else {
            //其他返回
            JSONObject result = new JSONObject();
            // Reached for a null Intent, a different request code or a missing "code" extra, all
            // reported as one generic failure.
            result.put("code", "fail");
            result.put("message", "写入失败");
            cb.invoke(result);
        }
    }

    //UniJSMethod注解，uiThread = true 表示在主线程执行
    @UniJSMethod(uiThread = true)
    public void writeData(JSONObject options, UniJSCallback callback) {
        // fastjson returns null for a missing "data" key, which the check treats like an empty
        // string.
        String params = options.getString("data");
        if (params == null || "".equals(params)) {

            JSONObject result = new JSONObject();
            result.put("code", "fail");
            result.put("message", "写入数据为空");
            callback.invoke(result);
            return;
        }
        // If the context is not an Activity, nothing is launched and the callback is never
        // invoked.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), NativeWriteAndReadNFCActivity.class);
            intent.putExtra("params", params);
            //将返回值用全局变量接收
            cb = callback;
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
