package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.AppSettings;

/**
 * Subscription of the risk section: links the section of that id to the screen's record.
 */
public class CdRiskSection extends SectionSubscription {

    public CdRiskSection(Activity activity) {
        super(activity, AppSettings.RISK.getKey());
    }
}
