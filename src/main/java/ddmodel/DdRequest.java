package ddmodel;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import app.resources2.ResourceStrings;
import atws.app.R;

import text.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

/**
 * A direct debit request: the bank that asks, a note on it (its state, such as "Rejected"), the
 * amount and currency, and its date. Its details, when it has any, are its one child row
 * (Expansion), shown under the request while it is expanded. viewType is the kind of request row
 * (HEADER, HEADER_CONSTANT, UPDATABLE, UPDATING or CHECK_UPDATING).
 */
public class DdRequest extends DdItem {

    private final String m_bank;
    private final String m_info;
    private final String m_amount;
    private final String m_currency;
    private final Date m_date;

    public DdRequest(int viewType, String bank, String info, String amount, String currency, Date date, String details) {
        super(viewType, StringUtils.isNotEmpty(details) ? Collections.singletonList(new Expansion(details)) : null);
        m_bank = bank;
        m_info = info;
        m_amount = amount;
        m_currency = currency;
        m_date = date;
        if (getChildCount() > 0) {
            ((Expansion) getChildren().get(0)).m_request = this;
        }
    }

    /** The bank, in bankColor. */
    public CharSequence getBankText(int bankColor) {
        return colored(new SpannableStringBuilder(), StringUtils.notNull(m_bank), bankColor);
    }

    /** The note in infoColor; without one, the screen's title (direct debit) in bankColor. */
    public CharSequence getInfoText(int infoColor, int bankColor) {
        return StringUtils.isNotEmpty(m_info)
                ? colored(new SpannableStringBuilder(), m_info, infoColor)
                : colored(new SpannableStringBuilder(), ResourceStrings.getString(R.string.LORVAVIA_DIRECTDEBIT_TITLE), bankColor);
    }

    /** The amount in amountColor, followed by the currency in bankColor. */
    public CharSequence getAmountText(int amountColor, int bankColor) {
        SpannableStringBuilder text = colored(new SpannableStringBuilder(), StringUtils.notNull(m_amount), amountColor);
        if (StringUtils.isNotEmpty(m_currency)) {
            text.append(' ');
            colored(text, m_currency, bankColor);
        }
        return text;
    }

    /** The date in the device's medium form; empty without a date. */
    public String getDateText() {
        return m_date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(m_date) : "";
    }

    /** The month of the date, short ("Mar"). */
    public String getMonthText() {
        return m_date != null ? new SimpleDateFormat("MMM").format(m_date) : "";
    }

    /** The day of the month ("7"). */
    public String getDayText() {
        return m_date != null ? new SimpleDateFormat("d").format(m_date) : "";
    }

    private static SpannableStringBuilder colored(SpannableStringBuilder text, String part, int color) {
        int start = text.length();
        text.append(part);
        text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** The details row of a request. */
    public static class Expansion extends DdItem {
        private final String m_details;
        private DdRequest m_request;

        public Expansion(String details) {
            super(DETAILS);
            m_details = details;
        }

        public String getDetailsText() {
            return m_details;
        }

        public DdRequest getRequest() {
            return m_request;
        }
    }
}
