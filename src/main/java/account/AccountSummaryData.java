package account;

import app.contracts.ConidExchange;
import app.marketdata.IntFlags;
import control.ConnectionController;
import control.Record;
import control.RecordListener;

/**
 * The summary figures of the selected account (net liquidation, cash, buying power, ...), which the
 * backend streams as the market data of a pseudo contract, SUMMARY, subscribed with the account
 * ("v" with ACCOUNT).
 */
public class AccountSummaryData {

    /** The account summary's pseudo contract ("0@SUMMARY"). */
    public static final ConidExchange SUMMARY = new ConidExchange(0, "SUMMARY");

    /** Hears each update of a summary: its contract, name, currency, sec type and the account it is of. */
    public interface Listener {
        void onUpdate(ConidExchange conidExchange, String name, String currency, String secType, Account2 account);
    }

    /** Subscribes the summary's fields for the account selected at subscribe(). */
    public static class Subscriber implements RecordListener {
        private final IntFlags m_fields;
        private final Listener m_listener;
        private Record m_record;
        private String m_account;

        public Subscriber(IntFlags fields, Listener listener) {
            m_fields = fields;
            m_listener = listener;
        }

        public synchronized void subscribe() {
            ConnectionController controller = ConnectionController.getInstance();
            Account account = controller.getCurrentAccount();
            m_account = account != null ? account.getAccountId() : null;
            m_record = controller.createRecordForConid(SUMMARY.encode());
            m_record.addListener(this);
            controller.updateAccountRecordSubscription(m_record, m_account);
        }

        public synchronized void unsubscribe() {
            if (m_record != null) {
                m_record.removeListener(this);
                m_record = null;
            }
        }

        @Override
        public IntFlags recordFields() {
            return m_fields;
        }

        @Override
        public void onRecord(Record record) {
            m_listener.onUpdate(record.getConidEx(), record.getDescription(), record.getCurrency(), record.getSecType(),
                    Account2.parse(m_account, null));
        }
    }
}
