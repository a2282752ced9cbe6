/*
 * Base Android service that connects to one BLE device through a BleManager supplied by the
 * subclass and reports progress as broadcasts. The device's address arrives in the start intent.
 * onCreate builds the manager and registers this service as its callbacks. onStartCommand requires
 * a successful ToothbrushSDK init and then connects. Each manager callback becomes an
 * ACTION_DEVICE_STATE_CHANGED broadcast carrying a STATE_ value; an error becomes
 * ACTION_DEVICE_ERROR followed by the disconnect path. The static connected flag is shared by
 * every instance and by the binder, and disconnecting stops the service.
 */
package zalvotia.net.cn.toothbrushlibrary.bleprofile;

import zalvotia.net.cn.toothbrushlibrary.ToothbrushSDK;
import zalvotia.net.cn.toothbrushlibrary.utils.L;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresPermission;

public abstract class BleProfileService extends Service implements BleManagerCallbacks {
    private static final String TAG = "BleProfileService";

    /**
     * Values sent under EXTRA_DEVICE_STATE, one for each of the matching manager callbacks.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_SERVICES_DISCOVERED = 2;
    public static final int STATE_INDICATION_SUCCESS = 3;

    public static final String ACTION_DEVICE_STATE_CHANGED = "zalvotia.net.cn.AiBrush.DEVICE_STATE_CHANGED";
    public static final String EXTRA_DEVICE_STATE = "zalvotia.net.cn.AiBrush.DEVICE_STATE";

    public static final String ACTION_DEVICE_ERROR = "zalvotia.net.cn.AiBrush.DEVICE_ERROR";
    public static final String EXTRA_DEVICE_ERROR_MSG = "zalvotia.net.cn.AiBrush.DEVICE_ERROR_MSG";
    public static final String EXTRA_DEVICE_ERROR_CODE = "zalvotia.net.cn.AiBrush.DEVICE_ERROR_CODE";

    public static final String EXTRA_DEVICE_ADDRESS = "zalvotia.net.cn.AiBrush.DEVICE_ADDRESS";

    protected BleManager<BleManagerCallbacks> mBleManager;

    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Static, so it lives beyond one service instance until onDeviceDisconnected or onDestroy
     * resets it. Both onStartCommand and the binder read it.
     */
    private static boolean sConnected;

    public class LocalBinder extends Binder {
        /**
         * When not connected there is no link for the manager to close, so the disconnect path
         * runs directly: it broadcasts STATE_DISCONNECTED and stops the service.
         */
        public final void disconnect() {
            L.e(TAG, "disconnect sConnected = " + sConnected);
            if (!sConnected) {
                onDeviceDisconnected();
            } else {
                mBleManager.disconnect();
            }
        }

        public String getDeviceAddress() {
            return mDeviceAddress;
        }

        public String getDeviceName() {
            return mDeviceName;
        }

        public boolean isConnected() {
            return sConnected;
        }

        public BleProfileService getService() {
            return BleProfileService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    /**
     * Returns a new binder on every bind; subclasses may override it to return their own
     * LocalBinder subclass.
     */
    protected LocalBinder getBinder() {
        return new LocalBinder();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        L.e(TAG, "Service onCreate!");

        mBleManager = initializeManager();
        // After this, every manager event reaches this service's BleManagerCallbacks methods,
        // which must therefore be ready before onStartCommand connects.
        mBleManager.setGattCallbacks(this);
    }

    protected abstract BleManager initializeManager();

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Refuses to start unless init succeeded; the same message is logged and then thrown.
        if (!ToothbrushSDK.getInstance().isCheck()) {
            Log.e("ToothbrushSDK", "请先调用ToothbrushSDK.getInstance().init(),并判断是否初始化成功." +
                    "(Please call ToothbrushSDK.getInstance().init() first, and judge whether the " +
                    "initialization is successful.)");
            throw new SecurityException("请先调用ToothbrushSDK.getInstance().init(),并判断初始化是否成功." +
                    "(Please call ToothbrushSDK.getInstance().init() first, and judge whether the " +
                    "initialization is successful.)");
        }
        // A null intent, or one without an address, ends in UnsupportedOperationException.
        if (intent != null && intent.hasExtra(EXTRA_DEVICE_ADDRESS)) {
            // While connected, a start for another device is ignored: disconnect first.
            if (sConnected && !intent.getStringExtra(EXTRA_DEVICE_ADDRESS).equals(mDeviceAddress))
                return START_NOT_STICKY;
            mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);

            final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter adapter = manager.getAdapter();
            // Resolves the address into a device object; its name may be null if the system does
            // not know it.
            final BluetoothDevice device = adapter.getRemoteDevice(mDeviceAddress);
            mDeviceName = device.getName();
            // Hook for subclasses, called after the address and name are set and before
            // connecting.
            onServiceStarted();

            // An already connected service only refreshes the name on a repeated start.
            if (!sConnected)
                mBleManager.connect(this, device);
            return START_NOT_STICKY;
        } else
            throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");
    }

    protected void onServiceStarted() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        L.e(TAG, "Service onDestroy!");
        // Closes GATT before the manager is dropped. Resetting the static flag makes a new
        // instance start disconnected.
        mBleManager.closeBluetoothGatt();
        mBleManager = null;
        mDeviceAddress = null;
        mDeviceName = null;
        sConnected = false;
    }

    @Override
    public void onDeviceConnected() {

        L.e(TAG, "onDeviceConnected!");
        sConnected = true;
        sendStateChanged(mDeviceAddress, STATE_CONNECTED);
    }

    private void sendStateChanged(String deviceAddress, int state) {
        final Intent broadcast = new Intent(ACTION_DEVICE_STATE_CHANGED);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        broadcast.putExtra(EXTRA_DEVICE_STATE, state);
        sendBroadcast(broadcast);
    }

    /**
     * Error broadcasts carry only the message and code, not the device address.
     */
    private void sendError(String error, int errorCode) {
        final Intent broadcast = new Intent(ACTION_DEVICE_ERROR);
        broadcast.putExtra(EXTRA_DEVICE_ERROR_MSG, error);
        broadcast.putExtra(EXTRA_DEVICE_ERROR_CODE, errorCode);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceDisconnected() {

        L.e(TAG, "onDeviceDisconnected!");
        // The broadcast goes out before the address is cleared, so it still names the device.
        sendStateChanged(mDeviceAddress, STATE_DISCONNECTED);
        sConnected = false;
        mDeviceAddress = null;
        mDeviceName = null;
        // Ends the service, which leads to onDestroy closing GATT.
        stopSelf();
    }

    @Override
    public void onServicesDiscovered() {
        L.e(TAG, "onServicesDiscovered!");
        sendStateChanged(mDeviceAddress, STATE_SERVICES_DISCOVERED);
    }

    @Override
    public void onError(String message, int errorCode) {
        L.e(TAG, "onError message = " + message + ", errorcode = " + errorCode);
        sendError(message, errorCode);
        // An error counts as a disconnection: the error broadcast comes first, then
        // STATE_DISCONNECTED and the service stops.
        onDeviceDisconnected();
    }

    @Override
    public void onIndicationSuccess() {
        L.e(TAG, "onIndicationSuccess!");
        sendStateChanged(mDeviceAddress, STATE_INDICATION_SUCCESS);
    }
}
