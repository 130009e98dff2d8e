/*
 * Slider dialog that edits a limit price as a ratio to a reference price taken from priceCash_.
 * buildIntent turns the prices into ratios for the wheel model, and the Contract control displays
 * them. On confirm, the listener multiplies the chosen ratio back by the reference price, snaps it
 * to the PriceRule and stores it in the order holder. The real control is built only after the
 * dialog's own fields are set, and the dialog shows itself 110 ms after construction.
 */
package app.dalvarel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.orders.BaseOrderEntryHolder;
import atws.shared.activity.orders.OrderSideAware;
import atws.shared.ui.component.ClientHandler;
import atws.shared.ui.component.Contract;
import atws.shared.ui.component.SliderColorState;
import atws.shared.util.CompletionCallback;

import control.PriceRule;
import control.PriceValue;
import control.Record;

import app.resources2.ResourceStrings;
import resources.DimenRes;
import resources.LayoutIds;

public class LimitEditorDialog extends SliderEditorDialog implements CompletionCallback {

    public final Record             record;
    public final OrderSideAware     marketData;
    public final BaseOrderEntryHolder orderHolder;
    public final PriceRule priceRule;
    public final PriceValue         priceLimit;
    public final boolean            useStop;
    public final boolean            useSplit;
    public       boolean            initialized;

    public LimitEditorDialog( final Activity ctx, final PriceRule priceRule_, final PriceValue priceLimit_,
            final PriceValue priceCash_, final PriceValue priceStop_,
            final BaseOrderEntryHolder orderHolder_, final Record record_, final ViewGroup container, final View ownerView,
            final boolean useStop_, final OrderSideAware marketData_, final boolean useSplit_) {

        super( ctx, buildIntent( priceLimit_, priceCash_, priceStop_ ), new ValueSetListener() {
            @Override public void onValueSet(final DialogInterface dlg, final Double value) {
                dlg.dismiss();
                // Converts the confirmed ratio back into a price; a null result from
                // computeAdjustedPrice is passed on as is.
                orderHolder_.setValue( computeAdjustedPrice( value, priceCash_.getValue(), priceRule_ ) );
            }
        }, container, ownerView );

        record = record_;
        marketData = marketData_;
        orderHolder = orderHolder_;
        priceRule = priceRule_;
        priceLimit = priceCash_;
        useStop = useStop_;
        useSplit = useSplit_;

        // When stop or split is in use, the top margin includes the split row height.
        initialized = useStop_ || orderHolder_.isSplitEnabled();

        // During the base constructor priceRule was still null, so populate created no control;
        // this second pass builds the Contract now that the fields are set.
        initContentView();

        // The earlier applyIntent call found no control and returned, so the model and the
        // callbacks are applied here.
        applyIntent( getLaunchIntent() );

        ctx.getWindow().getDecorView().postDelayed( new Runnable() { public void run() { show(); } }, 110 );
    }

    public static Double computeAdjustedPrice( final Double qty_, final Double price_,
            final PriceRule priceRule_ ) {

        return computePrice( qty_, price_, priceRule_ );
    }

    public static Double computePrice( final Double qty_, final Double price_, final PriceRule priceRule_ ) {
        // MIN_VALUE and MAX_VALUE stand for the rule's sentinel prices
        if( qty_ == Double.MIN_VALUE )
            return PriceRule.SENTINEL_MIN;
        // Example: ratio 1.02 at reference 100 gives 102, which the rule then maps to its matching
        // PriceValue; without a rule or a match the result is null.
        final Double price = qty_ == Double.MAX_VALUE? PriceRule.SENTINEL_MAX : Double.valueOf( qty_ * price_ );
        final PriceValue priceValue = priceRule_ != null? priceRule_.findPriceValue( price ) : null;
        return priceValue != null? Double.valueOf( priceValue.getValue() ) : null;
    }

    public static Intent buildIntent( final PriceValue priceLimit_, final PriceValue priceCash_, final PriceValue priceStop_ ) {
        final double price = priceLimit_.getValue();
        final double price2 = priceCash_.getValue();

        // Example: limit 102 and reference 100 give ratio 1.02; a max-sentinel limit keeps
        // Double.MAX_VALUE, which computePrice maps back to SENTINEL_MAX.
        final double ratio = PriceRule.isMaxSentinel( price ) ? Double.MAX_VALUE : price / price2;
        final SliderColorState initInfo = new SliderColorState( ratio, 1.0d );

        if( priceStop_ != null )
            initInfo.setStopRatio( priceStop_.getValue() / price2 );

        final Intent launchIntent = new Intent();
        launchIntent.putExtra( "atws.activity.dalvarel.init_info", initInfo );
        return launchIntent;
    }

    @Override
    public int getItemHeightRes() {
        return DimenRes.wheel_item_height;
    }

    @Override
    public int getAvailableHeight( final Intent intent ) {
        final int height = super.getAvailableHeight( intent );
        // The limit rows are subtracted from the wheel's available height only when the control
        // reports a top margin.
        return !((Contract)getControl()).hasTopMargin() ? height : height - getTopMargin();
    }

    public final int getTopMargin() {
        // Three limit rows plus, when initialized is true, one split row: rows of 48 and 40 give
        // 144 or 184.
        return (ResourceStrings.dimen(DimenRes.limit_row_height) * 3) + ( initialized ? ResourceStrings.dimen(DimenRes.split_row_height) : 0);
    }

    public Contract createWheel( final ViewGroup contentLayout, final double orderPrice_,
            final PriceRule priceCalc_, final Record record_, final boolean stopEnabled_, final OrderSideAware md_,
            final BaseOrderEntryHolder orderHolder_, final boolean splitAllowed_ ) {
        return new Contract( contentLayout, orderPrice_, priceCalc_, record_, stopEnabled_, md_, orderHolder_, splitAllowed_ );
    }

    @Override
    public void onCompleted() {
        final ClientHandler control = getControl();
        // The call is forwarded only when the current control itself implements
        // CompletionCallback.
        if( control instanceof CompletionCallback )
            ( (CompletionCallback)control ).onCompleted();
    }

    @Override
    public ViewGroup createContentView( final Context context ) {
        return (ViewGroup)LayoutInflater.from( context ).inflate( LayoutIds.limit_wheel_dialog, null );
    }

    @Override
    public void populate( final ViewGroup contentLayout ) {
        if( priceRule != null )
            setWheel( createWheel( contentLayout, priceLimit.getValue(), priceRule, record, useStop, marketData, orderHolder, useSplit ) );
    }
}
