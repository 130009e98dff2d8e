package options;

import android.app.Activity;

import control.Record;

/**
 * Opens the price details of a contract: the market data snapshot dialog of the record, with the exchanges of its best
 * bid and offer and its currency.
 */
public final class SnapshotDetailsLauncher {

    private SnapshotDetailsLauncher() {
    }

    public static void open(Activity activity, Record record) {
        if (record != null) {
            Application2.showSnapshot(activity, record.conidEx(), record.bboExchanges(), null, record.currency());
        }
    }
}
