package orders;

import java.util.LinkedHashMap;
import java.util.Map;

import account.Account2;

/**
 * One reply of the account related data subscription: the values by key (e.g. BuyingPower,
 * AvailableFunds, Cushion), whether the account is a cash account, the account that the reply is
 * for (where funds on hold sit), the credit limit (RELATED_INFO), the paper flag (RELATED_STATUS)
 * and the request id. Replies are partial: normalize lays a reply over the last one.
 */
public class AccountRelatedData {
    private final Map<String, String> m_values;
    private final Boolean m_cashAccount;
    private final Account2 m_account;
    private final String m_creditLimit;
    private final String m_paper;
    private final String m_requestId;

    public AccountRelatedData(Map values, Boolean cashAccount, Account2 account, String creditLimit, String paper, String requestId) {
        m_values = values;
        m_cashAccount = cashAccount;
        m_account = account;
        m_creditLimit = creditLimit;
        m_paper = paper;
        m_requestId = requestId;
    }

    /**
     * The reply laid over the previous one: its values replace those of the same key and add the
     * new ones; a field it lacks keeps the previous value.
     */
    public static AccountRelatedData normalize(AccountRelatedData previous, AccountRelatedData data) {
        if (previous == null) {
            return data;
        }
        Map<String, String> values = null;
        if (previous.m_values != null || data.m_values != null) {
            values = new LinkedHashMap<>();
            if (previous.m_values != null) {
                values.putAll(previous.m_values);
            }
            if (data.m_values != null) {
                values.putAll(data.m_values);
            }
        }
        return new AccountRelatedData(values,
                data.m_cashAccount != null ? data.m_cashAccount : previous.m_cashAccount,
                data.m_account != null ? data.m_account : previous.m_account,
                data.m_creditLimit != null ? data.m_creditLimit : previous.m_creditLimit,
                data.m_paper != null ? data.m_paper : previous.m_paper,
                data.m_requestId != null ? data.m_requestId : previous.m_requestId);
    }

    /** The values by key, or null when the reply had none. */
    public Map<String, String> values() { return m_values; }

    public Map<String, String> summary() { return m_values; }

    public Boolean isCashAccount() { return m_cashAccount; }

    /** The account of the reply, which also holds the funds on hold. */
    public Account2 onHoldAccount() { return m_account; }

    /** The code of the account of the reply, or null when the reply names none. */
    public String accountCode() { return m_account != null ? m_account.accountCode() : null; }

    public String creditLimit() { return m_creditLimit; }

    /** Whether the account is a paper account, or null when the reply doesn't say. */
    public Boolean isPaper() { return m_paper == null || m_paper.length() == 0 ? null : Boolean.valueOf("true".equalsIgnoreCase(m_paper) || "1".equals(m_paper)); }

    public String requestId() { return m_requestId; }

    @Override
    public String toString() {
        return "AccountRelatedData[values=" + m_values + ", cash=" + m_cashAccount + ", account=" + accountCode() + ", request=" + m_requestId + "]";
    }
}
