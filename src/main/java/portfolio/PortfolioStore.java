/*
 * Keeps, per contract, the list of AccountPortfolio entries (partitions) built from
 * separator-delimited key=value update text. applyUpdate splits the text into records, parses each
 * with parseKeyValues, and routes it to the entry with the matching "id", creating entries only
 * after a snapshot marker "s". Lookup helpers scan the shared items list in order. Static checks
 * tie this to the connection's subscription manager: partitions count only when partitioning is
 * enabled and the list is non-empty.
 */
package portfolio;

import com.connection.fix.FixUtils;

import control.ConnectionController;
import control.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.ObjectFilter;
import utils.Logger2;
import utils.StringUtils;

public class PortfolioStore {

    /**
     * A copy-on-write list, so iteration reads a fixed snapshot. A snapshot update swaps in a new
     * list object, so callers that kept the old reference keep seeing the old entries.
     */
    public CopyOnWriteArrayList items = new CopyOnWriteArrayList();
    /**
     * Set only when a snapshot record arrives: true when its "err" value is exactly "1", false
     * otherwise.
     */
    public boolean error;

    /**
     * Concurrent map keyed by the contract spec key. computeIfAbsent creates at most one store per
     * key, even with concurrent callers.
     */
    private static final Map<String, PortfolioStore> s_byContract = new java.util.concurrent.ConcurrentHashMap<>();

    /** The account positions of the record's contract (one store per contract, made on first use). */
    public static PortfolioStore of(final Record record) {
        return s_byContract.computeIfAbsent(record.getContractSpec().getKey(), k -> new PortfolioStore());
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public static boolean isListAllowed(final List list) {
        // Both conditions are needed. With partitioning disabled, even a non-empty list is not
        // allowed.
        return ConnectionController.getInstance().getSubscriptionManager().isPartitionEnabled() && !Logger2.isEmpty(list);
    }

    /**
     * The partition check is done here before calling of(record), so the per-contract store is
     * created only when partitioning is enabled. isListAllowed then checks it again along with the
     * list contents.
     */
    public static boolean isRecordAllowed(final Record record) {
        boolean result = false;
        if (ConnectionController.getInstance().getSubscriptionManager().isPartitionEnabled()) {
            result = isListAllowed(of(record).items);
        }
        return result;
    }

    /**
     * Records are split on FixUtils.FIELD_SEPARATOR, then each on "=". For example, "id=U1<sep>s"
     * gives {id="U1", s=""}, where a key with no "=" maps to the empty string. A repeated key
     * keeps its last value.
     */
    public static Map parseKeyValues(final String data) {
        final Map result = new HashMap();
        for (final Iterator i = StringUtils.split(data, FixUtils.FIELD_SEPARATOR).iterator(); i.hasNext();) {
            final List rec = StringUtils.split((String) i.next(), "=");
            result.put(rec.get(0), rec.size() > 1 ? rec.get(1) : "");
        }
        return result;
    }

    /**
     * Linear scan that returns the first entry whose account id equals a_id, or null if none
     * matches.
     */
    public static AccountPortfolio findById(final List list, final String a_id) {
        for (final Iterator i = list.iterator(); i.hasNext();) {
            final AccountPortfolio accessBean = (AccountPortfolio) i.next();
            if (accessBean.getAccountId().equals(a_id)) {
                return accessBean;
            }
        }
        return null;
    }

    public AccountPortfolio findById(final String a_accountId) {
        return findById(items, a_accountId);
    }

    /** The account's entry (partition) of the store; null without one. */
    public AccountPortfolio getPartition(final String accountId) {
        return findById(accountId);
    }

    /** The entries (partitions) that meet the criteria, in the store's order. */
    public List<AccountPortfolio> getPartitionsForCriteria(final java.util.function.Predicate<AccountPortfolio> criteria) {
        final List<AccountPortfolio> result = new ArrayList<AccountPortfolio>();
        for (final Object item : items) {
            if (criteria.test((AccountPortfolio) item)) {
                result.add((AccountPortfolio) item);
            }
        }
        return result;
    }

    public AccountPortfolio findActive() {
        for (final Iterator i = items.iterator(); i.hasNext();) {
            final AccountPortfolio accessBean = (AccountPortfolio) i.next();
            if (accessBean.isActive()) {
                return accessBean;
            }
        }
        return null;
    }

    public AccountPortfolio findTrading() {
        for (final Iterator i = items.iterator(); i.hasNext();) {
            final AccountPortfolio accessBean = (AccountPortfolio) i.next();
            if (accessBean.isTrading()) {
                return accessBean;
            }
        }
        return null;
    }

    public boolean isError() {
        return error;
    }

    public List filter(final ObjectFilter a_filter) {
        final ArrayList filtered = new ArrayList();
        for (final Iterator iter = items.iterator(); iter.hasNext();) {
            final AccountPortfolio bean = (AccountPortfolio) iter.next();
            final boolean acc = a_filter.accept(bean);
            if (acc) {
                filtered.add(bean);
            }
        }
        return filtered;
    }

    /** The accounts (allocations) of the store, as they stand now. */
    public List<AccountPortfolio> getAllocations() {
        return new ArrayList<AccountPortfolio>(items);
    }

    /**
     * Trading entries are skipped. The rest are kept when their fund position is non-empty and not
     * the literal "0", so "0.0" still counts as open.
     */
    public List getOpenItems() {
        final List res = new ArrayList();
        for (final Iterator itr = items.iterator(); itr.hasNext();) {
            final AccountPortfolio bean = (AccountPortfolio) itr.next();
            if (bean.isTrading()) {
                continue;
            }
            final String val = bean.getFundPosition();
            if (text.StringUtils.isNotEmpty(val) && !text.StringUtils.equals(val, "0")) {
                res.add(bean);
            }
        }
        return res;
    }

    /**
     * newItem and logged are local to one call. A snapshot record earlier in the same data enables
     * creating entries for the later records, and the warning is logged at most once per call.
     */
    public void applyUpdate(final String data) {
        boolean newItem = false;
        boolean logged = false;
        for (final Iterator it = StringUtils.split(data, FixUtils.RECORD_SEPARATOR).iterator(); it.hasNext();) {
            final String instr = (String) it.next();
            final Map m = parseKeyValues(instr);
            // An "s" key starts a snapshot: the entry list is replaced with an empty one and the
            // error flag reset. From this record on, unknown ids create new entries.
            if (m.containsKey("s")) {
                items = new CopyOnWriteArrayList();
                error = "1".equals(m.get("err"));
                newItem = true;
            }
            final String id = (String) m.get("id");

            // Records without a non-empty "id" are skipped, after any snapshot handling above has
            // taken effect.
            if (!text.StringUtils.isNotEmpty(id)) {
                continue;
            }
            AccountPortfolio acc = findById(id);
            // An unknown id before any snapshot in this call is dropped, with a warning that
            // includes the whole data text. An existing entry is updated whether or not a snapshot
            // came first.
            if (acc == null) {
                if (newItem) {
                    acc = new AccountPortfolio();
                    acc.setAccountId(id);
                    items.add(acc);
                } else if (!logged) {
                    logged = true;
                    Logger2.warning("waiting for snapshot. partition update skipped: " + data);
                }
            }
            if (acc != null) {
                acc.applyUpdate(m);
            }
        }
    }
}
