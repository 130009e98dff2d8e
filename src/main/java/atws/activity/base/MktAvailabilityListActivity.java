/*
 * Collects market data availability messages raised while a table list is shown and presents them
 * together in one dialog. Each message is stored in a PendingDataAvailability; the first one opens
 * the dialog through showDialog, and later ones only replace its message with the updated summary.
 * Choosing an option applies the stored changes, then clears the storage, removes the dialog and
 * refreshes the list. The storage is parcelled into the saved state and read back in
 * onCreateGuarded, so pending entries survive re-creation.
 */
package atws.activity.base;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.DataAvailabilityDialogListener;
import atws.shared.activity.base.PendingDataAvailability;
import atws.ui.table.TableListActivity;

import subscription.SubscriptionEntry;

/**
 * Table list activity with market data availability dialog support
 */
public abstract class MktAvailabilityListActivity<T extends BaseSubscription> extends TableListActivity<T, ActivityHost> implements DataAvailabilityDialogListener {

    /**
     * Non-null only after onCreateGuarded has run; every handler below dereferences it without a
     * check.
     */
    private PendingDataAvailability m_dataAvailabilityStorage;
    /**
     * Set while the dialog exists and used as the flag that decides between creating the dialog
     * and updating its message.
     */
    private AlertDialog m_mktDataDialog;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    public abstract void notifyDataSetChanged();

    public void onShowMarketDataAvailabilityDialog(String msg, SubscriptionEntry subscription) {
        m_dataAvailabilityStorage.add(msg, subscription);
        if (m_mktDataDialog == null) {
            showDialog(6);
        } else {
            m_mktDataDialog.setMessage(m_dataAvailabilityStorage.buildSummary());
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        if (id == 6) {
            // The created dialog is kept so that later messages can update it in place instead of
            // opening another one.
            return (m_mktDataDialog = PendingDataAvailability.createDialog(this, this));
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDataAvailabilitySelected(boolean enableAlways) {
        m_dataAvailabilityStorage.applyChanges(enableAlways);
        clearStorage();
    }

    @Override
    public void clearStorage() {
        // Nulling the field and removing the dialog together make the next message create a fresh
        // dialog rather than update one that is gone.
        m_dataAvailabilityStorage.clear();
        m_mktDataDialog = null;
        removeDialog(6);
        notifyDataSetChanged();
    }

    @Override
    public String getMdDialogMessage() {
        return m_dataAvailabilityStorage.buildSummary().toString();
    }

    @Override
    public ActivityHost createFragment() {
        return null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Reads under the same key written in onSaveInstanceStateGuarded; a fresh start gets empty
        // storage.
        m_dataAvailabilityStorage = savedInstanceState != null ?
                (PendingDataAvailability) savedInstanceState.getParcelable("atws.form.quotes.mktDataAvailability") :
                new PendingDataAvailability();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putParcelable("atws.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);
    }
}
