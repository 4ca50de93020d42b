/*
 * Hosts the web app in a full-screen WebView and wires it to native features. onCreate sets up the
 * WebView, then builds the JavascriptBridge and its handlers before loading the page, then creates
 * the location, beacon and NFC helpers and a connectivity receiver. onResume and onPause set the
 * handler's foreground flag. onStart registers the receiver and republishes the connection state,
 * and onStop unregisters it. The page's app.permissions message starts the runtime permission
 * request, and onRequestPermissionsResult decides which helpers to start; the bridge calls
 * onWebviewLoadSuccess to fade out the splash image.
 */
package com.drarevan.wave;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.drarevan.wave.javascript.JavascriptBridge;
import com.drarevan.wave.javascript.JavascriptMessage;
import com.drarevan.wave.javascript.JavascriptMessageHandler;
import com.drarevan.wave.util.AppCache;
import com.drarevan.wave.util.BeaconHelper;
import com.drarevan.wave.util.ConnectivityHelper;
import com.drarevan.wave.util.LocationHelper;
import com.drarevan.wave.util.NFCHelper;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Request code used by the app.permissions handler; onRequestPermissionsResult acts only on
     * results that carry it.
     */
    private final int PERMISSIONS_WAVE = 1;

    private WebView webView;
    private JavascriptMessageHandler javascriptMessageHandler;
    private BroadcastReceiver connectivityReceiver;
    private ValueCallback<Uri> fileChooserCallback;
    private AppCache appCache;
    private LocationHelper locationHelper;
    private BeaconHelper beaconHelper;
    private NFCHelper nfcHelper;
    private JavascriptBridge bridge;
    /**
     * Last connectivity state seen, first read in onCreate. The receiver publishes only when a new
     * reading differs from it, and registerReceivers republishes it on every start.
     */
    private boolean wasConnected;
    private Boolean loaded = false;
    private Animation fadeOut;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        loaded = false;
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        this.fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        this.webView = findViewById(R.id.view_web);
        this.imageView = findViewById(R.id.view_splash);

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowContentAccess(true);

        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // WebView remote debugging is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        this.webView.setWebChromeClient(new AppWebChromeClient());
        this.appCache = AppCache.getInstance(this);
        // The bridge adds its JavaScript interface and WebViewClient here. An added interface is
        // visible only to pages loaded afterwards, so this must run before loadUrl. It also
        // creates javascriptMessageHandler, which onResume uses.
        this.configureBridge();

        this.webView.loadUrl("https://app.waveshowroom.com");

        // The app.permissions handler reads these fields when it runs, not when it is registered,
        // so creating them after configureBridge still lets it start the helpers.
        this.locationHelper = LocationHelper.getInstance(this);
        this.beaconHelper = BeaconHelper.getInstance(this.locationHelper);
        this.nfcHelper = NFCHelper.getInstance(this);
        this.wasConnected = ConnectivityHelper.isConnected(this);
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isConnected = ConnectivityHelper.isConnected(context);
                if (isConnected != wasConnected) {
                    wasConnected = isConnected;
                    publishConnectivity(isConnected);
                }
            }
        };
    }

    /**
     * Called from the bridge's onPageFinished for every finished page. The loaded flag lets the
     * splash fade run only once.
     */
    public void onWebviewLoadSuccess() {
        if (!this.loaded)
        {
            this.loaded = true;
            imageView.startAnimation(this.fadeOut);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // The handler allows app.vibrate only while this flag is true; onPause clears it.
        this.javascriptMessageHandler.setForegrounded(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.javascriptMessageHandler.setForegrounded(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.hideSystemUI();
        // Paired with the unregister in onStop, so the receiver is registered only while the
        // activity is visible.
        this.registerReceivers();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        this.hideSystemUI();
        this.registerReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(this.connectivityReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running activity go to the NFC helper. The launch intent
        // instead goes to JavascriptMessageHandler, which reads it once when the page reports
        // ready.
        this.nfcHelper.processIntent(intent);
    }

    private void registerReceivers() {
        // Sends the last known state first, so the page hears it on each start. The bridge drops
        // it if the page has not yet sent webviewbridge.ready.
        this.publishConnectivity(this.wasConnected);
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // If registering delivers an immediate broadcast, the receiver compares it with
        // wasConnected and does not publish the same state again.
        this.registerReceiver(this.connectivityReceiver, connectivityFilter);
    }

    private void configureBridge() {
        this.bridge = JavascriptBridge.getInstance(this, this.webView);
        this.javascriptMessageHandler = new JavascriptMessageHandler(this, this.bridge, this.getIntent());
        final Activity activity = this;

        // Asks only for those of Bluetooth, Bluetooth admin and fine location that are not yet
        // granted. For example, with Bluetooth granted but location denied, the request is just
        // ACCESS_FINE_LOCATION. If nothing is missing, both helpers start at once; otherwise they
        // wait for onRequestPermissionsResult. No reply is sent to the page.
        this.bridge.registerHandler("app.permissions", new ValueCallback<JavascriptMessage>() {
            @Override
            public void onReceiveValue(JavascriptMessage message) {
                List<String> permissions = new ArrayList<String>();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH);
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (permissions.size() > 0) {
                    String[] permissionsArray = new String[permissions.size()];
                    permissionsArray = permissions.toArray(permissionsArray);
                    ActivityCompat.requestPermissions(activity, permissionsArray, PERMISSIONS_WAVE);
                }
                else {
                    locationHelper.start();
                    beaconHelper.start();
                }
            }
        });
    }

    /**
     * Sends nativewrapper.connection.state with data {connected: true|false} through the bridge
     * singleton, with no reply callback. A JSONException from put drops the update silently.
     */
    private void publishConnectivity(boolean connected) {
        JavascriptMessage message = new JavascriptMessage();
        JSONObject data = new JSONObject();

        try {
            message.setMessage("nativewrapper.connection.state");
            data.put("connected", connected);
            message.setData(data);
            JavascriptBridge.getInstance().sendMessage(message);
        } catch (JSONException err) { }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The arrays list only the permissions that were requested, so permissions granted earlier
        // are not counted here.
        switch (requestCode ) {
            case PERMISSIONS_WAVE: {
                int locationPermissions = 0;
                int beaconPermissions = 0;
                // A granted fine location counts toward both tallies; a granted BLUETOOTH or
                // BLUETOOTH_ADMIN counts only toward beacons. Example: if BLUETOOTH_ADMIN and
                // ACCESS_FINE_LOCATION are both granted, the counts are 1 and 2, so both helpers
                // start. If BLUETOOTH_ADMIN alone is granted, the counts are 0 and 1, so only
                // beacons start. An interrupted request returns empty arrays and starts neither.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        locationPermissions++;
                        beaconPermissions++;
                        continue;
                    }
                    if ((permissions[i].equals(Manifest.permission.BLUETOOTH) || permissions[i].equals(Manifest.permission.BLUETOOTH_ADMIN)) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        beaconPermissions++;
                        continue;
                    }
                }
                if (locationPermissions == 1) {
                    this.locationHelper.start();
                }
                if (beaconPermissions > 0) {
                    this.beaconHelper.start();
                }
            }
            break;
        }
    }

    protected void hideSystemUI() {
        // Sticky immersive mode hides the status and navigation bars; a swipe brings them back
        // only briefly. Content is laid out as if the bars were absent, so the page does not jump
        // when they appear.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Replaces the page's JavaScript confirm() with a native dialog titled Wave.
     */
    final class AppWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsConfirm(WebView view, String url, String msg, final JsResult result)  {
            // Returning true tells the WebView this client will settle the JsResult. OK confirms;
            // Cancel, back or an outside touch cancels, so each way of closing the dialog answers
            // the page.
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            dialog.setTitle("Wave").setMessage(msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            dialog.create().show();
            return true;
        }
    }
}
