/*
 * Specialises BleManager for the toothbrush's single GATT service. findCharacteristics caches the
 * write, OTA and version characteristics and returns the indicate one. Commands then go out as
 * frames built by ToothbrushBleConfig, and every indicated frame comes back through handleBleData
 * and onResult to the callbacks. Once the link is ready the version characteristic is read. A
 * firmware update is a chain: update loads the file, sendNextOtaPacket writes one slice, and each
 * acknowledged OTA write reports progress and sends the next, with mOtaData and mOtaOffset as the
 * shared state.
 */
package zalvotia.net.cn.toothbrushlibrary.toothbrush;

import zalvotia.net.cn.toothbrushlibrary.bleprofile.BleManager;
import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;
import zalvotia.net.cn.toothbrushlibrary.utils.ToothbrushBleConfig;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.UUID;

/**
 * The toothbrush's GATT profile: writes command frames to the write characteristic, parses every
 * indicated frame with ToothbrushBleConfig.handleBleData and hands each result to the callbacks,
 * reads the firmware version once the link is ready, and sends firmware updates to the OTA
 * characteristic.
 */
public class ToothbrushManager extends BleManager<ToothbrushManagerCallbacks> {
    public static final UUID TOOTHBRUSH_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /** Commands are written here. */
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /** The toothbrush indicates its replies here. */
    public static final UUID INDICATE_CHARACTERISTIC_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /** Firmware packets and the reboot command are written here. */
    public static final UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    /** Holds the firmware version, read once the link is ready. */
    public static final UUID VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    /** Written to the OTA characteristic, it makes the toothbrush restart. */
    public static final byte[] REBOOT_COMMAND = {(byte) 0xA5};
    /**
     * Bytes per OTA write; a 45-byte file goes out as 20, 20 and 5.
     */
    private static final int OTA_PACKET_SIZE = 20;

    /**
     * Process-wide instance, created on first use and never cleared, so cached characteristics and
     * callbacks stay between connections.
     */
    private static ToothbrushManager sToothbrushManager;

    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mOtaCharacteristic;
    private BluetoothGattCharacteristic mVersionCharacteristic;
    /** The firmware being sent, null when no update runs. */
    private byte[] mOtaData;
    /**
     * Index of the first byte not yet written; it advances before each write is acknowledged, so
     * it already counts the packet in flight.
     */
    private int mOtaOffset;

    /**
     * Synchronized so two first callers cannot each create an instance.
     */
    public static synchronized ToothbrushManager getToothbrushManager() {
        if (sToothbrushManager == null) {
            sToothbrushManager = new ToothbrushManager();
        }
        return sToothbrushManager;
    }

    private ToothbrushManager() {
    }

    /**
     * Each command writer ignores the boolean from writeCharacteristic, so a call before discovery
     * or after close writes nothing and reports nothing.
     */
    public void sendCMD(byte command, WorkState workState) {
        writeCharacteristic(mWriteCharacteristic, ToothbrushBleConfig.initCmd(command, workState));
    }

    /**
     * The time goes out as eight bytes high first; e.g. 0x0102030405060708 appears as 1 to 8 in
     * the frame.
     */
    public void sendCMD(long time) {
        writeCharacteristic(mWriteCharacteristic, ToothbrushBleConfig.initPairCmd(time));
    }

    /**
     * Only the low two bytes of did reach the frame, e.g. 0x0105 as 0x01 0x05.
     */
    public void setDid(int did) {
        writeCharacteristic(mWriteCharacteristic, ToothbrushBleConfig.initDidCmd(did));
    }

    public void getVoltage() {
        writeCharacteristic(mWriteCharacteristic, ToothbrushBleConfig.getVoltageCmd());
    }

    public void setVoltage(boolean isOn, byte[] params) {
        writeCharacteristic(mWriteCharacteristic, ToothbrushBleConfig.setVoltageCmd(isOn, params));
    }

    public void setSleepCmd() {
        writeCharacteristic(mWriteCharacteristic, ToothbrushBleConfig.setSleepCmd());
    }

    public void setCloseBroadcastCmd(byte[] data) {
        writeCharacteristic(mWriteCharacteristic, ToothbrushBleConfig.setCloseBroadcastCmd(data));
    }

    public void getCloseBroadcastCmd() {
        writeCharacteristic(mWriteCharacteristic, ToothbrushBleConfig.getCloseBroadcastCmd());
    }

    /**
     * In the test a name of 17 characters is refused, and "Brush" is zero-padded into a 20-byte
     * frame.
     */
    public void setName(String name) {
        writeCharacteristic(mWriteCharacteristic, ToothbrushBleConfig.initNameCmd(name));
    }

    /**
     * Goes to the OTA characteristic, not the command one, so on a device without it nothing is
     * written.
     */
    public void reboot() {
        writeCharacteristic(mOtaCharacteristic, REBOOT_COMMAND);
    }

    /**
     * Sends the file in 20-byte packets, each once the previous one is acknowledged.
     */
    public void update(String path) {
        // The whole file is read into memory first; an IOException, such as a missing file, clears
        // any update state and is reported as an OTA result text carrying the exception message.
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            mOtaData = new byte[(int) file.length()];
            file.readFully(mOtaData);
        } catch (IOException e) {
            mOtaData = null;
            mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_OTA, e.getMessage());
            return;
        }
        // Resetting the offset here makes a second update call restart from byte 0 with the newly
        // loaded file.
        mOtaOffset = 0;
        sendNextOtaPacket();
    }

    private void sendNextOtaPacket() {
        // Clamped to the end, so the last packet may be short: with 45 bytes the third call copies
        // bytes 40 to 44.
        int end = Math.min(mOtaOffset + OTA_PACKET_SIZE, mOtaData.length);
        byte[] packet = Arrays.copyOfRange(mOtaData, mOtaOffset, end);
        mOtaOffset = end;
        // A refused write brings no acknowledgement to continue the chain, so the update is
        // abandoned here.
        if (!writeCharacteristic(mOtaCharacteristic, packet)) {
            stopOta("OTA packet could not be written");
        }
    }

    /**
     * Clearing mOtaData makes onCharacteristicWrite ignore any later acknowledgement for the
     * abandoned transfer.
     */
    private void stopOta(String reason) {
        mOtaData = null;
        mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_OTA, reason);
    }

    @Override
    protected BluetoothGattCharacteristic findCharacteristics(BluetoothGatt gatt) {
        // Returning null for a missing service or write characteristic makes BleManager report the
        // device as unsupported; the OTA and version characteristics are optional and may stay
        // null.
        BluetoothGattService service = gatt.getService(TOOTHBRUSH_SERVICE_UUID);
        if (service == null) {
            return null;
        }
        mWriteCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        mOtaCharacteristic = service.getCharacteristic(OTA_CHARACTERISTIC_UUID);
        mVersionCharacteristic = service.getCharacteristic(VERSION_CHARACTERISTIC_UUID);
        return mWriteCharacteristic == null ? null : service.getCharacteristic(INDICATE_CHARACTERISTIC_UUID);
    }

    @Override
    protected void onLinkReady(BluetoothGatt gatt) {
        // A device without the version characteristic reports no version.
        if (mVersionCharacteristic != null) {
            gatt.readCharacteristic(mVersionCharacteristic);
        }
    }

    @Override
    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        if (VERSION_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            // The read value goes to ToothbrushBleConfig.getVersion with 0 and 3, and the
            // resulting text goes to the getVersion callback.
            mCallbacks.getVersion(ToothbrushBleConfig.getVersion(characteristic.getValue(), 0, 3));
        }
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        // Writes to the command characteristic, and OTA writes made while no update runs, such as
        // the reboot command, are ignored.
        if (mOtaData == null || !OTA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            stopOta("OTA packet write failed, status " + status);
            return;
        }
        // Progress uses the offset after this packet: with 45 bytes the three acknowledgements
        // report 20*100/45, 40*100/45 and 100.
        mCallbacks.onOtaProgress(mOtaOffset * 100f / mOtaData.length);
        if (mOtaOffset < mOtaData.length) {
            sendNextOtaPacket();
        } else {
            // Cleared before the success callback, so an update started from that callback begins
            // with no leftover state.
            mOtaData = null;
            mCallbacks.onOtaSuccess();
        }
    }

    @Override
    protected void onCharacteristicIndicated(BluetoothGattCharacteristic characteristic) {
        // handleBleData may return an empty array for a packet that is only the first half of a
        // report, so nothing is sent until the second packet arrives; SparseArray hands entries
        // back in ascending key order.
        SparseArray<Object> result = ToothbrushBleConfig.handleBleData(characteristic.getValue());
        for (int i = 0; i < result.size(); i++) {
            onResult(result.keyAt(i), result.valueAt(i));
        }
    }

    private void onResult(int key, Object value) {
        // Each key fixes the type of its value, so the casts depend on the parser keeping that
        // pairing. Byte results become a state under a ToothbrushService type, except DID and
        // DEVICE_NAME, which pass their own key as the type, and unmatched keys are dropped.
        switch (key) {
            case ToothbrushBleConfig.SET_PARAM_STATE:
                mCallbacks.getResultState(ToothbrushService.STATE_SET_PARAM, (Byte) value);
                break;
            case ToothbrushBleConfig.SET_TIME_STATE:
                mCallbacks.getResultState(ToothbrushService.STATE_SET_TIME, (Byte) value);
                break;
            case ToothbrushBleConfig.SET_SN_STATE:
                mCallbacks.getResultState(ToothbrushService.STATE_SET_ID, (Byte) value);
                break;
            case ToothbrushBleConfig.HISTORY_CANCEL:
                mCallbacks.getResultState(ToothbrushService.STATE_CANCEL_HISTORY, (Byte) value);
                break;
            case ToothbrushBleConfig.HISTORY_DELETE:
                mCallbacks.getResultState(ToothbrushService.STATE_DELETE_HISTORY, (Byte) value);
                break;
            case ToothbrushBleConfig.DID:
            case ToothbrushBleConfig.DEVICE_NAME:
                mCallbacks.getResultState(key, (Byte) value);
                break;
            case ToothbrushBleConfig.WORK_STATE:
                mCallbacks.getWorkState((WorkState) value);
                break;
            case ToothbrushBleConfig.BATTERY_STATE:
                mCallbacks.getBatteryState((BatteryState) value);
                break;
            // A disconnect request from the toothbrush is answered by writing the app's
            // acknowledgement frame instead of reaching the callbacks.
            case ToothbrushBleConfig.REQUEST_DISCONNECT:
                writeCharacteristic(mWriteCharacteristic,
                        ToothbrushBleConfig.initCmd(ToothbrushBleConfig.APP_RECEIVED_DISCONNECT, null));
                break;
            case ToothbrushBleConfig.DEVICE_SN:
                mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_SN, (String) value);
                break;
            case ToothbrushBleConfig.DEVICE_TIME:
                mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_TIME, (String) value);
                break;
            case ToothbrushBleConfig.UNKNOWN_DATA:
                mCallbacks.getResultStr(ToothbrushService.RESULT_TYPE_UNKNOWN, (String) value);
                break;
            case ToothbrushBleConfig.HISTORY:
                mCallbacks.getHistoryCount((Integer) value);
                break;
            case ToothbrushBleConfig.HISTORY_DATA:
                mCallbacks.getHistoryData((HistoryData) value);
                break;
            case ToothbrushBleConfig.WORK_DATA:
                mCallbacks.getWorkData((WorkData) value);
                break;
            case ToothbrushBleConfig.USER_AUTH:
                mCallbacks.getAuthState((Byte) value);
                break;
            case ToothbrushBleConfig.MODE_GEAR:
                mCallbacks.getGears((GearBean) value);
                break;
            case ToothbrushBleConfig.OPERATE_DEVICE_VOLTAGE:
                mCallbacks.getVoltage((String) value);
                break;
            case ToothbrushBleConfig.CLOSE_BROADCAST_SET:
            case ToothbrushBleConfig.CLOSE_BROADCAST_GET:
                mCallbacks.getCloseBroadcast(key, (Integer) value);
                break;
            default:
                break;
        }
    }
}
