/*
 * Ties one contract record to a screen's lifecycle. The constructor restores the record into the
 * parent chart state, if there is one, and destroys a registered subscription under the same key
 * that holds a different contract. On attach, the order-type holder gets the updatable as its
 * listener and is handed the record. Subscribing registers the holder on the record, and for bonds
 * and bills it also requests contract details until the loaded flag is set. The holder must be set
 * before any attach or subscribe call, since those methods dereference it.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.activity.base.BaseFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StatefulActivityBase;
import atws.shared.activity.base.SubscriptionDelegate;

import app.bridge.SubscriptionKeys;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.marketdata.MarketDataFlags;

import control.ConnectionController;
import control.Record;

import records.OrderTypeSupplier;
import records.RecordUpdatable;

import app.contracts.ContractDetails;
import app.contracts.GroupListener;
import app.contracts.SecType;

import text.TextUtil;

import utils.Logger2;

public abstract class ContractDetailsSubscription2 extends StatefulActivityBase
{
	public final Record contractRecord;
	public OrderTypeSupplier holder;
	/**
	 * Passed to the record on the next unsubscribe and then reset to false, so a forced update
	 * applies to one unsubscribe only.
	 */
	public boolean forceUpdate;
	/**
	 * Either quote callback sets this; while it stays false, each bond or bill subscribe repeats
	 * the contract-details request.
	 */
	public boolean loaded = false;

	public ContractDetailsSubscription2(BaseSubscription.SubscriptionKey subscriptionKey, Record record)
	{
		super(subscriptionKey);
		contractRecord = record;
		// The parent state is a chart subscription, if any; it is restored with this record under
		// the record's extended contract id.
		SubscriptionDelegate d = getParentSubscription();
		if (d != null) {
			d.restore(record.getConidEx(), record);
		}
		// Two subscriptions may share a key only when their contract keys match; one for a
		// different contract is destroyed and logged.
		ContractDetailsSubscription2 s = (ContractDetailsSubscription2)SubscriptionKeys.lookup(getKey());
		if (s != null && !s.isSameRecord(record)) {
			s.destroy();
			Logger2.log("BaseContractDetailsSubscription subscription with same key but different record found!");
		}
	}

	public void onFragmentAttached(atws.activity.base.ActivityHost fragment, RecordUpdatable updatable)
	{
		// The base result handling runs first; the holder is then rewired to the new updatable and
		// handed the current record at once.
		super.onResult(fragment);
		holder.setListener(updatable);
		holder.onRecord(getRecord());
	}


	public void onActivityAttached(Activity activity, RecordUpdatable updatable)
	{
		super.onCreate(activity);
		holder.setListener(updatable);
		holder.onRecord(getRecord());
	}

	public Record getRecord()
	{
		return contractRecord;
	}

	public boolean isSameRecord(Record record)
	{
		// Compares contract keys, not object identity.
		return TextUtil.areEqual(getRecord().contractKey(), record.contractKey());
	}

	public ChartSubscription getParentSubscription()
	{
		return (ChartSubscription)getState();
	}

	public void setHolder(OrderTypeSupplier holder)
	{
		this.holder = holder;
	}

	public void setForceUpdate(boolean forceUpdate)
	{
		this.forceUpdate = forceUpdate;
	}

	public OrderTypeSupplier getHolder() { return holder; }

	@Override
	public void onDetach(Activity activity)
	{
		ChartSubscription chartSubscription = getParentSubscription();
		if (chartSubscription != null) {
			// The chart is detached before the base detach runs.
			chartSubscription.detachChart();
		}
		super.onDetach(activity);
	}

	@Override
	public void onStart(Activity activity) {
		// The dialog is removed and the holder drops its listener before the base start, so record
		// updates reach no view until the next attach.
		activity.removeDialog(40);
		holder.setListener(null);
		super.onStart(activity);
	}

	@Override
	public void onSubscribe()
	{
		// The holder is registered on the record before the base subscribe runs.
		getRecord().subscribe(holder, true);
		super.onSubscribe();
		// A bond or bill that has not yet loaded its details requests them again on each
		// subscribe.
		if (SecType.isBondOrBill(SecType.fromCode(getRecord().secType())) && !loaded) {
			subscribeForQuotes();
		}
	}

	@Override
	public void onUnsubscribe()
	{
		// The pending forceUpdate flag is used here and then cleared.
		getRecord().unsubscribe(holder, forceUpdate);
		forceUpdate = false;
		super.onUnsubscribe();
	}

	@Override
	public void onReconnect(boolean reconnected)
	{
		// Only a true reconnect asks the controller for all records; otherwise nothing happens.
		if (reconnected) {
			ConnectionController.getInstance().requestAllRecords();
		}
	}

	private void subscribeForQuotes() {
		GroupListener listener = new GroupListener()
		{
			@Override
			public void onMessage(String msg)
			{
				// A message reply also sets loaded, so later subscribes do not request again.
				loaded = true;
			}

			@Override
			public void onGroup(ContractDetails contractDet)
			{
				// Details are merged into the record first, then the holder is handed the updated
				// record.
				getRecord().applyContractDetails(contractDet);
				holder.onRecord(getRecord());
				loaded = true;
			}
		};
		// The request carries only the last-size field flag.
		getRecord().requestContractDetails(listener, MarketDataFlags.forRequest(MarketDataFlags.of(new IntFlags(MarketDataField.FIELD_LAST_SIZE))));
	}
}
