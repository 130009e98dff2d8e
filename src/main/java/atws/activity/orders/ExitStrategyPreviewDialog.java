/*
 * Bottom sheet that previews an exit strategy before it is submitted. The constructor inflates the
 * layout, sends the submit button to the owning activity and opens the sheet at full screen
 * height. bindSubscription then fills it from the activity's subscription: one description row
 * each for the profit taker and the stop loss, an optional direct-routing notice, and last a
 * label/value summary of the order.
 */
package atws.activity.orders;

import account.AllocationDataHolder;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources2.ResourceStrings;

import atws.app.R;
import atws.shared.activity.orders.AttachOrderHelper;
import atws.shared.activity.orders.OrderDataAccessor;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.WrappedBottomSheetDialog;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import control.Record;
import control.Side;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.contracts.SecType;
import app.contracts.SymbolInfo;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.Logger2;

public class ExitStrategyPreviewDialog extends WrappedBottomSheetDialog {

    public final View contentView;

    /**
     * The sheet behavior lives on the content view's grandparent, so this works only once the view
     * has been added with setContentView. Setting the peek height to the display height makes the
     * sheet open fully expanded.
     */
    private void setPeekHeightToScreen(View view) {
        BottomSheetBehavior.from((View) view.getParent().getParent()).setPeekHeight(BaseUIUtil.getDisplayMetrics(view.getContext()).heightPixels);
    }

    public ExitStrategyPreviewDialog(ExitStrategyActivity activity) {
        super(activity);
        setOwnerActivity(activity);

        // Inflated with no root because the view becomes the dialog's content right after.
        contentView = getLayoutInflater().inflate(R.layout.exit_strategy_preview, null);
        ((Button) contentView.findViewById(R.id.submit_button)).setOnClickListener(view -> onSubmitClicked(activity, view));

        setContentView(contentView);
        // Has to follow setContentView; before that the content view has no parents for the
        // behavior lookup.
        setPeekHeightToScreen(contentView);

        // The holder's layout mode is switched only when the default layout mode is not in use.
        if (!BaseUIUtil.useDefaultLayoutMode()) {
            ((ViewGroup) contentView.findViewById(R.id.layout_holder)).setLayoutMode(1);
        }
    }

    /**
     * The clicked view is not used; submitting is handed entirely to the activity.
     */
    public static void onSubmitClicked(ExitStrategyActivity activity, View view) {
        activity.onSubmitPressed();
    }

    /**
     * Hides the row when the helper is disabled and skips the rest. Otherwise it builds the
     * description text and picks the row icon.
     */
    public final void bindAttachRow(int id, AttachOrderHelper helper) {
        View content = findViewById(id);
        boolean displayRow = helper.isEnabled();

        BaseUIUtil.setVisible(content, displayRow);
        if (displayRow) {
            boolean isProfit = helper.isProfitTaker();
            String price = helper.getPrice().toDisplayString();
            String shares = helper.getQuantityText();

            boolean isLimit = helper.isLimitOrder();
            boolean sideBuy = helper.isBuySide();

            // The template depends on order kind and side: for example a limit order on the buy
            // side uses ATTACH_LIMIT_ORDER_AS_PROFIT_DESCRIPTION, and a stop order on the sell
            // side uses ATTACH_STOP_ORDER_AS_LOSS_DESCRIPTION.
            String ruleRaw = isLimit ?
                    ResourceStrings.getString(sideBuy ? R.string.ATTACH_LIMIT_ORDER_AS_PROFIT_DESCRIPTION : R.string.ATTACH_LIMIT_ORDER_AS_LOSS_DESCRIPTION) :
                    ResourceStrings.getString(sideBuy ? R.string.ATTACH_STOP_ORDER_AS_PROFIT_DESCRIPTION : R.string.ATTACH_STOP_ORDER_AS_LOSS_DESCRIPTION);

            // Each placeholder value is wrapped in b tags so Html.fromHtml below shows it in bold;
            // a placeholder absent from the template is simply not filled.
            String ruleText = ruleRaw
                    .replace("{attachType}", "<b>" + ResourceStrings.getString(isProfit ? R.string.PROFIT_TAKER : R.string.STOP_LOSS) + "</b>")
                    .replace("{price}", "<b>" + price + "</b>")
                    .replace("{amount}", "<b>" + shares + "</b>");

            Spanned spanned = Html.fromHtml(ruleText);
            ((TextView) content.findViewById(R.id.description)).setText(spanned);
            ImageView iconView = (ImageView) content.findViewById(R.id.icon);

            // With the inverse tick color scheme a profit row gets the profit icon turned 180
            // degrees. Otherwise a profit row gets the loss icon unrotated.
            if (AppConfig.INSTANCE.isTicksColorSchemeInverse()) {
                iconView.setImageResource(isProfit ? R.drawable.ic_stopper_profit : R.drawable.ic_stopper_loss);
                iconView.setRotation(180f);
            } else {
                iconView.setImageResource(isProfit ? R.drawable.ic_stopper_loss : R.drawable.ic_stopper_profit);
            }
        }
    }

    /**
     * Clears the summary list and rebuilds it from scratch on each call, so calling it again does
     * not duplicate rows.
     */
    public final void populateOrderSummary(ExitStrategySubscription subscription) {
        OrderDataAccessor accessor = subscription.getOrderData();
        OrderRulesResponse rules = subscription.getOrderRules();

        // The account lookup result is used directly, so the accessor's account must resolve to a
        // known account.
        String account = AllocationDataHolder.findAccount(accessor.getAccount()).getDisplayName();
        ((TextView) contentView.findViewById(R.id.accountValue)).setText(account);

        AttachOrderHelper profitTaker = subscription.getProfitTakerData();
        AttachOrderHelper stopLoss = subscription.getStopLossData();
        LinearLayout list = (LinearLayout) contentView.findViewById(R.id.list);
        list.removeAllViews();

        Side entryOrderSide = Side.fromCharacter(accessor.side());
        SecType secType = SecType.fromCode(accessor.getSecType());

        Number quantityRaw = accessor.getQuantity();
        // A missing quantity is shown as 0 rather than failing.
        double quantity = quantityRaw != null ? quantityRaw.doubleValue() : 0;

        // Without order rules the quantity is formatted with no size increment, an empty size
        // display and no quantity rule.
        Integer sizeIncrement = rules != null ? rules.getSizeIncrement() : null;

        String quantityText = OrderRulesResponse.formatQuantity(
                quantity,
                false,
                sizeIncrement,
                secType,
                rules != null ? rules.getSizeDisplay() : "",
                Logger2.toBoolean(accessor.isCashQuantity(), false),
                entryOrderSide.getCode(),
                false,
                rules != null ? rules.getQuantityRule() : null
        );

        boolean takesProfit = profitTaker.isEnabled();
        boolean hasStop = stopLoss.isEnabled();

        // Both attachments enabled gives Bracket, only the profit taker gives Limit, and any other
        // case, including neither enabled, gives Stop.
        String orderType = takesProfit ?
                hasStop ? ResourceStrings.getString(R.string.BRACKET) : OrderTypeToken.LIMIT.getDisplayName() :
                OrderTypeToken.STOP.getDisplayName();
        String symbol = SymbolInfo.describeRecord(subscription.getRecord());

        List<Pair<String, String>> entries = new ArrayList<>();

        entries.add(new Pair<>(ResourceStrings.getString(R.string.SYMBOL), symbol));
        entries.add(new Pair<>(ResourceStrings.getString(R.string.QUANTITY), quantityText));
        entries.add(new Pair<>(ResourceStrings.getString(R.string.ORDER_TYPE_2), orderType));

        // The price rows appear only for enabled attachments, so a stop-only order lists just the
        // stop price.
        if (takesProfit) {
            String limitPrice = profitTaker.getPrice().toDisplayString();
            entries.add(new Pair<>(ResourceStrings.getString(R.string.PROFIT_TAKER_LIMIT_PRICE), limitPrice));
        }

        if (hasStop) {
            String stopPrice = stopLoss.getPrice().toDisplayString();
            entries.add(new Pair<>(ResourceStrings.getString(R.string.STOP_LOSS_STOP_PRICE), stopPrice));
        }

        // Time in force and outside regular hours are fixed values here and are not read from the
        // order data.
        entries.add(new Pair<>(ResourceStrings.getString(R.string.TIME_IN_FORCE), TimeInForce.DAY.getDisplayName()));
        entries.add(new Pair<>(ResourceStrings.getString(R.string.OUTSIDE_RTH), ResourceStrings.getString(R.string.NO)));

        LayoutInflater inflater = getLayoutInflater();
        // Rows are inflated against the list for layout parameters but not attached, then added
        // one by one in entry order.
        for (Pair<String, String> pair : entries) {
            View row = inflater.inflate(R.layout.exit_strategy_preview_label_value, list, false);
            ((TextView) row.findViewById(R.id.label)).setText(pair.first);
            ((TextView) row.findViewById(R.id.value)).setText(pair.second);
            list.addView(row);
        }
    }

    /**
     * Binds both attach rows first, then the direct-routing notice, then the summary; every view
     * is refreshed from the subscription's current data.
     */
    public void bindSubscription(ExitStrategyActivity activity, Bundle selected) {
        ExitStrategySubscription subscription = activity.getSubscription();

        bindAttachRow(R.id.profit_taker, subscription.getProfitTakerData());
        bindAttachRow(R.id.stop_loss, subscription.getStopLossData());

        View directedPanel = contentView.findViewById(R.id.directed_exchange_panel);
        TextView directedText = ((TextView) contentView.findViewById(R.id.directed_exchange_text));

        Record record = subscription.getRecord();
        String directedExchange = record.directedExchange();

        // The notice is shown only when the record has a non-empty directed exchange and is hidden
        // otherwise, so a rebind clears a stale notice.
        if (StringUtils.isNotEmpty(directedExchange)) {
            directedPanel.setVisibility(View.VISIBLE);
            directedText.setText(ResourceStrings.format(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER, BaseUIUtil.formatExchange(directedExchange, record.hasRoutingFlag())));
        } else {
            directedPanel.setVisibility(View.GONE);
        }

        populateOrderSummary(subscription);
    }
}
