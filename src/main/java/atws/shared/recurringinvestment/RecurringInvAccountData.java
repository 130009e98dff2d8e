/*
 * Parses one account entry of the recurring-investment response. The user and account number are
 * required and eligibility defaults to false. Each element of the optional recurringInvestments
 * array becomes a RecurringInvestment tagged with this account number.
 */
package atws.shared.recurringinvestment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;

public class RecurringInvAccountData {
	public final List recurringInvestments = new ArrayList();
	public final String user;
	public final String custAcctNumber;
	public final boolean acctEligible;

	public RecurringInvAccountData(JSONObject obj) throws JSONException {
		try {
			user = obj.getString("user");
			custAcctNumber = obj.getString("custAcctNumber");
			acctEligible = obj.optBoolean("isAcctEligible", false);

			JSONArray recInvestmentsJson = obj.optJSONArray("recurringInvestments");
			if (recInvestmentsJson != null) {
				for (int i = 0; i < recInvestmentsJson.length(); i++) {
					RecurringInvestment investment = new RecurringInvestment(recInvestmentsJson.getJSONObject(i), custAcctNumber);
					recurringInvestments.add(investment);
				}
			}
		} catch (JSONException e) {
			// Any parse failure, including one inside a single investment, is logged with the
			// whole object and rethrown, so no account data is built.
			Logger2.error("RecurringInvestmentsRemoteAPI Can not parse recurring inv account data: " + obj, e);
			throw e;
		}
	}


	public String getCustAcctNumber() {
		return custAcctNumber;
	}


	public boolean isAcctEligible() {
		return acctEligible;
	}


	public List getRecurringInvestments() {
		return recurringInvestments;
	}

}
