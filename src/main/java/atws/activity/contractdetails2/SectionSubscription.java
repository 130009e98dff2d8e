/*
 * Keeps one contract-details section fed with record updates. It takes the record from the
 * contract details activity at construction. When an activity binds, it finds the section with its
 * id and attaches it to its own order-type holder; unbinding clears the holder's listener and
 * drops the section. Subscribing registers that holder on the record and unsubscribing removes it.
 * A network update is sent only when the record reports one is needed and the call was not
 * user-requested.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

import control.ConnectionController;
import control.Record;

import records.OrderTypeSupplier;

import app.contracts.SecType;

import utils.Logger2;

public class SectionSubscription extends BaseSubscription
{
	/**
	 * Set through updateSecType and returned by getState.
	 */
	public SecType subscriptionState;
	public BaseCdSectionWrapper sectionWrapper;
	public Record record;
	/**
	 * One holder per subscription; it is registered with the record and attached to the section
	 * wrapper.
	 */
	public OrderTypeSupplier wrapperHolder = new OrderTypeSupplier();
	public final String sectionId;

	public SectionSubscription(Activity activity, String sectionId)
	{
		super(activity);
		// The activity must be a ContractDetailsActivity2, or the cast throws ClassCastException.
		record = ((ContractDetailsActivity2) activity).record();
		this.sectionId = sectionId;
	}

	@Override
	public void unbindActivity(Activity activity)
	{
		releaseSection((ContractDetailsActivity2)activity);
	}

	public void onStatusChanged(boolean concern)
	{
	}

	public void attachSection(ContractDetailsActivity2 cda)
	{
		BaseCdSectionWrapper section = findSection(cda);
		// When no section exists for this id, the activity is finished and the id is logged.
		if (section == null) {
			cda.finish();
			Logger2.err("No section wrapper for section subscription, id=" + this.getSectionId());
		}

		sectionWrapper = section;
		wrapperHolder.attach(section);
	}

	public BaseCdSectionWrapper findSection(ContractDetailsActivity2 cda)
	{
		return cda.getSection(this.getSectionId());
	}

	@Override
	public void bindActivity(Activity activity)
	{
		onAttach(activity);
	}

	/** The screen is attached: its section of this id is found and attached. */
	public void onAttach(Activity activity)
	{
		attachSection((ContractDetailsActivity2) activity);
	}

	/** The screen is detached: its section no longer gets updates. */
	public void onDetach(ContractDetailsActivity2 activity)
	{
		releaseSection(activity);
	}

	public void requestRecordUpdate(boolean requestedByUser)
	{
		// subscribe reports whether a network request is needed; user-requested calls never send
		// one here.
		boolean networkRequestRequired = record.subscribe(wrapperHolder, true);
		if (networkRequestRequired && !requestedByUser) {
			ConnectionController.getInstance().sendRecordUpdate(record);
		}
	}

	public void releaseSection(ContractDetailsActivity2 cda)
	{
		wrapperHolder.setListener(null);
		sectionWrapper = null;
	}

	public void requestCancelRefresh(boolean requestedByUser)
	{
		// Mirrors requestRecordUpdate: the update is sent only if needed and not requested by the
		// user.
		boolean networkRequestRequired = record.unsubscribe(wrapperHolder, true);
		if (networkRequestRequired && !requestedByUser) {
			ConnectionController.getInstance().sendRecordUpdate(record);
		}
	}

	public final String getSectionId() {
		return sectionId;
	}

	@Override
	public void onSubscribe()
	{
		// Passes true, so the lifecycle subscribe never sends a record update itself.
		requestRecordUpdate(true);
	}

	@Override
	public void onUnsubscribe()
	{
		requestCancelRefresh(true);
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + ": " + getSectionId();
	}

	public SecType getState()
	{
		return subscriptionState;
	}

	public void setState(SecType subscriptionState)
	{
		this.subscriptionState = subscriptionState;
	}

	/** The contract's type became known: it is kept as the state, and an active subscription subscribes. */
	public void updateSecType(SecType secType)
	{
		setState(secType);
		if (isActive()) {
			subscribe();
		}
	}

	/** Hands the record's current values to the attached section at once. */
	public void setForceUpdate(boolean force)
	{
		if (force && record != null) {
			wrapperHolder.setRecord(record);
		}
	}

	public BaseCdSectionWrapper getSectionWrapper()
	{
		return sectionWrapper;
	}

	public OrderTypeSupplier getHolder()
	{
		return wrapperHolder;
	}

	public void setSectionWrapper(BaseCdSectionWrapper sectionWrapper)
	{
		this.sectionWrapper = sectionWrapper;
	}

	public void onSectionUpdated(BaseCdSectionWrapper section)
	{
		// Collapsed sections are ignored; an expanded one is reattached and subscribed with false,
		// so a needed network update is sent.
		if (section.isExpanded()) {
			wrapperHolder.attach(section);
			requestRecordUpdate(false);
		}
	}

}
