/*
 * Extends the contract details panel with two image buttons, add-to-watchlist and create-alert,
 * and fits them into the inherited panel lifecycle. findViews looks the buttons up in the
 * container, and arrangeViews and getVisibleCandidates add them next to the parent's views.
 * updatePanel attaches the shared click listener and, once the host has a record, refreshes the
 * trading links and the panel's visibility.
 */
package atws.activity.contractdetails4;

import android.widget.ImageView;

import atws.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import atws.activity.contractdetails.ContractDetailsPanel;
import atws.activity.contractdetails.TradingRestrictedBottomSheetDialog;
import atws.activity.contractdetails2.ContractDetailsFlags;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import control.Record;

import java.util.List;

public class ContractDetails4ButtonsPanelAdapter extends ContractDetailsPanel {

    public ContractDetails4ButtonsPanelAdapter(ContractDetailsFlags host) {
        super(host);
    }

    /**
     * Both buttons stay null until findViews runs, so findViews must come before arrangeViews,
     * updatePanel and updateTradingLinks.
     */
    public ImageView addToWatchlistButton;
    public ImageView createAlertButton;

    @Override
    public void arrangeViews() {
        // The buttons are added before the parent arranges its own views.
        container.addView(addToWatchlistButton);
        container.addView(createAlertButton);
        super.arrangeViews();
    }

    /**
     * Overridden with an empty body, so the panel's views are left as they are when there is no
     * record.
     */
    @Override
    public void updateForNoRecord() {

    }

    @Override
    public List getVisibleCandidates() {
        List res = super.getVisibleCandidates();
        res.add(addToWatchlistButton);
        res.add(createAlertButton);
        return res;
    }

    @Override
    public void findViews() {
        super.findViews();
        addToWatchlistButton = (ImageView) container.findViewById(R.id.add_to_watchlist);
        createAlertButton = (ImageView) container.findViewById(R.id.create_alert);
    }

    @Override
    public String getPanelLoggerName() {
        return "ButtonsPanelAdapter4";
    }

    @Override
    public void updatePanel() {
        super.updatePanel();
        addToWatchlistButton.setOnClickListener(buttonClickListener);
        createAlertButton.setOnClickListener(buttonClickListener);

        // Without a record, neither the links nor the container visibility are touched; with one,
        // the container is shown unless the host reports the panel as hidden.
        if (((ContractDetailsFlags) m_host).hasRecord()) {
            updateTradingLinks();
            BaseUIUtil.setVisibleOrGone(container, !((ContractDetailsFlags) m_host).isPanelHidden());
        }
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog createRestrictionsDialog(CharSequence msg) {
        return TradingRestrictedBottomSheetDialog.newInstance(msg);
    }

    @Override
    public void updateTradingLinks() {
        super.updateTradingLinks();

        // Reads the host's record with no null check, so this relies on the host having one, which
        // updatePanel checks before it calls here.
        Record rec = ((ContractDetailsFlags) m_host).record();
        BaseUIUtil.setVisibleOrGone(createAlertButton, rec.allowsAlerts());
    }
}
