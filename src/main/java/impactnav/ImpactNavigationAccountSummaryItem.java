package impactnav;

import account.Account2;

import atws.activity.navmenu.NavMenuItem;

import java.util.Collections;
import java.util.List;

/**
 * The account summary at the top of the impact navigation menu: the figures of the selected account as
 * shown (texts) and as numbers (NaN while unknown), the time they were taken and the compliance
 * annotation of the funds on hold.
 */
public class ImpactNavigationAccountSummaryItem implements NavMenuItem {

    public String timeStamp;
    public String netLiqText;
    public double netLiqValue = Double.NaN;
    public String investedText;
    public double investedValue = Double.NaN;
    public String cashText;
    public double cashValue = Double.NaN;
    public String cashOnHoldText;
    public Account2 cashOnHoldAnnotation;
    public String buyingPowerText;

    @Override
    public NavMenuItem.Type getType() {
        return NavMenuItem.Type.IMPACT_ACCOUNT_SUMMARY;
    }

    @Override
    public List getChildren() {
        return Collections.emptyList();
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
