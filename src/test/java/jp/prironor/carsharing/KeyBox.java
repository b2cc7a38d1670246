package jp.prironor.carsharing;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The car's Bluetooth LE key box and the host's side of BleKeyService, played through Robolectric's
 * shadows: the adapter on, the location permission granted, the service bound and started.
 */
class KeyBox {

    final BluetoothGattCharacteristic otp1 = writable(BleKeyService.CHAR_OTP1_UUUID);
    final BluetoothGattCharacteristic otp2 = writable(BleKeyService.CHAR_OTP2_UUUID);
    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    private final ServiceController<BleKeyService> service = Robolectric.buildService(BleKeyService.class);

    KeyBox(App app) {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleKeyService.class), service.get().onBind(null));
        // as on a device: only a service that dies, not an unbinding, calls onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString(BleKeyService.SERVICE_UUUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(otp1);
        gattService.addCharacteristic(otp2);
        // a device of its own: the adapter keeps its devices from earlier tests
        device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", AppTest.unique() % 256));
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(gattService));
    }

    private static BluetoothGattCharacteristic writable(String uuid) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** The system creates the service that the app started, which scans, and connects the app to it. */
    void startService() {
        service.create();
        AppHost.waitUntil(() -> service.get().replyMessenger != null);
    }

    /** The key box's advertisement: flags, length, type, id, type and the 7-character device id. */
    static byte[] record(String deviceId) {
        byte[] record = {0x02, 0x01, 0x06, 0x0C, (byte) 0xFF, 0x59, 0x00, 0x01, 0x02, 0, 0, 0, 0, 0, 0, 0};
        byte[] id = deviceId.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, record, 9, id.length);
        return record;
    }

    void advertise(byte[] record) {
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app asked to connect after a matching advertisement. */
    boolean connecting() {
        return !shadowOf(device).getBluetoothGatts().isEmpty();
    }

    void connect() {
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app wrote the server's last one-time pass to the two OTP characteristics: its 32 hex digits
     * as two 8-byte halves, each byte-reversed. Then the app's two seconds pass, after which it
     * reports success.
     */
    void assertWroteServersPass() {
        AppHost.waitUntil(() -> otp2.getValue() != null);
        String onetimepass = AppHost.server.lastOnetimepass();
        byte[][] halves = new byte[2][8];
        for (int i = 0; i < 16; i++) {
            halves[i / 8][7 - i % 8] = (byte) Integer.parseInt(onetimepass.substring(2 * i, 2 * i + 2), 16);
        }
        assertArrayEquals(halves[0], otp1.getValue());
        assertArrayEquals(halves[1], otp2.getValue());
        otp1.setValue((byte[]) null);
        otp2.setValue((byte[]) null);
        // in steps: the app's success message takes several hops across handlers
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
