// Stand-in for the Wave web page (https://app.waveshowroom.com), which can't be had here and which
// Robolectric's WebView would not run anyway. It starts MainActivity under Robolectric, the host here,
// and plays the page's part from a page file: a line that starts with "{" is a message the page sends
// through WebviewNativeGateway, any other line a link the user taps in the page. After each line it
// prints the scripts that the app evaluates in the page and the activities that the app starts.
//   mvn -q test -Dtest=PageStandIn -Dpage=stubs/page.txt
package com.drarevan.wave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageStandIn {

    // The apps a phone has beside this one: a browser, a maps app, a dialer, a mail app and share targets.
    public static void installApps(Activity activity) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName("com.drarevan.wave.page", "com.drarevan.wave.page.Apps");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter links = filter(Intent.ACTION_VIEW);
        links.addAction(Intent.ACTION_DIAL);
        for (String scheme : new String[] { "http", "https", "geo", "tel" }) {
            links.addDataScheme(scheme);
        }
        packageManager.addIntentFilterForActivity(component, links);
        IntentFilter viewer = filter(Intent.ACTION_VIEW);
        viewer.addDataScheme("http");
        viewer.addDataScheme("https");
        IntentFilter send = filter(Intent.ACTION_SEND);
        try {
            viewer.addDataType("text/html");
            send.addDataType("text/plain");
            send.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException err) {
            throw new IllegalStateException(err);
        }
        packageManager.addIntentFilterForActivity(component, viewer);
        packageManager.addIntentFilterForActivity(component, send);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    // What the page does: WebviewNativeGateway.sendJsonToNative(json).
    public static void send(WebView webView, String json) throws Exception {
        Object gateway = shadowOf(webView).getJavascriptInterface("WebviewNativeGateway");
        Method method = gateway.getClass().getMethod("sendJsonToNative", String.class);
        method.setAccessible(true);
        method.invoke(gateway, json);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        installApps(activity);
        WebView webView = activity.findViewById(R.id.view_web);
        ShadowWebView page = shadowOf(webView);
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Robolectric's WebView loads nothing, so the finished load a real WebView would report is
        // raised by hand.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        System.out.println("loaded " + page.getLastLoadedUrl());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page", "stubs/page.txt")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("page> " + line);
            if (line.startsWith("{")) {
                send(webView, line);
            } else {
                page.getWebViewClient().shouldOverrideUrlLoading(webView, line);
            }
            String lastScript = page.getLastEvaluatedJavascript();
            while (!looper.isIdle()) {
                looper.runOneTask();
                if (page.getLastEvaluatedJavascript() != lastScript) {
                    lastScript = page.getLastEvaluatedJavascript();
                    System.out.println("  script: " + lastScript);
                }
            }
            for (Intent intent = shadowActivity.getNextStartedActivity(); intent != null; intent = shadowActivity.getNextStartedActivity()) {
                System.out.println("  started: " + describe(intent));
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
            Object value = extras.get(key);
            if (value instanceof Intent) {
                value = "[" + describe((Intent) value) + "]";
            } else if (value instanceof Object[]) {
                value = Arrays.toString((Object[]) value);
            }
            text.append(' ').append(key).append('=').append(value);
        }
        return text.toString();
    }
}
