/*
 * Holds one market-data Record for a contract and feeds its fields into an OrderTypeSupplier,
 * whose field ids come from the attached RecordFieldsSection. loadRecord creates the record once
 * and subscribes it. Attaching a section copies its field ids and replays the current record, and
 * a section update resets the ids and subscribes again. releaseRecord subscribes and
 * unbindRecordFields unsubscribes; each then sends a record update to the connection unless the
 * target section is detached.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.AppSettings;

import control.ConnectionController;
import control.Record;

import records.OrderTypeSupplier;

import text.StringUtils;

public class ContractDetailsSectionHost extends SectionSubscription {

    public Record currentRecord;
    public OrderTypeSupplier dataFields = new OrderTypeSupplier();

    @Override
    public void detachActivity(Activity activity) {
        // The activity must be a ContractDetailsActivity2, or this cast fails.
        onDetach((ContractDetailsActivity2) activity);
    }

    public ContractDetailsSectionHost(Activity activity) {
        super(activity, AppSettings.INSTANCE.sectionSettings());
    }

    @Override
    public void onAttach(Activity activity) {
        attachSection((ContractDetailsActivity2) activity);
    }

    @Override
    public void attachSection(ContractDetailsActivity2 activity) {
        super.attachSection(activity);
        // The section wrapper must be a RecordFieldsSection.
        RecordFieldsSection section = (RecordFieldsSection) getSectionWrapper();
        dataFields.setFieldIds(section.getFieldIds());
        if (currentRecord != null) {
            // Feeds a record that is already loaded, so the fields fill without waiting for the
            // next update.
            dataFields.onRecord(currentRecord);
        }
    }

    @Override
    public void onSectionUpdated(BaseCdSectionWrapper section) {
        RecordFieldsSection s = (RecordFieldsSection) section;
        // Ignored before the record is loaded or while the section is inactive.
        if (currentRecord != null && s.isSectionActive()) {
            dataFields.setFieldIds(s.getFieldIds());
            releaseRecord(false);
        }
    }

    @Override
    public void requestRecordUpdate(boolean forceCancel) {
        super.requestRecordUpdate(forceCancel);
        // forceCancel is passed on as targetSectionDetached, so a forced request subscribes
        // without sending an update.
        releaseRecord(forceCancel);
    }

    @Override
    public void onDetach(ContractDetailsActivity2 activity) {
        super.onDetach(activity);
        dataFields.setListener(null);
    }

    @Override
    public void requestCancelRefresh(boolean forceCancel) {
        super.requestCancelRefresh(forceCancel);
        unbindRecordFields(forceCancel);
    }

    public void loadRecord(String conId) {
        // An empty conid is ignored, and so is any call made while a record already exists, even
        // for another conid.
        if (StringUtils.isNotEmpty(conId) && currentRecord == null) {
            currentRecord = ConnectionController.getInstance().createRecordForConid(conId);
            releaseRecord(false);
        }
    }

    public final void releaseRecord(boolean targetSectionDetached) {
        // The update is sent only when subscribe returns true.
        if (currentRecord != null && currentRecord.subscribe(dataFields, true)) {
            if (!targetSectionDetached) {
                ConnectionController.getInstance().sendRecordUpdate(currentRecord);
            }
        }
    }

    public Record getCurrentRecord() {
        return currentRecord;
    }

    public final void unbindRecordFields(boolean targetSectionDetached) {
        if (currentRecord != null) {
            currentRecord.unsubscribe(dataFields, true);
            if (!targetSectionDetached) {
                ConnectionController.getInstance().sendRecordUpdate(currentRecord);
            }
        }
    }

}
