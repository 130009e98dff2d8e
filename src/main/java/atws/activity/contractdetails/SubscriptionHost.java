/*
 * Declares how sections find an existing subscription by section descriptor and register a
 * subscription under an int id.
 */
package atws.activity.contractdetails;

import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.shared.activity.base.BaseSubscription;

public interface SubscriptionHost {

    BaseSubscription locateSubscription(ContractDetails4SectionDescriptor descriptor);

    void registerSubscription(BaseSubscription subscription, int id);
}
