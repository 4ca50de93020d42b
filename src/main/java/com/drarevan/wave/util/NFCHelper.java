/*
 * Turns NFC tags that carry a URI into "nativewrapper.nfc.url" messages for the web page. start()
 * enables foreground dispatch, so a tag scanned while the activity is in front comes back to that
 * same activity as an intent. processIntent passes such an intent to parseIntent and sends any URL
 * it finds through JavascriptBridge. parseIntent is public and returns the URL without sending
 * anything.
 */
package com.drarevan.wave.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.drarevan.wave.javascript.JavascriptBridge;
import com.drarevan.wave.javascript.JavascriptMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCHelper {

    private static NFCHelper instance;

    private Activity activity;

    private NFCHelper(Activity activity) {
        this.activity = activity;
    }

    public static NFCHelper getInstance() {
        return instance;
    }

    public static NFCHelper getInstance(Activity activity) {
        instance = new NFCHelper(activity);
        return NFCHelper.getInstance();
    }

    public String parseIntent(Intent intent) {
        // Only ACTION_NDEF_DISCOVERED intents are read; any other action, or a null intent, gives
        // null.
        if (intent == null || !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            return null;
        }
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0) {
            return null;
        }
        // Reads only the first record of the first NDEF message and ignores the other messages and
        // records.
        NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
        // toUri returns null for a record that does not describe a URI, and parseIntent then
        // returns null.
        Uri uri = records[0].toUri();
        return uri == null ? null : uri.toString();
    }

    public void processIntent(Intent intent) {
        String url = this.parseIntent(intent);
        // An intent with no URI sends no message.
        if (url == null) {
            return;
        }
        JavascriptMessage message = new JavascriptMessage();
        JSONObject data = new JSONObject();

        try {
            message.setMessage("nativewrapper.nfc.url");
            data.put("url", url);
            message.setData(data);
            JavascriptBridge.getInstance().sendMessage(message);
        } catch (JSONException err) { }
    }

    public void start() {
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.activity);
        // A device without NFC hardware has no adapter, so start does nothing there.
        if (adapter == null) {
            return;
        }
        final Activity activity = this.activity;
        // enableForegroundDispatch must run on the main thread, so the call is posted to the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // FLAG_ACTIVITY_SINGLE_TOP delivers a scanned tag to the running activity as a new
                // intent instead of starting another copy of it.
                Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
                // Null intent filters and null tech lists send every tag dispatched while this
                // activity is in the foreground to this activity.
                adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
            }
        });
    }
}
