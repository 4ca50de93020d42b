/*
 * Drives MainActivity under Robolectric and checks what reaches the web page for each native
 * feature. Each test launches the activity and plays the page's side through PageStandIn.send,
 * which calls the page gateway's sendJsonToNative. It then reads the last script the app evaluated
 * in the WebView back as a JSON message. Most tests send HANDSHAKE first, because the location
 * test shows the helpers start on it. Permissions, Bluetooth state, NFC hardware and installed
 * apps are set through Robolectric shadows before the step that needs them.
 */
package com.drarevan.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.drarevan.wave.javascript.JavascriptBridge;
import com.drarevan.wave.javascript.JavascriptMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page's ready message; the reply echoes its messageId "1" as responseTo.
     */
    private static final String HANDSHAKE = "{\"message\":\"webviewbridge.ready\",\"messageId\":\"1\"}";

    /**
     * These three fields are set by launch and replaced by every later launch in the same test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // when this returns. A second call in one test builds a new activity, while the
        // application's preferences and granted permissions stay.
        this.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        this.activity = this.controller.get();
        this.webView = this.activity.findViewById(R.id.view_web);
        // Registers apps with VIEW, DIAL and SEND filters, so the intents the app starts resolve
        // to an installed activity.
        PageStandIn.installApps(this.activity);
    }

    // Sends a message as the page does and returns the last message that the page has received.
    private JSONObject send(String json) throws Exception {
        PageStandIn.send(this.webView, json);
        return this.lastMessage();
    }

    private JSONObject lastMessage() throws Exception {
        // Runs the tasks queued on the main looper first, so scripts evaluated from posted work
        // are seen too.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(this.webView).getLastEvaluatedJavascript();
        // Strips the wave_processWebviewMessage( prefix and the last two characters to leave the
        // JSON argument, and returns null if nothing has been evaluated yet. If no new script ran,
        // this returns the previous message again, which several tests use to show that nothing
        // was sent.
        return script == null ? null : new JSONObject(script.substring("wave_processWebviewMessage(".length(), script.length() - 2));
    }

    private JSONObject cache(String message, String key) throws Exception {
        // Sets rsvp so the app replies, and returns that reply's data object.
        return this.send("{\"message\":\"cache." + message + "\",\"messageId\":\"7\",\"rsvp\":1,\"data\":{\"key\":\"" + key + "\"}}").getJSONObject("data");
    }

    private Intent started() {
        // Takes the next activity the app started, or null when none are left; each call uses one
        // up.
        return shadowOf(this.activity).getNextStartedActivity();
    }

    private void grant(String... permissions) {
        // Grants on the application shadow, which the app's permission check reads through
        // Context.checkPermission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static BluetoothAdapter enabledBluetooth() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // BeaconHelper scans only when the adapter reports itself enabled, so the tests enable it
        // before launch.
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private LocationManager locationManager() {
        return this.activity.getSystemService(LocationManager.class);
    }

    @Test
    public void launchLoadsTheWebAppAndFadesTheSplashOutOnceLoaded() {
        this.launch(null);
        ImageView splash = this.activity.findViewById(R.id.view_splash);
        assertEquals("https://app.waveshowroom.com", shadowOf(this.webView).getLastLoadedUrl());
        // No animation has run on the splash before any page finishes loading.
        assertTrue(shadowOf(splash).getAnimations().isEmpty());

        WebViewClient client = shadowOf(this.webView).getWebViewClient();
        client.onPageFinished(this.webView, "https://app.waveshowroom.com");
        // Two finished loads still give one fade, so the splash fades out only once.
        client.onPageFinished(this.webView, "https://app.waveshowroom.com/collections");
        assertEquals(1, shadowOf(splash).getAnimations().size());
        Animation fade = shadowOf(splash).getAnimations().get(0);
        assertTrue(fade instanceof AlphaAnimation);
        // fillAfter keeps the splash at the end of the fade instead of letting it snap back.
        assertTrue(fade.getFillAfter());
    }

    @Test
    public void startHidesTheSystemBars() {
        this.launch(null);
        // The mask ignores other visibility bits, so the check passes whenever both the fullscreen
        // and the hide-navigation flags are set.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, this.activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }

    @Test
    public void handshakeRepliesWithVersionOsAndConnection() throws Exception {
        this.launch(null);
        // Launching alone evaluates no script in the page.
        assertNull(this.lastMessage());

        JSONObject reply = this.send(HANDSHAKE);
        assertEquals("webviewbridge.ready", reply.getString("message"));
        assertEquals("1", reply.getString("responseTo"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("1.0", data.getString("version"));
        assertEquals("Android", data.getString("os"));
        assertTrue(data.getBoolean("connected"));
        // initialUrl appears only when the activity was launched from an NFC tag, as
        // nfcTagUrlsReachThePage shows.
        assertFalse(data.has("initialUrl"));
    }

    @Test
    public void cacheKeepsWhatThePageStoresAcrossStarts() throws Exception {
        this.launch(null);
        this.send(HANDSHAKE);
        this.send("{\"message\":\"cache.setitem\",\"data\":{\"key\":\"a\",\"value\":\"1\"}}");
        JSONObject reply = this.send("{\"message\":\"cache.getitem\",\"messageId\":\"2\",\"rsvp\":1,\"data\":{\"key\":\"a\"}}");
        assertEquals("nativecache.getitemresult", reply.getString("message"));
        assertEquals("2", reply.getString("responseTo"));
        assertEquals("1", reply.getJSONObject("data").getString("value"));
        // This getitem has no rsvp, so no new script runs, lastMessage returns the first reply
        // unchanged, and the two strings match.
        assertEquals(reply.toString(), this.send("{\"message\":\"cache.getitem\",\"messageId\":\"3\",\"data\":{\"key\":\"a\"}}").toString());
        assertTrue(this.cache("hasitem", "a").getBoolean("exists"));

        this.send("{\"message\":\"cache.removeitem\",\"data\":{\"key\":\"a\"}}");
        assertFalse(this.cache("hasitem", "a").getBoolean("exists"));
        // A setitem without a value stores nothing, so the key still does not exist.
        this.send("{\"message\":\"cache.setitem\",\"data\":{\"key\":\"b\"}}");
        assertFalse(this.cache("hasitem", "b").getBoolean("exists"));
        this.send("{\"message\":\"cache.setitem\",\"data\":{\"key\":\"b\",\"value\":\"2\"}}");
        // clear removes every key, so b, set just before it, is gone.
        this.send("{\"message\":\"cache.clear\"}");
        assertFalse(this.cache("getitem", "b").has("value"));

        this.send("{\"message\":\"cache.setitem\",\"data\":{\"key\":\"c\",\"value\":\"3\"}}");
        // The relaunch keeps the application's preferences, so c is still there after the new
        // handshake.
        this.launch(null);
        this.send(HANDSHAKE);
        assertEquals("3", this.cache("getitem", "c").getString("value"));
    }

    @Test
    public void lostConnectionReachesThePage() throws Exception {
        this.launch(null);
        this.send(HANDSHAKE);
        // With no active network ConnectivityHelper.isConnected gives false, and the broadcast
        // makes the app push that state.
        shadowOf(this.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        this.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        JSONObject message = this.lastMessage();
        assertEquals("nativewrapper.connection.state", message.getString("message"));
        assertFalse(message.getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void locationFixesReachThePageOnlyWithThePermission() throws Exception {
        this.launch(null);
        this.send(HANDSHAKE);
        // Without fine location the handshake registers no location listener.
        assertTrue(shadowOf(this.locationManager()).getLocationUpdateListeners().isEmpty());

        this.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant a second handshake registers the listener, which the first handshake did
        // not.
        this.send(HANDSHAKE);
        assertEquals(1, shadowOf(this.locationManager()).getLocationUpdateListeners().size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setAccuracy(5);
        // Feeds the fix to the registered listener, and its values come back unchanged in the page
        // message.
        shadowOf(this.locationManager()).simulateLocation(fix);
        JSONObject message = this.lastMessage();
        assertEquals("nativewrapper.location.update", message.getString("message"));
        assertEquals(52.5, message.getJSONObject("data").getDouble("latitude"), 0);
        assertEquals(13.4, message.getJSONObject("data").getDouble("longitude"), 0);
    }

    // Apple's manufacturer data of the given type: 0x02 is an iBeacon.
    private static ScanResult advertisement(BluetoothAdapter adapter, int type, int rssi) {
        // Builds a raw advertisement of one manufacturer-data structure of length 26. Type 0xFF is
        // followed by company ID 0x004C in little-endian, so the 23 data bytes start at index 4
        // with the type, 0x15, a 16-byte UUID, major, minor and one last byte.
        byte[] bytes = new byte[27];
        bytes[0] = 26;
        bytes[1] = (byte) 0xFF;
        bytes[2] = 0x4C;
        // The type lands at index 0 of the manufacturer data that BeaconHelper checks.
        bytes[4] = (byte) type;
        bytes[5] = 0x15;
        for (int i = 0; i < 16; i++) {
            bytes[6 + i] = (byte) (0xA0 + i);
        }
        // The major bytes 0x01 0x02 give 258 and the minor bytes 0x00 0x07 give 7, as asserted
        // below.
        bytes[22] = 0x01;
        bytes[23] = 0x02;
        bytes[24] = 0x00;
        bytes[25] = 0x07;
        bytes[26] = (byte) -59;
        // The page gets the ScanResult's own rssi, not a byte of the record.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(bytes), rssi, 0);
    }

    // The running scan sees an advertisement.
    private JSONObject see(BluetoothAdapter adapter, ScanResult result) throws Exception {
        // Calls every callback the app registered with the scanner, as a running scan would.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return this.lastMessage();
    }

    @Test
    public void iBeaconsReachThePageAndOtherAdvertisementsDoNot() throws Exception {
        // Permissions and the adapter are set before launch so that the helpers can start on the
        // handshake.
        this.grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = enabledBluetooth();
        this.launch(null);
        this.send(HANDSHAKE);
        JSONObject message = this.see(adapter, advertisement(adapter, 0x02, -60));
        assertEquals("nativewrapper.beacon.update", message.getString("message"));
        JSONObject data = message.getJSONObject("data");
        // UUID bytes A0 to AF in the 8-4-4-4-12 layout that publishBeacon builds.
        assertEquals("a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf", data.getString("uuid"));
        assertEquals(258, data.getInt("major"));
        assertEquals(7, data.getInt("minor"));
        assertEquals(-60, data.getInt("rssi"));

        // Type 0x12 fails the first-byte check, so no new script runs and lastMessage returns the
        // beacon message again.
        assertEquals(message.toString(), this.see(adapter, advertisement(adapter, 0x12, -70)).toString());
    }

    private static Intent tag(String url) {
        // Puts the URL both on the intent as its data and in a URI record inside an NDEF message.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(url));
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { new NdefMessage(NdefRecord.createUri(url)) });
        return intent;
    }

    @Test
    public void nfcTagUrlsReachThePage() throws Exception {
        // Without NFC hardware and the feature flag, NfcAdapter.getDefaultAdapter returns null and
        // NFCHelper.start does nothing.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        this.launch(tag("https://app.waveshowroom.com/product/1"));
        JSONObject reply = this.send(HANDSHAKE);
        // The URL of the tag that launched the activity reaches the page in the handshake reply.
        assertEquals("https://app.waveshowroom.com/product/1", reply.getJSONObject("data").getString("initialUrl"));
        // Foreground dispatch is enabled for this same activity.
        assertSame(this.activity, shadowOf(NfcAdapter.getDefaultAdapter(this.activity)).getEnabledActivity());

        // A second tag arrives as a new intent on the running activity and is pushed to the page
        // at once, with no handshake.
        this.controller.newIntent(tag("https://app.waveshowroom.com/product/2"));
        JSONObject message = this.lastMessage();
        assertEquals("nativewrapper.nfc.url", message.getString("message"));
        assertEquals("https://app.waveshowroom.com/product/2", message.getJSONObject("data").getString("url"));
    }

    // The page asks for app.permissions once the app has started; returns what the app asked the user for.
    private ShadowActivity.PermissionsRequest askPermissions() throws Exception {
        this.launch(null);
        this.send(HANDSHAKE);
        this.send("{\"message\":\"app.permissions\"}");
        // Returns the last permission request the activity made, or null if it made none.
        return shadowOf(this.activity).getLastRequestedPermission();
    }

    // The user grants everything that was asked.
    private void grantAll(ShadowActivity.PermissionsRequest request) {
        this.grant(request.requestedPermissions);
        // new int[n] is all zeros, and 0 is PERMISSION_GRANTED, so every permission reads as
        // granted. The shadow grant above is also needed because the helpers check permissions
        // again through the context.
        this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    @Test
    public void appPermissionsAsksForWhatIsMissingAndStartsWhatIsGranted() throws Exception {
        BluetoothAdapter adapter = enabledBluetooth();
        ShadowActivity.PermissionsRequest request = this.askPermissions();
        // Nothing was granted, so all three permissions the helpers need are asked for, in this
        // order.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(request.requestedPermissions));

        this.grantAll(request);
        assertEquals(1, shadowOf(this.locationManager()).getLocationUpdateListeners().size());
        // After the grant, location and the beacon scan each run with exactly one registration.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    // As on a device, where the Bluetooth permissions are granted at install and only location is asked.
    @Test
    public void appPermissionsStartsBeaconsWhenOnlyLocationIsAskedAndGranted() throws Exception {
        BluetoothAdapter adapter = enabledBluetooth();
        this.grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        ShadowActivity.PermissionsRequest request = this.askPermissions();
        // Only the missing permission is in the request.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));

        this.grantAll(request);
        // The Bluetooth permissions were never in the request, yet the scan starts once location
        // is granted.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void aMessageSentWithACallbackGetsThePageReplyOnce() throws Exception {
        this.launch(null);
        this.send(HANDSHAKE);
        final List<JavascriptMessage> replies = new ArrayList<JavascriptMessage>();
        JavascriptMessage question = new JavascriptMessage();
        question.setMessage("nativewrapper.page.question");
        JavascriptBridge.getInstance().sendMessage(question, new ValueCallback<JavascriptMessage>() {
            @Override
            public void onReceiveValue(JavascriptMessage reply) {
                replies.add(reply);
            }
        });
        JSONObject sent = this.lastMessage();
        // A message sent with a callback carries rsvp 1 and a messageId that the page echoes as
        // responseTo.
        assertEquals(1, sent.getInt("rsvp"));

        String answer = "{\"message\":\"page.answer\",\"responseTo\":\"" + sent.getString("messageId") + "\"}";
        this.send(answer);
        this.send(answer);
        // The callback fires for the first answer only; the second answer with the same responseTo
        // does not reach it.
        assertEquals(1, replies.size());
        assertEquals("page.answer", replies.get(0).getMessage());
    }

    @Test
    public void loadExternalOpensTheUrlOutsideAndPdfsInTheDocsViewer() throws Exception {
        this.launch(null);
        this.send(HANDSHAKE);
        this.send("{\"message\":\"app.loadexternal\",\"data\":{\"url\":\"https://example.com/brand\"}}");
        Intent intent = this.started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/brand", intent.getDataString());

        this.send("{\"message\":\"app.loadexternal\",\"data\":{\"url\":\"https://example.com/list.pdf\"}}");
        // A URL ending in .pdf is opened in the docs viewer, with the original URL as its url
        // parameter.
        assertEquals("http://docs.google.com/viewer?url=https://example.com/list.pdf", this.started().getDataString());
    }

    @Test
    public void shareOffersAChooserWithSubjectAndLink() throws Exception {
        this.launch(null);
        this.send(HANDSHAKE);
        this.send("{\"message\":\"app.share\",\"data\":{\"subject\":\"Spring\",\"url\":\"https://app.waveshowroom.com/s\"}}");
        Intent chooser = this.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual SEND intent in EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Spring", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://app.waveshowroom.com/s", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void vibrateWorksOnlyInTheForeground() throws Exception {
        this.launch(null);
        this.send(HANDSHAKE);
        Vibrator vibrator = this.activity.getSystemService(Vibrator.class);
        this.send("{\"message\":\"app.vibrate\"}");
        assertTrue(shadowOf(vibrator).isVibrating());
        // A single 200-millisecond vibration.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        vibrator.cancel();
        // Pausing takes the activity out of the foreground, and the same request then does not
        // vibrate.
        this.controller.pause();
        this.send("{\"message\":\"app.vibrate\"}");
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    private Intent tap(String url) {
        // shouldOverrideUrlLoading returns true when the app handles a link itself by starting
        // another app.
        assertTrue(shadowOf(this.webView).getWebViewClient().shouldOverrideUrlLoading(this.webView, url));
        return this.started();
    }

    @Test
    public void linksTappedInThePageOpenTheRightApp() {
        this.launch(null);
        // The daddr value of the maps link becomes the query of a geo URI.
        Intent map = this.tap("comgooglemaps://?q=&saddr=Current+Location&daddr=52.5,13.4");
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo://?q=52.5,13.4", map.getDataString());
        Intent dial = this.tap("tel:+15551234567");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15551234567", dial.getDataString());
        Intent mail = this.tap("mailto:sales@example.com");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("sales@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The .pdf check ignores case, so .PDF goes to the viewer too.
        Intent pdf = this.tap("https://example.com/Look.PDF");
        assertEquals("http://docs.google.com/viewer?url=https://example.com/Look.PDF", pdf.getDataString());
        assertEquals("https://example.com/about", this.tap("https://example.com/about").getDataString());

        String own = "https://app.waveshowroom.com/collections";
        // Links on the app's own host return false and load in the WebView, and no other app is
        // started.
        assertFalse(shadowOf(this.webView).getWebViewClient().shouldOverrideUrlLoading(this.webView, own));
        assertEquals(own, shadowOf(this.webView).getLastLoadedUrl());
        assertNull(this.started());
    }

    // The page's confirm() with the dialog's button pressed, or with the dialog dismissed when button is 0.
    private JsResult confirm(int button) {
        // The receiver does nothing, so only the JsResult's own state records the answer.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        // onJsConfirm returns true, so the app shows its own dialog and completes the result
        // later.
        assertTrue(shadowOf(this.webView).getWebChromeClient().onJsConfirm(this.webView, "https://app.waveshowroom.com", "Remove?", result));
        if (button == 0) {
            // Dismissing the dialog cancels the JsResult, as pressing the negative button does.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
        } else {
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        }
        // Lets the dialog handlers posted to the main looper run before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void pageConfirmIsAnsweredByTheDialog() {
        this.launch(null);
        JsResult ok = this.confirm(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ok.getResult());
        assertFalse(shadowOf(ok).wasCancelled());
        JsResult cancel = this.confirm(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(cancel.getResult());
        assertTrue(shadowOf(cancel).wasCancelled());
        assertTrue(shadowOf(this.confirm(0)).wasCancelled());
    }
}
