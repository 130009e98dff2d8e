/*
 * A subscription bound to the market-data section of the contract-details screen. On attach it
 * looks up that section's wrapper, and if none is found it finishes the screen and logs an error.
 * Subscribing is allowed only once a wrapper is set and the state is a known security type. A
 * resubscribe refreshes the section before requesting a record update.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.AppSettings;

import app.contracts.SecType;
import utils.Logger2;

public class SubscriptionDetailsSection extends SectionSubscription {

    public SubscriptionDetailsSection(final Activity controller) {
        super(controller, AppSettings.MARKET_DATA.getId());
    }

    @Override
    public void attachSection(ContractDetailsActivity2 controller) {
        BaseCdSectionWrapper section = findSection(controller);
        if (section == null) {
            controller.finish();
            Logger2.error("No section wrapper for section subscription, id=" + getSectionId());
        }
        setSectionWrapper(section);
    }

    @Override public void onAttach(final Activity controller) {
        // The activity must be a ContractDetailsActivity2, or the cast throws.
        attachSection((ContractDetailsActivity2)controller);
    }

    @Override
    public boolean allowSubscribe() {
        return getSectionWrapper() != null && !SecType.isNullOrUnknown(getState());
    }

    @Override
    public void onResubscribe() {
        getHolder().refresh(getSectionWrapper());
        super.requestRecordUpdate(false);
    }
}
