/*
 * Builds the performance section of the contract details screen: its id and title both come from
 * the PERFORMANCE settings entry, its layout is performance_details, and getWebAppType reports the
 * IServer kind for the web app loaded in it.
 */
package app.webapp.performance;

import android.view.ViewGroup;

import app.contracts.SymbolInfo;

import atws.activity.contractdetails2.BaseWebViewCdSection;
import atws.activity.contractdetails2.ContractDetailsHost;
import atws.app.R;
import atws.shared.persistent.AppSettings;

import melneno.WebAppType;

/** The performance details section of the contract details screen: the web view PerformanceDetailsWebApp fills. */
public class PerformanceDetailsPage extends BaseWebViewCdSection {

    public PerformanceDetailsPage(ViewGroup layoutMainContents, ContractDetailsHost contractDetailsHost, SymbolInfo si) {
        super(AppSettings.PERFORMANCE.getId(), layoutMainContents, contractDetailsHost, si, R.layout.performance_details, AppSettings.PERFORMANCE.getTitle());
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer;
    }
}
