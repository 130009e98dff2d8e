/*
 * Contract defining a contract-details section for a hosting screen. A section reports its name,
 * its SectionConfig and its subscription, and accepts a SectionView container. Optional hooks
 * cover market-data flags, record and account updates and web-app messages; they default to no-ops
 * or null, and canBeVisible defaults to true. Two static helpers apply the config's margins to a
 * view and inflate an optional wrapper that carries a bottom divider.
 */
package atws.impact.contractdetails3.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.marketdata.IntFlags;

import atws.app.R;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderHelper;

import account.Account;

import contractdetails.SectionView;

import control.Record;

import utils.MarginConfig;

public interface ContractDetailsSection {
    String sectionName();

    SectionConfig sectionData();

    void setContainer(SectionView container);

    /**
     * A null result from either flag method means the section asks for no market-data fields.
     */
    default IntFlags mktDataFlags() {
        return null;
    }

    default IntFlags underlyingMktDataFlags() {
        return null;
    }

    BaseSubscription getSubscription();

    default void onAccountChanged(Account account) {
    }

    default void updateUiFromRecord(Record rec) {
    }

    default Record record() {
        return null;
    }

    default boolean canBeVisible() {
        return true;
    }

    default void sendMessageToWebApp(String message) {
        // No need to support message sending by default
    }

    default void updateFromUnderlyingRecordUi(Record rec) {
    }

    /**
     * A null config leaves the view untouched; otherwise side margins and the top margin come from
     * the config, and -1 is passed as MarginConfig's second value.
     */
    static void applyMargins(View view, SectionConfig detailsData) {
        if (detailsData != null) {
            OrderHelper.applyMargins(
                    view,
                    detailsData.getSideMargins(),
                    new MarginConfig(detailsData.getTopMargin(), -1)
            );
        }
    }

    /**
     * Returns null either when there is no config or when the config asks for no bottom separator;
     * callers must then host the section directly in their own container.
     */
    static ViewGroup createWrapper(SectionConfig sectionConfig, LayoutInflater inflater, ViewGroup container) {
        ViewGroup wrapper = null;

        if (sectionConfig == null) {
            return null;
        }

        if (sectionConfig.isNeedBottomSeparator()) {
            // Inflated with attachToRoot false, so the caller decides where the wrapper is added.
            wrapper = (ViewGroup) inflater.inflate(R.layout.contract_details_3_section_wrapper, container, false);
            // Inside this branch the flag is always true, so the bottom divider is always made
            // visible.
            BaseUIUtil.setVisibleOrGone(wrapper.findViewById(R.id.bottom_divider), sectionConfig.isNeedBottomSeparator());
        }

        return wrapper;
    }
}
