package app.telmeno.pos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * MainActivity launched by Robolectric and driven as the web app drives it: a message on the
 * WebView's androidBridge interface, the answer read back from window.Capacitor.fromNative(...).
 */
final class RunningApp {
    final ActivityController<MainActivity> controller;
    final Bridge bridge;
    private final Map<String, JSONObject> answers = new HashMap<>();
    private String lastScript;
    private int calls;

    RunningApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
    }

    /** Posts a plug-in call and returns its callback id without waiting for the answer. */
    String post(String plugin, String method, String options) {
        String id = "c" + ++calls;
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\""
                + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper a task at a time, keeping every answer, until the one to id comes. */
    JSONObject answer(String id) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!answers.containsKey(id)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer to " + id);
            if (main.isIdle()) { Thread.sleep(5); continue; }
            main.runOneTask();
            String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                JSONObject answer = new JSONObject(
                        script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                answers.put(answer.getString("callbackId"), answer);
            }
        }
        return answers.remove(id);
    }

    /** The data of a resolved answer. */
    JSONObject resolved(String id) throws Exception {
        JSONObject answer = answer(id);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    JSONObject resolve(String plugin, String method, String options) throws Exception {
        return resolved(post(plugin, method, options));
    }

    /** A print job's bytes, random but the same for the same length. */
    static byte[] bytes(int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        return data;
    }

    /** The message of a rejected answer. */
    String reject(String plugin, String method, String options) throws Exception {
        JSONObject answer = answer(post(plugin, method, options));
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }
}
