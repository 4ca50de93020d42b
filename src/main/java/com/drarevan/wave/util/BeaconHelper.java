/*
 * Watches Bluetooth LE advertisements and forwards those that match a beacon layout to the web
 * page as "nativewrapper.beacon.update" messages through JavascriptBridge. start() checks
 * permissions through the LocationHelper it was built with and then starts a scan. The scan
 * callback checks each result's manufacturer data and hands matches to publishBeacon, which
 * decodes the UUID, major and minor and sends them with the RSSI.
 */
package com.drarevan.wave.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.drarevan.wave.javascript.JavascriptBridge;
import com.drarevan.wave.javascript.JavascriptMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconHelper {

    private static final int APPLE_COMPANY_ID = 0x004C;
    /**
     * The manufacturer data must hold at least this many bytes, so indices 0 to 21, which
     * publishBeacon reads, are always in range.
     */
    private static final int IBEACON_LENGTH = 23;
    private static BeaconHelper instance;

    private LocationHelper locationHelper;
    private boolean started = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // getManufacturerSpecificData returns only the bytes after the company ID, so index 0
            // here is the first byte after it; it is null when the advertisement has no data for
            // APPLE_COMPANY_ID.
            byte[] bytes = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
            // Only data that starts with 0x02 0x15 passes; data starting 0x12 0x15, for example,
            // is dropped and nothing is sent.
            if (bytes != null && bytes.length >= IBEACON_LENGTH && bytes[0] == 0x02 && bytes[1] == 0x15) {
                publishBeacon(bytes, result.getRssi());
            }
        }
    };

    private BeaconHelper(LocationHelper locationHelper) {
        this.locationHelper = locationHelper;
    }

    public static BeaconHelper getInstance() {
        return instance;
    }

    public static BeaconHelper getInstance(LocationHelper locationHelper) {
        instance = new BeaconHelper(locationHelper);
        return BeaconHelper.getInstance();
    }

    /**
     * Returns without scanning unless all three permissions are granted. started is set only when
     * an adapter exists and is enabled, so a call made while Bluetooth is off can still scan on a
     * later call, and a call after a scan has begun does nothing.
     */
    public void start() {
        if (this.started
                || !this.locationHelper.hasPermission(Manifest.permission.BLUETOOTH)
                || !this.locationHelper.hasPermission(Manifest.permission.BLUETOOTH_ADMIN)
                || !this.locationHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        Context context = this.locationHelper.getContext();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            this.started = true;
            // No filters or settings are passed, so every advertisement in range reaches
            // scanCallback.
            adapter.getBluetoothLeScanner().startScan(this.scanCallback);
        }
    }

    private void publishBeacon(byte[] bytes, int rssi) {
        // Formats bytes 2 to 17 as 32 hex digits, with a dash before bytes 6, 8, 10 and 12, giving
        // groups of 8-4-4-4-12 digits. %02x prints a negative byte as its unsigned value, so bytes
        // A0 through AF become "a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf".
        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            if (i == 6 || i == 8 || i == 10 || i == 12) {
                uuid.append('-');
            }
            uuid.append(String.format("%02x", bytes[i]));
        }
        JavascriptMessage message = new JavascriptMessage();
        JSONObject data = new JSONObject();

        try {
            message.setMessage("nativewrapper.beacon.update");
            data.put("uuid", uuid.toString());
            // The & 0xff masks stop signed bytes from widening to negative ints; the big-endian
            // pairs 0x01 0x02 give 258 and 0x00 0x07 give 7.
            data.put("major", ((bytes[18] & 0xff) << 8) | (bytes[19] & 0xff));
            data.put("minor", ((bytes[20] & 0xff) << 8) | (bytes[21] & 0xff));
            data.put("rssi", rssi);
            message.setData(data);
            JavascriptBridge.getInstance().sendMessage(message);
        } catch (JSONException err) { }
    }
}
