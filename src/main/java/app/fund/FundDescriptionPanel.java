/*
 * Adds a contract-details section that shows a fund description in a web view, reusing the
 * FUND_DESCRIPTION setting's id and title and the fund_description layout.
 */
package app.fund;

import android.view.ViewGroup;

import atws.activity.contractdetails2.BaseWebViewCdSection;
import atws.activity.contractdetails2.ContractDetailsHost;
import atws.app.R;
import atws.shared.persistent.AppSettings;

import app.contracts.SymbolInfo;

import melneno.WebAppType;

public class FundDescriptionPanel extends BaseWebViewCdSection {

    public FundDescriptionPanel(ViewGroup layoutMainContents, ContractDetailsHost contractDetailsHost, SymbolInfo si) {
        super(AppSettings.FUND_DESCRIPTION.getId(), layoutMainContents, contractDetailsHost, si, R.layout.fund_description, AppSettings.FUND_DESCRIPTION.getTitle());
    }

    @Override public WebAppType getWebAppType() {
        // Tells the base web-view section to use the IServer web-app type.
        return WebAppType.IServer;
    }
}
