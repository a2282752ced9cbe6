/*
 * Gates use of the library. init checks the app's package name against the given key and secret,
 * keeps the result in a static flag, and loads the set of allowed ids that checkDid consults. The
 * BLE service refuses to start until this check has passed.
 */
package zalvotia.net.cn.toothbrushlibrary;

import zalvotia.net.cn.aicareutils.ZalvotiaUtils;

import android.content.Context;

import java.util.Set;

public class ToothbrushSDK {

    private static boolean sCheck = false;
    private static ToothbrushSDK sToothbrushSDK;
    private Set<Integer> mSet = null;

    static {
        try {
            System.loadLibrary("zalvotia-lib");
        } catch (Exception e) {
        }
    }

    public static synchronized ToothbrushSDK getInstance() {
        if (sToothbrushSDK == null) {
            sToothbrushSDK = new ToothbrushSDK();
        }
        return sToothbrushSDK;
    }

    private ToothbrushSDK() {
    }

    public void init(Context context, String key, String secret) {
        String packageName = context.getPackageName();
        sCheck = ZalvotiaUtils.checkAppKey(packageName, secret, key);
        if (sCheck) {
            if (mSet == null) {
                mSet = ZalvotiaUtils.getDid(secret);
            } else {
                mSet.clear();
                mSet.addAll(ZalvotiaUtils.getDid(secret));
            }
        } else {
            mSet = null;
        }
        // State is updated before the throw. After a failed init, isCheck stays false and checkDid
        // rejects every id.
        if (!sCheck) {
            throw new SecurityException("请确认key,secret,以及包名是否正确.(" +
                    "Please confirm that the key, secret, and package name are correct.)");
        }
    }

    public boolean isCheck() {
        return sCheck;
    }

    /**
     * An empty set allows any id. A null set (init not run, or failed) allows none. With the set
     * {5}, id 5 returns true and id 7 returns false.
     */
    public boolean checkDid(int did) {
        if (mSet != null) {
            if (mSet.isEmpty()) {
                return true;
            } else {
                return mSet.contains(did);
            }
        } else {
            return false;
        }
    }
}
