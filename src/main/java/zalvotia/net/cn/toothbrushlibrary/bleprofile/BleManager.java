/*
 * Runs one GATT link through a fixed sequence. A connected state starts service discovery. A
 * successful discovery asks the subclass for its indicate characteristic and writes the indication
 * value to that characteristic's configuration descriptor. A successful descriptor write hands the
 * link to onLinkReady. Every failing status closes the link and goes to onError, while a normal
 * disconnection closes it and goes to onDeviceDisconnected. mBluetoothGatt is the one shared
 * handle, set by connect and cleared by every close, and setGattCallbacks must come before connect
 * because each callback step calls mCallbacks without a null check.
 */
package zalvotia.net.cn.toothbrushlibrary.bleprofile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

import zalvotia.net.cn.toothbrushlibrary.utils.L;

/**
 * Drives one GATT link: connect, discover services, enable indications on the profile's
 * characteristic, and report each step to the callbacks. Subclasses name the characteristics and
 * handle the data.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final String TAG = "BleManager";
    /**
     * The standard Bluetooth client characteristic configuration descriptor, written to switch
     * indications on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Error code sent with onError when the device lacks the profile's service or characteristics.
     */
    public static final int ERROR_DEVICE_NOT_SUPPORTED = 0x1000;

    protected E mCallbacks;
    protected BluetoothGatt mBluetoothGatt;

    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * autoConnect is false, so Android makes a direct connection attempt; every step after this
     * arrives in mGattCallback.
     */
    public void connect(Context context, BluetoothDevice device) {
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
    }

    /**
     * Only asks the link to drop; the handle stays open until onConnectionStateChange reports the
     * disconnection and closes it.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the handle and nulls it, so later writes return false and a second call does
     * nothing.
     */
    public void closeBluetoothGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Looks up the profile's characteristics after discovery.
     *
     * @return the characteristic to enable indications on, or null if the device is not supported
     */
    protected abstract BluetoothGattCharacteristic findCharacteristics(BluetoothGatt gatt);

    /**
     * Indications are on: the link is ready for commands.
     */
    protected abstract void onLinkReady(BluetoothGatt gatt);

    protected abstract void onCharacteristicIndicated(BluetoothGattCharacteristic characteristic);

    protected abstract void onCharacteristicRead(BluetoothGattCharacteristic characteristic);

    protected abstract void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);

    /**
     * Returns false without writing when there is no open link or the characteristic was not
     * found; otherwise returns whether Android accepted the write, whose outcome later arrives in
     * onCharacteristicWrite.
     */
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(value);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Closes before reporting, so the owner's onError already sees the handle gone and any write
     * it tries returns false.
     */
    private void fail(String message, int errorCode) {
        closeBluetoothGatt();
        mCallbacks.onError(message, errorCode);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            L.i(TAG, "onConnectionStateChange status = " + status + ", newState = " + newState);
            // A failing status wins over newState, so even a disconnection with an error status is
            // reported through onError rather than onDeviceDisconnected.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Error on connection state change", status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                mCallbacks.onDeviceConnected();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                closeBluetoothGatt();
                mCallbacks.onDeviceDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Error on discovering services", status);
                return;
            }
            BluetoothGattCharacteristic characteristic = findCharacteristics(gatt);
            // One null check covers both a device the subclass rejects and an indicate
            // characteristic that has no configuration descriptor.
            BluetoothGattDescriptor descriptor = characteristic == null ? null
                    : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                fail("Device is not supported", ERROR_DEVICE_NOT_SUPPORTED);
                return;
            }
            mCallbacks.onServicesDiscovered();
            // setCharacteristicNotification only turns on local delivery; the descriptor write
            // below is what asks the device to start indicating.
            gatt.setCharacteristicNotification(characteristic, true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The configuration descriptor is the only one written here, so this status answers
            // the indication request.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Error on writing descriptor", status);
                return;
            }
            mCallbacks.onIndicationSuccess();
            onLinkReady(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicIndicated(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped without any callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleManager.this.onCharacteristicRead(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleManager.this.onCharacteristicWrite(characteristic, status);
        }
    };
}
