package utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;

/**
 * The device and build facts of this installation, as the login, telemetry and log upload read them
 * through MacAddressProvider: the device id (Settings.Secure.ANDROID_ID, or a hash when there is none),
 * the app's version, whether it is a debuggable build, the network state at the last reset() and what
 * a root check of the device finds.
 */
public class DeviceInfoProvider extends MacAddressProvider implements ConnectionConfig, RootDetector {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su"};
    private static final String[] ROOT_APPS = {"com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.noshufou.android.su"};

    private final Context m_context;
    private final String m_deviceId;
    private final long m_mixed;
    private volatile NetworkInfo m_network;
    private String m_suBinaries;
    private String m_rootedApk;
    private String m_buildProp;

    public DeviceInfoProvider(Context context) {
        m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String androidId = Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId != null ? androidId : Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT;
        long mixed = 1125899906842597L;
        for (int i = 0; i < seed.length(); i++) {
            mixed = 31 * mixed + seed.charAt(i);
        }
        m_mixed = mixed;
        m_deviceId = getIdOrDefault(androidId, mixed);
        checkRoot();
        reset();
    }

    private void checkRoot() {
        StringBuilder su = new StringBuilder();
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                su.append(su.length() > 0 ? "," : "").append(path);
            }
        }
        m_suBinaries = su.length() > 0 ? su.toString() : null;
        PackageManager pm = m_context.getPackageManager();
        for (String app : ROOT_APPS) {
            try {
                pm.getPackageInfo(app, 0);
                m_rootedApk = app;
                break;
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed
            }
        }
        m_buildProp = Build.TAGS != null && Build.TAGS.contains("test-keys") ? "ro.build.tags=" + Build.TAGS : null;
    }

    private PackageInfo packageInfo() {
        try {
            return m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private boolean isDebuggable() {
        return (m_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The build of the app: its version name and code. */
    @Override
    public String getServerName() {
        PackageInfo info = packageInfo();
        return info == null ? "0" : info.versionName + "." + info.versionCode;
    }

    /** The device's own id. */
    @Override
    public String getUsername() {
        return m_deviceId;
    }

    @Override
    public ConnectionConfig getConnectionConfig() {
        return this;
    }

    @Override
    public RootDetector getRootDetector() {
        return this;
    }

    @Override
    public String getHost() {
        return m_context.getPackageName();
    }

    /** The build id the upgrade check and the version reports compare (the same as getServerName). */
    @Override
    public String getDeviceId() {
        return getServerName();
    }

    @Override
    public String getDeviceName() {
        String name = Settings.Global.getString(m_context.getContentResolver(), "device_name");
        return name != null ? name : Build.MODEL;
    }

    /** A locally administered MAC address made from the device id. */
    @Override
    public String getMacAddress() {
        return formatMacAddress(m_mixed);
    }

    @Override
    public String getPlatformName() {
        return "ANDROID";
    }

    @Override
    public boolean isDevBuild() {
        return isDebuggable();
    }

    /** A debuggable build on an emulator. */
    @Override
    public boolean isSimulationMode() {
        return isDebuggable() && (Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk"));
    }

    @Override
    public String getVersion() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    @Override
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    @Override
    public String getAppName() {
        return String.valueOf(m_context.getApplicationInfo().loadLabel(m_context.getPackageManager()));
    }

    /** The network was up at the last reset(). */
    @Override
    public boolean isEnabled() {
        NetworkInfo network = m_network;
        return network != null && network.isConnected();
    }

    /** The network's type at the last reset(). */
    @Override
    public String getMode() {
        NetworkInfo network = m_network;
        return network != null ? network.getTypeName() : "NONE";
    }

    @Override
    public boolean isSecure() {
        return isDebuggable();
    }

    @Override
    public boolean isConnected() {
        return isDebuggable();
    }

    /** The device's own id or the build of the app. */
    @Override
    public boolean accepts(String s) {
        return m_deviceId.equals(s) || getServerName().equals(s);
    }

    /** Reads the network state again. */
    @Override
    public void reset() {
        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        m_network = cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /** A key of this device (hex hash of its id). */
    @Override
    public String getPassword() {
        return toHexHash(m_mixed);
    }

    @Override
    public String getToken() {
        return getCompositeKey();
    }

    @Override
    public String getRegion() {
        return Locale.getDefault().getCountry();
    }

    /** The network signal for the telemetry: its type and subtype at the last reset(). */
    @Override
    public String getUri() {
        NetworkInfo network = m_network;
        if (network == null || !network.isConnected()) {
            return "NONE";
        }
        String subtype = network.getSubtypeName();
        return subtype == null || subtype.isEmpty() ? network.getTypeName() : network.getTypeName() + "/" + subtype;
    }

    /** The device id (login options store it). */
    @Override
    public String getPath() {
        return m_deviceId;
    }

    /** The operating system. */
    @Override
    public String getScheme() {
        return "Android";
    }

    @Override
    public String getAuthority() {
        return m_context.getPackageName();
    }

    @Override
    public boolean hasVulnerabilities() {
        return isRooted();
    }

    @Override
    public boolean isCrashlyticsRooted() {
        return m_suBinaries != null;
    }

    @Override
    public String buildProp() {
        return m_buildProp;
    }

    @Override
    public String rootedApk() {
        return m_rootedApk;
    }

    @Override
    public String suBinaries() {
        return m_suBinaries;
    }

    @Override
    public boolean isRooted() {
        return m_suBinaries != null || m_rootedApk != null || m_buildProp != null;
    }

    @Override
    public String getDetails() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{m_suBinaries, m_rootedApk, m_buildProp}) {
            if (part != null) {
                sb.append(sb.length() > 0 ? ";" : "").append(part);
            }
        }
        return sb.toString();
    }
}
