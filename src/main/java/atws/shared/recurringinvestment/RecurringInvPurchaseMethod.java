/*
 * Maps the server's purchase-method code to a constant; getByCodeName returns null for an unknown
 * code.
 */
package atws.shared.recurringinvestment;

import text.StringUtils;

import java.util.Arrays;

public enum RecurringInvPurchaseMethod {
	SHARES("SHARES"),
	CASH("CASH");

	private final String m_codeName;

	private RecurringInvPurchaseMethod(String codeName) {
		m_codeName = codeName;
	}


	public static RecurringInvPurchaseMethod getByCodeName(String codeName) {
		return Arrays.stream(RecurringInvPurchaseMethod.values()).filter(
				e -> StringUtils.areEqual(codeName, e.m_codeName)).findFirst().orElse(null);
	}

}
