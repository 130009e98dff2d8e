/*
 * Keeps a contract-details subscription tied to an underlying Record and to the fragment that
 * displays it, and starts the options-permission flow on refresh. bindRecord registers
 * underlyingSink on the record and points it at the fragment's listenable; onPause removes that
 * listener and onResume binds it again. When onResume runs before a host exists, pendingRebind
 * defers the rebind until onResult sees a ContractDetailsFragment. refresh hands three
 * RunnableAction subclasses to the permissions helper, each of which shows a dialog through the
 * activity's support fragment manager.
 */
package contractdetails;

import app.bridge.OrderEntryFragment;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.contractdetails.sheet.OptionsUserCapabilitiesHelper;
import app.navigation.Refreshable;

import atws.activity.base.ActivityHost;
import atws.activity.contractdetails2.ContractDetailsSubscription2;
import atws.impact.contractdetails3.ContractDetailsFragment;
import atws.impact.promo.ImpactPromoWebAppType;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.chart.ChartView;

import control.ConnectionController;
import control.Record;

import records.OrderTypeSupplier;
import listenable.RecordListenable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subscription for ContractDetails to operate within subscriptions structure
 */
public class ContractDetailsSubscription extends ContractDetailsSubscription2 implements Refreshable {
    /**
     * Record the underlying record listener is bound to.
     */
    public Record boundRecord;

    /**
     * Listener registered on boundRecord; setListener redirects its output to whichever listenable
     * the current fragment supplies, so the same instance is reused across rebinds.
     */
    public final OrderTypeSupplier underlyingSink = new OrderTypeSupplier();

    /**
     * Set by onResume when no host is attached yet and cleared by onResult with getAndSet, so the
     * deferred rebind runs at most once per set.
     */
    public final AtomicBoolean pendingRebind = new AtomicBoolean(false);

    public ContractDetailsSubscription(BaseSubscription.SubscriptionKey key, Record record) {
        super(key, record);
        OrderEntryFragment.attachSubscription(this);
    }

    @Override
    public SubscriptionDelegate createState() {
        return new ChartSubscription(this, false, ChartView.Mode.impactApp);
    }

    public void bindRecord(Record boundRecord, RecordListenable underlyingRecordListenable, boolean subscribe) {
        this.boundRecord = boundRecord;
        underlyingSink.setListener(underlyingRecordListenable);
        // When addListener returns true and subscribe is set, fresh data is requested from the
        // connection; otherwise, including every rebind from onResume and onResult (which pass
        // false), the sink is fed the record's current state right away.
        if (this.boundRecord.addListener(underlyingSink, true) && subscribe) {
            ConnectionController.getInstance().sendRecordUpdate(this.boundRecord);
        } else {
            underlyingSink.onRecord(this.boundRecord);
        }
    }

    /**
     * Grants access to the bound Record
     */
    public Record getUnderlyingRecord() {
        return boundRecord;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsSubscription3";
    }

    @Override
    public void onResume() {
        // Nothing is rebound before bindRecord has run once, and a host fragment that is not a
        // ContractDetailsFragment is ignored.
        if (boundRecord != null) {
            ActivityHost parent = getFragment();
            if (parent != null) {
                Fragment fragment = parent.getFragment();
                if (fragment instanceof ContractDetailsFragment) {
                    bindRecord(boundRecord, ((ContractDetailsFragment) fragment).getUnderLyingRecordListenable(), false);
                }
            } else {
                // rebind once the fragment is attached
                pendingRebind.set(true);
            }
        }
        super.onResume();
    }

    @Override
    public void onResult(ActivityHost activityHost) {
        Fragment fragment = activityHost.getFragment();
        if (fragment instanceof ContractDetailsFragment) {
            ContractDetailsFragment contractDetailsFragment = (ContractDetailsFragment) fragment;
            super.onFragmentAttached(activityHost, contractDetailsFragment.getRecordListenable());
            // getAndSet clears the flag before rebinding, so a later onResult does not bind a
            // second time.
            if (pendingRebind.getAndSet(false)) {
                bindRecord(boundRecord, contractDetailsFragment.getUnderLyingRecordListenable(), false);
            }
        } else {
            super.onResult(activityHost);
        }
    }

    @Override
    public void onPause() {
        Record record = getUnderlyingRecord();
        if (record != null) {
            OrderTypeSupplier supplier = underlyingSink;
            if (supplier != null) {
                // Detaches the sink while paused so record updates stop reaching the fragment
                // until onResume binds it again.
                record.removeListener(supplier, true);
            }
        }

        super.onPause();
    }

    @Override
    public void refresh() {
        try {
            // getFragment() may return null when no host is attached, which ends in the
            // NullPointerException handler below rather than in an explicit check.
            AppCompatActivity activity = (AppCompatActivity) getFragment().getActivityIfSafe();
            if (activity != null) {
                // Each callback is a method reference bound to a fresh state object: the first two
                // show the options promo dialog for OPTIONS_REQUEST and OPTIONS_PENDING, the third
                // shows the ad dialog.
                OptionsUserCapabilitiesHelper.Companion.requestOptionsTradingPermissions(activity, new OptionsUserCapabilitiesHelper.Callbacks(new OptionsPermissionsState(ImpactPromoWebAppType.OPTIONS_REQUEST, null)::start,
                        new OptionsPermissionsState(ImpactPromoWebAppType.OPTIONS_PENDING, null)::start,
                        new PromoFallbackState(null)::start));
            }
        } catch (NullPointerException ex) {
            logger().err("ContractDetailsSubscription3.requestOptionsPermissionsWithAccountSelectionIfNeeded can not get UI fragment");
        }
    }

    public class OptionsPermissionsState extends RunnableAction {
        public final ImpactPromoWebAppType promoType;

        /**
         * The PromoStateBase argument is ignored; only promoType is kept.
         */
        public OptionsPermissionsState(ImpactPromoWebAppType promoType, PromoStateBase promoStateBase) {
            this(promoType);
        }

        public OptionsPermissionsState(ImpactPromoWebAppType type) {
            super();
            promoType = type;
        }

        @Override
        public void show(Activity activity) {
            // The promo dialog needs a support fragment manager, so any other Activity only logs
            // an error.
            if (activity instanceof FragmentActivity) {
                OptionsUserCapabilitiesHelper.showPromoDialog(((FragmentActivity)activity).getSupportFragmentManager(), promoType);
            } else {
                ContractDetailsSubscription.this.logger().err("OptionPermissionsShowState.showImpl can't show bottom sheet activity is not instance of FragmentActivity. Activity: $activity");
            }
        }
    }

    public class PromoFallbackState extends RunnableAction {

        public PromoFallbackState() {
            super();
        }

        /**
         * The marker argument is ignored; this is the same as the no-argument constructor.
         */
        public PromoFallbackState(TableModel marker) {
            this();
        }

        @Override
        public void show(Activity activity) {
            if (activity instanceof FragmentActivity) {
                OptionsUserCapabilitiesHelper.showAdDialog(((FragmentActivity) activity).getSupportFragmentManager());
            } else {
                ContractDetailsSubscription.this.logger().err("PromoFallbackState.showImpl can't show bottom sheet activity is not instance of FragmentActivity. Activity: $activity");
            }
        }
    }
}
