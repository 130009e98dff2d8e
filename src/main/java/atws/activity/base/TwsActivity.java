package atws.activity.base;

import app.contract.select.ContractSelectedParcelable;

/**
 * An app screen as the login flow sees it: it can show the paper-account disclaimer and gives the
 * platform service.
 */
public interface TwsActivity extends PaperAccountDisclaimerHost {

    /**
     * The contract the screen was opened for (from its intent extras); null when none.
     */
    ContractSelectedParcelable getOptionalInfo();
}
