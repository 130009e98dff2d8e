/*
 * Web-app subscription used by contract-details sections. It builds the contract-details URL logic
 * by default and can open the section's "show more" page in a separate web-app activity. That
 * requires a host fragment that is a ContractDetailsSection with config and init data. isVisible
 * also needs the host fragment to be not hidden.
 */
package atws.impact.contractdetails3.sections.web;

import android.app.Activity;
import android.content.Intent;

import app.contracts.ConidExchange;
import app.navigation.NavigationHub;

import atws.activity.base.ActivityHost;
import atws.activity.contractdetails.ContractDetailsUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.LensSentDataHandler;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.impact.contractdetails3.sections.ContractDetailsSection;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.RequestCodes;
import atws.shared.web.WebAppParams;

import control.Record;

public class ContractDetailsWebappSubscription extends LensSentDataHandler
{
    public ContractDetailsWebappSubscription(BaseSubscription.SubscriptionKey key, WebAppParams initData)
    {
        super(key, initData);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new ContractDetailsUrlLogic(this.initData, this);
    }

    @Override
    public String loggerName() {
        return "ContractDetailsWebappSubscription";
    }

    /**
     * Returns silently without a host; if the host is not a section or its activity is
     * unavailable, nothing happens either.
     */
    public void openInNewContainer(String title) {
        ActivityHost host = getActivityHost();

        if (host == null) {
            return;
        }

        Activity activity = host.getActivityIfSafe();

        if (host instanceof ContractDetailsSection && activity !=null) {
            ContractDetailsSection section = (ContractDetailsSection) host;
            SectionConfig sectionConfig = section.sectionData();

            if (sectionConfig == null) {
                logger().err(".openMoreUrl can't open new container for webapp. Descriptor is null");
                return;
            }

            WebAppParams initData = this.initData;

            if (initData == null) {
                logger().err(".openMoreUrl can't open new container for webapp. Init data is null");
                return;
            }

            // The conid is parsed from the init data's conid-exchange; the info URL comes from the
            // section config.
            Integer conid = new ConidExchange(initData.getConidExchange()).getConid();
            String infoUrl = sectionConfig.getInfoUrl();

            logger().log(String.format(".openMoreUrl %s (%s)", infoUrl, conid));

            Record record = section.record();

            // Symbol and exchanges stay null when the section has no record yet, and are passed to
            // the navigation intent as null.
            String symbol = null;
            String[] exchanges = null;

            if (record != null) {
                symbol = record.symbol();
                exchanges = record.exchanges();
            }

            // The page key "CD" is passed along with the info URL, conid, symbol, exchanges and
            // title.
            Intent intent = NavigationHub.getInstance().buildIntent(activity, infoUrl, conid, symbol, exchanges, title, "CD", null);

            if (intent != null) {
                // Started for a result with the OPEN_WEBAPP request code, so the result comes back
                // to the hosting activity.
                activity.startActivityForResult(intent, RequestCodes.OPEN_WEBAPP);
            } else {
                logger().err(".openMoreUrl can't open new container for webapp. FUNDAMENTALS webapp descriptor is missing.");
            }
        }
    }

    @Override
    public boolean isVisible() {
        if (!super.isVisible()) {
            return false;
        }

        ActivityHost host = getActivityHost();
        // A null host counts as not visible; otherwise the host fragment must not be hidden as
        // well as passing the base check.
        return host != null ? !host.getFragment().isHidden() : false;
    }
}
