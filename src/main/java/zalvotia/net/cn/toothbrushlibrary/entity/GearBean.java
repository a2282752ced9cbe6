/*
 * Serializable holder for the mode table; the rows are boxed Byte arrays and may differ in length,
 * e.g. {1, 2} and {5, 7, 6}.
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

import java.io.Serializable;

/**
 * Modes the toothbrush offers: gears[0] the normal modes, gears[1] the advanced ones.
 */
public class GearBean implements Serializable {
    private Byte[][] gears;

    public Byte[][] getGears() {
        return gears;
    }

    public void setGears(Byte[][] gears) {
        this.gears = gears;
    }
}
