/*
 * Task run on the host activity that applies a loaded order-rules response to the section
 * fragment: it marks rules loaded, sets the price, then runs price-rule processing.
 */
package app.alerts2;

import android.app.Activity;

import atws.shared.activity.base.ActivityHost;

import control.PriceValue;

import orders.OrderRulesResponse;

import text.StringUtils;

public class RulesUpdateCallback extends ActivityHost.ActivityTask {
	
	public final SectionFragment sectionFragment;

	public RulesUpdateCallback(SectionFragment sectionFragment, ActivityHost actvityContext) {
		actvityContext.super();
		this.sectionFragment = sectionFragment;
	}

	/**
	 * @see ActivityHost.ActivityTask#run(android.app.Activity)
	 * 
	 */
	@Override
	public void run(Activity activity) {
		OrderRulesResponse response = sectionFragment.getResponse();
		// With no response yet nothing changes and rules stay unloaded.
		if (response != null) {
			this.sectionFragment.setRulesLoaded(true);
			if (StringUtils.isNotEmpty(sectionFragment.getSymbol())) {
				// With a symbol, a parsed price rule's value wins over the limit price and the
				// override is cleared; without one the limit price is passed unconverted.
				PriceValue priceRule = response.getPriceRules().parse(sectionFragment.getSymbol());
				sectionFragment.setPrice(priceRule != null ? priceRule.getValue() : response.getLimitPrice().doubleValue());
				this.sectionFragment.clearOverride(null);
			} else {
				this.sectionFragment.setPrice(response.getLimitPrice());
			}
			this.sectionFragment.getPriceProcessor().processPriceRules();
		}
	}
}
