/*
 * Android service that exposes toothbrush commands through its binder and turns the manager's
 * reports into broadcasts. A client that casts the binder from getBinder to ToothbrushBinder can
 * call the command methods. Each of those forwards to the ToothbrushManager held in mManager,
 * mostly through sendCMD with a command byte and an optional WorkState payload. Replies come
 * through the ToothbrushManagerCallbacks methods this class implements. Each one packs a single
 * value into an Intent under one of the ACTION_/EXTRA_ string pairs and sends it with
 * sendBroadcast. mManager is assigned only in initializeManager, so binder commands depend on that
 * having run first.
 */
package zalvotia.net.cn.toothbrushlibrary.toothbrush;

import zalvotia.net.cn.toothbrushlibrary.bleprofile.BleManager;
import zalvotia.net.cn.toothbrushlibrary.bleprofile.BleProfileService;
import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;
import zalvotia.net.cn.toothbrushlibrary.utils.ToothbrushBleConfig;

import android.content.Intent;
import android.os.IBinder;

public class ToothbrushService extends BleProfileService implements ToothbrushManagerCallbacks{
    /**
     * Assigned only in initializeManager, and every ToothbrushBinder method dereferences it, so a
     * command sent before then throws NullPointerException.
     */
    private ToothbrushManager mManager;
    /**
     * Set true in onBind and onRebind and false in onUnbind, so it tracks whether the service is
     * currently bound; nothing in this class reads it.
     */
    public boolean mBinded;
    /**
     * Declared as LocalBinder but holding a ToothbrushBinder, so callers need a cast to reach the
     * command methods; getBinder returns this same instance on every call.
     */
    private final LocalBinder mBinder = new ToothbrushBinder();
    /**
     * Thin facade over mManager: each method builds whatever payload its command needs and hands
     * it to the manager, returning nothing to the caller.
     */
    public class ToothbrushBinder extends LocalBinder{
        @Override
        public ToothbrushService getService() {
            // Returns the enclosing service instance, so a bound client can call the service
            // itself and not just the binder.
            return ToothbrushService.this;
        }

        /**
         * query the toothbrush work state
         */
        public void queryWorkState() {
            // Queries pass null as the payload, so the command byte alone names the request.
            mManager.sendCMD(ToothbrushBleConfig.QUERY_WORK_STATE,null);
        }

        /**
         * query the toothbrush battery state
         */
        public void queryBatteryState() {
            mManager.sendCMD(ToothbrushBleConfig.QUERY_BATTERY_STATE,null);
        }

        /**
         * set the toothbrush work param
         * @param workState the work state to set
         */
        public void setWorkParam(WorkState workState) {
            // The caller's WorkState object is handed over as is; which of its fields get encoded
            // is up to ToothbrushManager.
            mManager.sendCMD(ToothbrushBleConfig.SET_WORK_PARAM,workState);
        }

        /**
         * change the toothbrush work state
         */
        public void changeWorkState() {
            mManager.sendCMD(ToothbrushBleConfig.CHANGE_WORK_STATE,null);
        }

        /**
         * set the device sn
         * @param deviceSN the sn
         */
        public void setDeviceSN(String deviceSN) {
            // A fresh WorkState is built on each call with only the SN set, so its other fields
            // stay at their defaults.
            WorkState workState = new WorkState();
            workState.setDeviceSN(deviceSN);
            // Set and query share OPERATE_DEVICE_SN. A WorkState carrying the SN makes it a set, while
            // queryDeviceSN sends the same byte with null.
            mManager.sendCMD(ToothbrushBleConfig.OPERATE_DEVICE_SN,workState);
        }

        /**
         * query the device sn
         */
        public void queryDeviceSN() {
            // The null payload turns the shared OPERATE_DEVICE_SN command into a query.
            mManager.sendCMD(ToothbrushBleConfig.OPERATE_DEVICE_SN,null);
        }

        /**
         * set the toothbrush time
         */
        public void setTime() {
            WorkState workState = new WorkState();
            workState.setSetTime(true);
            // Same pattern as the SN: the setSetTime flag marks OPERATE_TIME as a set, and queryTime
            // sends it with null. No time value is passed from here.
            mManager.sendCMD(ToothbrushBleConfig.OPERATE_TIME,workState);
        }

        /**
         * query the toothbrush time
         */
        public void queryTime() {
            mManager.sendCMD(ToothbrushBleConfig.OPERATE_TIME,null);
        }

        /**
         * operate the toothbrush history
         * @param cmd the history command
         */
        public void operateHistory(byte cmd) {
            // A new WorkState is built per call, so no fields carry over from an earlier history
            // request.
            WorkState workState = new WorkState();
            // cmd is forwarded inside the WorkState under OPERATE_HISTORY without any range check.
            workState.setOperateHistoryCmd(cmd);
            mManager.sendCMD(ToothbrushBleConfig.OPERATE_HISTORY,workState);
        }

        /**
         * update the toothbrush
         * @param fileName the update file path
         */
        public void startUpdate(String fileName) {
            // fileName is passed straight through, with no check here that the path exists.
            mManager.update(fileName);
        }

        /**
         * reboot the toothbrush
         */
        public void reboot() {
            mManager.reboot();
        }

        /**
         * request pair
         * @param time the param
         */
        public void requestPair(long time) {
            // Uses the single-argument sendCMD overload, which takes the long itself rather than
            // the command-byte-plus-WorkState form the other methods use.
            mManager.sendCMD(time);
        }

        /**
         * query gear info.
         */
        public void queryGear() {
            mManager.sendCMD(ToothbrushBleConfig.QUERY_GEAR,null);
        }

        /**
         * set did value.
         * @param did value of did.
         */
        public void setDid(int did) {
            mManager.setDid(did);
        }

        /**
         * get voltage.
         */
        public void getVoltage() {
            // Only asks the manager; this is separate from the service's getVoltage(String)
            // callback, which broadcasts a value under ACTION_VOLTAGE.
            mManager.getVoltage();
        }

        /**
         * set voltage.
         * @param isOn is on or off.
         * @param params params.
         */
        public void setVoltage(boolean isOn, byte[] params) {
            // isOn and the params array are forwarded together unchanged, and the array length is
            // not checked here.
            mManager.setVoltage(isOn,params);
        }

        /**
         * set sleep cmd.
         */
        public void setSleepCmd() {
            mManager.setSleepCmd();
        }

        /**
         * set close broadcast cmd.
         * @param data data.
         */
        public void setCloseBroadcastCmd(byte[] data) {
            // Separate from the service's getCloseBroadcast(int, int) callback, which broadcasts
            // under CLOSE_BROADCAST; this method only forwards data.
            mManager.setCloseBroadcastCmd(data);
        }
        /**
         * get close broadcast cmd.
         */
        public void getCloseBroadcastCmd() {
            mManager.getCloseBroadcastCmd();
        }

        /**
         * set name.
         * @param name name.
         */
        public void setName(String name) {
            // name is forwarded as given, with no length or encoding check here.
            mManager.setName(name);
        }
    }


    /**
     * These and the STATE_ codes below both use the values 0x00 to 0x03, so a numeric type only
     * means something together with the action it arrives under.
     */
    public static final int RESULT_TYPE_SN = 0x00;
    public static final int RESULT_TYPE_TIME = 0x01;
    public static final int RESULT_TYPE_UNKNOWN = 0x02;
    public static final int RESULT_TYPE_OTA = 0x03;

    public static final int STATE_SET_PARAM = 0x00;
    public static final int STATE_CANCEL_HISTORY = 0x01;
    public static final int STATE_DELETE_HISTORY = 0x02;
    public static final int STATE_SET_ID = 0x03;
    public static final int STATE_SET_TIME = 0x04;



    /**
     * 当前toothbrush执行了某些命令后的反馈结果
     */
    public static final String ACTION_RESULT_CHANGED = "zalvotia.net.cn.AiBrush.RESULT_CHANGED";
    /**
     * getResultStr writes EXTRA_RESULT_TYPE as an int and EXTRA_RESULT as a String.
     */
    public static final String EXTRA_RESULT_TYPE = "zalvotia.net.cn.AiBrush.RESULT_TYPE";
    public static final String EXTRA_RESULT = "zalvotia.net.cn.AiBrush.RESULT";

    /**
     * 当前toothbrushmanager下发的cmd执行成功与否
     */
    public static final String ACTION_RESULT_STATE = "zalvotia.net.cn.AiBrush.RESULT_STATE";
    /**
     * getResultState writes EXTRA_STATE_TYPE as an int but EXTRA_STATE as a byte, so receivers
     * must read the state with getByteExtra; getIntExtra would find no int under that key and
     * return its default.
     */
    public static final String EXTRA_STATE_TYPE = "zalvotia.net.cn.AiBrush.STATE_TYPE";
    public static final String EXTRA_STATE = "zalvotia.net.cn.AiBrush.STATE";


    /**
     * 当前toothbrush工作状态改变的频道
     */
    public static final String ACTION_WORK_STATE_CHANGED = "zalvotia.net.cn.AiBrush.WORK_STATE_CHANGED";
    public static final String EXTRA_WORK_STATE = "zalvotia.net.cn.AiBrush.WORK_STATE";

    /**
     * 当前toothbrush电池状态改变的频道
     */
    public static final String ACTION_BATTERY_STATE_CHANGED = "zalvotia.net.cn.AiBrush.BATTERY_STATE_CHANGED";
    public static final String EXTRA_BATTERY_STATE = "zalvotia.net.cn.AiBrush.BATTERY_STATE";

    /**
     * 当前toothbrush历史数据改变的频道
     */
    public static final String ACTION_HISTORY_DATA_CHANGED = "zalvotia.net.cn.AiBrush.HISTORY_DATA_CHANGED";
    /**
     * Both extras share ACTION_HISTORY_DATA_CHANGED, but getHistoryCount and getHistoryData each
     * send a separate intent carrying only one of them, so receivers must check which key is
     * present.
     */
    public static final String EXTRA_HISTORY_COUNT = "zalvotia.net.cn.AiBrush.HISTORY_COUNT";
    public static final String EXTRA_HISTORY_DATA = "zalvotia.net.cn.AiBrush.HISTORY_DATA";

    /**
     * 当前toothbrush工作数据改变的频道
     */
    public static final String ACTION_WORK_DATA_CHANGED = "zalvotia.net.cn.AiBrush.WORK_DATA_CHANGED";
    public static final String EXTRA_WORK_DATA = "zalvotia.net.cn.AiBrush.WORK_DATA";

    /**
     * 当前toothbrush OTA数据改变的频道
     */
    public static final String ACTION_OTA_STATE_CHANGED = "zalvotia.net.cn.AiBrush.OTA_STATE_CHANGED";
    /**
     * Same split as history: onOtaSuccess sends only EXTRA_OTA_SUCCESS, and onOtaProgress sends
     * only EXTRA_OTA_PROGRESS as a float.
     */
    public static final String EXTRA_OTA_SUCCESS = "zalvotia.net.cn.AiBrush.OTA_SUCCESS";
    public static final String EXTRA_OTA_PROGRESS = "zalvotia.net.cn.AiBrush.OTA_PROGRESS";

    /**
     * 当前toothbrush Auth数据改变的频道
     */
    public static final String ACTION_AUTH_STATE_CHANGED = "zalvotia.net.cn.AiBrush.AUTH_STATE_CHANGED";
    public static final String EXTRA_AUTH_STATE = "zalvotia.net.cn.AiBrush.AUTH_STATE";

    /**
     * 版本号频道
     */
    public static final String ACTION_VERSION_CHANGED = "zalvotia.net.cn.AiBrush.VERSION_CHANGED";
    public static final String EXTRA_VERSION = "zalvotia.net.cn.AiBrush.EXTRA_VERSION";

    /**
     * 档位频道
     */
    public static final String ACTION_GEAR_CHANGED = "zalvotia.net.cn.AiBrush.GEAR_CHANGED";
    public static final String EXTRA_GEAR = "zalvotia.net.cn.AiBrush.EXTRA_GEAR";

    /**
     * 电压频道
     */
    public static final String ACTION_VOLTAGE = "zalvotia.net.cn.AiBrush.ACTION_VOLTAGE";
    public static final String EXTRA_VOLTAGE = "zalvotia.net.cn.AiBrush.EXTRA_VOLTAGE";

    /**
     * 休眠前广播频道
     */
    public static final String CLOSE_BROADCAST = "zalvotia.net.cn.AiBrush.CLOSE_BROADCAST";
    /**
     * getCloseBroadcast sets both of these as int extras.
     */
    public static final String CLOSE_BROADCAST_TYPE = "zalvotia.net.cn.AiBrush.CLOSE_BROADCAST_TYPE";
    public static final String CLOSE_BROADCAST_DATA = "zalvotia.net.cn.AiBrush.CLOSE_BROADCAST_DATA";
    @Override
    protected LocalBinder getBinder() {
        return mBinder;
    }

    @Override
    protected BleManager<ToothbrushManagerCallbacks> initializeManager() {
        mManager = ToothbrushManager.getToothbrushManager();
        return mManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The flag is set before delegating, so it is already true while the base onBind runs.
        mBinded = true;
        return super.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        // Android calls onRebind only after onUnbind returned true, which here is whatever the
        // base onUnbind returns; the base onRebind is not called.
        mBinded = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBinded = false;
        return super.onUnbind(intent);
    }

    @Override
    public void getResultState(int type, byte state) {
        // No receiver permission or target package is set, so every receiver registered for this
        // action gets the intent.
        final Intent broadcast = new Intent(ACTION_RESULT_STATE);
        broadcast.putExtra(EXTRA_STATE_TYPE,type);
        broadcast.putExtra(EXTRA_STATE,state);
        sendBroadcast(broadcast);
    }


    @Override
    public void getWorkState(WorkState workState) {
        final Intent broadcast = new Intent(ACTION_WORK_STATE_CHANGED);
        // This call resolves to the Parcelable or Serializable overload of putExtra, as do the
        // other entity extras below, so WorkState must be one of those.
        broadcast.putExtra(EXTRA_WORK_STATE,workState);
        sendBroadcast(broadcast);
    }

    @Override
    public void getBatteryState(BatteryState batteryState) {
        final Intent broadcast = new Intent(ACTION_BATTERY_STATE_CHANGED);
        broadcast.putExtra(EXTRA_BATTERY_STATE,batteryState);
        sendBroadcast(broadcast);
    }

    @Override
    public void getHistoryCount(int count) {
        final Intent broadcastCount = new Intent(ACTION_HISTORY_DATA_CHANGED);
        broadcastCount.putExtra(EXTRA_HISTORY_COUNT,count);
        sendBroadcast(broadcastCount);
    }

    @Override
    public void getHistoryData(HistoryData historyData) {
        final Intent broadcastData = new Intent(ACTION_HISTORY_DATA_CHANGED);
        broadcastData.putExtra(EXTRA_HISTORY_DATA,historyData);
        sendBroadcast(broadcastData);
    }

    @Override
    public void getWorkData(WorkData workData) {
        final Intent broadcast = new Intent(ACTION_WORK_DATA_CHANGED);
        broadcast.putExtra(EXTRA_WORK_DATA,workData);
        sendBroadcast(broadcast);
    }

    @Override
    public void onOtaSuccess() {
        final Intent broadcastOtaSuccess = new Intent(ACTION_OTA_STATE_CHANGED);
        // The extra is always true; this class sends no matching failure intent.
        broadcastOtaSuccess.putExtra(EXTRA_OTA_SUCCESS, true);
        sendBroadcast(broadcastOtaSuccess);
    }

    @Override
    public void onOtaProgress(float progress) {
        final Intent broadcastOtaProgress = new Intent(ACTION_OTA_STATE_CHANGED);
        // progress goes out as a float exactly as received, with no scaling here.
        broadcastOtaProgress.putExtra(EXTRA_OTA_PROGRESS, progress);
        sendBroadcast(broadcastOtaProgress);
    }

    @Override
    public void getResultStr(int type, String str) {
        final Intent broadcastResult = new Intent(ACTION_RESULT_CHANGED);
        broadcastResult.putExtra(EXTRA_RESULT_TYPE,type);
        broadcastResult.putExtra(EXTRA_RESULT,str);
        sendBroadcast(broadcastResult);
    }

    @Override
    public void getAuthState(byte authState) {
        final Intent broadcast = new Intent(ACTION_AUTH_STATE_CHANGED);
        broadcast.putExtra(EXTRA_AUTH_STATE,authState);
        sendBroadcast(broadcast);
    }

    @Override
    public void getVersion(String version) {
        final Intent broadcast = new Intent(ACTION_VERSION_CHANGED);
        broadcast.putExtra(EXTRA_VERSION,version);
        sendBroadcast(broadcast);
    }

    @Override
    public void getGears(GearBean gearBean) {
        final Intent broadcast = new Intent(ACTION_GEAR_CHANGED);
        broadcast.putExtra(EXTRA_GEAR,gearBean);
        sendBroadcast(broadcast);
    }

    @Override
    public void getVoltage(String voltage) {
        final Intent broadcast = new Intent(ACTION_VOLTAGE);
        broadcast.putExtra(EXTRA_VOLTAGE,voltage);
        sendBroadcast(broadcast);
    }

    @Override
    public void getCloseBroadcast(int type, int data) {
        final Intent broadcast = new Intent(CLOSE_BROADCAST);
        broadcast.putExtra(CLOSE_BROADCAST_TYPE,type);
        broadcast.putExtra(CLOSE_BROADCAST_DATA,data);
        sendBroadcast(broadcast);
    }
}
