/*
 * Builds and refreshes a group of trade buttons and trading-permission views inside a container
 * supplied by a PanelHost. The constructor finds the views, re-adds them to the container in a set
 * order and runs a first updatePanel; updatePanel and updateTradingLinks can be called again
 * later. Clicks on restricted ids open trading enablement for the host's record, the restrictions
 * link opens a dialog built by the subclass, and other clicks go to the host. isEmpty reports
 * whether the last updatePanel left any candidate view visible.
 */
package atws.activity.contractdetails;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderHelper;

import control.Features;
import control.Record;

import app.resources2.ResourceStrings;

import portfolio.PositionUtils;

import resources.StringIds;
import resources.ViewIds;

import text.Logger;

import utils.FeaturesHelper;
import utils.MacAddressProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ContractDetailsPanel {
    /**
     * Static, so one value is shared by every panel. When it is set on a secure device,
     * updatePanel keeps the trade buttons and hides the permission views.
     */
    public static final AtomicBoolean tradingRestrictionShown = new AtomicBoolean();

    /**
     * Ids whose clicks open trading enablement instead of going to the host. The click listener
     * reads them through getRestrictedButtonIds.
     */
    public static final List<Integer> restrictedButtonIds = Arrays.asList(
            ViewIds.value_button,
            ViewIds.warning_view,
            ViewIds.second_warning);

    public final PanelHost m_host;
    public TextView primaryLabel;
    public TextView secondaryLabel;
    public TextView valueLabel;
    public View warningView;
    public View restrictionsLink;
    public TextView titleLabel;
    public ViewGroup container;
    /**
     * Set by updatePanel: true when none of getVisibleCandidates is visible.
     */
    public boolean panelCollapsed;

    public final Logger logger;

    /**
     * Supplies the container, the current record and the activity, and receives clicks on ids that
     * are not restricted.
     */
    public interface PanelHost {

        boolean isRecordAvailable();

        void handleButtonClick(int id);

        View getPanelContainerView();

        Record record();

        FragmentActivity getActivity();

        Record getRecordSnapshot();

        default boolean isTradingPanelEnabled() {
            return false;
        }
    }

    public abstract void updateForNoRecord();

    public ContractDetailsPanel(final PanelHost host) {
        this.m_host = host;
        logger = new utils.Logger(getPanelLoggerName() + "@" + hashCode());
        final View buttonsPanelContainer = host.getPanelContainerView();
        // A null container is logged and stops construction with IllegalArgumentException.
        if (buttonsPanelContainer == null) {
            getLogger().err(".constructor buttonsPanelContainer is null. Initialization stopped");
            throw new IllegalArgumentException();
        }
        container = (ViewGroup) buttonsPanelContainer;

        // Views are looked up before rebuild empties the container, and rebuild then re-adds them
        // from these references. Overrides of these three methods run here, before a subclass's
        // own field initializers.
        findBaseViews();
        rebuild();
        updatePanel();
    }

    public abstract String getPanelLoggerName();

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when findViews attaches it.
     */
    public final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int buttonId = v.getId();

            // Reads the overridable list, so a subclass can change which ids go to trading
            // enablement.
            if (getRestrictedButtonIds().contains(buttonId)) {
                TradingPermissionUtils.openEnableTradeSsoForRecord(m_host.record(), m_host.getActivity());
            } else {
                m_host.handleButtonClick(buttonId);
            }
            container.requestLayout();
        }
    };
    public final View.OnClickListener restrictionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The reasons are joined as HTML lines and shown in the subclass's dialog under a
            // fixed tag.
            CharSequence restrictions = TradingPermissionUtils.joinHtmlLines(m_host.record().tradingIneligibilityReasons());
            final BaseTradingRestrictedBottomSheetDialog dialog = createRestrictionsDialog(restrictions);
            dialog.show(m_host.getActivity().getSupportFragmentManager(), "TRADING_INELIGIBILITY_REASONS_TAG");
        }
    };

    public List<Integer> getRestrictedButtonIds() {
        // Returns a fresh copy, so a caller's changes never touch the shared static list.
        return new ArrayList<>(restrictedButtonIds);
    }

    /**
     * With a record, the trade buttons show and the title and restrictions link hide; the record's
     * permission then chooses among the buttons, the value button and the warning. Without a
     * record, all action views hide, and the restrictions link or the title shows depending on the
     * record's ineligibility reasons.
     */
    public void updatePanel() {
        if (m_host.isRecordAvailable()) {
            primaryLabel.setVisibility(View.VISIBLE);
            primaryLabel.setOnClickListener(buttonClickListener);

            secondaryLabel.setVisibility(View.VISIBLE);
            secondaryLabel.setOnClickListener(buttonClickListener);

            titleLabel.setVisibility(View.GONE);
            restrictionsLink.setVisibility(View.GONE);

            final Record record = m_host.record();
            // When a restriction was already shown on a secure device, or the record has buy
            // permission, the buttons stay and both the value button and the warning hide.
            if ((tradingRestrictionShown.get() && MacAddressProvider.getInstance().isSecure())
                    || TradingPermissionUtils.isBuyPermission(record)) {
                BaseUIUtil.setVisibleOrGone(warningView, false);
                valueLabel.setVisibility(View.GONE);
            } else {
                // Otherwise the buttons hide and at most one of the value button and warning
                // shows. If the account and key are not ready, neither shows; any permission the
                // branches do not match is logged.
                hideDetails();

                if (!Features.isAccountAndKeyReady()) {
                    BaseUIUtil.setVisibleOrGone(warningView, false);
                    valueLabel.setVisibility(View.GONE);
                } else if (TradingPermissionUtils.isNeutralPermission(record)) {
                    BaseUIUtil.setVisibleOrGone(warningView, false);
                    valueLabel.setVisibility(View.VISIBLE);
                } else if (allowsTradingPermission() && TradingPermissionUtils.isSellPermission(record)) {
                    valueLabel.setVisibility(View.GONE);
                    BaseUIUtil.setVisibleOrGone(warningView, true);
                } else {
                    valueLabel.setVisibility(View.GONE);
                    BaseUIUtil.setVisibleOrGone(warningView, false);
                    getLogger().err(".showPanelUpdate Invalid hasTradingPermission value = " + record.tradingPermission());
                }
            }

            // With alternative labels, a position that parses to nonzero shows both alternative
            // labels and makes the secondary button visible again, even after hideDetails. A
            // position of 0.0 shows a single exchange action label and hides the secondary button.
            if (record.usesAltButtonLabels()) {
                if (BaseUIUtil.parseDoubleSafe(record.position()) != 0.0) {
                    OrderHelper.setIconText(primaryLabel, StringIds.alt_primary_label);
                    secondaryLabel.setVisibility(View.VISIBLE);
                    OrderHelper.setIconText(secondaryLabel, StringIds.alt_secondary_label);
                } else {
                    OrderHelper.setIconTextValue(primaryLabel,
                            ResourceStrings.format(StringIds.exchange_action_label, FeaturesHelper.ExchangeNameFormatter.format(false)));
                    secondaryLabel.setVisibility(View.GONE);
                }
            }
        } else {
            primaryLabel.setVisibility(View.GONE);
            secondaryLabel.setVisibility(View.GONE);
            valueLabel.setVisibility(View.GONE);
            BaseUIUtil.setVisibleOrGone(warningView, false);
            updateForNoRecord();

            //  trading restriction reason part
            String[] reasons = m_host.record().tradingIneligibilityReasons();
            // Non-null reasons show the restrictions link in place of the title; null reasons show
            // the title.
            BaseUIUtil.setVisibleOrGone(restrictionsLink, reasons != null);
            BaseUIUtil.setVisibleOrGone(titleLabel, reasons == null);
        }
        // titleLabel is not a candidate, so a panel showing only its title counts as empty. For
        // example, no record and no reasons leaves only the title visible, and isEmpty returns
        // true.
        panelCollapsed = true;
        for (View v : getVisibleCandidates()) {
            if (v != null && v.getVisibility() == View.VISIBLE) {
                panelCollapsed = false;
                break;
            }
        }
        container.requestLayout();
    }

    public abstract BaseTradingRestrictedBottomSheetDialog createRestrictionsDialog(CharSequence restrictions);

    public void findBaseViews() {
        primaryLabel = (TextView) container.findViewById(ViewIds.primary_button);
        secondaryLabel = (TextView) container.findViewById(ViewIds.secondary_button);
        findViews();
    }

    /**
     * valueLabel and restrictionsLink are used without null checks, so the container must hold
     * them. second_warning is optional; it gets the button listener, so its clicks are treated as
     * restricted.
     */
    public void findViews() {
        titleLabel = (TextView) container.findViewById(ViewIds.title_label);
        valueLabel = (TextView) container.findViewById(ViewIds.value_button);
        valueLabel.setOnClickListener(buttonClickListener);
        restrictionsLink = container.findViewById(ViewIds.restrictions_link);
        restrictionsLink.setOnClickListener(restrictionsClickListener);
        warningView = container.findViewById(ViewIds.warning_view);
        final View secondWarning = container.findViewById(ViewIds.second_warning);
        if (secondWarning != null) {
            secondWarning.setOnClickListener(buttonClickListener);
        }
    }

    public void hideDetails() {
        primaryLabel.setVisibility(View.GONE);
        secondaryLabel.setVisibility(View.GONE);
    }

    public void rebuild() {
        container.removeAllViews();
        arrangeViews();
    }

    /**
     * Views are added in this order: restrictions link, the two buttons, title, value button,
     * warning. The two buttons swap places when the sell/buy setting is on, and null views are
     * skipped.
     */
    public void arrangeViews() {
        ArrayList<View> views = new ArrayList<>();
        boolean isSwapNeeded = AppConfig.instance.isTradeButtonSellBuy();
        views.add(restrictionsLink);
        if (isSwapNeeded) {
            views.add(secondaryLabel);
            views.add(primaryLabel);
        } else {
            views.add(primaryLabel);
            views.add(secondaryLabel);
        }
        views.add(titleLabel);
        views.add(valueLabel);
        views.add(warningView);
        for (View v : views) {
            addViewIfPresent(v);
        }
        if (m_host.record().usesAltButtonLabels()) {
            OrderHelper.setIconText(primaryLabel, StringIds.alt_primary_label);
            OrderHelper.setIconText(secondaryLabel, StringIds.alt_secondary_label);
        }
    }

    public final void addViewIfPresent(View v) {
        if (v != null) {
            container.addView(v);
        }
    }

    public View getContainer() {
        return container;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean allowsTradingPermission() {
        return true;
    }

    public boolean isEmpty() {
        return panelCollapsed;
    }

    public List<View> getVisibleCandidates() {
        ArrayList<View> candidates = new ArrayList<>();
        candidates.add(primaryLabel);
        candidates.add(secondaryLabel);
        candidates.add(valueLabel);
        candidates.add(warningView);
        candidates.add(restrictionsLink);
        return candidates;
    }

    /**
     * Acts only for buy permission. When there are reasons, the restrictions link shows and only a
     * closing button stays: a long position keeps only the primary button, any other closable
     * position only the secondary, and no closable position hides both. With no reasons, the link
     * hides and the buttons are left as they are.
     */
    public void updateTradingLinks() {
        final Record rec = m_host.record();
        if (TradingPermissionUtils.isBuyPermission(rec)) {
            String[] reasons = rec.tradingIneligibilityReasons();
            if (reasons != null) {
                restrictionsLink.setVisibility(View.VISIBLE);
                if (PositionUtils.hasClosablePosition(rec)) {
                    boolean isPrimarySellButton = PositionUtils.isLongPosition(rec);
                    BaseUIUtil.setVisibleOrGone(primaryLabel, isPrimarySellButton);
                    BaseUIUtil.setVisibleOrGone(secondaryLabel, !isPrimarySellButton);
                } else {
                    BaseUIUtil.setVisibleOrGone(primaryLabel, false);
                    BaseUIUtil.setVisibleOrGone(secondaryLabel, false);
                }
            } else {
                restrictionsLink.setVisibility(View.GONE);
            }
        }
    }
}
