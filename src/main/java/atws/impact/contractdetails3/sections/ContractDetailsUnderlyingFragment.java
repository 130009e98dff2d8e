/*
 * Shows the current contract's underlying as a tappable panel with company logo, symbol, last
 * price and price change. The fragment asks for underlying fields through underlyingMktDataFlags.
 * Underlying records reach updateFromUnderlyingRecordUi, which stores the record in the
 * subscription and refreshes the panel. The subscription makes no data requests of its own: it
 * keeps the last underlying record, replays it when a host binds and uses it to open that
 * contract's details on tap. The logo is requested at most once per fragment instance, guarded by
 * an atomic flag.
 */
package atws.impact.contractdetails3.sections;

import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.ActivityHost;
import atws.activity.contractdetails.ContractDetailsTextStyle;
import atws.app.R;
import atws.shared.activity.base.ActivitySubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.logos.CompanyLogoLoader;
import atws.shared.util.BaseUIUtil;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import app.contracts.ContractDetailsOpener;

import control.OrderEntryBase;
import control.Record;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * The section for Underlying ContractDetails section.
 */
public class ContractDetailsUnderlyingFragment extends BaseMarketDataFragment<ContractDetailsUnderlyingFragment.UnderlyingSubscription> {

    private static final IntFlags UNDERLYING_FLAGS = new IntFlags(
            MarketDataField.SYMBOL,
            MarketDataField.CONTRACT_DESCRIPTION,
            MarketDataField.LAST_PRICE,
            MarketDataField.CHANGE,
            MarketDataField.CHANGE_PERCENT,
            MarketDataField.CONID_EXCHANGE);

    private UnderlyingPanel m_underlyingPanel;

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes sure the subscription exists before the base class builds the view, so the view
        // callbacks below can reach it through getSubscription.
        getOrCreateSubscription();
        return super.onCreateViewGuarded(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The cast requires the inflated root to be a ViewGroup, because the panel looks up its
        // child views inside it.
        m_underlyingPanel = new UnderlyingPanel((ViewGroup) view);
        // A tap anywhere on the section opens the underlying's details. Nothing opens until a
        // record has been stored, because openContractDetails returns when underlyingRecord is
        // null.
        view.setOnClickListener(v -> {
            UnderlyingSubscription subscription = getSubscription();
            if (subscription != null) {
                subscription.openContractDetails();
            } else {
                logger().err(".onViewCreatedGuarded can't open contract details due subscription is null");
            }
        });
    }

    /**
     * Holder for the latest underlying record. It is the state shared between record updates, host
     * rebinding and the click handler.
     */
    public static class UnderlyingSubscription extends ActivitySubscription {
        public Record underlyingRecord;

        public UnderlyingSubscription(BaseSubscription.SubscriptionKey id) {
            super(id);
            SubscriptionKeys.registerSubscription(this);
        }

        /**
         * Left empty because records are pushed in through setUnderlyingRecord rather than fetched
         * here.
         */
        @Override
        public void subscribe() {
            // intentionally empty
        }

        @Override
        public void unsubscribe() {
            // intentionally empty
        }

        @Override
        public void bindHost(ActivityHost host) {
            super.bindHost(host);
            // A newly bound host is refreshed at once from the stored record, but only when it
            // implements ContractDetailsSection and a record has already arrived.
            if (underlyingRecord != null && host instanceof ContractDetailsSection) {
                ((ContractDetailsSection) host).updateFromUnderlyingRecordUi(underlyingRecord);
            }
        }

        public void setUnderlyingRecord(Record record) {
            underlyingRecord = record;
        }

        public void openContractDetails() {
            Activity activity = activity();
            // Returns without action when the host activity is not a FragmentActivity or no
            // underlying record is known yet.
            if (!(activity instanceof FragmentActivity)) {
                return;
            }

            OrderEntryBase oe = underlyingRecord;
            if (oe == null) {
                return;
            }

            // The target contract is identified by the stored record's contract key and security
            // type code.
            new ContractDetailsOpener().openContractDetails(new ContextActionsRequest(), (FragmentActivity) activity, oe.getContractKey(), oe.getSecurityTypeCode());
        }
    }

    @Override
    public UnderlyingSubscription createSubscription(BaseSubscription.SubscriptionKey id, Object ... arg) {
        return new UnderlyingSubscription(id);
    }

    @Override
    public IntFlags underlyingMktDataFlags() {
        return UNDERLYING_FLAGS;
    }

    @Override
    public void updateUiFromRecordImpl(Record record) {
        // do nothing
    }

    @Override
    public void updateFromUnderlyingRecordUi(Record record) {
        // The record is stored first, so later taps and rebinds use the newest one. The panel
        // refresh is skipped when the view has not been created yet.
        UnderlyingSubscription s = getSubscription();
        if (s != null) {
            s.setUnderlyingRecord(record);
        }
        UnderlyingPanel p = m_underlyingPanel;
        if (p != null) {
            p.updateFromRecord(record);
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsUnderlyingFragment";
    }

    public class UnderlyingPanel extends ContractDetailsTextStyle {
        public final ViewGroup container;
        public ImageView logoView;
        public TextView symbolView;
        public TextView lastPriceView;
        public TextView priceChangeView;

        public UnderlyingPanel(ViewGroup container) {
            super(container.getContext());
            this.container = container;
            logoView = (ImageView) container.findViewById(R.id.companyLogo);
            symbolView = (TextView) container.findViewById(R.id.symbol);
            lastPriceView = (TextView) container.findViewById(R.id.lastPrice);
            priceChangeView = (TextView) container.findViewById(R.id.priceChange);
        }

        /**
         * A null bitmap hides the logo view. Otherwise the bitmap is scaled to the view first, and
         * layout is requested because the visibility change can alter the panel size.
         */
        public final void setLogo(Bitmap bitmap) {
            if (bitmap != null && logoView != null) {
                Bitmap scaledLogo = BaseUIUtil.scaleLogoBitmap(bitmap, logoView);
                logoView.setImageBitmap(scaledLogo);
            }
            BaseUIUtil.setVisibleOrGone(logoView, bitmap != null);
            container.requestLayout();
        }

        public final void loadLogo(Record record) {
            // Because of short-circuiting, the once-only flag is consumed only when the logo view
            // exists and the record carries a conidExchange. A record without one does not block a
            // later request.
            if (logoView != null && record.conidExchange() != null && !getLogoRequested(ContractDetailsUnderlyingFragment.this).getAndSet(true)) {
                // The logo view's hash code is passed as the request identifier, and setLogo
                // receives the loaded bitmap.
                CompanyLogoLoader.getInstance().loadLogo(record.conidExchange().conid(), CompanyLogoLoader.CompanyLogoType.ORIGINAL, logoView.hashCode(), this::setLogo);
            }
        }

        public void updateFromRecord(Record record) {
            loadLogo(record);

            updateTextView(symbolView, record.symbol());
            updateTextView(lastPriceView, BaseUIUtil.wrapBidi(record.lastPrice()));
            // The price change text and style come from the inherited applyRecordText helper; when
            // the view is missing, the error is logged instead.
            if (priceChangeView != null) {
                applyRecordText(priceChangeView, record);
            } else {
                ContractDetailsUnderlyingFragment.this.logger().err(".updateFromRecordUi can't update price change. Text field was not initialized");
            }
        }
    }

    /**
     * True if company logo is already requested in this fragment instance.
     */
    private final AtomicBoolean m_logoRequested = new AtomicBoolean(false);

    @Override
    public boolean isSectionHidden() {
        // The section is always shown, whatever the security type.
        return false;
    }

    /**
     * Static accessor that gives the inner panel access to the fragment's once-only logo flag.
     */
    public static AtomicBoolean getLogoRequested(ContractDetailsUnderlyingFragment inst) {
        return inst.m_logoRequested;
    }
}
