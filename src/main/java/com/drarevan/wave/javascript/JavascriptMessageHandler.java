/*
 * Registers the named message handlers the page can call through the bridge; after construction it
 * keeps only the foreground flag. The handlers cover the ready handshake, a key–value cache in the
 * AppCache singleton, opening external URLs, vibration and sharing. Handlers that answer do so
 * only through the callback the bridge attaches to messages that ask for a reply. Malformed data,
 * such as a missing key, is swallowed and gets no reply.
 */
package com.drarevan.wave.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.ValueCallback;

import com.drarevan.wave.util.AppCache;
import com.drarevan.wave.util.BeaconHelper;
import com.drarevan.wave.util.ConnectivityHelper;
import com.drarevan.wave.util.LocationHelper;
import com.drarevan.wave.util.NFCHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptMessageHandler {

    /**
     * Written by MainActivity's onResume and onPause; app.vibrate does nothing while it is false.
     */
    private Boolean foregrounded = false;

    public JavascriptMessageHandler(final Context context, final JavascriptBridge bridge, final Intent initialIntent) {
        bridge.registerHandler("webviewbridge.ready", new ValueCallback<JavascriptMessage>() {
            @Override
            public void onReceiveValue(JavascriptMessage message) {
                ValueCallback<JavascriptMessage> callback = message.getCallbackHandler();
                // Must be set before the reply below; otherwise the bridge would drop the reply
                // script.
                bridge.setIsConnected(true);
                if (callback != null) {
                    // Stays empty if the package lookup fails.
                    String version = "";
                    try {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        version = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    JavascriptMessage response = new JavascriptMessage();
                    response.setMessage(message.getMessage());
                    NFCHelper nfcHelper = NFCHelper.getInstance();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("version", version);
                        data.put("os", "Android");
                        data.put("connected", ConnectivityHelper.isConnected(context));
                        // The activity's launch intent, captured in the constructor, is handed to
                        // the NFC helper's parser to fill initialUrl.
                        data.put("initialUrl", nfcHelper.parseIntent(initialIntent));
                        response.setData(data);
                        callback.onReceiveValue(response);
                        // The helpers start only after the reply has been sent, and not at all if
                        // building the data throws.
                        LocationHelper.getInstance().start();
                        BeaconHelper.getInstance().start();
                        nfcHelper.start();
                    } catch (JSONException err) {
                    }
                }
            }
        });

        bridge.registerHandler("cache.setitem", new ValueCallback<JavascriptMessage>() {
            @Override
            public void onReceiveValue(JavascriptMessage message) {
                // A missing key or value makes getString throw, so nothing is stored. Non-object
                // data throws a ClassCastException, which the bridge catches and logs.
                JSONObject data = (JSONObject) message.getData();

                try {
                    AppCache.getInstance().setValue(data.getString("key"), data.getString("value"));
                } catch (JSONException err) {
                }
            }
        });

        bridge.registerHandler("cache.getitem", new ValueCallback<JavascriptMessage>() {
            @Override
            public void onReceiveValue(JavascriptMessage message) {
                try {
                    ValueCallback<JavascriptMessage> callback = message.getCallbackHandler();
                    if (callback != null) {
                        JSONObject data = (JSONObject) message.getData();
                        String key = data.getString("key");
                        String value = AppCache.getInstance().getValue(key);
                        JavascriptMessage response = new JavascriptMessage();
                        response.setMessage("nativecache.getitemresult");
                        // Adds to the incoming data object, so the reply echoes the key: {key:'k'}
                        // becomes {key:'k', value:...}. If the cache returns null, put removes the
                        // mapping and the reply has no value field.
                        data.put("value", value);
                        response.setData(data);
                        callback.onReceiveValue(response);
                    }
                } catch (JSONException err) {
                }
            }
        });

        bridge.registerHandler("cache.hasitem", new ValueCallback<JavascriptMessage>() {
            @Override
            public void onReceiveValue(JavascriptMessage message) {
                try {
                    ValueCallback<JavascriptMessage> callback = message.getCallbackHandler();
                    if (callback != null) {
                        JSONObject data = (JSONObject) message.getData();
                        String key = data.getString("key");
                        Boolean hasValue = AppCache.getInstance().hasValue(key);
                        JavascriptMessage response = new JavascriptMessage();
                        response.setMessage("nativecache.hasitemresult");
                        // Echoes the key beside a boolean, e.g. {key:'k', exists:false}.
                        data.put("exists", hasValue);
                        response.setData(data);
                        callback.onReceiveValue(response);
                    }
                } catch (JSONException err) {
                }
            }
        });

        // Removal and clear send no reply, even when one is asked for.
        bridge.registerHandler("cache.removeitem", new ValueCallback<JavascriptMessage>() {
            @Override
            public void onReceiveValue(JavascriptMessage message) {
                try {
                    JSONObject data = (JSONObject) message.getData();
                    String key = data.getString("key");
                    AppCache.getInstance().remove(key);
                } catch (JSONException err) {
                }
            }
        });

        bridge.registerHandler("cache.clear", new ValueCallback<JavascriptMessage>() {
            @Override
            public void onReceiveValue(JavascriptMessage message) {
                AppCache.getInstance().clear();
            }
        });

        bridge.registerHandler("app.loadexternal", new ValueCallback<JavascriptMessage>() {
            @Override
            public void onReceiveValue(JavascriptMessage message) {
                try {
                    JSONObject data = (JSONObject) message.getData();
                    String url = data.getString("url");
                    // This check is case-sensitive, unlike the WebViewClient one, so a link ending
                    // in .PDF opens directly. A matching link is wrapped in the online viewer URL.
                    if(url.endsWith(".pdf"))
                    {
                        url = "http://docs.google.com/viewer?url=" + url;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (JSONException err) {
                }
            }
        });

        bridge.registerHandler("app.vibrate", new ValueCallback<JavascriptMessage>() {
            @Override
            public void onReceiveValue(JavascriptMessage message) {
                if (foregrounded)
                {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // Fixed 200 ms pulse; the message's data is ignored.
                    vibrator.vibrate(200);
                }
            }
        });

        bridge.registerHandler("app.share", new ValueCallback<JavascriptMessage>() {
            @Override
            public void onReceiveValue(JavascriptMessage message) {
                try {
                    JSONObject data = (JSONObject) message.getData();
                    // url is required; a missing subject becomes an empty string.
                    String link = data.getString("url");
                    String subject = data.optString("subject");

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, link);
                    Intent shareIntent = Intent.createChooser(intent, "Share WAVE Content");

                    // Resolution is checked on the plain send intent, then the chooser wrapping it
                    // is started.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(shareIntent);
                    }
                } catch (JSONException err) {
                }
            }
        });
    }

    public void setForegrounded(Boolean foregrounded) {
        this.foregrounded = foregrounded;
    }
}
