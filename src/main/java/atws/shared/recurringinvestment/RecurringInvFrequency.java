package atws.shared.recurringinvestment;

import java.util.Arrays;

import text.StringUtils;

/**
 * How often a recurring investment buys, by the code name the server uses.
 */
public enum RecurringInvFrequency {
	WEEKLY("WEEKLY"),
	BIWEEKLY("BIWEEKLY"),
	MONTHLY("MONTHLY"),
	QUARTERLY("QUARTERLY");

	private final String m_codeName;

	private RecurringInvFrequency(String codeName) {
		m_codeName = codeName;
	}

	public String codeName() {
		return m_codeName;
	}

	/**
	 * Returns null when no constant's code name matches.
	 */
	public static RecurringInvFrequency getByCodeName(String codeName) {
		return Arrays.stream(RecurringInvFrequency.values()).filter(
				e -> StringUtils.areEqual(codeName, e.m_codeName)).findFirst().orElse(null);
	}
}
