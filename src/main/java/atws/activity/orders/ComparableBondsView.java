/*
 * Shows, in an expandable section, one row for each comparable bond in the order size rules.
 * initViews must run first, because it finds comparableBondsHolder. update then rebuilds the rows
 * there and hides the whole section when the list is empty. bindBondView fills each row's title,
 * its last-trade line and the bid or ask line for the order's side, and makes the row open a chart
 * for that bond. The two quote colours are resolved once in the constructor from theme attributes,
 * and every row shares them.
 */
package atws.activity.orders;

import app.tagging.FieldTags;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contract.select.ContractSelectedParcelable;
import app.navigation.NavigationHub;
import orders.OrderSizeRules;

import atws.app.R;
import atws.shared.ui.ExpandableCountSection;
import atws.shared.util.BaseUIUtil;

import contracts.QuotePersistentItem;

import app.resources2.ResourceStrings;

import app.contracts.ConidExchange;

import text.StringUtils;

import java.util.List;

public class ComparableBondsView extends ExpandableCountSection {

    public LinearLayout comparableBondsHolder;
    public final Context context;
    public final LayoutInflater inflater;
    public final int redColor;
    public final int blueColor;

    public ComparableBondsView(Context context, View rootView, int containerId, int countId, String labelText, boolean initialState) {
        super(rootView, containerId, countId, labelText, initialState);

        this.context = context;
        inflater = LayoutInflater.from(context);
        // Red colours the ask line when buying and blue colours the bid line when selling;
        // bindBondView picks between them.
        redColor = BaseUIUtil.resolveColor(context, R.attr.common_red_100);
        blueColor = BaseUIUtil.resolveColor(context, R.attr.buy_blue_100);
    }

    @Override public void initViews() {
        super.initViews();
        hideCount();
        comparableBondsHolder = getRootView().findViewById(R.id.comparable_bonds_holder);
    }

    /**
     * Only action 'B' counts as buy. Any other char is treated as sell, so the row shows the BID
     * label, blue text and the NO_BIDS message.
     */
    public final void bindBondView(final OrderSizeRules.ComparableBond bond, View bondView, char action) {
        boolean buyAction = 'B' == action;
        TextView title = bondView.findViewById(R.id.title);
        TextView description = bondView.findViewById(R.id.description);
        TextView lastField = bondView.findViewById(R.id.last);
        TextView bidAskField = bondView.findViewById(R.id.bid_ask);

        // Symbol and exchange are joined with no separator. A missing one becomes an empty string
        // rather than "null".
        title.setText(StringUtils.nullToEmpty(bond.getMdField(FieldTags.SYMBOL)) + StringUtils.nullToEmpty(bond.getMdField(FieldTags.EXCHANGE)));
        description.setText(bond.getMdField(FieldTags.DESCRIPTION));


        // Builds text such as "Last: 99.5 (4.1) <date>". The bracketed yield appears only when it
        // has text, and a null last price or date leaves an empty gap.
        StringBuilder sb = new StringBuilder();
        sb.append(ResourceStrings.get(R.string.LAST)).append(": ")
                .append(StringUtils.nullToEmpty(bond.getLast())).append(" ");
        if (StringUtils.hasText(bond.getLastYield())) {
            sb.append("(").append(StringUtils.nullToEmpty(bond.getLastYield())).append(") ");
        }
        sb.append(StringUtils.nullToEmpty(bond.getLastTradeDate()));
        lastField.setText(sb.toString());

        // The quote line needs both price and size. If either is missing, the side's "no asks" or
        // "no bids" string is shown instead.
        if (bond.getPrice() != null && bond.getSize() != null) {
            sb = new StringBuilder();
            sb.append(ResourceStrings.get(buyAction ? R.string.ASK : R.string.BID)).append(": ");
            // priceStart marks where the value begins, after the label and ": ", so only the
            // price, size and yield get coloured. For example, with the label "Ask" it is 5 and
            // the span covers "101.5@10 (4.2)".
            int priceStart = sb.length();
            sb.append(StringUtils.nullToEmpty(bond.getPrice())).append("@")
                    .append(StringUtils.nullToEmpty(bond.getSize()));
            if (StringUtils.hasText(bond.getYield())) {
                sb.append(" (").append(StringUtils.nullToEmpty(bond.getYield())).append(")");
            }
            String text = sb.toString();

            SpannableString span = new SpannableString(text);
            int color = buyAction ? redColor : blueColor;
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            span.setSpan(colorSpan, priceStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            bidAskField.setText(span);
        } else {
            bidAskField.setText(ResourceStrings.get(buyAction ? R.string.NO_ASKS : R.string.NO_BIDS));
        }

        bondView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The chart screen gets a contract built from the bond's conid and exchange, its
                // security type and its symbol, passed under the "atws.contractdetails.data"
                // extra.
                ContractSelectedParcelable contract = new ContractSelectedParcelable(new QuotePersistentItem.Builder(new ConidExchange(bond.getConidEx()))
                        .withSecType(bond.getMdField(FieldTags.SEC_TYPE))
                        .withDescriptions(bond.getMdField(FieldTags.SYMBOL), null, null, null)
                        .build());

                Intent chartActivity = new Intent(getContext(ComparableBondsView.this), NavigationHub.getLaunchIntents().getChartClass());
                chartActivity.putExtra("atws.contractdetails.data", contract);
                getContext(ComparableBondsView.this).startActivity(chartActivity);
            }
        });
    }

    public static Context getContext(ComparableBondsView view) {
        return view.context;
    }

    public void update(OrderSizeRules orderSizeRules, char action) {
        // A null rules object leaves the current rows and the section's visibility as they were.
        if (orderSizeRules != null) {
            // Rows are rebuilt from scratch on each update, so bonds from an earlier call do not
            // remain.
            comparableBondsHolder.removeAllViews();

            List<OrderSizeRules.ComparableBond> comparables = orderSizeRules.getComparables();
            getRootView().setVisibility(comparables.size() > 0 ? View.VISIBLE : View.GONE);
            for (OrderSizeRules.ComparableBond bond : comparables) {
                // The row is inflated against the holder to get its layout params but is not
                // attached to it, so addView adds each row once.
                View bondView = inflater.inflate(R.layout.comparable_bond_item, comparableBondsHolder, false);
                bindBondView(bond, bondView, action);
                comparableBondsHolder.addView(bondView);
            }
        }
    }
}
