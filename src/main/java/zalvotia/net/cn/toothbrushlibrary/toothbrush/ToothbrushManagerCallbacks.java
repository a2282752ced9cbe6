/*
 * Declares what a toothbrush manager reports beyond the generic BLE callbacks: decoded work,
 * battery, history and gear objects, OTA progress and success, command results, auth state,
 * version, voltage and close-broadcast values. ToothbrushService implements each one by
 * rebroadcasting the value.
 */
package zalvotia.net.cn.toothbrushlibrary.toothbrush;

import zalvotia.net.cn.toothbrushlibrary.bleprofile.BleManagerCallbacks;
import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;

public interface ToothbrushManagerCallbacks extends BleManagerCallbacks {
    void getWorkState(WorkState workState);
    void getBatteryState(BatteryState batteryState);
    void getHistoryCount(int count);
    void getHistoryData(HistoryData historyData);
    void getWorkData(WorkData workData);
    void onOtaSuccess();
    void onOtaProgress(float progress);
    /**
     * state stays a raw byte here, and ToothbrushService forwards it as a byte extra.
     */
    void getResultState(int type, byte state);
    void getResultStr(int type,String str);
    void getAuthState(byte authState);
    void getVersion(String version);
    void getGears(GearBean gearBean);
    void getVoltage(String voltage);
    void getCloseBroadcast(int type, int data);
}
