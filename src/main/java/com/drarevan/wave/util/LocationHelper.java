/*
 * Receives GPS fixes and forwards each one to the web page as a "nativewrapper.location.update"
 * message with latitude, longitude and accuracy, sent through JavascriptBridge. start() registers
 * the object as its own LocationListener, and each fix then arrives in onLocationChanged.
 * BeaconHelper also uses this object for its permission checks and for its Context.
 */
package com.drarevan.wave.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.drarevan.wave.javascript.JavascriptBridge;
import com.drarevan.wave.javascript.JavascriptMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper implements LocationListener {

    private static LocationHelper instance;

    private Context context;
    private boolean started = false;

    private LocationHelper(Context context) {
        this.context = context;
    }

    public static LocationHelper getInstance() {
        return instance;
    }

    public static LocationHelper getInstance(Context context) {
        // Each call replaces the shared object with a new one whose started flag is false.
        instance = new LocationHelper(context);
        return LocationHelper.getInstance();
    }

    public Context getContext() {
        return this.context;
    }

    public boolean hasPermission(String permission) {
        // Compares the result with PERMISSION_GRANTED, so a permission that was denied and one
        // never asked for both give false.
        return ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void start() {
        // Registers at most once per object. Without fine location it returns and leaves started
        // false, so a call after the grant can still register.
        if (this.started || !this.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        this.started = true;
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of 0 ask for every fix the GPS provider reports, and passing
        // the main Looper delivers the callbacks on the main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location) {
        JavascriptMessage message = new JavascriptMessage();
        JSONObject data = new JSONObject();

        try {
            message.setMessage("nativewrapper.location.update");
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            // The float from getAccuracy widens to the double overload of put; put throws
            // JSONException for NaN or infinite values, and then no message is sent.
            data.put("accuracy", location.getAccuracy());
            message.setData(data);
            JavascriptBridge.getInstance().sendMessage(message);
        } catch (JSONException err) { }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
