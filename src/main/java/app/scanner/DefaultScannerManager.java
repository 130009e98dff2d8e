/*
 * Supplies the scanner manager singleton, whose scanner list and readiness come from
 * ScannerRepository only while cloud scanners are allowed; otherwise it reports itself enabled
 * with no list. It also builds the intents that open the scanner activity, either from a named
 * cloud blob or from a ScannerEntry's instrument code and type name, and reads subscription pairs
 * back out of a result intent. The default scanner and the cloud flag are kept in
 * AppConfig.instance.
 */
package app.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import atws.shared.persistent.AppConfig;
import control.ConnectionController;
import app.navigation.NavigationHub;
import scannerdata.ScannerEntry;
import scannerdata.ScannerManager;
import scannerdata.ScannerTypeEntry;
import scannerdata.SubscriptionEntryImpl;

public class DefaultScannerManager extends ScannerManager {

    /**
     * Both the subscription manager and the login intents must allow cloud scanners; a false first
     * check skips the second.
     */
    public static boolean isCloudScannerEnabled() {
        return ConnectionController.getInstance().getSubscriptionManager().allowsCloudScanners() && NavigationHub.getLoginIntents().supportsCloudScanners();
    }

    public static AppConfig getSettings() {
        return AppConfig.instance;
    }

    public static Intent createCloudScannerIntent(Context context, String name, String blob) {
        Intent result = new Intent(context, NavigationHub.getLaunchIntents().getScannerActivityClass());

        result.putExtra("CCP_CLOUD_JSON_SCANNER", blob);
        result.putExtra("SCANNER_NAME", name);

        return result;
    }

    public static Intent createScannerIntent(Context context, ScannerEntry scanner) {
        Intent result = new Intent(context, NavigationHub.getLaunchIntents().getScannerActivityClass());

        result.putExtra("INSTRUMENT_CODE", scanner.getInstrument().getCode());

        ScannerTypeEntry scannerType = scanner.getTypeEntry();

        result.putExtra("SCANNER_NAME", scannerType.getName());

        return result;
    }

    /**
     * Each key of the ScannerExtras bundle becomes a SubscriptionEntryImpl holding that key's
     * string value, in keySet order; an intent without the extra gives a null params and getBundle
     * throws.
     */
    public static List parseScannerExtras(Intent result) {
        ScannerDetails.ScannerExtras params = result.getParcelableExtra(ScannerDetails.ScannerExtras.EXTRA);
        BaseBundle bundle = params.getBundle();

        List result1 = new CopyOnWriteArrayList();

        for (String key : bundle.keySet()) {
            result1.add(new SubscriptionEntryImpl(key, bundle.getString(key)));
        }

        return result1;
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static ScannerManager getInstance() {
        if (instance == null)
            instance = new DefaultScannerManager();
        return instance;
    }

    @Override
    public boolean isEnabled() {
        // With cloud scanners off there is nothing to wait for, so this reports true; with them
        // on, it is true only once the repository has received a status callback.
        return isCloudScannerEnabled() ? ScannerRepository.getInstance().isReady() : true;
    }

    @Override
    public void reset() {
    }

    @Override
    public List getScannerList() {
        // Returns null, not an empty list, when cloud scanners are off, and the repository list
        // itself stays null until a download callback sets it.
        if (isCloudScannerEnabled()) {
            return ScannerRepository.getInstance().getScanners();
        } else {
            return null;
        }
    }

    @Override
    public void setCloudEnabled(boolean enable) {
        // The cloud flag is stored as the resetScanners setting, which isCloudEnabled reads back.
        getSettings().setResetScanners(enable);
    }

    @Override
    public boolean isCloudEnabled() {
        return getSettings().isResetScanners();
    }

    @Override
    public String getDefaultScanner() {
        return getSettings().getScanners();
    }

    @Override
    public void setDefaultScanner(String scanner) {
        getSettings().setScanners(scanner);
    }
}
