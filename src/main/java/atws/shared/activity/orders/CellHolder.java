package atws.shared.activity.orders;

import app.resources2.ResourceStrings;

import atws.app.R;

import control.Record;

import kotlin.Pair;

import text.StringUtils;

/**
 * The account's buying power cell of the order entry: buying power, available funds and the
 * account flags that the account data subscription reports.
 */
public class CellHolder {
    public final boolean m_visible;
    public String m_buyingPower = "";
    public String m_availableFunds = "";
    public String m_creditLimit;
    public boolean m_paperAccount;
    public Boolean m_cashAccount;

    public CellHolder(boolean visible) {
        m_visible = visible;
    }

    public void setBuyingPower(String buyingPower) {
        m_buyingPower = buyingPower;
    }

    public void setAvailableFunds(String availableFunds) {
        m_availableFunds = availableFunds;
    }

    public void setCreditLimit(String creditLimit) {
        m_creditLimit = creditLimit;
    }

    public void setPaperAccount(boolean paperAccount) {
        m_paperAccount = paperAccount;
    }

    public void setCashAccount(Boolean cashAccount) {
        m_cashAccount = cashAccount;
    }

    public String buyingPower() {
        return m_buyingPower;
    }

    /** A cash account trades with its available funds, any other with its buying power. */
    public String value() {
        String value = Boolean.TRUE.equals(m_cashAccount) && StringUtils.isNotEmpty(m_availableFunds) ? m_availableFunds : m_buyingPower;
        return StringUtils.isNotEmpty(value) ? value : StringUtils.nullToEmpty(m_creditLimit);
    }

    /** The label first, then the value. */
    public Pair<String, String> buyingPower(Record record) {
        return new Pair<>(ResourceStrings.getString(R.string.BUYING_POWER), value());
    }

    /** The value first, then the label. */
    public Pair<String, String> formatCell(Record record) {
        Pair<String, String> cell = buyingPower(record);
        return new Pair<>(cell.getSecond(), cell.getFirst());
    }

    /** A cash account's funds in another currency are an estimate. */
    public Boolean isCashEstimated() {
        return m_cashAccount;
    }

    public Boolean isVisible() {
        return m_visible || StringUtils.isNotEmpty(value());
    }
}
