/*
 * Exercises the static helpers of ToothbrushBleConfig, which the test imports statically. initCmd
 * and checkData cover building frames and checking their checksums, and initCmd also enforces the
 * value ranges for SET_WORK_PARAM. handleBleData joins history packets, getModeInfo reads gear
 * lists, and the remaining helpers read advertising data. The helpers bytes, frame and workState
 * only build inputs. In the history test, the same five bytes give UNKNOWN_DATA before a start
 * packet and HISTORY_DATA after one, so handleBleData keeps state between calls and the order of
 * those calls matters.
 */
package zalvotia.net.cn.toothbrushlibrary.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static zalvotia.net.cn.toothbrushlibrary.utils.ToothbrushBleConfig.*;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;

/**
 * The frame rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ToothbrushBleConfigTest {

    /**
     * Each int is cast to byte, which keeps its low 8 bits, so values such as 0xAC and 0xFF can be
     * written without casts.
     */
    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * A 14-byte frame: AC 00, the body from byte 2, the checksum of bytes 2..11 and FF.
     */
    public static byte[] frame(int... body) {
        // Byte 1 stays 0. A body longer than 10 values runs into bytes 12 and 13, which are then
        // overwritten, and more than 12 values throws ArrayIndexOutOfBoundsException.
        byte[] b = new byte[14];
        b[0] = (byte) 0xAC;
        for (int i = 0; i < body.length; i++) {
            b[i + 2] = (byte) body[i];
        }
        // The sum adds signed bytes, but casting it to byte keeps the same low 8 bits as an
        // unsigned sum. For the gear frame, 0x19+2+1+2+1+5 gives 0x22.
        int sum = 0;
        for (int i = 2; i < 12; i++) {
            sum += b[i];
        }
        b[12] = (byte) sum;
        b[13] = (byte) 0xFF;
        return b;
    }

    /**
     * The same value goes to both freq level and preset id, so one helper serves the range tests
     * for every mode.
     */
    private static WorkState workState(byte mode, int freqOrPreset, int duty, int duration) {
        WorkState state = new WorkState();
        state.setMode(mode);
        state.setFreqLevel((byte) freqOrPreset);
        state.setPresetId((byte) freqOrPreset);
        state.setDutyLevel((byte) duty);
        state.setDuration((byte) duration);
        return state;
    }

    @Test
    public void checkDataAcceptsOnlyWholeFramesWithTheirChecksum() {
        // Each copy below breaks one rule of the valid frame: the length, the sum, the end byte or
        // the header.
        byte[] frame = initCmd(QUERY_WORK_STATE, null);
        assertEquals(0x07, frame[12]);
        assertTrue(checkData(frame));
        assertFalse(checkData(Arrays.copyOf(frame, 13)));
        byte[] badSum = frame.clone();
        badSum[12] = 0x08;
        assertFalse(checkData(badSum));
        byte[] badEnd = frame.clone();
        badEnd[13] = 0x00;
        assertFalse(checkData(badEnd));
        byte[] badHeader = frame.clone();
        badHeader[0] = 0x00;
        assertFalse(checkData(badHeader));
        // A real sum of 0xFF is told from the header-mismatch marker by both sides agreeing.
        assertTrue(checkData(bytes(0xAC, 0x00, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFF, 0xFF)));
        // Here the checksum sits at length-2 and covers bytes 2..17: 0x1B+0x01 is 0x1C, followed
        // by 0xFF. checkData is therefore not bound to 14 bytes.
        byte[] twenty = new byte[20];
        twenty[0] = (byte) 0xAC;
        twenty[2] = 0x1B;
        twenty[17] = 0x01;
        twenty[18] = 0x1C;
        twenty[19] = (byte) 0xFF;
        assertTrue(checkData(twenty));
    }

    @Test
    public void workParamsOutsideTheirModesRangeAreRefused() {
        assertEquals(0x00, initCmd(SET_WORK_PARAM, workState(CLEAN_MODE, 0, 0, 1))[5]);
        // Duty 7 comes out as 0 in preset mode, next to preset 5 and duration 0x19.
        assertArrayEquals(bytes(PRESET_MODE, 5, 0, 0x19),
                Arrays.copyOfRange(initCmd(SET_WORK_PARAM, workState(PRESET_MODE, 5, 7, 0x19)), 4, 8));
        // An unknown mode leaves bytes 4..7 as zero instead of throwing.
        assertArrayEquals(new byte[4], Arrays.copyOfRange(initCmd(SET_WORK_PARAM, workState((byte) 0x0C, 1, 1, 1)), 4, 8));
        // Each edge here is refused with an exception: custom freq or duty 0, preset 6, soft
        // duration 0 or 0x1A, and freq 0x80, which is -128 as a byte.
        assertThrows(UnsupportedOperationException.class, () -> initCmd(SET_WORK_PARAM, workState(CUSTOM_MODE, 0, 1, 1)));
        assertThrows(UnsupportedOperationException.class, () -> initCmd(SET_WORK_PARAM, workState(CUSTOM_MODE, 1, 0, 1)));
        assertThrows(UnsupportedOperationException.class, () -> initCmd(SET_WORK_PARAM, workState(PRESET_MODE, 6, 0, 1)));
        assertThrows(UnsupportedOperationException.class, () -> initCmd(SET_WORK_PARAM, workState(SOFT_MODE, 1, 1, 0)));
        assertThrows(UnsupportedOperationException.class, () -> initCmd(SET_WORK_PARAM, workState(SOFT_MODE, 1, 1, 0x1A)));
        assertThrows(UnsupportedOperationException.class, () -> initCmd(SET_WORK_PARAM, workState(SOFT_MODE, 0x80, 1, 1)));
    }

    @Test
    public void historyPacketsAreJoinedOnlyInOrder() {
        // Without a pending start packet, the bytes come back as spaced upper-case hex under
        // UNKNOWN_DATA.
        SparseArray<Object> stray = handleBleData(bytes(0x01, 0x00, 0x3C, 0x00, 0x32));
        assertEquals("01 00 3C 00 32", stray.get(UNKNOWN_DATA));

        // Record 0x0100: a start whose byte 3 is 0x00 may be followed by a short packet.
        assertEquals(0, handleBleData(bytes(0xAC, 0x00, 0x12, 0x00, 0x01, 0x00, 0x00, 0x01, 0x03, 0x04,
                0x02, 0, 0, 0, 0, 0x00, 0x78, 0x00, 0x00, 0x00)).size());
        // The start packet alone gave an empty result. The follow-up now completes record 0x0100,
        // with times 60 and 50 matching its 0x3C and 0x32.
        HistoryData history = (HistoryData) handleBleData(bytes(0x01, 0x00, 0x3C, 0x00, 0x32)).get(HISTORY_DATA);
        assertEquals(0x0100, history.getIndex());
        assertEquals(60, history.getWorkData().getLeftBrushTime());
        assertEquals(50, history.getWorkData().getRightBrushTime());
    }

    @Test
    public void gearsListNormalThenAdvancedModes() {
        // After 0x19, the bytes 02 01 02 and 01 05 match the lists {1,2} and {5}, each led by its
        // length.
        GearBean gears = getModeInfo(frame(0x19, 0x02, 0x01, 0x02, 0x01, 0x05));
        assertArrayEquals(new Byte[]{1, 2}, gears.getGears()[0]);
        assertArrayEquals(new Byte[]{5}, gears.getGears()[1]);
    }

    @Test
    public void scanHelpersReadAdvertisingData() {
        // Bytes 2..7 are reversed and joined with colons. Input that is too short gives null.
        assertEquals("11:22:33:44:55:66", getBroadAddress(bytes(0x01, 0x05, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11)));
        assertNull(getBroadAddress(bytes(0x01, 0x02)));
        // 0x0105 is 261, which is 4*64+5, so the value splits into its upper 10 bits and lower 6
        // bits. Too few bytes give an empty string.
        assertEquals("4_5", getManufacturerInfo(bytes(0, 0, 0x01, 0x05, 0, 0), 2, 4));
        assertEquals("", getManufacturerInfo(bytes(0x01, 0x05), 2, 4));
        assertEquals(0x0105, getDid(4, 5));
        // 1023 and 63 are the 10-bit and 6-bit maxima, since 1023*64+63 is 0xFFFF, so the round
        // trip checks the widest values.
        assertEquals("1023_63", getManufacturerInfo(ParseData.int2byte(getDid(1023, 63)), 0, 2));
    }
}
