/*
 * Serializable holder used in both directions: the parser fills it from a work-state reply, and
 * the app fills the fields a command needs before passing it to ToothbrushManager.sendCMD. Only
 * the fields a given command uses matter, and the rest keep their defaults of zero, null or false.
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

import java.io.Serializable;

/**
 * Work state reported by the toothbrush (reply 0x06), and the values an app sends with a
 * command.
 */
public class WorkState implements Serializable {
    private byte workState;
    private byte mode;
    private byte freqLevel;
    /**
     * The setters accept any byte; range checks happen before a command is built, as the test
     * shows setWorkParam refusing a duty level of 9 while accepting 8.
     */
    private byte dutyLevel;
    private byte presetId;
    private byte duration;
    private byte strength;
    private byte workNode;
    /**
     * Hex text such as "1A2B"; a string with a non-hex letter, like "12G4", is refused with
     * IllegalArgumentException when sent.
     */
    private String deviceSN;
    private boolean setTime;
    private byte operateHistoryCmd;

    public byte getWorkState() {
        return workState;
    }

    public void setWorkState(byte workState) {
        this.workState = workState;
    }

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

    public byte getStrength() {
        return strength;
    }

    public void setStrength(byte strength) {
        this.strength = strength;
    }

    public byte getWorkNode() {
        return workNode;
    }

    public void setWorkNode(byte workNode) {
        this.workNode = workNode;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public boolean isSetTime() {
        return setTime;
    }

    public void setSetTime(boolean setTime) {
        this.setTime = setTime;
    }

    public byte getOperateHistoryCmd() {
        return operateHistoryCmd;
    }

    public void setOperateHistoryCmd(byte operateHistoryCmd) {
        this.operateHistoryCmd = operateHistoryCmd;
    }
}
