/*
 * Wraps Android BLE as one shared instance: init finds the adapter, scanStart reports advertisers,
 * connectToDevice opens a GATT link, and the static helpers enable notifications and write
 * characteristics on that link. Stack callbacks arrive in scanCallback and bluetoothGattCallback
 * and go on to the single BleUtilListener. connGatt is the shared connection state, set on connect
 * and cleared on disconnect. Call init, then setBleUtilListener, before scanning or connecting,
 * since those paths use btAdapter and listener without null checks.
 */
package jp.prironor.carsharing.util.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleUtil {
    private static String TAG = "BleUtil";
    private static final BleUtil ourInstance = new BleUtil();
    /**
     * Request code for the enable-Bluetooth dialog; the answer returns to the Activity's
     * onActivityResult with this value, which equals CameraIntent.CAMERA_REQUEST_CODE.
     */
    public static final int REQUEST_ENABLE_BT = 100;

    public static BleUtil getInstance() {
        return ourInstance;
    }

    private BluetoothAdapter btAdapter;
    private BluetoothGatt connGatt;
    private BleUtilListener listener;

    /**
     * Only single results that carry a device reach the listener; batch results and scan failures
     * stop at the superclass, so a failed scan produces no listener call.
     */
    final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result != null && result.getDevice() != null) {
                listener.onScanResult(result, result.getDevice());
            }
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState is checked and status is ignored; intermediate states such as
            // connecting do nothing. Discovery starts right after connecting, so the listener
            // learns of a usable link through onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connGatt = gatt;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 接続前に切断された場合はconnGattが未設定なので、渡されたgattを閉じる
                gatt.close();
                connGatt = null;
                listener.onDisconnect();
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            listener.onServicesDiscovered(gatt, status);
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            listener.onDescriptorWrite(gatt, descriptor, status);
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            listener.onCharacteristicChanged(gatt, characteristic);
        }
    };

    public interface BleUtilListener {
        void onScanStart();
        void onScanStop();
        void onScanResult(ScanResult result, BluetoothDevice device);
        void onDisconnect();
        void onServicesDiscovered(BluetoothGatt gatt, int status);
        void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }


    private BleUtil() {
    }

    /**
     * Expands a 16-bit code into the Bluetooth base UUID; for example "2902" gives
     * 00002902-0000-1000-8000-00805F9B34FB, the same UUID as CHARACTERISTIC_CONFIG_UUID. The
     * argument is expected to be four hex digits.
     */
    public static UUID uuidFromShortCode16(String uuid16) {
        return UUID.fromString("0000" + uuid16 + "-0000-1000-8000-00805F9B34FB");
    }

    private static final String CHARACTERISTIC_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    public static boolean isBLESupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Returns false when there is no Bluetooth service or adapter, and also when the adapter
     * exists but is off; in that case btAdapter is still stored, so showBluetoothAdapterEnable can
     * be offered before retrying.
     */
    public boolean init(Context context) {
        final BluetoothManager manager = getManager(context);
        if (manager == null) {
            return false;
        }
        btAdapter = manager.getAdapter();
        return btAdapter != null && btAdapter.isEnabled();
    }

    public void setBleUtilListener(BleUtilListener listener) {
        this.listener = listener;
    }

    public void showBluetoothAdapterEnable(@NonNull Activity activity) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    public void scanStart() {
        // The filter has no criteria, so every advertiser matches; low-latency mode scans at the
        // highest duty cycle. onScanStart fires once the scan is requested, before any result.
        ScanFilter filter = new ScanFilter.Builder().build();
        List<ScanFilter> filterList = new ArrayList<>();
        filterList.add(filter);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .build();
        btAdapter.getBluetoothLeScanner().startScan(filterList, settings, scanCallback);
        listener.onScanStart();
    }

    public void scanStop() {
        // The current connection is dropped first; disconnect is asynchronous, so onScanStop may
        // fire before the onDisconnect that follows from the GATT callback.
        disconnectToDevice();
        btAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        listener.onScanStop();
    }

    public boolean connectToDevice(Context context, BluetoothDevice device) {
        // autoConnect false asks for a direct connection; the returned BluetoothGatt is not kept
        // and connGatt is set only on STATE_CONNECTED, so the result is always true and the
        // outcome shows only through the callbacks.
        device.connectGatt(context, false, bluetoothGattCallback);
        return true;
    }

    public void disconnectToDevice() {
        // No-op before STATE_CONNECTED; closing the gatt and clearing connGatt happen later in
        // onConnectionStateChange, not here.
        if (connGatt == null) {
            return;
        }
        connGatt.disconnect();
    }

    /**
     * Notificationを有効にする
     */
    public static boolean setEnableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null) {
            return false;
        }
        // The descriptor write tells the peripheral to notify; setCharacteristicNotification is
        // also needed so Android delivers updates to onCharacteristicChanged. Completion arrives
        // in onDescriptorWrite, and false means the stack did not accept the write.
        BluetoothGattDescriptor characteristicConfig =  characteristic.getDescriptor(UUID.fromString(CHARACTERISTIC_CONFIG_UUID));
        characteristicConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(characteristicConfig);
    }

    public static boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return gatt.setCharacteristicNotification(characteristic, true);
    }

    /**
     * @return 書き込みが受け付けられた場合true
     */
    public static boolean setCharacteristicValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte values[]) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        // The value is stored on the characteristic object and then written; no write-completion
        // callback is forwarded, so this boolean is the only outcome reported.
        characteristic.setValue(values);
        return gatt.writeCharacteristic(characteristic);
    }

    public BluetoothGatt getConnectedGatt() {
        return connGatt;
    }

    /**
     * 接続されているかを返す
     * @return 接続されている場合true
     */
    public boolean isConnected() {
        // True from STATE_CONNECTED onward, even before service discovery finishes, until the
        // disconnect callback clears connGatt.
        return connGatt != null;
    }
}
