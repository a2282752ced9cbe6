/*
 * STAND-IN, not the real library. The maker's licence library (zalvotia.net.cn.aicareutils) can't
 * be had, so this class only lets the SDK build and run. It refuses every licence: checkAppKey
 * always answers false and getDid gives no ids. No key, setting or date passes it.
 */
package zalvotia.net.cn.aicareutils;

import java.util.Set;

public class ZalvotiaUtils {

    public static boolean checkAppKey(String packageName, String secret, String key) {
        return false;
    }

    public static Set<Integer> getDid(String secret) {
        throw new SecurityException("No licence: the stand-in licence library grants no ids.");
    }
}
