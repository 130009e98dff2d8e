/*
 * Holds one recurring investment parsed from a JSON object, with the owning account number
 * supplied by the caller. Contract id, amount, currency, purchase method and frequency are
 * required. FX conversion and active default to false, and an unknown method or frequency code is
 * kept as null.
 */
package atws.shared.recurringinvestment;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;

public class RecurringInvestment {
	public final String accountId;
	public final int recurringInvestmentId;
	public final int conId;
	public final double amount; // double
	public final String currency;
	public final RecurringInvPurchaseMethod purchaseMethod;
	public final boolean autoConvertFx;
	public final RecurringInvFrequency frequency;
	public final Long startDate;
	public final Long endDate;
	public final Long deleteDate;
	public final Long nextMaturityDate;
	public final boolean active;


	public RecurringInvestment(JSONObject obj, String accountId) throws JSONException {
		this.accountId = accountId;

		try {
			// A missing or mistyped required field throws JSONException, which is logged with the
			// whole object and rethrown.
			recurringInvestmentId = obj.getInt("recurringInvestmentId");
			conId = obj.getInt("conid");
			amount = obj.getDouble("amount");
			currency = obj.getString("currency");
			purchaseMethod = RecurringInvPurchaseMethod.getByCodeName(obj.getString("purchaseMethod"));
			autoConvertFx = obj.optBoolean("isAutoConvertFX", false);
			frequency = RecurringInvFrequency.getByCodeName(obj.getString("frequency"));
			// optLong yields 0 for an absent date, so startDate, endDate and deleteDate are never null
			// when built here. nextMaturityDate is null when absent.
			startDate = obj.optLong("startDate");
			endDate = obj.optLong("endDate");
			deleteDate = obj.optLong("deleteDate");
			// isNull also treats an explicit JSON null as absent, so such a value becomes null
			// rather than 0.
			nextMaturityDate = obj.isNull("nextMaturityDate") ? null : Long.valueOf(obj.optLong("nextMaturityDate"));
			active = obj.optBoolean("isActive", false);
		} catch (JSONException e) {
			Logger2.error("RecurringInvestmentsRemoteAPI Can not parse recurring investment data: " + obj, e);
			throw e;
		}
	}


	public double getAmount() {
		return amount;
	}


	public int getConId() {
		return conId;
	}


	public String getCurrency() {
		return currency;
	}


	public String getAccountId() {
		return accountId;
	}


	public RecurringInvFrequency getFrequency() {
		return frequency;
	}


	public boolean isActive() {
		return active;
	}


	/**
	 * Null when the server sent no date; getNearestActiveInvestment and formatNextMaturityDate
	 * skip such investments.
	 */
	public Long getNextMaturityDate() {
		return nextMaturityDate;
	}


	public RecurringInvPurchaseMethod getPurchaseMethod() {
		return purchaseMethod;
	}


	public int getRecurringInvestmentId() {
		return recurringInvestmentId;
	}

}
