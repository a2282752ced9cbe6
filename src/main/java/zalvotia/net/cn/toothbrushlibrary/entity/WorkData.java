/*
 * Serializable holder for one finished session, filled by the parser from a two-packet report and
 * sent as an Intent extra; it has no logic beyond getters and setters.
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

import java.io.Serializable;

/**
 * One brushing session: its mode and levels, start time, and the times the toothbrush measured.
 */
public class WorkData implements Serializable {
    /**
     * Mode and level bytes carry the device's raw codes; freqLevel and dutyLevel keep their
     * reported values in every mode, e.g. 3 and 4 in gum care or 5 and 6 in soft mode.
     */
    private byte mode;
    private byte freqLevel;
    private byte dutyLevel;
    private byte presetId;
    /**
     * Whole minutes in the test's records, e.g. 2.
     */
    private byte duration;
    /**
     * Already formatted text in the pattern yyyy-MM-dd HH:mm:ss in the default time zone, not a
     * raw timestamp.
     */
    private String startTime;
    /**
     * Whole seconds in the test's records: 120 brushing, 60 left and 50 right, with overPowerTime
     * 5 for a single overload.
     */
    private int workTime;
    private int overPowerCount;
    private int overPowerTime;
    private int leftBrushTime;
    private int rightBrushTime;

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getFreqLevel() {
        return freqLevel;
    }

    public void setFreqLevel(byte freqLevel) {
        this.freqLevel = freqLevel;
    }

    public byte getDutyLevel() {
        return dutyLevel;
    }

    public void setDutyLevel(byte dutyLevel) {
        this.dutyLevel = dutyLevel;
    }

    public byte getPresetId() {
        return presetId;
    }

    public void setPresetId(byte presetId) {
        this.presetId = presetId;
    }

    public byte getDuration() {
        return duration;
    }

    public void setDuration(byte duration) {
        this.duration = duration;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getWorkTime() {
        return workTime;
    }

    public void setWorkTime(int workTime) {
        this.workTime = workTime;
    }

    public int getOverPowerCount() {
        return overPowerCount;
    }

    public void setOverPowerCount(int overPowerCount) {
        this.overPowerCount = overPowerCount;
    }

    public int getOverPowerTime() {
        return overPowerTime;
    }

    public void setOverPowerTime(int overPowerTime) {
        this.overPowerTime = overPowerTime;
    }

    public int getLeftBrushTime() {
        return leftBrushTime;
    }

    public void setLeftBrushTime(int leftBrushTime) {
        this.leftBrushTime = leftBrushTime;
    }

    public int getRightBrushTime() {
        return rightBrushTime;
    }

    public void setRightBrushTime(int rightBrushTime) {
        this.rightBrushTime = rightBrushTime;
    }
}
