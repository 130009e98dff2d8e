package utils;

import android.os.Build;

import text.StringUtils;

public abstract class MacAddressProvider {

    public static MacAddressProvider instance;

    /**
     * Folds the 64-bit input into 48 bits, clears bit 0 and sets bit 1. Example: 0x10000 folds to
     * 0x10001, then becomes 0x10002, printed "00:00:00:01:00:02".
     */
    public static String formatMacAddress(long mixed) {
        // xor with shifted value
        long work = (mixed & 0xffffffffffffL) ^ (mixed >> 0x10);
        // truncate to 6 bytes
        work &= 0xfffffffffffeL;
        work |= 0x2L; // set local MAC address bit
        int[] array = new int[6];
        for (int i = 0; i < array.length; i++) {
            array[i] = (int) (0xff & (work >> (i * 8)));
        }
        return formatMacBytes(array);
    }

    public static String toHexHash(long mixed) {
        // XOR of the high and low 32 bits, as 8 hex digits. Example: 0x0000000100000002 gives
        // "00000003".
        int m = (int) (mixed >> 0x20) ^ (int) mixed;
        return padLeft8(Integer.toHexString(m));
    }

    /**
     * Strings of 8 or more characters are returned unchanged.
     */
    public static String padLeft8(String str) {
        if (str.length() < 8) {
            int additional = 8 - str.length();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < additional; i++) {
                sb.append("0");
            }
            str = sb.append(str).toString();
        }
        return str;
    }

    public static MacAddressProvider getInstance() {
        return instance;
    }

    public static MacAddressProvider instance() {
        return instance;
    }

    public static void setInstance(MacAddressProvider instance) {
        MacAddressProvider.instance = instance;
    }

    /**
     * Formats mac address from 6 bytes.
     */
    public static String formatMacBytes(int[] mac) {

        StringBuffer sb = new StringBuffer();
        String tmp = null;
        // Each byte is inserted at the front, so mac[0] ends up last. Example: {1,2,3,4,5,0xab}
        // gives "ab:05:04:03:02:01". Values must stay within 0..255 to print as two digits.
        for (int i = 0; i < 6; i++) {
            tmp = Integer.toHexString(mac[i]);
            if (tmp.length() == 1) {
                sb.insert(0, "0" + tmp);
            } else if (tmp.length() == 0) {
                sb.insert(0, "00");
            } else {
                sb.insert(0, tmp);
            }
            if (i < 5) {
                sb.insert(0, ":");
            }
        }

        return sb.toString();
    }


    public static String getIdOrDefault(String id, long tmp) {
        // Ids that are empty or shorter than 8 characters are replaced by toHexHash(tmp).
        if (StringUtils.isEmpty(id) || id.length() < 8) {
            id = toHexHash(tmp);
        }
        return id;
    }

    /** The device gave no usable id (none, or shorter than 8 characters): getIdOrDefault's hash stands in for it. */
    public boolean isFallback() {
        String id = getDeviceId();
        return StringUtils.isEmpty(id) || id.length() < 8;
    }

    public abstract String getServerName();

    public abstract String getUsername();

    public abstract ConnectionConfig getConnectionConfig();

    public abstract RootDetector getRootDetector();

    public abstract String getHost();

    public abstract String getDeviceId();

    public abstract String getDeviceName();

    public abstract String getMacAddress();

    public abstract String getPlatformName();

    public abstract boolean isDevBuild();

    public abstract boolean isSimulationMode();

    public abstract String getVersion();

    public abstract String getLocale();

    /** The device's locale is known (single sign-on needs it). */
    public boolean hasCoverage() {
        String locale = getLocale();
        return locale != null && !locale.isEmpty();
    }

    public abstract String getAppName();

    /**
     * Returns "username|password" only when both are non-empty, otherwise null.
     */
    public String getCompositeKey() {
        String credentials = null;
        String username = getUsername();
        String password = getPassword();
        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
            credentials = String.format("%s|%s", username, password);
        }
        return credentials;
    }

    /**
     * The device's Bluetooth address for the login's device info; empty, since an app is not given
     * it on current Android versions.
     */
    public String getBluetoothAddress() {
        return "";
    }

    /** The operating system and its version, e.g. "Android 14". */
    public String getSystemInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** The app and its version. */
    public String getAppInfo() {
        return StringUtils.nullToEmpty(getAppName()) + " " + StringUtils.nullToEmpty(getVersion());
    }

    /** The device's maker and model. */
    public String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The user the device info is sent for. */
    public String getUserInfo() {
        return StringUtils.nullToEmpty(getUsername());
    }

    public String getPlatformInfo() {
        return StringUtils.nullToEmpty(getPlatformName());
    }

    /** Whether the extended (detailed) log is on. */
    public boolean isExtLogEnabled() {
        return Logger2.isExtLogEnabled();
    }

    public abstract boolean isEnabled();

    public abstract String getMode();

    public abstract boolean isSecure();

    public abstract boolean isConnected();

    public abstract boolean accepts(String s);

    public abstract void reset();

    public abstract String getPassword();

    public abstract String getToken();

    public abstract String getRegion();

    public abstract String getUri();

    public abstract String getPath();

    public abstract String getScheme();

    public abstract String getAuthority();

}
