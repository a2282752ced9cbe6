/*
 * Plain serializable holder filled from a battery reply, so it can travel as an Intent extra.
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

import java.io.Serializable;

/**
 * Battery state reported by the toothbrush (reply 0x08). battery is in volts.
 */
public class BatteryState implements Serializable {
    /**
     * The three state bytes keep the device's raw codes; Java bytes are signed, so read codes
     * above 127 through ParseData.getData(byte).
     */
    private byte chargerState;
    private byte batteryState;
    private byte powerState;
    /**
     * Volts with a fraction, e.g. 3.7 from the test's battery reply, while maxElectricity and
     * capacity stay whole numbers such as 1500 and 1000.
     */
    private double battery;
    private int maxElectricity;
    private int capacity;

    public byte getChargerState() {
        return chargerState;
    }

    public void setChargerState(byte chargerState) {
        this.chargerState = chargerState;
    }

    public byte getBatteryState() {
        return batteryState;
    }

    public void setBatteryState(byte batteryState) {
        this.batteryState = batteryState;
    }

    public byte getPowerState() {
        return powerState;
    }

    public void setPowerState(byte powerState) {
        this.powerState = powerState;
    }

    public double getBattery() {
        return battery;
    }

    public void setBattery(double battery) {
        this.battery = battery;
    }

    public int getMaxElectricity() {
        return maxElectricity;
    }

    public void setMaxElectricity(int maxElectricity) {
        this.maxElectricity = maxElectricity;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
