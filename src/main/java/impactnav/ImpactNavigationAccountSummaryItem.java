package impactnav;

import account.Account2;

import app.contracts.ConidExchange;
import app.marketdata.IntFlags;

import atws.activity.navmenu.NavMenuItem;

import control.ConnectionController;
import control.Record;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The account summary at the top of the impact navigation menu: the figures of the selected account as
 * shown (texts) and as numbers (NaN while unknown), the time they were taken and the compliance
 * annotation of the funds on hold.
 */
public class ImpactNavigationAccountSummaryItem implements NavMenuItem {

    /** The summary's market data fields (account.AccountSummaryData's pseudo contract): its figures as the backend formats them. */
    public static final int NET_LIQUIDATION = 606;
    public static final int INVESTED = 607;
    public static final int CASH = 608;
    public static final int CASH_ON_HOLD = 609;
    public static final int BUYING_POWER = 610;
    public static final IntFlags FIELDS = new IntFlags(NET_LIQUIDATION, INVESTED, CASH, CASH_ON_HOLD, BUYING_POWER);

    public String timeStamp;
    public String netLiqText;
    public double netLiqValue = Double.NaN;
    public String investedText;
    public double investedValue = Double.NaN;
    public String cashText;
    public double cashValue = Double.NaN;
    public String cashOnHoldText;
    public Account2 cashOnHoldAnnotation;
    public String buyingPowerText;

    /** Takes the figures of the summary record of the update and the account they are of; the time is now. */
    public void update(ConidExchange conidEx, String name, String currency, Account2 account) {
        Record record = conidEx != null ? ConnectionController.getInstance().getRecordByConid(conidEx.encode()) : null;
        if (record == null) {
            return;
        }
        netLiqText = record.marketDataValue(NET_LIQUIDATION);
        netLiqValue = number(netLiqText);
        investedText = record.marketDataValue(INVESTED);
        investedValue = number(investedText);
        cashText = record.marketDataValue(CASH);
        cashValue = number(cashText);
        cashOnHoldText = record.marketDataValue(CASH_ON_HOLD);
        cashOnHoldAnnotation = account;
        buyingPowerText = record.marketDataValue(BUYING_POWER);
        timeStamp = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
    }

    /** The number of a figure's text (grouping commas and a currency suffix dropped); NaN without one. */
    private static double number(String text) {
        if (text == null) {
            return Double.NaN;
        }
        String plain = text.replace(",", "").replaceAll("[^0-9.+-].*$", "").trim();
        try {
            return plain.isEmpty() ? Double.NaN : Double.parseDouble(plain);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    @Override
    public NavMenuItem.Type getType() {
        return NavMenuItem.Type.IMPACT_ACCOUNT_SUMMARY;
    }

    @Override
    public List getChildren() {
        return Collections.emptyList();
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
