/*
 * Carries JSON messages between the loaded page and native code, and steers WebView navigation.
 * The page calls WebviewNativeGateway.sendJsonToNative, which reaches handleScriptMessage. That
 * method parses a JavascriptMessage and passes it to a one-shot reply callback found by
 * responseTo, or else to a named handler found by message. Native code sends through sendMessage,
 * which wraps the JSON in a wave_processWebviewMessage call run on the main thread. Sending works
 * only once isConnected has been set by the page's ready handshake. Named handlers and pending
 * reply callbacks share one map.
 */
package com.drarevan.wave.javascript;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarevan.wave.MainActivity;

import java.util.HashMap;

import org.json.JSONException;

public class JavascriptBridge {

    private static final String LOG_TAG = "JavascriptBridge";
    private static final String APP_HOST = "app.waveshowroom.com";
    /**
     * Replaced on every two-argument getInstance call. The no-argument form returns the latest
     * one, or null before the first.
     */
    private static JavascriptBridge instance;

    private Context context = null;
    private WebView webView = null;
    /**
     * Last reply id handed out. Ids are its decimal strings starting at "1", stored in handlers
     * next to message names.
     */
    private int callbackId = 0;
    /**
     * False until the webviewbridge.ready handler sets it; while false, outgoing scripts are
     * dropped, not queued.
     */
    private boolean isConnected;
    private HashMap<String, ValueCallback<JavascriptMessage>> handlers = new HashMap<String, ValueCallback<JavascriptMessage>>();


    private JavascriptBridge(MainActivity context, WebView webView) {
        this.context = context;
        this.bindWebview(context, webView);
    }

    private void bindWebview(final MainActivity context, WebView webView) {
        this.webView = webView;
        this.webView.addJavascriptInterface(new ScriptInterface(), "WebviewNativeGateway");

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("comgooglemaps")) {
                    String newUrl = url.replace("&saddr=Current+Location&daddr=", "").replace("comgooglemaps", "geo");
                    Uri uri = Uri.parse(newUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } else if (url.startsWith("mailto:")) {
                    // Only the recipient is carried over from the mailto URL, sent with the
                    // message/rfc822 type.
                    MailTo mt = MailTo.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
                    intent.setType("message/rfc822");
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                }
                else if (url.toLowerCase().endsWith(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + url), "text/html");
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                }
                else if (isAppUrl(url)) {
                    view.loadUrl(url);
                    return false;
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view,url);
                context.onWebviewLoadSuccess();
            }
        });
    }

    /**
     * Requires scheme https and host APP_HOST, both ignoring case; path and port are not checked.
     * An http URL on the same host fails and opens externally.
     */
    private static boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && APP_HOST.equalsIgnoreCase(uri.getHost());
    }

    public static JavascriptBridge getInstance() {
        return instance;
    }

    public static JavascriptBridge getInstance(MainActivity context, WebView webView) {
        instance = new JavascriptBridge(context, webView);
        return JavascriptBridge.getInstance();
    }

    public boolean getIsConnected() {
        return this.isConnected;
    }

    public void setIsConnected(boolean connected) {
        this.isConnected = connected;
    }

    public void registerHandler(String messageName, ValueCallback<JavascriptMessage> handler) {
        this.handlers.put(messageName, handler);
    }

    /**
     * Reply callbacks are checked first and removed after one use; named handlers stay registered.
     * A callback is attached only for rsvp 1 with a messageId, or for the ready handshake; it
     * stamps responseTo with the incoming messageId and sends the response. Example:
     * {message:'cache.getitem', rsvp:1, messageId:'7'} gets a reply with responseTo '7'.
     */
    public void handleScriptMessage(String messageString) {
        try {
            final JavascriptMessage message = new JavascriptMessage(messageString);

            if (message.getResponseTo() != null && this.handlers.containsKey(message.getResponseTo())) {
                ValueCallback<JavascriptMessage> callback = this.handlers.get(message.getResponseTo());
                callback.onReceiveValue(message);
                this.handlers.remove(message.getResponseTo());
            }
            else if (this.handlers.containsKey(message.getMessage())) {
                final ValueCallback<JavascriptMessage> handler = this.handlers.get(message.getMessage());

                if ((message.getRsvp() && message.getMessageId() != null) || "webviewbridge.ready".equals(message.getMessage())) {
                    message.setCallbackHandler(new ValueCallback<JavascriptMessage>() {
                        @Override
                        public void onReceiveValue(JavascriptMessage response) {
                            response.setResponseTo(message.getMessageId());
                            sendMessage(response);
                        }
                    });
                }
                handler.onReceiveValue(message);
            }
        }
        catch (JSONException err) {
            Log.e(LOG_TAG, "JavascriptBridge failed to parse message JSON.", err);
        }
        catch (Exception err) {
            Log.e(LOG_TAG, "JavascriptBridge handleScriptMessage failed.", err);
        }
    }

    public void sendMessage(JavascriptMessage message) {
        this.sendMessage(message, null);
    }

    /**
     * With a callback, the next id becomes messageId and rsvp becomes 1. The callback waits in
     * handlers until a message whose responseTo equals that id arrives.
     */
    public void sendMessage(JavascriptMessage message, ValueCallback<JavascriptMessage> callback) {
        if (callback != null) {
            String messageId = String.valueOf(++this.callbackId);
            message.setMessageId(messageId);
            message.setRsvp(true);
            this.handlers.put(messageId, callback);
        }
        String scriptTemplate = "wave_processWebviewMessage(%s);";
        // toString gives the JSON text, so the script passes an object literal, e.g.
        // wave_processWebviewMessage({"message":"x"});.
        String script = String.format(scriptTemplate, message.toString());
        this.invokeScript(script);
    }

    private void invokeScript(final String script) {
        if (this.isConnected) {
            // Evaluate the script on the main thread.
            Handler handler = new Handler(this.context.getMainLooper());
            Runnable invoker = new Runnable() {
                          @Override
                          public void run() {
                              webView.evaluateJavascript(script, null);
                          }
                      };
            handler.post(invoker);
        }
    }

    final class ScriptInterface {
        // These functions are always threaded off the UI thread.

        ScriptInterface() {
        }

        @JavascriptInterface
        public void sendJsonToNative(String json) {
            // Goes through the static singleton, not the enclosing instance, so messages reach
            // whichever bridge was created last.
            JavascriptBridge.getInstance().handleScriptMessage(json);
        }
    }
}
