/*
 * The owner implements these to follow a link; a successful connection reports connected, services
 * discovered and indication success in that order, and any failure ends in onError.
 */
package zalvotia.net.cn.toothbrushlibrary.bleprofile;

/**
 * Connection events that a BleManager reports to its owner.
 */
public interface BleManagerCallbacks {
    void onDeviceConnected();

    void onDeviceDisconnected();

    /**
     * The required service was found on the device; indications are being enabled next.
     */
    void onServicesDiscovered();

    void onIndicationSuccess();

    /**
     * The link failed and has been closed.
     */
    void onError(String message, int errorCode);
}
