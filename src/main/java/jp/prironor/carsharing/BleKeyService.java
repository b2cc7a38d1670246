/*
 * Connects to a Bluetooth LE key device and writes a one-time password into it, reporting each
 * step to a client through Messengers. The static methods run on the caller's side: startService
 * checks Bluetooth and the location permission, then binds and starts the service, and once bound
 * sends SERVICE_CONNECTED with the caller's messenger as replyTo. Inside the service, creation
 * starts a scan; a scan result whose advertised device ID equals bleId is connected, its GATT
 * service is located and two OTP characteristics are kept. BLE events travel through
 * clientMessenger into the service's own IncomingHandler, which forwards each to the stored reply
 * messenger, and writeOnetimepass uses the same path to trigger the writes.
 */
package jp.prironor.carsharing;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.ble.BleUtil;

public class BleKeyService extends Service {

    private static String TAG = BleKeyService.class.getSimpleName();

    public static final String DEVICE_NAME = "key.bo";

    /**
     * The GATT service looked for after discovery; it is matched ignoring case against each
     * service UUID's string form.
     */
    public static final String SERVICE_UUUID = "C27E3E5A-CC61-4C1B-A41A-7FCD6B538AE9";
    public static final String CHAR_STATUS_UUUID = "8EFF2AE8-6CE9-40CB-9A41-88886353F344";

    public static final String CHAR_OTP1_UUUID = "23E70157-D813-4583-A481-698220450553";
    public static final String CHAR_OTP2_UUUID = "23E70157-D813-4583-A481-698220450554";
    public static final String CHAR_OTP3_UUUID = "23E70157-D813-4583-A481-698220450555";
    public static final String CHAR_OTP4_UUUID = "23E70157-D813-4583-A481-698220450556";
    public static final String CHAR_BT_ADDR_UUUID = "65C228DA-BAD1-4F41-B55F-3D177F4E2196";
    public static final String CHAR_TIMESYNCREF_UUUID = "51686b01-7b48-4675-891c-ddc7c4b36e66";

    BluetoothGattCharacteristic statusGattCharacteristic;
    BluetoothGattCharacteristic otp1GattCharacteristic;
    BluetoothGattCharacteristic otp2GattCharacteristic;
    BluetoothGattCharacteristic otp3GattCharacteristic;
    BluetoothGattCharacteristic otp4GattCharacteristic;
    BluetoothGattCharacteristic btAddrGattCharacteristic;
    BluetoothGattCharacteristic timesyncrefGattCharacteristic;

    /**
     * Created while the service is constructed on the main thread; it spaces out the two OTP
     * writes and the reply that follows them.
     */
    Handler handler = new Handler();

    /**
     * Taken from replyTo of the SERVICE_CONNECTED message; until it arrives, sendReplyTo drops
     * every message.
     */
    Messenger replyMessenger;

    /**
     * Forwards a message code and an optional byte payload to the client; it does nothing before
     * SERVICE_CONNECTED, and a RemoteException, such as from a client that has gone away, is only
     * printed.
     */
    public void sendReplyTo(int what, byte[] data) {
        if (replyMessenger == null) {
            return;
        }
        try {
            Message msg = Message.obtain(null, what, data);
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Message codes used in both directions across the Messengers; getInt gives the value placed
     * in Message.what, and IncomingHandler echoes most of them back unchanged.
     */
    public enum WHAT {
        SERVICE_CONNECTED(0),
        ONETIMEPASS(1),
        BLE_DEVICE_SERVICE_CONNECTED(2),
        BLE_SCAN_START(3),
        BLE_SCAN_STOP(4),
        BLE_SCAN_TIMEOUT(5),
        BLE_WRITE_ONETIMEPASS_SUCCESS(6),
        BLE_DISCONNECT(7),
        BLE_WRITE_ONETIMEPASS_FAILURE(8),
        ;

        private final int id;

        WHAT(int id) {
            this.id = id;
        }

        public int getInt() {
            return id;
        }
    }

    /**
     * Device ID to connect to, set by startService and compared against each scan result's trimmed
     * advertised ID.
     */
    private static String bleId;

    public static String getBleId() {
        return bleId;
    }

    /**
     * Returns false without binding when Bluetooth is unavailable or off, after prompting to
     * enable it, or when coarse location is not granted, after requesting it; the caller must call
     * again once the user has answered. On true, the messenger is kept for SERVICE_CONNECTED and
     * bleId replaces any earlier one.
     */
    public static boolean startService(@NonNull Activity activity, final String bleId, final @NonNull Messenger messenger) {

        // The application context outlives the activity, and the later stop and unbind calls use
        // this same context that did the binding.
        startServiceContext = activity.getApplicationContext();

        if (!BleUtil.getInstance().init(startServiceContext)) {
            BleUtil.getInstance().showBluetoothAdapterEnable(activity);
            return false;
        }

        // Android requires a location permission before BLE scans return results.
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (!CommonUtil.getInstance().checkSelfPermission(startServiceContext, permissions)) {
            CommonUtil.getInstance().requestPermissions(activity, permissions);
            return false;
        }

        fragmentMessenger = messenger;
        BleKeyService.bleId = bleId;
        bindService(startServiceContext);
        return true;
    }

    /**
     * Non-null only while a binding exists, so it serves as the bound flag.
     */
    private static Intent serviceIntent;

    /**
     * Shared by every bind: on connection the binder is wrapped as clientMessenger, and the first
     * message carries the caller's messenger into the service.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            clientMessenger = new Messenger(service);

            Message message = Message.obtain(null, WHAT.SERVICE_CONNECTED.getInt());
            // replyTo is how the service learns where to send replies; IncomingHandler stores it
            // as replyMessenger.
            message.replyTo = fragmentMessenger;
            try {
                clientMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost service also stops and unbinds, clearing serviceIntent so the next start
            // binds afresh.
            unbindService();
        }
    };

    private static void bindService(@NonNull Context context) {
        // A second start binds again, so the service answers the latest messenger
        if (serviceIntent != null) {
            unbindService();
        }

        serviceIntent = new Intent(context, BleKeyService.class);
        // With flag 0, binding alone does not create the service; startService creates it, which
        // runs onCreate and starts the scan, and the connection callback follows.
        context.bindService(serviceIntent, serviceConnection, 0);
        context.startService(serviceIntent);
    }

    /**
     * Stops and unbinds; if the connection was not registered, unbindService throws
     * IllegalArgumentException, which is printed, and serviceIntent then stays set.
     * startServiceContext is always set here, because bindService set it together with
     * serviceIntent.
     */
    private static void unbindService() {
        if (serviceIntent == null) {
            return;
        }
        try {
            startServiceContext.stopService(serviceIntent);
            startServiceContext.unbindService(serviceConnection);
            serviceIntent = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry for ending the session: stops the service, whose onDestroy stops the scan, and
     * unbinds.
     */
    public static void stopService() {
        if (serviceConnection == null) {
            return;
        }
        unbindService();
    }

    /**
     * Caller-side state set by startService and the connection; being static, it allows one
     * session per process at a time.
     */
    private static Context startServiceContext;
    private static Messenger clientMessenger;
    private static Messenger fragmentMessenger;

    /**
     * Binder handed out by onBind; messages sent to clientMessenger arrive here on the main
     * thread.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT.SERVICE_CONNECTED.getInt()) {
                // The client's messenger is stored first so that the echo below can reach it.
                replyMessenger = msg.replyTo;
                sendReplyTo(msg.what, null);
            }
            else if (msg.what == WHAT.ONETIMEPASS.getInt()) {
                // The password must be a hex string of at least 32 characters, or substring
                // throws; characters 0 to 15 and 16 to 31 each become one byte array.
                String onetimepass = (String) msg.obj;
                final byte[] onetimepass1 = CommonUtil.hexStringToLittleEndianByteArray(onetimepass.substring(0, 16));
                final byte[] onetimepass2 = CommonUtil.hexStringToLittleEndianByteArray(onetimepass.substring(16, 32));

                StringBuffer sb = new StringBuffer();
                for (byte b : onetimepass1) {
                    sb.append(String.format("%x,", b));
                }

                sb.setLength(0);
                for (byte b : onetimepass2) {
                    sb.append(String.format("%x,", b));
                }

                // Without both characteristics, that is, with no device connected or with one that
                // lacks them, nothing is written and no reply is sent at all.
                if (otp1GattCharacteristic != null && otp2GattCharacteristic != null) {
                    // The first half is written at once, the second 100 ms later, and the result
                    // is reported 2000 ms after that, so the reply comes about 2.1 s after the
                    // request.
                    final boolean written1 = BleUtil.setCharacteristicValue(BleUtil.getInstance().getConnectedGatt(), otp1GattCharacteristic, onetimepass1);
                    // If the first write failed, the && below skips the second write and a failure
                    // is reported.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A write that the device refuses, or that is still busy, is reported as a failure
                            final boolean written = written1 && BleUtil.setCharacteristicValue(BleUtil.getInstance().getConnectedGatt(), otp2GattCharacteristic, onetimepass2);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendReplyTo(written ? WHAT.BLE_WRITE_ONETIMEPASS_SUCCESS.getInt() : WHAT.BLE_WRITE_ONETIMEPASS_FAILURE.getInt(), null);
                                }
                            }, 2000);
                        }
                    }, 100);
                }
            }
            else if (msg.what == WHAT.BLE_DEVICE_SERVICE_CONNECTED.getInt()) {
                // This and the codes below come from this service's own BLE callbacks through
                // clientMessengerSend and are only relayed to the client.
                sendReplyTo(msg.what, null);

            }
            else if (msg.what == WHAT.BLE_SCAN_START.getInt()) {
                sendReplyTo(msg.what, null);
            }
            else if (msg.what == WHAT.BLE_SCAN_STOP.getInt()) {
                sendReplyTo(msg.what, null);
            }
            else if (msg.what == WHAT.BLE_SCAN_TIMEOUT.getInt()) {
                sendReplyTo(msg.what, null);
            }
            else if (msg.what == WHAT.BLE_DISCONNECT.getInt()) {
                sendReplyTo(msg.what, null);
            }
            else {
                // Unknown codes fall through to the default Handler behaviour.
                super.handleMessage(msg);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Sends a code into IncomingHandler through the binding, so BLE events reach the client by the
     * same path as its replies; nothing is sent while unbound.
     */
    private static void clientMessengerSend(int what, byte[] data) {
        if (clientMessenger == null) {
            return;
        }

        Message message = Message.obtain(null, what, data);
        try {
            clientMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * BLE callbacks from BleUtil, registered in onCreate before the first scan.
     */
    BleUtil.BleUtilListener listener = new BleUtil.BleUtilListener() {
        @Override
        public void onScanStart() {
        }

        @Override
        public void onScanStop() {
        }

        @Override
        public void onScanResult(ScanResult scanResult, BluetoothDevice device) {
            // Records for which parse returns null, such as ones shorter than 16 bytes, are
            // ignored.
            AdvertisementData advertisementData = AdvertisementData.parse(scanResult.getScanRecord().getBytes());
            if (advertisementData == null) {
                return;
            }
            // The 7-byte ID is decoded with the platform default charset, and trim removes leading
            // and trailing characters up to space, so trailing zero padding bytes do not prevent a
            // match.
            String id = new String(advertisementData.getDeviceID()).trim();
            if (!id.equals(getBleId())) {
                return;
            }
            // Scanning stops at the first matching device, before connecting to it.
            BleUtil.getInstance().scanStop();
            BleUtil.getInstance().connectToDevice(getApplicationContext(), device);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            BluetoothGattService gattService = null;

            // There is no break, so the last service with a matching UUID wins; any single match
            // is enough.
            List<BluetoothGattService> gattServices = gatt.getServices();
            for (BluetoothGattService service : gattServices) {
                String uuid = service.getUuid().toString();
                if (SERVICE_UUUID.equalsIgnoreCase(uuid)) {
                    gattService = service;
                }
            }

            if (gattService == null) {
                BleUtil.getInstance().disconnectToDevice();
                return;
            }

            clientMessengerSend(WHAT.BLE_DEVICE_SERVICE_CONNECTED.getInt(), null);

            // getCharacteristic returns null for an absent UUID, which then keeps the OTP write
            // from running.
            otp1GattCharacteristic = gattService.getCharacteristic(UUID.fromString(CHAR_OTP1_UUUID));

            otp2GattCharacteristic = gattService.getCharacteristic(UUID.fromString(CHAR_OTP2_UUUID));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDisconnect() {
            // Goes through IncomingHandler, which passes BLE_DISCONNECT on to the client.
            clientMessengerSend(WHAT.BLE_DISCONNECT.getInt(), null);
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();

        // The listener must be registered before scanStart so that the first results reach it.
        BleUtil.getInstance().setBleUtilListener(listener);
        scanStart();
    }

    static Handler staticHandler = new Handler();
    // The timeout of the latest scan: a new scan replaces the earlier one's
    static Runnable scanTimeout;

    /**
     * Starts a scan and arms one timeout; for example, with BLE_SCAN_TIMEOUT_SEC set to 10, the
     * timeout runs 10 × 1000 = 10000 ms later. startService must have run first, since
     * startServiceContext supplies the resources.
     */
    public static void scanStart() {
        BleUtil.getInstance().scanStart();
        clientMessengerSend(WHAT.BLE_SCAN_START.getInt(), null);
        int scanTimeoutSec = startServiceContext.getResources().getInteger(R.integer.BLE_SCAN_TIMEOUT_SEC);
        // Cancelling the earlier timeout gives a restarted scan its full period.
        if (scanTimeout != null) {
            staticHandler.removeCallbacks(scanTimeout);
        }
        staticHandler.postDelayed(scanTimeout = new Runnable() {
            @Override
            public void run() {
                // Once connected, the timeout does nothing, so an established link is not reported
                // as a timeout.
                if (BleUtil.getInstance().isConnected()) {
                    return;
                }
                scanStop();
                clientMessengerSend(WHAT.BLE_SCAN_TIMEOUT.getInt(), null);
            }
        }, scanTimeoutSec * 1000);
    }

    /**
     * Also reports BLE_SCAN_STOP, so the client hears it both when a timeout fires and when the
     * service is destroyed.
     */
    public static void scanStop() {
        BleUtil.getInstance().scanStop();
        clientMessengerSend(WHAT.BLE_SCAN_STOP.getInt(), null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Keeps a scan that is still running from outliving the service.
        scanStop();
    }

    /**
     * Caller-side entry that hands the password to the service's IncomingHandler; it is ignored
     * while unbound. The outcome arrives later on the caller's messenger as
     * BLE_WRITE_ONETIMEPASS_SUCCESS or BLE_WRITE_ONETIMEPASS_FAILURE.
     */
    public static void writeOnetimepass(String onetimepass) {
        if (clientMessenger == null) {
            return;
        }

        Message message = Message.obtain(null, WHAT.ONETIMEPASS.getInt(), onetimepass);
        try {
            clientMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed-layout view of the start of a scan record, read in order: 3 flag bytes, a length byte,
     * a type byte, 2 id bytes, 2 type bytes and 7 device-ID bytes, 16 bytes in all.
     */
    static class AdvertisementData {

        byte flags[];
        byte length;
        byte adType;
        byte id[];
        byte type[];
        byte deviceID[];
        byte[] scanRecord;

        public byte[] getScanRecord() {
            return scanRecord;
        }

        public byte[] getFlags() {
            return flags;
        }

        public byte getLength() {
            return length;
        }

        public byte getAdType() {
            return adType;
        }

        public byte[] getId() {
            return id;
        }

        public byte[] getType() {
            return type;
        }

        public byte[] getDeviceID() {
            return deviceID;
        }

        AdvertisementData(byte[] scanRecord) {
            this.scanRecord = scanRecord;
        }

        /**
         * Returns null for null or empty input. A record shorter than 16 bytes makes a get run
         * past the end, and the resulting BufferUnderflowException is caught below and becomes
         * null; bytes after the 16th are ignored.
         */
        public static AdvertisementData parse(byte[] scanRecord) {
            if (scanRecord == null || scanRecord.length == 0) {
                return null;
            }

            // The byte order has no effect here, since only single bytes are read.
            ByteBuffer bb = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
            StringBuffer sb = new StringBuffer();
            bb.rewind();

            AdvertisementData result = null;
            try {
                result = new AdvertisementData(scanRecord);

                //flags
                result.flags = new byte[3];
                sb.append("flags ");
                for (int i = 0; i < result.flags.length; i++) {
                    result.flags[i] = bb.get();
                    sb.append(String.format("%x,", result.flags[i]));
                }
                sb.append("\n");

                //data length
                result.length = bb.get();
                sb.append("dataLength ");
                sb.append(String.format("%x,", result.length));
                sb.append("\n");

                //advertisement type
                result.adType = bb.get();
                sb.append("adType ");
                sb.append(String.format("%x,", result.adType));
                sb.append("\n");

                //id
                result.id = new byte[2];
                sb.append("id ");
                for ( int i = 0; i < result.id.length; i++ ) {
                    result.id[i] = bb.get();;
                    sb.append(String.format("%x,", result.id[i]));
                }
                sb.append("\n");

                //type
                result.type = new byte[2];
                sb.append("type ");
                for ( int i = 0; i < result.type.length; i++ ) {
                    result.type[i] = bb.get();;
                    sb.append(String.format("%x,", result.type[i]));
                }
                sb.append("\n");

                //device id
                result.deviceID = new byte[7];
                sb.append("deviceID ");
                for ( int i = 0; i < result.deviceID.length; i++ ) {
                    result.deviceID[i] = bb.get();
                    sb.append(String.format("%x,", result.deviceID[i]));
                }
                sb.append(" ").append(new String(result.deviceID));
                sb.append("\n");
            }
            catch (Exception e) {
                // Any read past the end of the record lands here, and the partly filled result is
                // discarded.
                result = null;
            }

            return result;
        }
    }
}
