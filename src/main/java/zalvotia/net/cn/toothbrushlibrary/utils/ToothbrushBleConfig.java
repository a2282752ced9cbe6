/*
 * Builds and parses the byte frames of a BLE toothbrush protocol. A request is a 14-byte frame:
 * start flag, product ID, command byte, a length or sub-command byte, payload, a checksum at index
 * 12 and 0xFF at index 13. Each builder fills the payload and then calls setBytes to write the
 * header and checksum. handleBleData checks an incoming frame with checkData and dispatches on its
 * command byte, returning a SparseArray keyed by the int result constants. A packet that fails the
 * check is tried as part of a two-packet history or work-data reply, which is paired through the
 * static preByte and firstPacket state. Static helpers near the end decode advertising bytes
 * (version, reversed address, DID split), and getDid packs a DID.
 */
package zalvotia.net.cn.toothbrushlibrary.utils;

import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;

import android.text.TextUtils;
import android.util.SparseArray;

import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

/**
 * <p>牙刷蓝牙数据解析类</p>
 *
 */


public class ToothbrushBleConfig {
    /**
     * Log tag for the L calls that print built commands, checksum results and parsed history or
     * work data.
     */
    private final static String TAG = "ToothbrushBleConfig";

    /*数据包起始位*/
    public final static byte START_FLAG = (byte) 0xAC;
    /*产品ID*/
    public final static byte PRODUCT_ID = 0x00;
    /*数据包结束位*/
    private final static byte END_FLAG = (byte) 0xFF;
    /**
     * Command bytes at index 2 that mark the first packet of a history record and of a work-data
     * record; isHistoryStart and isWorkDataStart match them together with the start flag and
     * product ID.
     */
    private final static byte HISTORY_FLAG = 0x12;
    private final static byte WORK_DATA_FLAG = 0x13;
    /*校验和计算的起始下标*/
    private final static int SUM_START = 0x02;

    /*数据包DID*/
    public final static byte DEVICE_ID = 0x0E;
    /**
     * Keys of the SparseArray returned by handleBleData, distinct ints 0 to 19; the voltage branch
     * also uses OPERATE_DEVICE_VOLTAGE, widened to 28, as a key.
     */
    public final static int SET_PARAM_STATE = 0;
    public final static int SET_TIME_STATE = 1;
    public final static int SET_SN_STATE = 2;
    public final static int WORK_STATE = 3;
    public final static int BATTERY_STATE = 4;
    public final static int REQUEST_DISCONNECT = 5;
    public final static int DEVICE_SN = 6;
    public final static int DEVICE_TIME = 7;
    public final static int HISTORY = 8;
    public final static int HISTORY_CANCEL = 9;
    public final static int HISTORY_DELETE = 10;
    public final static int HISTORY_DATA = 11;
    public final static int WORK_DATA = 12;
    public final static int UNKNOWN_DATA = 13;
    public final static int USER_AUTH = 14;
    /*获取模式和档位*/
    public final static int MODE_GEAR = 15;
    /*DID相关*/
    public final static int DID = 16;
    /*device name相关*/
    public final static int DEVICE_NAME = 17;
    /*设置不广播,或广播间隔*/
    public final static int CLOSE_BROADCAST_SET = 18;
    public final static int CLOSE_BROADCAST_GET = 19;

    /**
     * Besides marking an unknown command, 0xFF is what getByteSum returns for a frame without the
     * AC 00 header, a case checkData handles separately.
     */
    public final static byte UNKNOWN_COMMAND = (byte) 0xFF;
    /**
     * Request command bytes written at index 2 by setBytes. QUERY_GEAR, OPERATE_DID,
     * OPERATE_DEVICE_NAME, OPERATE_DEVICE_VOLTAGE and OPERATE_DEVICE_CLOSE_BROADCAST also appear
     * as the command byte of the matching reply, so handleBleData switches on them directly.
     */
    public final static byte SET_WORK_PARAM = 0x03;
    public final static byte QUERY_WORK_STATE = 0x05;
    public final static byte QUERY_BATTERY_STATE = 0x07;
    public final static byte CHANGE_WORK_STATE = 0x09;
    public final static byte APP_RECEIVED_DISCONNECT = 0x0B;
    public final static byte OPERATE_DEVICE_SN = 0x0C;
    public final static byte OPERATE_TIME = 0x0E;
    public final static byte OPERATE_HISTORY = 0x10;
    public final static byte QUERY_GEAR = 0x19;
    public final static byte OPERATE_DID = 0x1A;
    public final static byte OPERATE_DEVICE_NAME = 0x1B;
    public final static byte OPERATE_DEVICE_VOLTAGE = 0x1C;
    public final static byte OPERATE_DEVICE_SLEEP = 0x1D;
    public final static byte OPERATE_DEVICE_CLOSE_BROADCAST = 0x1E;
    public final static byte REQUEST_PAIR = 0x17;

    /**
     * Reply command bytes. Most are one more than the request they answer, for example 0x0C for an
     * SN operation and 0x0D for its result.
     */
    private final static byte SET_WORK_PARAM_RESULT = 0x04;
    private final static byte WORK_STATE_RESULT = 0x06;
    private final static byte BATTERY_STATE_RESULT = 0x08;
    private final static byte DEVICE_REQUEST_DISCONNECT = 0x0A;
    private final static byte OPERATE_DEVICE_SN_RESULT = 0x0D;
    private final static byte OPERATE_TIME_RESULT = 0x0F;
    private final static byte OPERATE_HISTORY_RESULT = 0x11;
    private final static byte USER_QUERY_RESULT = 0x16;


    /*工作模式*/
    public final static byte CLEAN_MODE = 0x01;
    public final static byte WHITE_MODE = 0x02;
    public final static byte MASSAGE_MODE = 0x03;
    public final static byte SENSITIVE_MODE = 0x04;
    public final static byte PRESET_MODE = 0x05;
    public final static byte CUSTOM_MODE = 0x06;
    public final static byte POLISH_MODE = 0x07;
    public final static byte GUM_CARE_MODE = 0x08;
    public final static byte REFRESH_MODE = 0x09;
    public final static byte MASCARE_MODE = 0x0A;
    public final static byte SOFT_MODE = 0x0B;

    /*获取和删除历史记录*/
    public final static byte QUERY_HISTORY = 0x01;
    public final static byte CANCEL_HISTORY = 0x02;
    public final static byte DELETE_HISTORY = 0x03;

    /*最大档位*/
    private final static byte DEFAULT = 0x00;
    private final static byte MAX_LEVEL = 0x08;
    private final static byte MAX_DURATION = 0x19;


    /**
     * 初始化牙刷指令
     *
     * @param command   指令
     * @return 生成符合规范的byte[]
     */


    public static byte[] initCmd(byte command, WorkState state) {
        // Every request is 14 bytes and unset bytes stay 0, so a command outside the switch
        // produces a frame with only header, checksum and end flag.
        byte[] b = new byte[14];
        switch (command) {
            case QUERY_WORK_STATE:
            case QUERY_BATTERY_STATE:
            case CHANGE_WORK_STATE:
            case APP_RECEIVED_DISCONNECT:
            case QUERY_GEAR:
                // Plain queries carry length byte 0x01 and payload 0x01. For QUERY_WORK_STATE the
                // frame is AC 00 05 01 01, zeros, checksum 0x05 + 0x01 + 0x01 = 0x07 at index 12,
                // then FF.
                b[3] = 0x01;
                b[4] = 0x01;
                break;
            case OPERATE_TIME:
                // A non-null state with isSetTime true writes the clock. A non-null state with
                // isSetTime false leaves bytes 3 and 4 at 0. A null state sends a read with only
                // byte 3 = 0x01, and getOperateTimeResult parses the reply.
                if (state != null) {
                    if (state.isSetTime()) {
                        b[3] = 0x05;
                        b[4] = 0x01;
                        // Seconds since the epoch, truncated to int. setInfoBytes writes the four
                        // bytes from int2Bytes in reversed order at indices 5 to 8, and
                        // getDeviceTime reverses them back when the device reports its time.
                        int time = (int) (System.currentTimeMillis() / 1000);
                        setInfoBytes(b, ParseData.int2Bytes(time));
                    }
                } else {
                    b[3] = 0x01;
                }
                break;
            case OPERATE_DEVICE_SN:
                // Same shape as the time command: a non-empty SN is written, an empty SN with a
                // state leaves bytes 3 and 4 at 0, and a null state reads the SN.
                if (state != null) {
                    String deviceSN = state.getDeviceSN();
                    if (!TextUtils.isEmpty(deviceSN)) {
                        b[3] = 0x05;
                        b[4] = 0x01;
                        // getDeviceSN throws UnsupportedCharsetException for an SN that
                        // ParseData.isDeviceSN rejects, so initCmd returns no frame in that case.
                        setInfoBytes(b, getDeviceSN(deviceSN));
                    }
                } else {
                    b[3] = 0x01;
                }
                break;
            case OPERATE_HISTORY:
                b[3] = 0x01;
                if(state!=null){
                    // Byte 4 selects query, cancel or delete (QUERY_HISTORY, CANCEL_HISTORY,
                    // DELETE_HISTORY); a null state leaves it 0.
                    b[4]=state.getOperateHistoryCmd();
                }
                break;
            case SET_WORK_PARAM:
                // The length byte 0x04 is set even when the state is null or its mode is unknown;
                // bytes 4 to 7 then stay 0.
                b[3] = 0x04;
                if (state != null) {
                    // This call may throw UnsupportedOperationException for an out-of-range level,
                    // preset id or duration, which aborts the whole command.
                    setWorkStateByte(state, b);
                }
                break;
            default:
                break;
        }

        // This must run last because the checksum covers bytes 2 to 11, so every payload byte has
        // to be in place first.
        setBytes(b, command);
        L.e(TAG, "initCmd: " + ParseData.arr2Str(b));
        return b;
    }

    /**
     * 初始化将当前时间戳写入牙刷的指令
     *
     * @param time 时间戳
     * @return 生成符合规范的byte[]
     */


    public static byte[] initPairCmd(long time) {
        byte[] b = new byte[14];
        // Length byte 8. The timestamp fills bytes 4 to 11 when long2Bytes returns 8 bytes, ending
        // just before the checksum at 12. Unlike the time command in initCmd, the byte order from
        // long2Bytes is kept, not reversed.
        b[3] = 0x08;
        byte[] bytes = ParseData.long2Bytes(time);
        for (int i = 0; i < bytes.length; i++) {
            b[i + 4] = bytes[i];
        }
        setBytes(b, REQUEST_PAIR);
        return b;
    }

    public static byte[] initDidCmd(int did){
        byte[] b = new byte[14];
        b[3] = 0x01;
        // The bytes from int2byte go at index 4 onward in the order returned; getDid builds such a
        // DID value from a manufacturer id and a model id.
        byte[]didArr=ParseData.int2byte(did);
        System.arraycopy(didArr,0,b,4,didArr.length);
        setBytes(b,OPERATE_DID);
        return b;
    }

    public static byte[] getVoltageCmd() {
        byte[] b = new byte[14];
        // Length 0x02 marks a read. handleBleData sends a voltage reply whose byte 3 is not 0x01
        // to getVoltage.
        b[3] = 0x02;
        setBytes(b, OPERATE_DEVICE_VOLTAGE);
        return b;
    }

    public static byte[] setVoltageCmd(boolean action, byte[] voltage) {
        byte[] b = new byte[14];
        b[3] = 0x01;
        // Byte 4 is the compensation sign, 0x00 positive and 0x01 negative, the same values
        // getVoltage decodes from its sign bytes.
        if (action) {
            b[4] = 0x00;//positive
        } else {
            b[4] = 0x01;//negative
        }
        // A one-byte voltage is sent with 0x00 in byte 6. An empty array throws
        // ArrayIndexOutOfBoundsException at voltage[0], and bytes after the second are ignored.
        if (voltage.length < 2) {
            b[5] = voltage[0];
            b[6] = 0x00;
        } else {
            b[5] = voltage[0];
            b[6] = voltage[1];
        }
        setBytes(b, OPERATE_DEVICE_VOLTAGE);
        return b;
    }

    public static byte[] setSleepCmd() {
        byte[] b = new byte[14];
        b[3] = 0x01;
        // Fixed payload: length 0x01 and byte 4 = 0x02 under OPERATE_DEVICE_SLEEP.
        b[4] = 0x02;
        setBytes(b, OPERATE_DEVICE_SLEEP);
        return b;
    }

    public static byte[] setCloseBroadcastCmd(byte[]times){
        byte[]b=new byte[14];
        /*长度数据位*/
        b[3]=0x01;
        // times[0] goes to byte 4, and times[1] (or 0x00 for a one-byte array) to byte 5.
        // getCloseBroadcast reads the reply to this set as one unsigned byte.
        if(times.length<2){
            /*高位默认为0x00*/
            b[4] = times[0];
            b[5]=0x00;
        }else{
            b[4] = times[0];
            b[5] = times[1];
        }
        setBytes(b, OPERATE_DEVICE_CLOSE_BROADCAST);
        return b;
    }
    public static byte[] getCloseBroadcastCmd() {
        byte[] b = new byte[14];
        // Read request. getCloseBroadcast decodes the reply's bytes 4 and 5 as a big-endian 16-bit
        // value under CLOSE_BROADCAST_GET.
        b[3] = 0x02;
        setBytes(b, OPERATE_DEVICE_CLOSE_BROADCAST);
        return b;
    }

    /**
     * 按照一定的规则生成并改变byte[]数组中的值
     *
     * @param b       当前的byte[]
     * @param command 指令
     */
    private static void setBytes(byte[] b, byte command) {
        // The header goes in before getByteSum runs, for two reasons: getByteSum returns
        // UNKNOWN_COMMAND unless b[0] and b[1] already hold START_FLAG and PRODUCT_ID, and the sum
        // starts at index 2, the command byte.
        b[0] = START_FLAG;
        b[1] = PRODUCT_ID;
        b[2] = command;
        // For a 14-byte frame the sum runs over indices 2 to 11, because the end argument 12 is
        // exclusive; that leaves 12 and 13 for the checksum and end flag.
        b[12] = getByteSum(b, SUM_START, b.length - SUM_START);
        b[13] = END_FLAG;
    }

    /**
     * 初始化设置设备名称的指令
     *
     * @param name 设备名称, 最多16个字节
     * @return 生成符合规范的byte[]
     */
    public static byte[] initNameCmd(String name) {
        // Names use a 20-byte frame: header at 0 to 2 and up to 16 name bytes at 3 to 18. Unlike
        // the 14-byte builders, this one writes no checksum or end flag, so byte 19 and any unused
        // name bytes stay 0.
        byte[]b=new byte[20];
        b[0] = START_FLAG;
        b[1] = PRODUCT_ID;
        b[2] = OPERATE_DEVICE_NAME;
        // getBytes() uses the platform default charset, so the 16-byte limit counts encoded bytes,
        // not characters; a null name throws NullPointerException.
        byte[]nameArr=name.getBytes();
        if(nameArr.length>16){
            throw new UnsupportedOperationException("The name is too long!");
        }
        System.arraycopy(nameArr,0,b,3,nameArr.length);

        return b;
    }

    /**
     * 根据WorkState生成设置工作参数的byte[]
     *
     * @param mWorkState WorkState
     * @param b          byte[]
     */
    private static void setWorkStateByte(WorkState mWorkState, byte[] b) {
        // These fields are signed bytes, so a value above 0x7F is negative and fails every
        // lower-bound check below.
        byte mode = mWorkState.getMode();

        byte presetId = mWorkState.getPresetId();
        byte freqLevel = mWorkState.getFreqLevel();
        byte dutyLevel = mWorkState.getDutyLevel();

        byte duration = mWorkState.getDuration();
        switch (mode) {
            // Standard modes allow levels 0 to 8. Example: mode 0x02, frequency 3, duty 5 and
            // duration 0x0A give bytes 4 to 7 = 02 03 05 0A; with command 0x03 and length 0x04 the
            // checksum is 3+4+2+3+5+10 = 0x1B.
            case CLEAN_MODE:
            case WHITE_MODE:
            case MASSAGE_MODE:
            case SENSITIVE_MODE:
            case POLISH_MODE:
            case GUM_CARE_MODE:
            case REFRESH_MODE:
            case MASCARE_MODE:
            case SOFT_MODE:
                b[4] = mode;
                if (freqLevel >= DEFAULT && freqLevel <= MAX_LEVEL) {
                    b[5] = freqLevel;
                } else {
                    throw new UnsupportedOperationException("Unknown command, frequency level must be 0x00~0x08");
                }
                if (dutyLevel >= DEFAULT && dutyLevel <= MAX_LEVEL) {
                    b[6] = dutyLevel;
                } else {
                    throw new UnsupportedOperationException("Unknown command, duty level must be 0x00~0x08");
                }
                if (duration > DEFAULT && duration <= MAX_DURATION) {
                    b[7] = duration;
                } else {
                    throw new UnsupportedOperationException("Unknown command, duration must be 0x01~0x19");
                }
                break;
            // Preset mode sends a preset id of 1 to 5 in byte 5 and leaves byte 6 at 0. The
            // state's frequency and duty levels are ignored.
            case PRESET_MODE:
                b[4] = mode;
                if (presetId > DEFAULT && presetId <= 0x05) {
                    b[5] = presetId;
                } else {
                    throw new UnsupportedOperationException("Unknown command, presetId must be 0x01~0x05");
                }
                if (duration > DEFAULT && duration <= MAX_DURATION) {
                    b[7] = duration;
                } else {
                    throw new UnsupportedOperationException("Unknown command, duration must be 0x01~0x19");
                }
                break;
            // Custom mode is stricter than the standard modes: both levels must be 1 to 8, not 0
            // to 8.
            case CUSTOM_MODE:
                b[4] = mode;
                if (freqLevel > DEFAULT && freqLevel <= MAX_LEVEL) {
                    b[5] = freqLevel;
                } else {
                    throw new UnsupportedOperationException("Unknown command, Custom Mode frequency level must be 0x01~0x08");
                }
                if (dutyLevel > DEFAULT && dutyLevel <= MAX_LEVEL) {
                    b[6] = dutyLevel;
                } else {
                    throw new UnsupportedOperationException("Unknown command, Custom Mode duty level must be 0x01~0x08");
                }
                if (duration > DEFAULT && duration <= MAX_DURATION) {
                    b[7] = duration;
                } else {
                    throw new UnsupportedOperationException("Unknown command, duration must be 0x01~0x19");
                }
                break;
            // An unrecognised mode writes nothing and throws nothing, leaving bytes 4 to 7 zero.
            default:
                break;

        }
    }

    /**
     * 将bytes的4个字节倒序写入byte[]的第5~8位
     *
     * @param b     当前byte[]数组
     * @param bytes 要写入的4个字节
     */
    private static void setInfoBytes(byte[] b, byte[] bytes) {
        // The source array needs at least four bytes. The reversal is undone by ParseData.reverse
        // in getOperateDeviceSNResult and getDeviceTime.
        b[5] = bytes[3];
        b[6] = bytes[2];
        b[7] = bytes[1];
        b[8] = bytes[0];
    }

    /**
     * 检验byte[]数据sum值
     *
     * @param b     byte[]
     * @param start 起始位
     * @param end   结束位
     * @return byte[]中的sum值，受start和end影响
     */
    private static byte getByteSum(byte[] b, int start, int end) {
        // A frame whose first two bytes are not AC 00 gets UNKNOWN_COMMAND (0xFF). That value
        // cannot be told apart from a real sum of 0xFF, so checkData accepts either case only when
        // the checksum byte is 0xFF.
        if (b[0] == START_FLAG && b[1] == PRODUCT_ID) {
            int sum = 0;
            for (int i = start; i < end; i++) {
                // Signed byte values are added and only the low 8 bits are kept. These equal the
                // low 8 bits of the unsigned sum, so bytes above 0x7F still give the right
                // checksum.
                sum += b[i];
            }
            return (byte) (sum & 0xFF);
        }
        return UNKNOWN_COMMAND;
    }

    /**
     * 校验牙刷返回的数据
     *
     * @param response 牙刷返回的数据
     * @return 符合规范的数据返回true
     */
    public static boolean checkData(byte[] response) {
        // Only 14-byte and 20-byte frames are checked. The checksum sits at length - 2 (index 12
        // or 18) and the end flag at length - 1.
        if (response.length != 14&&response.length!=20) {
            return false;
        }
        if (response[response.length - 1] != END_FLAG) {
            return false;
        }
        // For a 20-byte frame this sums indices 2 to 17.
        byte result = getByteSum(response, SUM_START, response.length - SUM_START);
        L.e(TAG, "result = " + result);
        L.e(TAG, "b[SUM_END] = " + response[response.length - SUM_START]);
        // A matching sum passes. When getByteSum yields 0xFF, from a real sum of 0xFF or from a
        // frame without the AC 00 header, the frame passes only if its checksum byte is also 0xFF.
        if (result != UNKNOWN_COMMAND && result == response[response.length - SUM_START]) {
            return true;
        } else if (result == UNKNOWN_COMMAND && response[response.length - SUM_START] == UNKNOWN_COMMAND) {
            return true;
        }
        return false;
    }

    /**
     * 解析牙刷返回的data
     *
     * @param data 牙刷返回的data
     */
    public static SparseArray<Object> handleBleData(byte[] data) {
        SparseArray<Object> mSparseArray = new SparseArray<>();
        // Frames that pass checkData are dispatched on the command byte. Anything else is tried as
        // history data, then work data, then a 0x1C voltage reply; the voltage reply is parsed
        // without a checksum check. Both multi-packet checks share preByte, and isWorkData clears
        // it whenever it returns false.
        if (checkData(data)) {
            // Command byte of the reply. Each case stores one entry, or an UNKNOWN_DATA string of
            // the raw bytes when the sub-fields do not match.
            byte flag = data[2];
            switch (flag) {
                case SET_WORK_PARAM_RESULT:
                    byte result = getSetWorkParamResult(data);
                    // -1 is getSetWorkParamResult's marker for byte 3 other than 0x01, so a
                    // genuine result byte of 0xFF is also reported as unknown data.
                    if (result == -1) {
                        mSparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(data));
                    } else {
                        mSparseArray.put(SET_PARAM_STATE, result);
                    }
                    break;
                case WORK_STATE_RESULT:
                    WorkState workState = getWorkStateResult(data);
                    if (workState != null) {
                        mSparseArray.put(WORK_STATE, workState);
                    } else {
                        mSparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(data));
                    }
                    break;
                case BATTERY_STATE_RESULT:
                    BatteryState batState = getBatteryStateResult(data);
                    if (batState != null) {
                        mSparseArray.put(BATTERY_STATE, batState);
                    } else {
                        mSparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(data));
                    }
                    break;
                case DEVICE_REQUEST_DISCONNECT:
                    // A disconnect request is accepted only as length 0x01 with payload 0x01; the
                    // stored value is the int 5.
                    if (data[3] == 0x01 && data[4] == 0x01) {
                        mSparseArray.put(REQUEST_DISCONNECT, 0x05);
                    } else {
                        mSparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(data));
                    }
                    break;
                case OPERATE_DEVICE_SN_RESULT:
                    getOperateDeviceSNResult(data, mSparseArray);
                    break;
                case OPERATE_TIME_RESULT:
                    getOperateTimeResult(data, mSparseArray);
                    break;

                case OPERATE_HISTORY_RESULT:
                    getOperateHistoryResult(data, mSparseArray);
                    break;
                // getModeInfo reads its counts from the frame without bounds checks, so counts
                // that reach past the frame end throw ArrayIndexOutOfBoundsException.
                case QUERY_GEAR:
                    mSparseArray.put(MODE_GEAR, getModeInfo(data));
                    break;
                case USER_QUERY_RESULT:
                    // Byte 4 values 1 to 3 are stored as a Byte under USER_AUTH; any other value
                    // is unknown data.
                    if (data[3] == 0x01) {
                        switch (data[4]) {
                            case 0x01:
                            case 0x02:
                            case 0x03:
                                mSparseArray.put(USER_AUTH, data[4]);
                                break;
                            default:
                                mSparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(data));
                                break;
                        }
                    } else {
                        mSparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(data));
                    }
                    break;

                case OPERATE_DID:
                    getOperateDidResult(data,mSparseArray);
                    break;
                case OPERATE_DEVICE_NAME:
                    getOperateNameResult(data,mSparseArray);
                    break;
                // getCloseBroadcast stores nothing when byte 3 is neither 0x01 nor 0x02, so the
                // returned array can be empty.
                case OPERATE_DEVICE_CLOSE_BROADCAST:
                    getCloseBroadcast(data,mSparseArray);
                    break;
                default:
                    mSparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(data));
                    break;

            }
        } else if (isHistoryData(data)) {
            // getConcatBytes returns a first packet alone, and a first packet of 20 bytes or fewer
            // makes getHistoryData store nothing. Only the joined buffer, longer than 20 bytes,
            // yields HISTORY_DATA.
            byte[] bytes = getConcatBytes(data, HISTORY_INDEX);
            getHistoryData(bytes, mSparseArray);
        } else if (isWorkData(data)) {
            // Same two-step flow: WORK_DATA appears only after the continuation is joined to the
            // first packet.
            byte[] workDataBytes = getConcatBytes(data, WORK_DATA_INDEX);
            getWorkData(workDataBytes, mSparseArray);
        } else if (data[2] == OPERATE_DEVICE_VOLTAGE) {
            if (data[3] == 0x01) {
                mSparseArray.put(OPERATE_DEVICE_VOLTAGE, resultVoltage(data));
            } else {
                // getVoltage reads up to index 15, so this branch needs at least 16 bytes.
                mSparseArray.put(OPERATE_DEVICE_VOLTAGE, getVoltage(data));
            }
        } else {
            mSparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(data));
        }
        return mSparseArray;

    }

    public static String resultVoltage(byte[] data) {
        StringBuilder sb=new StringBuilder();
        // Prints the first five bytes as unsigned decimals; AC 00 1C 01 00 gives
        // 172,0,28,1,result:0.
        sb.append((data[0]&0xFF)).append(",").append((data[1]&0xFF)).append(",").append((data[2]&0xFF)).append(",").
                append((data[3]&0xFF)).append(",").append("result:").append((data[4]&0xFF));
        return sb.toString();

    }

    public static String getVoltage(byte[] data) {
        StringBuilder sb = new StringBuilder();
        sb.append(ParseData.arr2Str(data)).append("\n");
        // Each value is a big-endian 16-bit pair: bytes 0x0C 0x80 give 12 × 256 + 128 = 3200.
        sb.append("VDD:").append(((data[4] & 0xFF) << 8) + (data[5] & 0xFF)).append("\n");
        sb.append("电量:").append(((data[6] & 0xFF) << 8) + (data[7] & 0xFF)).append("\n");
        // A sign byte equal to 1 selects the negative-compensation label and any other value the
        // positive one, the same 0x00/0x01 coding setVoltageCmd sends.
        sb.append("硬件正负补偿:").append(((data[8] & 0xFF) == 1) ? "负补偿" : "正补偿").append("\n");
        sb.append("硬件补偿:").append(((data[9] & 0xFF) << 8) + (data[10] & 0xFF)).append("\n");
        sb.append("软件正负补偿:").append(((data[11] & 0xFF) == 1) ? "负补偿" : "正补偿").append("\n");
        sb.append("软件补偿:").append(((data[12] & 0xFF) << 8) + (data[13] & 0xFF)).append("\n");
        sb.append("校验后的电量:").append(((data[14] & 0xFF) << 8) + (data[15] & 0xFF));
        return sb.toString();
    }




    /**
     * 解析模式和档位：从第3个字节起依次为普通模式的个数及列表、高级模式的个数及列表。
     * 最后返回两个数组，第一个为普通mode模式，第二个为高级mode；
     * 自定义模式从普通模式中移到高级模式的末尾。
     */
    public static GearBean getModeInfo(byte[] bytes) {
        Byte[][] gearsArr = new Byte[2][];
        boolean hasCustomMode = false;
        // Layout from byte 3: N, then N normal modes, then M, then M advanced modes. Example: 03
        // 01 06 02 02 05 07 gives N = 3, normals 01 06 02, M = 2 and advanced 05 07; because 06 is
        // the custom mode the result is [01 02] and [05 07 06].
        int normalCount = bytes[0x03];
        for (int i = 0; i < normalCount; i++) {
            if (bytes[0x03 + i + 1] == CUSTOM_MODE) {
                hasCustomMode = true;
                break;
            }
        }
        // M sits right after the N normal modes, at index 3 + N + 1.
        int advancedCount = bytes[0x03 + bytes[0x03] + 1];
        if (hasCustomMode) {
            // Sized N - 1, which gives one slot per normal entry other than 0x06 when 0x06 occurs
            // once.
            gearsArr[0] = new Byte[normalCount - 1];
            int pos = 0;
            for (int i = 0; i < normalCount; i++) {
                if (bytes[0x03 + i + 1] != CUSTOM_MODE) {
                    gearsArr[0][pos++] = bytes[0x03 + i + 1];
                }
            }
            gearsArr[1] = new Byte[advancedCount + 1];
            for (int i = 0; i < advancedCount; i++) {
                gearsArr[1][i] = bytes[0x03 + bytes[0x03] + 1 + i + 1];
            }
            // The custom mode ends up as the last advanced entry.
            gearsArr[1][advancedCount] = CUSTOM_MODE;
        } else {
            gearsArr[0] = new Byte[normalCount];
            gearsArr[1] = new Byte[advancedCount];
            for (int i = 0; i < normalCount; i++) {
                gearsArr[0][i] = bytes[0x03 + i + 1];
            }
            for (int i = 0; i < advancedCount; i++) {
                gearsArr[1][i] = bytes[0x03 + bytes[0x03] + 1 + i + 1];
            }
        }
        GearBean gearBean = new GearBean();
        gearBean.setGears(gearsArr);
        return gearBean;
    }

    /**
     * 获取设置工作参数结果
     *
     * @param b response
     * @return 设置结果, 数据无效时为-1
     */
    private static byte getSetWorkParamResult(byte[] b) {
        // Byte 3 must be the length 0x01; byte 4 is returned as sent, as a signed byte.
        if (b[3] == 0x01) {
            return b[4];
        }
        return -1;
    }

    /**
     * 获取工作参数结果
     *
     * @param b response
     * @return WorkState 或者为null
     */
    private static WorkState getWorkStateResult(byte[] b) {
        // Only length 0x07 is accepted. Bytes 4 to 10 carry work state, mode, two mode-dependent
        // bytes, duration, strength and work node.
        if (b[3] == 0x07) {
            WorkState mWorkState = new WorkState();
            mWorkState.setWorkState(b[4]);
            // An unknown mode returns null, and handleBleData then reports the frame as unknown
            // data. Preset mode reads byte 6 as the preset id and leaves the levels unset.
            switch (b[5]) {
                case CLEAN_MODE:
                case WHITE_MODE:
                case MASSAGE_MODE:
                case SENSITIVE_MODE:
                case CUSTOM_MODE:
                case POLISH_MODE:
                case GUM_CARE_MODE:
                case REFRESH_MODE:
                case MASCARE_MODE:
                case SOFT_MODE:
                    mWorkState.setFreqLevel(b[6]);
                    mWorkState.setDutyLevel(b[7]);
                    break;
                case PRESET_MODE:
                    mWorkState.setPresetId(b[6]);
                    break;
                default:
                    return null;
            }

            mWorkState.setMode(b[5]);
            mWorkState.setDuration(b[8]);
            mWorkState.setStrength(b[9]);
            mWorkState.setWorkNode(b[10]);
            return mWorkState;
        }
        return null;
    }

    /**
     * 获取电池状态
     *
     * @param b response
     * @return BatteryState 或者为null
     */
    private static BatteryState getBatteryStateResult(byte[] b) {
        // Only length 0x05 is accepted; bytes 4 to 11 are mapped field by field.
        if (b[3] == 0x05) {
            BatteryState mBatteryState = new BatteryState();
            mBatteryState.setChargerState(b[4]);
            mBatteryState.setBatteryState(b[5]);
            mBatteryState.setPowerState(b[6]);
            // The value ParseData.getData reads from bytes 7 and 8 is divided by 1000.0, so a
            // reading of 3850 becomes 3.85.
            mBatteryState.setBattery(ParseData.getData(7, 8, b) / 1000.0);
            // Byte 9 is read unsigned and scaled by 10: 0x0F gives 150.
            mBatteryState.setMaxElectricity((b[9] & 0xFF) * 10);
            mBatteryState.setCapacity(ParseData.getData(10, 11, b));
            return mBatteryState;
        }
        return null;
    }

    /**
     * Stores byte 4 of the DID reply as a Byte without checking byte 3; getOperateNameResult does
     * the same for the name reply.
     */
    private static void getOperateDidResult(byte[] data,SparseArray<Object> mSparseArray){
        mSparseArray.put(DID,data[4]);
    }
    private static void getOperateNameResult(byte[] data,SparseArray<Object> mSparseArray){
        mSparseArray.put(DEVICE_NAME,data[4]);
    }

    private static void getCloseBroadcast(byte[]data,SparseArray<Object> mSparseArray){
        if(data[3]==0x01){
            // Set reply: one unsigned byte, so 0x80 reads as 128 rather than -128.
            int times=data[4] & 0xff;
            mSparseArray.put(CLOSE_BROADCAST_SET,times);
        }else if(data[3]==0x02){

            // Get reply: byte 4 is the high byte, so 01 2C gives 300.
            int time=(data[4] & 0xff)<<8 | (data[5] & 0xff);
            mSparseArray.put(CLOSE_BROADCAST_GET,time);
        }
    }

    /**
     * @param b             byte[]
     * @param mSparseArray SparseArrayMap
     */
    private static void getOperateDeviceSNResult(byte[] b, SparseArray<Object> mSparseArray) {
        // Read reply: length 0x05 with status 0x00. Bytes 5 to 8 are reversed, undoing the order
        // setInfoBytes used, and printed as hex.
        if (b[3] == 0x05 && b[4] == 0x00) {
            byte[] deviceSN = Arrays.copyOfRange(b, 5, 9);
            mSparseArray.put(DEVICE_SN, (ParseData.toHexString(ParseData.reverse(deviceSN, 0, deviceSN.length - 1))));
        } else if (b[3] == 0x02 && b[4] == 0x01) {
            mSparseArray.put(SET_SN_STATE, b[5]);
        } else {
            mSparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
        }

    }

    /**
     * @param b             byte[]
     * @param mSparseArray SparseArrayMap
     */
    private static void getOperateTimeResult(byte[] b, SparseArray<Object> mSparseArray) {
        // Same read/set split as the SN reply; the read branch turns bytes 5 to 8 into a formatted
        // time.
        if (b[3] == 0x05 && b[4] == 0x00) {
            byte[] bytes = Arrays.copyOfRange(b, 5, 5 + 4);
            mSparseArray.put(DEVICE_TIME, getDeviceTime(bytes));
        } else if (b[3] == 0x02 && b[4] == 0x01) {
            mSparseArray.put(SET_TIME_STATE, b[5]);
        } else {
            mSparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
        }

    }

    /**
     * bytes symbolic representation of the time turn to String
     * @return String
     */
    private static String getDeviceTime(byte[] bytes){
        byte[] reverseBytes = ParseData.reverse(bytes, 0, bytes.length - 1);
        // The cast to long comes before the multiplication; without it any count above 2,147,483
        // seconds would overflow int when multiplied by 1000.
        return ParseData.getTime((long) ParseData.bytes2Int(reverseBytes) * 1000);
    }

    /**
     * @param b             byte[]
     * @param mSparseArray SparseArrayMap
     */
    private static void getOperateHistoryResult(byte[] b, SparseArray<Object> mSparseArray) {
        // Query reply: length 0x03 with byte 4 echoing QUERY_HISTORY, and the HISTORY value read
        // from bytes 5 to 6. Cancel and delete replies echo 0x02 or 0x03 and carry a one-byte
        // result.
        if (b[3] == 0x03 && b[4] == 0x01) {
            mSparseArray.put(HISTORY, ParseData.getData(5, 6, b));
        } else if (b[3] == 0x02 && b[4] == 0x02) {
            mSparseArray.put(HISTORY_CANCEL, b[5]);
        } else if (b[3] == 0x02 && b[4] == 0x03) {
            mSparseArray.put(HISTORY_DELETE, b[5]);
        } else {
            mSparseArray.put(UNKNOWN_DATA, ParseData.arr2Str(b));
        }

    }

    /**
     * 将字符串类型的DeviceSN左补0至8位后转换为byte[]
     *
     * @param deviceId 字符串类型的DeviceSN
     * @return byte[]
     */
    private static byte[] getDeviceSN(String deviceId) {
        // Input is validated before padding, so padding never makes an invalid SN acceptable.
        if (!ParseData.isDeviceSN(deviceId)) {
            throw new UnsupportedCharsetException("The device id is error!");
        }
        int length = deviceId.length();
        // Left-pads to eight characters, so a 4-character SN gets four leading zeros; strings of
        // eight or more characters pass unchanged.
        if (length < 8) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < 8 - length; i++) {
                buffer.append("0");
            }
            buffer.append(deviceId);
            deviceId = buffer.toString();
        }
        return ParseData.toByteArray(deviceId);
    }

    /**
     * Holds the last multi-packet start seen by isHistoryData or isWorkData until the next packet
     * decides whether it continues that start.
     */
    private static byte[] preByte = null;

    /**
     * 是否为历史记录
     *
     * @param data response
     * @return 返回true为历史记录
     */
    private static boolean isHistoryData(byte[] data) {

        // A history start (AC 00 12) longer than 14 bytes is remembered in preByte. A short packet
        // counts only if it starts with 0x01 and directly follows a remembered start whose byte 3
        // is 0x00. A packet that is neither leaves preByte to isWorkData; the other outcomes clear
        // it.
        if (isHistoryStart(data) || data[0] == 0x01) {
            // A packet starting 0x01 that is longer than 14 bytes is also stored in preByte and
            // accepted, just like a history start.
            if (data.length > 14) {
                preByte = data;
                return true;
            } else {
                if (preByte != null) {
                    if (isHistoryStart(preByte)) {
                        if (preByte[3] == 0x00) {
                            if (data[0] == 0x01) {
                                preByte = null;
                                return true;
                            }
                        }
                    }
                    preByte = null;
                    return false;
                }
                preByte = null;
                return false;
            }
        }
        return false;
    }

    /**
     * Needs at least three bytes; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    private static boolean isHistoryStart(byte[] data) {
        return data[0] == START_FLAG && data[1] == PRODUCT_ID && data[2] == HISTORY_FLAG;
    }

    private static boolean isWorkData(byte[] data) {

        // This is the same rule for work data: start AC 00 13, remembered byte 3 must be 0x10,
        // continuation starts with 0x11.
        if (isWorkDataStart(data) || data[0] == 0x11) {
            // A packet starting 0x11 that is longer than 14 bytes is also stored and accepted,
            // mirroring the 0x01 case for history.
            if (data.length > 14) {
                preByte = data;
                return true;
            } else {
                if (preByte != null) {
                    if (isWorkDataStart(preByte)) {
                        if (preByte[3] == 0x10) {
                            if (data[0] == 0x11) {
                                preByte = null;
                                return true;
                            }
                        }
                    }
                    preByte = null;
                    return false;
                }
                preByte = null;
                return false;
            }
        }
        preByte = null;
        return false;
    }

    private static boolean isWorkDataStart(byte[] data) {
        return data[0] == START_FLAG && data[1] == PRODUCT_ID && data[2] == WORK_DATA_FLAG;
    }

    /**
     * 获取牙刷返回的历史记录
     *
     * @param data         response
     * @param mSparseArray SparseArrayMap
     */
    private static void getHistoryData(byte[] data, SparseArray<Object> mSparseArray) {
        // Runs only on a joined buffer; a single packet of 20 bytes or fewer is skipped without
        // storing anything. The offsets below index into the first packet followed by its
        // continuation.
        if (data.length > 20) {
            //04--05:index
            //07:mode
            //08:frequency level / preset id
            //09:duty level
            //10:duration
            //11--14:startTime
            //15--16:workTime
            //17:overPowerCount
            //18--19:overPowerTime
            //21--22:left brush time
            //23--24:right brush time
            L.e(TAG, "getHistoryData: " + ParseData.arr2Str(data));
            // This record index becomes the HistoryData key the caller receives alongside the
            // WorkData.
            int index = ParseData.getData(4, 5, data);//pos 4--5
            WorkData workData = new WorkData();
            // Same mode split as getWorkStateResult, except that an unknown mode still produces a
            // record, with the mode and the later fields set but no levels or preset id.
            switch (data[7]) {
                case CLEAN_MODE:
                case WHITE_MODE:
                case MASSAGE_MODE:
                case SENSITIVE_MODE:
                case CUSTOM_MODE:
                case POLISH_MODE:
                case GUM_CARE_MODE:
                case REFRESH_MODE:
                case MASCARE_MODE:
                case SOFT_MODE:
                    workData.setFreqLevel(data[8]);
                    workData.setDutyLevel(data[9]);
                    break;
                case PRESET_MODE:
                    workData.setPresetId(data[8]);
                    break;
                default:
                    break;
            }
            workData.setMode(data[7]);
            workData.setDuration(data[10]);
            // The start time uses the same reversed-seconds decoding as the device-time reply.
            workData.setStartTime(getDeviceTime(Arrays.copyOfRange(data, 11, 15)));
            workData.setWorkTime(ParseData.getData(15, 16, data));
            workData.setOverPowerCount(ParseData.getData(data[17]));
            workData.setOverPowerTime(ParseData.getData(18, 19, data));
            // Byte 20 lies between the over-power time and the left brush time and is not read.
            workData.setLeftBrushTime(ParseData.getData(21, 22, data));
            workData.setRightBrushTime(ParseData.getData(23, 24, data));
            mSparseArray.put(HISTORY_DATA, new HistoryData(index, workData));
        }
    }

    private static void getWorkData(byte[] data, SparseArray<Object> mSparseArray) {
        // Same length rule as getHistoryData. Up to the over-power time the layout sits two bytes
        // earlier, and it has no record index.
        if (data.length > 20) {
            //05: mode
            //06:frequency level / preset id
            //07:duty level
            //08:duration
            //09--12:startTime
            //13--14:workTime
            //15:overPowerCount
            //16--17:overPowerTime
            //18--19:left brush time
            //21--22:right brush time
            L.e(TAG, "getWorkData: " + ParseData.arr2Str(data));
            WorkData workData = new WorkData();
            switch (data[5]) {
                case CLEAN_MODE:
                case WHITE_MODE:
                case MASSAGE_MODE:
                case SENSITIVE_MODE:
                case CUSTOM_MODE:
                case POLISH_MODE:
                case GUM_CARE_MODE:
                case REFRESH_MODE:
                case MASCARE_MODE:
                case SOFT_MODE:
                    workData.setFreqLevel(data[6]);
                    workData.setDutyLevel(data[7]);
                    break;
                case PRESET_MODE:
                    workData.setPresetId(data[6]);
                    break;
                default:
                    break;
            }
            workData.setMode(data[5]);
            workData.setDuration(data[8]);
            workData.setStartTime(getDeviceTime(Arrays.copyOfRange(data, 9, 13)));
            workData.setWorkTime(ParseData.getData(13, 14, data));
            workData.setOverPowerCount(ParseData.getData(data[15]));
            workData.setOverPowerTime(ParseData.getData(16, 17, data));
            workData.setLeftBrushTime(ParseData.getData(18, 19, data));
            // Byte 20 is skipped here too: left time comes from 18 to 19, right time from 21 to
            // 22.
            workData.setRightBrushTime(ParseData.getData(21, 22, data));
            mSparseArray.put(WORK_DATA, workData);
        }
    }


    /**
     * This field and preByte are static. Packets from every caller share them, so the packets of
     * one reply must reach handleBleData in arrival order with nothing interleaved.
     */
    private static byte[] firstPacket = null;
    /**
     * Both continuation tests compare against byte 3 of the stored first packet.
     */
    private final static int HISTORY_INDEX = 3;
    private final static int WORK_DATA_INDEX = 3;

    /**
     * 判断是否为非首次接收的历史记录,返回拼接好的byte[]
     *
     * @param data  当前的历史记录数项
     * @param index 历史数据的下标位置
     * @return 拼接好的历史记录byte[], 首次不拼接直接返回data
     */
    private static byte[] getConcatBytes(byte[] data, int index) {
        // Pairs the packets of a multi-packet reply. The first packet is stored in firstPacket
        // and returned alone. A later packet counts as its continuation only when its first byte
        // is exactly one more than firstPacket[index]: a history start with 0x00 at byte 3 pairs
        // with a packet starting 0x01, and a work-data start with 0x10 pairs with one starting
        // 0x11. The joined buffer is returned and the state cleared. A packet that does not match
        // is returned alone and takes the place of firstPacket.
        if (firstPacket != null) {
            // The bytes are promoted to int before subtracting, so 0x11 - 0x10 and 0x01 - 0x00
            // both give 1.
            if (data[0] - firstPacket[index] == 0x01) {
                byte[] concat = ParseData.concat(firstPacket, data);
                resetParam();
                return concat;
            }
        }
        firstPacket = data;
        return data;
    }

    /**
     * Clears only firstPacket; isHistoryData and isWorkData reset preByte themselves.
     */
    private static void resetParam() {
        firstPacket = null;
    }


    /**
     * 从byte[]中获取版本号
     *
     * @param b         byte[]
     * @param fromIndex 起始下标
     * @param toIndex   结束下标
     * @return 版本号 String
     */
    public static String getVersion(byte[] b, int fromIndex, int toIndex) {
        // Needs toIndex no greater than b.length and at least three bytes in the slice.
        if (b.length >= toIndex) {
            StringBuilder stringBuilder = new StringBuilder();
            byte[] versionByte = ParseData.subBytes(b, fromIndex, toIndex);
            // The first version byte is read as hex: its first digit plus 2015 is the year and the
            // remaining digit the month, both zero-padded by addZero. For example, 0x3A gives a
            // year offset of 3 and month 10.
            String date = ParseData.addZero(ParseData.binaryToHex(versionByte[0]));
            String year = String.valueOf(Integer.parseInt(date.substring(0, 1), 16) + 2015);
            stringBuilder.append(year);
            String month = String.valueOf(Integer.parseInt(date.substring(1, date.length()), 16));
            stringBuilder.append(ParseData.addZero(month));
            String day = String.valueOf(ParseData.binaryToDecimal(versionByte[1]));
            stringBuilder.append(ParseData.addZero(day));
            stringBuilder.append("_V");
            // The third byte holds tenths: 0x0B gives 11 / 10.0 = 1.1, appended after _V.
            double version = ParseData.getData(versionByte[2]) / 10.0;
            stringBuilder.append(version);
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * 翻转广播包中的MAC地址
     * 从manufacturer data的后6个字节获取MAC地址
     *
     * @param b byte[]
     * @return 翻转后的MAC地址
     */
    public static String getBroadAddress(byte[] b) {
        // Returns null for fewer than six bytes. Otherwise the last six bytes are printed from the
        // final byte backwards, as colon-separated two-digit hex.
        if (b.length >= 6) {
            byte[] addressByteArr = ParseData.subBytes(b, b.length - 6, b.length);
            StringBuffer sBuffer = new StringBuffer();
            for (int i = addressByteArr.length - 1; i >= 0; i--) {
                sBuffer.append(ParseData.addZero(ParseData.binaryToHex(addressByteArr[i])));
                if (i > 0) {
                    sBuffer.append(":");
                }
            }

            return sBuffer.toString();
        }

        return null;
    }

    /**
     * 从manufacturerData中取出DID，并解析为厂商ID和型号ID
     *
     * @param b         byte[]
     * @param fromIndex 起始下标
     * @param toIndex   结束下标
     * @return 解析后DID的拼接 String
     */
    public static String getManufacturerInfo(byte[] b, int fromIndex, int toIndex) {
        if (b.length >= toIndex) {
            byte[] manufacturerByte = ParseData.subBytes(b, fromIndex, toIndex);
            int did = ParseData.byte2int(0, manufacturerByte.length - 1, manufacturerByte);
            // The 16-bit DID splits into a 10-bit manufacturer id and a 6-bit model id. If
            // byte2int yields 0x0E45, 0x0E40 >> 6 = 57 and 0x05 = 5, giving 57_5. Short input
            // returns an empty string, where the other readers return null.
            int manufacturerId = (did & 0xFFC0) >> 6;
            int modelId = did & 0x3F;
            return manufacturerId + "_" + modelId;
        }
        return "";
    }

    public static int getDid(int manufacturerId, int modelId) {
        byte[] didArr = new byte[2];
        // Inverse packing: byte 0 takes manufacturer bits 9 to 2, and byte 1 takes the low two
        // manufacturer bits above the 6 model bits. For 57 and 5: 57 >> 2 = 0x0E, and (57 << 6) +
        // 5 = 0xE45 truncates to 0x45, giving [0E 45]. Manufacturer ids above 0x3FF lose their top
        // bits in byteValue.
        didArr[0] = Integer.valueOf(manufacturerId >> 2).byteValue();
        didArr[1] = Integer.valueOf((manufacturerId << 6) + (modelId & 0x3f)).byteValue();
        L.i(TAG, "DID:" + ParseData.arr2Str(didArr));
        return ParseData.byte2int(0, didArr.length - 1, didArr);
    }

}
