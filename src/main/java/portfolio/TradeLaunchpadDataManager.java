/*
 * Process-wide hub for recent-quote counters. subscribe hands the relay listener to
 * ConnectionController.requestPortfolio, and relay stores each CounterData it receives as the
 * snapshot and fans out buildSnapshot's result to every registered listener. A listener gets the
 * current snapshot as soon as it is added. setContractId, a static shared value, also triggers a
 * fan-out. unsubscribe passes a null listener and clears the snapshot.
 */
package portfolio;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import control.ConnectionController;
import utils.AlertManager;
import utils.Logger;

public class TradeLaunchpadDataManager {

	public static final Logger LOG = new Logger("TradeLaunchpadDataManager");

	public static TradeLaunchpadDataManager instance;

	public boolean subscribed;

	public final Set listeners = new CopyOnWriteArraySet();
	public RecentQuotesCounters.CounterData snapshot;
	/**
	 * Static, so it is shared by all instances. buildSnapshot reads it.
	 */
	public static Integer contractId;

	public static synchronized TradeLaunchpadDataManager getInstance() {
		if (instance == null) {
			instance = new TradeLaunchpadDataManager();
		}
		return instance;
	}

	public void addListener(final PortfolioListener listener) {
		listeners.add(listener);
		// The new listener is notified at once with the current snapshot, which is null before any
		// counters arrive or after unsubscribe.
		listener.onUpdate(buildSnapshot());
	}

	public void removeListener(final PortfolioListener listener) {
		listeners.remove(listener);
	}


	public void setContractId(final Integer contractId) {
		TradeLaunchpadDataManager.contractId = contractId;

		final RecentQuotesCounters.CounterData snapshot = buildSnapshot();

		for (final Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
			final PortfolioListener listener = (PortfolioListener) iterator.next();
			listener.onUpdate(snapshot);
		}
	}

	public final PortfolioListener relay = new PortfolioListener() {

		public void onStatus(final String status) {
			for (final Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
				final PortfolioListener listener = (PortfolioListener) iterator.next();
				listener.onStatus(status);
			}
		}

		public void onUpdate(final RecentQuotesCounters.CounterData counters) {
			// The instance field keeps the raw counters. The local of the same name holds the
			// rebuilt copy that is sent out.
			snapshot = counters;

			final RecentQuotesCounters.CounterData snapshot = buildSnapshot();

			for (final Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
				final PortfolioListener listener = (PortfolioListener) iterator.next();
				listener.onUpdate(snapshot);
			}
		}
	};

	public void subscribeIfIdle() {
		if (!subscribed) {
			subscribe();
		} else {
			LOG.warning("TradeLaunchpad already subscribed");
		}
	}

	public void resubscribeIfNeeded() {
		if (subscribed) {
			unsubscribe();
			subscribe();
		}
	}

	/**
	 * Only resets the flag, with no request sent, so a later subscribeIfIdle subscribes again.
	 */
	public void clearSubscribed() {
		subscribed = false;
	}

	public void stop() {
		unsubscribe();
	}

	public RecentQuotesCounters.CounterData buildSnapshot() {
		// Both must be set for the copy. With contractId 42 and stored fill count "3", listeners
		// get a new CounterData with fill count "42" and the other counters unchanged. Otherwise
		// the stored object itself, possibly null, is returned.
		if (contractId != null && snapshot != null) {
			return new RecentQuotesCounters.CounterData(snapshot.getOpenCount(), snapshot.getTradeCount(), snapshot.getMktCount(), snapshot.getPendCount(), snapshot.isEnabled(), contractId.toString(), snapshot.getAlertCount());
		}
		return snapshot;
	}

	public final void subscribe() {
		ConnectionController.getInstance().requestPortfolio(relay, AlertManager.instance());
		subscribed = true;
	}

	public final void unsubscribe() {
		// A null listener is passed to requestPortfolio, and the stored counters are dropped, so
		// listeners added later receive null until new counters arrive.
		ConnectionController.getInstance().requestPortfolio(null, AlertManager.instance());
		snapshot = null;
		subscribed = false;
	}
}
