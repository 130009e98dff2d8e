package control;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import account.Account;
import app.tagging.FieldTags;
import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;
import portfolio.FixPortfolioParser;
import portfolio.PositionRecord;
import uportfolio.UPortfolio;
import utils.Logger2;

/**
 * The connection's side of the portfolios (UPortfolio.Requester): a portfolio's request goes out as "P" (ACCOUNT = the
 * current account, ROW_COUNT); each answer carries the positions as groups that start at CONID (a position is a group
 * with POSITION), read by the portfolio parser, and replaces the portfolio's rows. The request stands until the
 * portfolio unsubscribes ("CX"); the backend sends the whole list again when a position changes. Each position gets the
 * record of its contract (PositionRecord.loadRecord), whose market data the rows' columns show: the records stay
 * subscribed while the request stands, and a tick of one reloads the rows with its values.
 */
public class PortfolioRequests implements UPortfolio.Requester {
    private static final int[] POSITION_START = {FieldTags.CONID.getFixId()};

    private final ConnectionController m_controller;
    /** The standing request id of each portfolio. */
    private final Map<UPortfolio, String> m_requests = new ConcurrentHashMap<>();
    /** The records of each portfolio's positions. */
    private final Map<UPortfolio, Ticks> m_ticks = new ConcurrentHashMap<>();

    public PortfolioRequests(ConnectionController controller) {
        m_controller = controller;
    }

    @Override
    public void send(final UPortfolio portfolio, UPortfolio.Request request) {
        unsubscribe(portfolio);
        BaseRequest message = new BaseRequest("P");
        Account account = m_controller.getCurrentAccount();
        if (account != null) {
            message.add(FieldTags.ACCOUNT.create(account.getAccountId()));
        }
        message.add(FieldTags.ROW_COUNT.create(request.rowCount));
        if (request.flags != null && !request.flags.isEmpty()) {
            // the table's status flags (ColumnSetBase.getFlagsText), e.g. the option exercise list's OE filter
            message.add(FieldTags.FLAG.create(request.flags));
        }
        String id = m_controller.sendMessage(message, new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage reply) {
                String error = FieldTags.ERROR_TEXT.getString(reply.getFields());
                if (error != null) {
                    portfolio.onFail(error, false);
                    return;
                }
                List positions = new FixPortfolioParser(reply, POSITION_START) { }.getPositions();
                Set<Record> records = new HashSet<>();
                for (Object position : positions) {
                    ((PositionRecord) position).loadRecord();
                    if (((PositionRecord) position).getRecord() != null) {
                        records.add(((PositionRecord) position).getRecord());
                    }
                }
                m_ticks.computeIfAbsent(portfolio, Ticks::new).hold(records);
                portfolio.onPortfolio((PositionRecord[]) positions.toArray(new PositionRecord[0]), 0, true);
            }

            @Override
            public void onFail(String reason) {
                Logger2.err("PortfolioRequests: " + portfolio.getType() + " failed: " + reason);
                portfolio.onFail(reason, false);
            }
        });
        if (id != null) {
            m_requests.put(portfolio, id);
        }
    }

    /** The rows are all here: the search runs over them. */
    @Override
    public void searchSymbol(UPortfolio portfolio, int fromPosition, String text) {
        portfolio.onSymbolFound(portfolio.findSymbol(fromPosition, text));
    }

    @Override
    public void unsubscribe(UPortfolio portfolio) {
        String id = m_requests.remove(portfolio);
        if (id != null) {
            m_controller.sendFyi(id);
        }
        Ticks ticks = m_ticks.remove(portfolio);
        if (ticks != null) {
            ticks.hold(new HashSet<>());
        }
    }

    /** Listens to the records of a portfolio's positions: a record's update reloads the rows that show it. */
    private static final class Ticks implements RecordListener {
        private final UPortfolio m_portfolio;
        private final Set<Record> m_records = new HashSet<>();

        Ticks(UPortfolio portfolio) {
            m_portfolio = portfolio;
        }

        /** Listens to these records from now on (the first listener of a record subscribes it), and to no others. */
        synchronized void hold(Set<Record> records) {
            for (Record record : m_records) {
                if (!records.contains(record)) {
                    record.removeListener(this);
                }
            }
            for (Record record : records) {
                if (!m_records.contains(record)) {
                    record.addListener(this);
                }
            }
            m_records.clear();
            m_records.addAll(records);
        }

        /** A position's record ticked: the rows again, as a whole list, which the table reloads with the new values. */
        @Override
        public void onRecord(Record record) {
            List<PositionRecord> positions = m_portfolio.getPositions();
            for (PositionRecord position : positions) {
                if (position != null && position.getRecord() == record) {
                    m_portfolio.onPortfolio(positions.toArray(new PositionRecord[0]), 0, true);
                    return;
                }
            }
        }
    }
}
