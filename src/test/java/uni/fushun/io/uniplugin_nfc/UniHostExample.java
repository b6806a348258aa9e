/*
 * Plays the uni-app host in tests. It calls a module's JavaScript method by reflection, opens the
 * native screen the module started for a result, feeds that screen chip taps and dialog or
 * back-arrow clicks, and hands the finished screen's result back to the module. Steps run in
 * order, and the main looper is drained after each one.
 */
package uni.fushun.io.uniplugin_nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import wd6502.Wd6502Chip;

/**
 * 示例：uni-app 运行时的那一部分（宿主页面、调用模块、启动原生页面、把结果交回模块），芯片是 stubs/ 里的替身。
 * mvn -q test -Dtest=UniHostExample -Dsteps='readData|tap' [-Duid=E0...] [-Dnfc=on|off|absent]
 * 步骤：readData · writeData 数据JSON · tap（芯片贴近手机）· ok / cancel（覆盖写入对话框）· back（返回箭头）
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    /**
     * One chip per test instance, kept across run calls so that memory written in one run is read
     * in the next.
     */
    final Wd6502Chip chip = new Wd6502Chip(System.getProperty("uid", "E0040150A1B2C3D4"));
    /**
     * Every callback answer in arrival order, across all runs.
     */
    final List<JSONObject> results = new ArrayList<>();
    private Activity host;
    private UniModule module;
    private ActivityController<? extends Activity> screen;
    /**
     * Request code of the screen that is now open, returned to the module with its result.
     */
    private int requestCode;

    @Test
    public void run() throws Exception {
        // Steps are separated by '|', for example -Dsteps='writeData {...}|tap'.
        run(System.getProperty("nfc", "on"), System.getProperty("steps", "readData|tap").split("\\|"));
    }

    // nfc: on, off (switched off) or absent (no NFC hardware)
    void run(String nfc, String... steps) throws Exception {
        // Set before the adapter is looked up, which is why enabling it below is skipped for
        // absent.
        ShadowNfcAdapter.setNfcHardwareExists(!"absent".equals(nfc));
        // Each run gets a fresh host page, while the chip and the results carry over.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        if (!"absent".equals(nfc)) {
            shadowOf(NfcAdapter.getDefaultAdapter(host)).setEnabled("on".equals(nfc));
        }
        for (String step : steps) {
            step(step.trim());
        }
    }

    private void step(String step) throws Exception {
        // Limit 2 keeps everything after the first space as the argument, spaces included, so a
        // bare writeData sends empty data.
        String[] words = step.split(" ", 2);
        switch (words[0]) {
            case "readData":
                call(new ReadNFCModule(), "readData");
                break;
            case "writeData":
                JSONObject options = new JSONObject();
                options.put("data", words.length > 1 ? words[1] : "");
                call(new WriteAndReadNFCModule(), "writeData", options);
                break;
            case "tap":
                // Delivers the chip's discovery Intent to the open screen as a new intent, so a
                // tap needs a screen opened by an earlier call.
                screen.newIntent(chip.tap());
                break;
            case "ok":
            case "cancel":
                ShadowAlertDialog.getLatestAlertDialog()
                        .getButton("ok".equals(words[0]) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                        .performClick();
                break;
            case "back":
                // android.R.id.home is the action bar's up arrow.
                shadowOf(screen.get()).clickMenuItem(android.R.id.home);
                break;
            default:
                throw new IllegalArgumentException("未知步骤：" + step);
        }
        // Runs posted work so that a screen finishing in response is seen as finishing below.
        shadowOf(Looper.getMainLooper()).idle();
        // 原生页面关闭后，把它的结果交回模块
        if (screen != null && screen.get().isFinishing()) {
            ShadowActivity finished = shadowOf(screen.get());
            // Cleared first so that each finished screen is reported only once.
            screen = null;
            module.onActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
        }
    }

    // 按名字调用模块的 @UniJSMethod 方法，最后一个参数是回调；模块启动的原生页面随之打开
    private void call(UniModule module, String name, Object... args) throws Exception {
        this.module = module;
        module.mUniSDKInstance = new UniSDKInstance(host);
        // Every module answer is recorded, and it must be a JSONObject.
        UniJSCallback callback = data -> {
            System.out.println(name + " -> " + data);
            results.add((JSONObject) data);
        };
        // The callback goes last, so writeData gets (options, callback) and readData gets just
        // (callback).
        Object[] jsArgs = Arrays.copyOf(args, args.length + 1);
        jsArgs[args.length] = callback;
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                method.invoke(module, jsArgs);
            }
        }
        // Null when the module answered without opening a screen, as it does for empty write data.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started != null) {
            requestCode = started.requestCode;
            Class<? extends Activity> screenClass =
                    Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(screenClass, started.intent).create();
            // A screen that finished in onCreate is not started, and its result is reported at the
            // end of the step.
            if (!screen.get().isFinishing()) { // 在 onCreate 里关闭的页面不再 resume
                screen.start().postCreate(null).resume().visible();
            }
        }
    }
}
