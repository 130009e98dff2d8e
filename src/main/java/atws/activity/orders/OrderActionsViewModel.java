/*
 * Builds and maintains the row of post-trade order action buttons inflated from a view stub,
 * deciding for each action whether it is shown and usable, shown but disabled with an explanatory
 * hint, or removed. The constructor maps each action to its button and icon; callers then attach
 * click listeners and call updateAvailabilities whenever order or contract data changes. Each
 * availability is computed as an action/state pair and applied to the button's visibility and
 * activated flag, and if anything changed the buttons are resized to a common width. Clicks go
 * through ClickHintListener, which uses the activated flag to choose between the real listener and
 * a hint popup.
 */
package atws.activity.orders;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.method.TransformationMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import account.Account;

import app.alerts2.AlertUtils;

import atws.activity.orders.posttrade.ExitStrategyAvailabilityHelper;
import atws.app.R;
import atws.shared.options.OptionsUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderHelper;


import control.Record;
import control.Side;

import app.resources2.ResourceStrings;

import app.contracts.SecType;
import text.Logger;
import text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;

import kotlin.Triple;

import orders.OrderFields;
import orders.OrderRule;
import orders.OrderTypeToken;

import utils.Logger2;

import static android.view.View.GONE;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static atws.activity.orders.OrderActionsViewModel.OrderAction.*;
import static atws.activity.orders.OrderActionsViewModel.OrderActionAvailability.*;
import static control.Side.BUY;

/**
 * Order actions block of Post-trade screen:
 * - Cancel Order
 * - Modify Order
 * - Duplicate Order
 * - Opposite Order
 * - Create Alert
 * - Exit Strategy
 * - Option Wizard
 * - Option Chain
 * - Recurring Investment
 */
public class OrderActionsViewModel {
    /**
     * Width limit for a single-line button; if the widest visible label plus padding exceeds it,
     * all buttons switch to a shared two-line width.
     */
    public final int maxWidth;
    public final ViewGroup actionsContainer;
    public final Logger logger;
    /**
     * Filled once in the constructor with every action's button; as an EnumMap, iterating its
     * values follows the OrderAction declaration order, not the order used in buildActionButtons.
     */
    public final EnumMap<OrderAction, TextView> actionViews;
    /**
     * Keeps the plain listeners registered by callers so they can later be re-wrapped with a
     * different hint without losing the original target.
     */
    public final EnumMap<OrderAction, View.OnClickListener> actionListeners;

    /**
     * Last logged exit strategy message, kept so the log gets a new line only when the message
     * changes between updates.
     */
    public String lastExitStrategyMessage;

    public OrderActionsViewModel(ViewStub orderActionsStub, int maxWidth, Logger logger) {
        this.logger = logger;
        orderActionsStub.setLayoutResource(R.layout.post_trade_exp_order_actions);
        // Inflating replaces the stub with the actions layout; every button lookup below searches
        // this container.
        this.actionsContainer = (ViewGroup) orderActionsStub.inflate();
        actionViews = new EnumMap<>(OrderAction.class);
        actionListeners = new EnumMap<>(OrderAction.class);
        // Only the action and button of each triple are kept; the icon resource is used only
        // inside buildActionButtons.
        for (Triple<OrderAction, Button, Integer> button : buildActionButtons()) {
            actionViews.put(button.getFirst(), button.getSecond());
        }

        this.maxWidth = maxWidth;
    }

    /**
     * Looks up the nine action buttons by id and gives each a top compound icon forced to a fixed
     * square size with a bottom inset, so icons line up whatever the drawable's own size; returns
     * action, button and icon resource for each.
     */
    public final List<Triple<OrderAction, Button, Integer>> buildActionButtons() {
        List<Triple<OrderAction, Button, Integer>> actionButtons = new ArrayList<>();
        //noinspection ConstantConditions
        actionButtons.add(new Triple<>(EXIT_STRATEGY, (Button) actionsContainer.findViewById(R.id.exit_strategy_btn), R.drawable.ic_exit_strategy));
        actionButtons.add(new Triple<>(MODIFY_ORDER, (Button) actionsContainer.findViewById(R.id.modify_order_button), R.drawable.ic_impact_edit));
        actionButtons.add(new Triple<>(CANCEL_ORDER, (Button) actionsContainer.findViewById(R.id.cancel_btn), R.drawable.ic_cancel));
        actionButtons.add(new Triple<>(CREATE_ALERT, (Button) actionsContainer.findViewById(R.id.create_aler_btn), R.drawable.ic_create_alert));
        actionButtons.add(new Triple<>(DUPLICATE_ORDER, (Button) actionsContainer.findViewById(R.id.duplicate_order_btn), R.drawable.ic_duplicate));
        actionButtons.add(new Triple<>(OPPOSITE_ORDER, (Button) actionsContainer.findViewById(R.id.opposite_order_btn), R.drawable.ic_opposite));
        actionButtons.add(new Triple<>(OPTION_WIZARD, (Button) actionsContainer.findViewById(R.id.option_wizard_btn), R.drawable.options_wizard));
        actionButtons.add(new Triple<>(OPTION_CHAIN, (Button) actionsContainer.findViewById(R.id.option_chain_btn), R.drawable.icon_opchain));
        actionButtons.add(new Triple<>(RECURRING_INVESTMENT, (Button) actionsContainer.findViewById(R.id.recurring_investment_btn), R.drawable.ic_recurring_investments));

        int drawableSize = ResourceStrings.dimenPixels(R.dimen.post_trade_button_drawable_size);
        int bottomInset = ResourceStrings.dimenPixels(R.dimen.post_trade_button_bottom_inset);
        for (Triple<OrderAction, Button, Integer> actionButton : actionButtons) {
            Button button = actionButton.getSecond();
            // Wrapping the icon as layer 0 of a LayerDrawable lets that layer be sized to
            // drawableSize by drawableSize with bottomInset below it.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{AppCompatResources.getDrawable(actionsContainer.getContext(), actionButton.getThird())});
            layerDrawable.setLayerHeight(0, drawableSize);
            layerDrawable.setLayerWidth(0, drawableSize);
            layerDrawable.setLayerInsetBottom(0, bottomInset);
            // Intrinsic bounds come from the layer sizes set above, so the icon sits above the
            // label at that size.
            button.setCompoundDrawablesWithIntrinsicBounds(null, layerDrawable, null, null);
        }
        return actionButtons;
    }

    public View getActionView(OrderAction action) {
        return actionViews.get(action);
    }

    /**
     * Stores the listener and installs it wrapped with no hint, so a disabled (activated) button
     * ignores clicks until a hint is set.
     */
    public void setActionClickListener(OrderAction action, View.OnClickListener listener) {
        actionListeners.put(action, listener);
        actionViews.get(action).setOnClickListener(new ClickHintListener(listener, null));
    }

    /**
     * Update the available/unavailable/removed state of Post-trade order actions.
     */
    public void updateAvailabilities(OrderFields orderFields, Record contract, Record activeOption) {
        updateOrderActions(orderFields, contract);
        updateOptionActions(contract, activeOption);
    }

    /**
     * Returns an alpha from 0 to 1 that fades a badge linearly as it crosses the button with id
     * lastOrderActionId; if that button is not in the container it logs an error and returns fully
     * opaque 1.
     */
    public float computeBadgeAlpha(int badgeRight, int lastOrderActionId, View dimmedArrowsContainer) {
        View orderActionView = actionsContainer.findViewById(lastOrderActionId);
        if (orderActionView == null) {
            logger.err("OrderActionViewModel.computeNewBadgeAlpha: orderActionView with id " + lastOrderActionId + " was not found");
            return 1f;
        }

        int viewLeft = orderActionView.getLeft();
        int viewRight = orderActionView.getRight();

        float alpha;
        // In right-to-left layouts badgeRight itself is compared with the button edges: for a
        // button spanning 100 to 200, badgeRight 150 gives (150 - 100) / 100 = 0.5, above 200
        // gives 1 and below 100 gives 0.
        if (BaseUIUtil.isRtl()) {
            if (badgeRight > viewRight) {
                alpha = 1;
            } else if (badgeRight < viewLeft) {
                alpha = 0;
            } else {
                alpha = (badgeRight - viewLeft) / (float) (viewRight - viewLeft);
            }
        } else {
            // Left-to-right uses badgeRight plus the measured width of the dimmed arrows
            // container: with the button at 100 to 200, badgeRight 120 and arrows 30 wide, the
            // value is 150 and alpha is (200 - 150) / 100 = 0.5.
            int badgeLeft = badgeRight + dimmedArrowsContainer.getMeasuredWidth();
            if (badgeLeft < viewLeft) {
                alpha = 1;
            } else if (badgeLeft > viewRight) {
                alpha = 0;
            } else {
                alpha = (viewRight - badgeLeft) / (float) (viewRight - viewLeft);
            }
        }
        return alpha;
    }

    /**
     * Option Wizard and Option Chain use the same eligibility test, so they are always shown or
     * hidden together.
     */
    public void updateOptionActions(Record contract, Record activeOption) {
        List<Pair<OrderAction, OrderActionAvailability>> optionAvailabilities = new ArrayList<>();

        optionAvailabilities.add(tortaRexAvailability(contract, activeOption));
        optionAvailabilities.add(optionChainAvailability(contract, activeOption));

        applyAvailabilities(optionAvailabilities);
    }

    /**
     * Produces seven pairs, covering every action except the two option actions; the list capacity
     * is sized for all actions.
     */
    public final void updateOrderActions(OrderFields orderFields, Record contract) {
        List<Pair<OrderAction, OrderActionAvailability>> orderAvailabilities = new ArrayList<>(OrderAction.values().length);

        orderAvailabilities.add(exitStrategyAvailability(orderFields, contract));
        orderAvailabilities.addAll(cancelAndModifyAvailability(orderFields));
        orderAvailabilities.add(alertAvailability(orderFields, contract));
        orderAvailabilities.addAll(duplicateAndOppositeAvailability(orderFields, contract));
        orderAvailabilities.add(recurringInvestmentAvailability(contract));

        applyAvailabilities(orderAvailabilities);
    }

    /**
     * AVAILABLE means visible and not activated, UNAVAILABLE visible and activated, HIDDEN gone.
     * Returns true only when either property actually differs, so unchanged buttons are left
     * untouched.
     */
    public final boolean applyAvailability(OrderAction action, OrderActionAvailability newAvailability) {
        View view = actionViews.get(action);
        // The XOR is true exactly when the current activated flag differs from the wanted one.
        if (view.getVisibility() != OrderActionAvailability.visibility(newAvailability) || (view.isActivated() ^ OrderActionAvailability.isActivated(newAvailability))) {
            view.setVisibility(OrderActionAvailability.visibility(newAvailability));
            view.setActivated(OrderActionAvailability.isActivated(newAvailability));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Width equalization measures text, so it runs only when at least one button really changed;
     * using |= still applies every availability instead of stopping at the first change.
     */
    public final void applyAvailabilities(Iterable<Pair<OrderAction, OrderActionAvailability>> availabilities) {
        boolean changed = false;
        for (Pair<OrderAction, OrderActionAvailability> availability : availabilities) {
            changed |= applyAvailability(availability.first, availability.second);
        }
        if (changed) {
            equalizeButtonWidths();
        }
    }

    /**
     * If any action button does not fit into maxWidth on a single line,
     * then set the same width for all buttons
     * and wrap their text into two lines.
     *
     * @see #maxWidth
     */
    public final void equalizeButtonWidths() {
        Collection<TextView> buttons = actionViews.values();
        // A result of -1 means every button is gone, which skips the resize below; otherwise it is
        // the widest single-line width found.
        int width = measureButtonsWidth(maxWidth, buttons);
        int lines = 1;
        // Example: with maxWidth 200, labels measuring 150 and 230 switch to two lines, and the
        // width becomes the widest single line of any visible label's text as split by
        // BaseUIUtil.splitLines.
        if (width > maxWidth) {
            width = measureMaxTextWidth(buttons);
            lines = 2;
        }
        if (width >= 0) {
            // Gone buttons are resized as well; the line count is set only together with a width
            // change.
            for (TextView button : buttons) {
                if (button.getWidth() != width) {
                    button.setWidth(width);
                    button.setLines(lines);
                }
            }
        }
    }

    /**
     * Measures the single-line width of the visible buttons.
     *
     * @param maxWidth Maximum allowed width of a button.
     * @param buttons  The buttons to fit into a single line.
     * @return Maximum width of the visible buttons (measuring stops once it exceeds maxWidth) or -1 if no button is visible.
     */
    public final int measureButtonsWidth(int maxWidth, Iterable<TextView> buttons) {
        // Starting at -1 makes a list with no visible button return -1.
        int result = -1;
        for (TextView button : buttons) {
            if (button.getVisibility() == GONE) {
                continue;
            }
            // The transformation method, when set, is applied first so the measured string is the
            // one actually drawn rather than the raw text.
            TransformationMethod transformation = button.getTransformationMethod();
            CharSequence transformed = transformation != null ? transformation.getTransformation(button.getText(), button) : button.getText();
            // Width counts the text plus left and right padding, with the text width truncated to
            // int.
            result = Math.max(result, (int) button.getPaint().measureText(transformed.toString()) + button.getPaddingLeft() + button.getPaddingRight());
            // Stops early because the caller only needs to know that the limit was exceeded, not
            // the exact maximum.
            if (result > maxWidth) {
                break;
            }
        }
        return result;
    }

    /**
     * Find maximum width of lines of buttons from provided list.
     *
     * @param buttons Buttons to measure.
     * @return Maximum width of a line of the specified button list or -1 if no lines were found.
     */
    public final int measureMaxTextWidth(Iterable<TextView> buttons) {
        int result = -1;
        for (TextView button : buttons) {
            if (button.getVisibility() == GONE) {
                continue;
            }
            TransformationMethod transformation = button.getTransformationMethod();
            CharSequence transformed = transformation != null ? transformation.getTransformation(button.getText(), button) : button.getText();
            // Each line of a label is measured on its own, so a multi-line label contributes only
            // its longest line.
            for (String line : BaseUIUtil.splitLines(transformed.toString())) {
                result = Math.max(result, (int) button.getPaint().measureText(line) + button.getPaddingLeft() + button.getPaddingRight());
            }
        }
        return result;
    }

    /**
     * Determine whether to show or hide the 'Opposite Order" and 'Duplicate Order' buttons.
     */
    public final Collection<Pair<OrderAction, OrderActionAvailability>> duplicateAndOppositeAvailability(OrderFields orderFields, Record contract) {
        Pair<OrderAction, OrderActionAvailability> duplicateAvailability;
        Pair<OrderAction, OrderActionAvailability> oppositeAvailability;
        // A missing sticky flag counts as false; a null side is turned into an empty string before
        // the Side.fromName lookup.
        boolean isSticky = Logger2.booleanOrDefault(orderFields.isSticky(), false);
        SecType contractInfo = contract != null ? contract.secTypeObj() : null;
        Side side = Side.fromName(StringUtils.nullToEmpty(StringUtils.valueOf(orderFields.getSide())));
        // Both buttons appear only when the exit strategy helper accepts this side, order and
        // security type; otherwise both are hidden.
        if (ExitStrategyAvailabilityHelper.isExitStrategyAvailable(side, orderFields, contractInfo)) {
            // A sticky sell order stays visible but unavailable for duplication; every other
            // accepted order can be duplicated.
            duplicateAvailability = new Pair<>(DUPLICATE_ORDER, isSticky && side.isSell() ? UNAVAILABLE : AVAILABLE);

            Side oppositeSide = side.opposite();
            if (oppositeSide == null) {
                Logger2.warn("orderSide=" + side + " is invalid to get oppositeSide. It should not happen. Fallback to BUY.");
                oppositeSide = BUY;
            }
            // Example: for a sticky BUY order the opposite side is SELL, so Opposite Order is
            // unavailable and its click shows the hint set below, while Duplicate Order stays
            // available.
            OrderActionAvailability oppositeOrderAvailability = isSticky && oppositeSide.isSell() ? UNAVAILABLE : AVAILABLE;
            oppositeAvailability = new Pair<>(OPPOSITE_ORDER, oppositeOrderAvailability);

            // When the opposite order is available, a null hint is installed, which clears any
            // hint from an earlier update.
            setClickListenerWithHint(OPPOSITE_ORDER, oppositeOrderAvailability == UNAVAILABLE ? R.string.OPPOSITE_ORDER_CASH_QTY_ORDER_DISABLED : null);
        } else {
            duplicateAvailability = new Pair<>(DUPLICATE_ORDER, HIDDEN);
            oppositeAvailability = new Pair<>(OPPOSITE_ORDER, HIDDEN);
        }
        return Arrays.asList(duplicateAvailability, oppositeAvailability);
    }

    /**
     * Wraps the stored caller listener with the given hint; enabled clicks reach the action only
     * if that listener was first registered through setActionClickListener.
     */
    public final void setClickListenerWithHint(OrderAction action, Integer hintResId) {
        View.OnClickListener listener = actionListeners.get(action);
        actionViews.get(action).setOnClickListener(new ClickHintListener(listener, hintResId));
    }

    /**
     * Determine whether to show or hide the 'Create Alert" button.
     */
    public final Pair<OrderAction, OrderActionAvailability> alertAvailability(OrderFields orderFields, Record contract) {
        Account account = (Account) orderFields.getAccount();
        SecType contractInfo = contract != null ? contract.secTypeObj() : null;
        // A null contract counts as not eligible, so the button is hidden.
        boolean isAlertEligible = contract != null ? contract.allowsAlerts() : false;
        // Uses the alerts package's own SecType check, not the imported contracts SecType; unless
        // all three conditions hold, the button is hidden, never shown as unavailable.
        boolean available = AlertUtils.isAlertsAllowed(account) && app.alerts.SecType.isSupported(contractInfo) && isAlertEligible;
        return new Pair<>(CREATE_ALERT, available ? AVAILABLE : HIDDEN);
    }

    /**
     * Determine whether to show or hide the 'Cancel Order" button.
     */
    public final Collection<Pair<OrderAction, OrderActionAvailability>> cancelAndModifyAvailability(OrderFields orderFields) {
        // A null basis is treated as an empty status string before asking whether cancellation is
        // allowed.
        OrderActionAvailability availability = OrderStatus.cancellationAllowed(StringUtils.nullToEmpty((String) orderFields.getBasis())) ? AVAILABLE : HIDDEN;
        // yes, visibility of modify order button should be the same as visibility of cancel order
        return Arrays.asList(new Pair<>(CANCEL_ORDER, availability), new Pair<>(MODIFY_ORDER, availability));
    }

    /**
     * Determine whether to show or hide the 'Exit Strategy" button.
     */
    public final Pair<OrderAction, OrderActionAvailability> exitStrategyAvailability(OrderFields orderFields, Record contract) {
        String originStatus = StringUtils.nullToEmpty((String) orderFields.getBasis());
        // Missing flags default to false for sticky and true for buy.
        boolean isSticky = Logger2.booleanOrDefault(orderFields.isSticky(), false);
        boolean isBuy = Logger2.booleanOrDefault(orderFields.isBuy(), true);
        Number auxPrice = (Number) orderFields.getThreshold();
        Object symbolRule = orderFields.getSymbolRule();
        // Only an OrderRule symbol rule supplies a token; anything else passes null to the helper.
        OrderTypeToken symbolRuleToken = symbolRule instanceof OrderRule ? ((OrderRule) symbolRule).getToken() : null;
        PostTradeExperienceFragment.OrderSummarySection exitStrategyAvailability = ExitStrategyAvailabilityHelper.buildExitStrategyAvailability(
                originStatus, isSticky, symbolRuleToken, contract, auxPrice, isBuy);

        // The helper's result carries the hidden tooltip id, the availability and the hint
        // resource in getIdentifier, getAvailability and getCount.
        String hiddenTooltipId = exitStrategyAvailability.getIdentifier();
        OrderActionAvailability availability = exitStrategyAvailability.getAvailability();
        Integer hintResId = exitStrategyAvailability.getCount();
        // Only the unavailable case installs a hint; a wrapper left from an earlier unavailable
        // update has no effect later, because ClickHintListener shows hints only for activated
        // views.
        if (availability == UNAVAILABLE) {
            setClickListenerWithHint(EXIT_STRATEGY, hintResId);
        }

        String exitStrategyMessage = hiddenTooltipId == null ? "exit strategy tool not-hidden" : "exit strategy tool hidden: " + hiddenTooltipId;
        // Repeated refreshes with the same result therefore produce a single log line.
        if (!StringUtils.isEqual(exitStrategyMessage, lastExitStrategyMessage)) {
            Logger2.info(exitStrategyMessage);
            lastExitStrategyMessage = exitStrategyMessage;
        }

        return new Pair<>(EXIT_STRATEGY, availability);
    }

    public final Pair<OrderAction, OrderActionAvailability> tortaRexAvailability(Record contract, Record activeOption) {
        boolean isEligible = isOptionTradingAllowed(contract, activeOption);
        return new Pair<>(OPTION_WIZARD, isEligible ? AVAILABLE : HIDDEN);
    }

    public final Pair<OrderAction, OrderActionAvailability> optionChainAvailability(Record contract, Record activeOption) {
        boolean isEligible = isOptionTradingAllowed(contract, activeOption);
        return new Pair<>(OPTION_CHAIN, isEligible ? AVAILABLE : HIDDEN);
    }

    /**
     * The contract must be non-null here; eligibility needs the contract to be optionable by type
     * or to have options, and option trading enabled for activeOption.
     */
    public final boolean isOptionTradingAllowed(Record contract, Record activeOption) {
        boolean isOptionAllowed = SecType.isOptionable(contract.secTypeObj()) || OptionsUtils.hasOptions(contract);
        return isOptionAllowed && OrderHelper.isOptionTradingEnabled(activeOption);
    }

    /**
     * Determine whether to show or hide the 'Recruring investment' button.
     */
    public final Pair<OrderAction, OrderActionAvailability> recurringInvestmentAvailability(Record contract) {
        // Needs a non-null contract; the button shows only when the contract is recurring-eligible
        // and the manager singleton reports the feature enabled.
        boolean available = contract.isRecurringEligible() && RecurringInvestmentManager.getInstance().isEnabled();
        return new Pair<>(RECURRING_INVESTMENT, available ? AVAILABLE : HIDDEN);
    }

    public enum OrderAction {
        EXIT_STRATEGY,
        MODIFY_ORDER,
        CANCEL_ORDER,
        CREATE_ALERT,
        DUPLICATE_ORDER,
        OPPOSITE_ORDER,
        RECURRING_INVESTMENT,
        OPTION_WIZARD,
        OPTION_CHAIN
    }

    /**
     * Indicator of a visibility of the order action button.
     */
    public enum OrderActionAvailability {
        AVAILABLE(View.VISIBLE, false),
        UNAVAILABLE(View.VISIBLE, true),
        HIDDEN(GONE, false);

        private final int m_visibility;
        private final boolean m_isActivated;

        OrderActionAvailability(int visibility, boolean isActivated) {
            m_visibility = visibility;
            m_isActivated = isActivated;
        }

        public static boolean isActivated(OrderActionAvailability availability) {
            return availability.m_isActivated;
        }

        public static int visibility(OrderActionAvailability availability) {
            return availability.m_visibility;
        }
    }

    /**
     * Handle clicks on disabled post-trade order actions.
     * If action is enabled, then delegates it to the target onClickListener,
     * otherwise shows an explanation popup
     * what action is allowed and what pre-condition should be met to enable it.
     */
    public static class ClickHintListener implements View.OnClickListener {
        /**
         * The delegate handles clicks on non-activated views; hintResId is the string resource
         * shown for activated ones, or null for no hint.
         */
        public final View.OnClickListener delegate;
        public final Integer hintResId;

        public ClickHintListener(View.OnClickListener delegate, Integer hintResId) {
            this.delegate = delegate;
            this.hintResId = hintResId;
        }

        @Override
        public void onClick(View v) {
            // Activated marks UNAVAILABLE, so the click shows the hint instead of running the
            // action.
            if (v.isActivated()) {
                showHint(v);
            } else {
                delegate.onClick(v);
            }
        }

        public final void showHint(View v) {
            // Without a hint, a click on a disabled button does nothing.
            if (hintResId == null) {
                return;
            }
            PopupWindow popup = new PopupWindow(v.getContext(), null, R.attr.popupMenuStyle);
            popup.setFocusable(true);
            TextView tooltipContent = (TextView) LayoutInflater.from(v.getContext()).inflate(R.layout.hint_popup, null);
            tooltipContent.setText(hintResId);
            popup.setWidth(WRAP_CONTENT);
            popup.setHeight(WRAP_CONTENT);
            popup.setContentView(tooltipContent);

            int[] location = new int[2];
            v.getLocationOnScreen(location);

            int devHeightPx = BaseUIUtil.getDeviceHeight(v.getContext());
            // When fewer than 300 pixels remain below the button, the popup is placed above it
            // instead of dropping down: with device height 2000, button height 100 and top at
            // 1650, only 250 remain.
            if (devHeightPx - v.getHeight() - location[1] < 300) {
                Point displaySize = new Point();
                v.getDisplay().getRealSize(displaySize);
                // With BOTTOM gravity the y offset counts up from the bottom of the real display,
                // so displaySize.y - location[1] puts the popup's bottom at the button's top; for
                // a 2000 display and top 1650 the offset is 350.
                popup.showAtLocation(v, Gravity.BOTTOM|Gravity.START, location[0], displaySize.y - location[1]);
            } else {
                popup.showAsDropDown(v);
            }
        }
    }
}
