package com.brabedor.brabedor;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

// The app on a device that has Bluetooth LE from before the app's process starts.
public class BluetoothLeDevice extends PPBackground {
    @Override
    public void onCreate() {
        // Set before super.onCreate, so the app's startup already sees Bluetooth LE.
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        super.onCreate();
    }
}
