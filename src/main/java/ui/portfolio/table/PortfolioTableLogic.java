/*
 * Connects a portfolio table to a UPortfolio subscription for the current account and mirrors the
 * portfolio's events into the TableDataModel. subscribeData posts reloadDataInternal, which clears
 * the table and takes the current account. It then creates the portfolio for the type, registers
 * portfolioListener and requests rows with the columns, viewport, filter and flag text. The
 * listener reposts each event through uiHost, drops events from a portfolio no longer held, and
 * ignores incremental changes until loadPortfolio has applied a snapshot. A non-null account means
 * active; unsubscribe clears account and portfolio and empties the table.
 */
package ui.portfolio.table;

import account.Account;
import account.AccountSelectionListener;

import amc.table.ListState;

import android.widget.Toast;

import app.items.PortfolioRowItem;
import app.items.UiHost;
import app.marketdata.IntFlags;

import atws.shared.app.BaseClient;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.TableController;
import atws.shared.ui.table.TableDataModel;
import atws.shared.util.ThemeUtil;

import com.connection.fix.FixUtils;

import control.ConnectionController;

import model2.ArrayListBase;

import app.partitioned.CymeRexLogic;

import portfolio.Partition;
import portfolio.PositionRecord;

import text.StringUtils;

import uportfolio.PortfolioFilter;
import uportfolio.PortfolioListener;
import uportfolio.PortfolioListenerAdapter;
import uportfolio.PositionsUpdate;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

import utils.Logger2;

import java.util.Collection;

public class PortfolioTableLogic extends ColumnSetBase {

	/**
	 * Filter text waiting for an active, loaded table. applyFilter stores it here, and
	 * loadPortfolio replays it after every snapshot.
	 */
	public String pendingFilter;
	/**
	 * Row found by a symbol search but not yet shown. forceViewportMove expands it once and then
	 * clears it.
	 */
	public Integer pendingScrollIndex;

	/**
	 * Matched against each row's selectNext() when a snapshot loads. Cleared when no row matches
	 * or the matching row is removed.
	 */
	public String selectedSymbol;
	/**
	 * True once a snapshot has been loaded. reset, changeFilter and reloadDataInternal clear it,
	 * and the add, change, remove and batch events are dropped while it is false.
	 */
	public boolean loaded;
	public final TableDataModel table;
	/**
	 * True only while loadPortfolio rebuilds the rows, so scrollTo ignores non-animated viewport
	 * moves caused by that rebuild.
	 */
	public boolean loading;

	public final Integer limitMin;
	public final Integer limitMax;

	public PortfolioFilter filter;
	public boolean filterFlag;
	public boolean compactFlag;
	/**
	 * Rows requested per frame; also the height used to derive every viewport end position.
	 */
	public final int viewportHeight;

	public UPortfolio portfolio;
	public UPortfolioType portfolioType;

	public final UiHost uiHost;

	/**
	 * Non-null while subscribed. isActive reads it, reloadDataInternal sets it, and unsubscribe
	 * clears it together with portfolio.
	 */
	public Account account;

	/**
	 * Only stores state and does not subscribe. The inherited columns field is built by the base
	 * class before this body runs, so getRows cannot use the fields set here.
	 */
	public PortfolioTableLogic(UiHost table, UPortfolioType portfolioType, PortfolioFilter p_filter, boolean filterFlag, boolean compactFlag, int viewportHeight, int initialViewportPosition, Integer limitMin, Integer limitMax) {
		this.uiHost = table;
		this.table = table.getTableModel();

		loaded = false;
		this.portfolioType = portfolioType;
		filter = p_filter;
		this.filterFlag = filterFlag;
		this.compactFlag = compactFlag;
		m_viewportPosition = initialViewportPosition;
		m_viewportEndPosition = m_viewportPosition + viewportHeight - 1;
		this.limitMax = limitMax;
		this.limitMin = limitMin;
		this.viewportHeight = viewportHeight;
	}

	/**
	 * Each appender adds the separator only when the builder already holds text. With cash rows
	 * shown and storage present, getFlagsText yields "C", then the separator, then the z flag.
	 */
	public static void appendUserFlag(StringBuilder sb) {
		PersistentStorage pstorage = UserPersistentStorage.getInstance();
		if (pstorage != null && pstorage.displayCashRows()) {
			if (sb.length() > 0)
				sb.append(FixUtils.SEPARATOR);
			sb.append("C");
		}
	}

	public static void appendFxFlag(StringBuilder sb) {
		if (BaseClient.isForexPortfolio()) {
			if (sb.length() > 0)
				sb.append(FixUtils.SEPARATOR);
			sb.append("FX");
		}
	}

	public static void appendMarginFlag(StringBuilder sb) {
		if (ConnectionController.getInstance().getSubscriptionManager().isPhysicalDeliveryEnabled()) {
			if (sb.length() > 0)
				sb.append(FixUtils.SEPARATOR);
			sb.append("M");
		}
	}

	/**
	 * Appended whenever user storage exists; the value follows the app configuration's
	 * zero-positions setting.
	 */
	public static void appendZFlag(StringBuilder sb) {
		PersistentStorage pstorage = UserPersistentStorage.getInstance();
		if (pstorage != null) {
			if (sb.length() > 0)
				sb.append(FixUtils.SEPARATOR);
			sb.append(AppConfig.instance.isPortfolioShowZeroPositions() ? "z=1" : "z=0");
		}
	}

	/**
	 * Passes null as the fourth request argument and hands combo before flags, in the order
	 * portfolio.request takes them.
	 */
	public static void requestPortfolio(UPortfolio portfolio, IntFlags columns, int rowCount, int startInx, PortfolioFilter filter,
										 Boolean filterFlag, Boolean compactFlag, Integer limitMin, Integer limitMax, String subscribe,
										 String positionReportType, String serverConfiguration, Integer theme, String flags, Boolean combo) {
		portfolio.request(columns, rowCount, startInx, null, filter, filterFlag, compactFlag, limitMin, limitMax, subscribe,
				positionReportType, serverConfiguration, theme, combo, flags);
	}

	/**
	 * Registered only by subscriptions started from the page top. On an account change it
	 * unsubscribes without removing itself. Then, if the table has a controller, it resubscribes
	 * from position 0 with fromPageTop false, so it is not added a second time.
	 */
	public final AccountSelectionListener accountListener = new AccountSelectionListener() {

		public void accountSelected(final Account account) {
			if (Logger2.isDebugEnabled()) {
				Logger2.debug("Portfolio: accountChangeEvent. New account is: " + account);
			}
			uiHost.post(new Runnable() {
				public void run() {
					unsubscribe(false);
					TableController listener = table.getListener();
					if (listener != null) {
						m_viewportPosition = 0; // scroll to the beginning of the list.
						subscribeDataAsync(false);
					}
				}

				public String toString() {
					return "UPortfolioBaseLogic.accountSelected";
				}
			});
		}
	};

	public final PortfolioListener portfolioListener = new PortfolioListenerAdapter() {

		// A null index is ignored. When the found row is visible it is expanded at once; otherwise
		// its index waits in pendingScrollIndex for the next forceViewportMove.
		public void symbolSearch(final UPortfolio uportfolio, final Integer symbolIndex) {

			if (symbolIndex != null) {
				uiHost.postNow(new Runnable() {
					public void run() {
						if (uportfolio != portfolio) {
							// Just ignore. It's not our portfolio anymore.
							return;
						}

						final int symbolPosition = Logger2.orDefault(symbolIndex, 0);
						table.scrollToRow(symbolPosition);
						TableController listener = table.getListener();
						if (listener != null) {
							if (listener.isColumnVisible(symbolPosition)) {
								listener.expandRowAt(symbolPosition);
							} else {
								pendingScrollIndex = symbolPosition;
							}
						}
					}

					public String toString() {
						return "UPortfolioBaseLogic.symbolSearch";
					}
				});
			}
		}

		// The viewport is synced before the pending row is expanded. The index is cleared even
		// when no controller exists, so it is used at most once.
		public void forceViewportMove(final boolean restore) {
			uiHost.post(new Runnable() {
				public void run() {
					uiHost.syncViewport(restore);
					if (pendingScrollIndex != null) {
						TableController listener = table.getListener();
						if (listener != null) {
							listener.expandRowAt(pendingScrollIndex);
						}
						pendingScrollIndex = null;
					}
				}

				public String toString() {
					return "UPortfolioBaseLogic.forceViewportMove";
				}
			});
		}

		public void onPortfolio(final UPortfolio uportfolio, final PositionRecord[] records, final int position, final boolean first) {
			// Column parameters are sent only with the first snapshot and only when a partition is
			// selected. This happens on the UI thread, before the snapshot is loaded.
			uiHost.post(new Runnable() {
				public void run() {
					if (uportfolio != portfolio) { // ignore events of a portfolio we no longer hold
						return;
					}

					if (first) {
						Partition partition = getController().getPortfolioRequest().getSelectedPartition();
						if (partition != null) {
							String columnSelectionString = CymeRexLogic.buildColumnsParams();
							portfolio.setColumnsParams(partition.getOwner(), columnSelectionString);
						}
					}
					loadPortfolio(records, position);
				}

				public String toString() {
					return "UPortfolioBaseLogic.onPortfolio";
				}
			});
		}

		public void onPortfolioCollapsed(UPortfolio uportfolio, Partition partition) {
			uiHost.clearExpansion();
		}

		// showToast picks a short toast on the controller's activity. Otherwise the table is put
		// in ERROR with the text and reloaded.
		public void fail(String errorText, boolean showToast) {
			uiHost.post(new PortfolioFailRunnable(errorText, showToast));
		}

		private class PortfolioFailRunnable implements Runnable {

			private String errorText;
			private final boolean showToast;

			public PortfolioFailRunnable(String errorText, boolean showToast) {
				this.errorText = errorText;
				this.showToast = showToast;
			}

			public void run() {
				if (showToast) {
					TableController listener = table.getListener();
					if (listener != null) {
						Toast.makeText(listener.activity(), errorText, Toast.LENGTH_SHORT).show();
					} else {
						Logger2.error("IntUPortfolioListener.fail() can't show the toast. Adapter is missing");
					}
				} else {
					table.setState(ListState.ERROR, errorText);
					table.fireReloaded();
				}
			}

			public String toString() {
				return "UPortfolioBaseLogic.onPositionfail";
			}
		}

		// Replaces the record of an existing row in place and notifies just that index.
		public void onPositionChanged(final UPortfolio uportfolio, final PositionRecord record, final int position) {
			uiHost.post(new Runnable() {
				public void run() {
					if (uportfolio != portfolio) { // ignore events of a portfolio we no longer hold
						return;
					}
					if (!isLoaded()) {
						return;
					}

					replacePosition(record, position);
				}

				public String toString() {
					return "UPortfolioBaseLogic.onPositionChanged index" + position;
				}
			});
		}

		public void onPositionAdded(final UPortfolio uportfolio, final PositionRecord record, final int index) {
			uiHost.post(new Runnable() {
				public void run() {
					if (uportfolio != portfolio) {
						// ignore events of a portfolio we no longer hold
						return;
					}
					if (!isLoaded()) {
						return;
					}

					insertPosition(record, index);
				}

				public String toString() {
					return "UPortfolioBaseLogic.onPositionAdded index" + index;
				}
			});
		}

		// Applies a batch of record changes to existing rows through updatePositions.
		public void onPositionsChanged(final UPortfolio uportfolio, final PositionsUpdate positions) {
			uiHost.post(new Runnable() {
				public void run() {
					if (uportfolio != portfolio) { // ignore events of a portfolio we no longer hold
						return;
					}
					if (!isLoaded()) {
						return;
					}

					updatePositions(positions);
				}

				public String toString() {
					return "UPortfolioBaseLogic.onPositionsChanged";
				}
			});
		}

		public void onPositionRemoved(final UPortfolio uportfolio, final int index) {
			uiHost.post(new Runnable() {
				public void run() {
					if (uportfolio != portfolio) { // ignore events of a portfolio we no longer hold
						return;
					}
					if (!isLoaded()) {
						return;
					}
					if (index < 0 || index >= table.getItems().size()) {
						// skip the update if the index is out of range
						return;
					}
					// The state is chosen from the size before removal, so a size of 1 means this
					// removal empties the list.
					table.setState(table.getItems().size() == 1 ? ListState.EMPTY : ListState.LOADED, null);

					if (StringUtils.isNotEmpty(selectedSymbol) && StringUtils.matches(((PortfolioRowItem) table.getItems().get(index)).selectNext(), selectedSymbol)) {// Removing the selected row clears the selection.
						selectedSymbol = null;
						uiHost.clearExpansion();
					}
					// Removed after the selection check, because that check reads the row at this
					// index.
					table.removeAt(index);
				}

				public String toString() {
					return "UPortfolioBaseLogic.onPositionRemoved";
				}
			});
		}

		public void fullSynch() {
		}

		public void onPortfolioSort(UPortfolio portfolio) {
			uiHost.onSortChanged();
		}

		public void onPartitionChanged(UPortfolio uportfolio, Partition partition) {
		}
	};

	/**
	 * Leaves the table empty, in LOADING, and marked not loaded.
	 */
	private void clearAndShowLoading() {
		table.setState(ListState.LOADING, null);
		reset();
	}

	public void selectSymbol(String symbol) {
		this.selectedSymbol = symbol;
	}

	/**
	 * Acts only when subscribed and the type actually changes. It drops the whole subscription and
	 * resubscribes from the top, because reloadDataInternal creates the portfolio from the type.
	 */
	public void setPortfolioType(UPortfolioType newType) {
		if (!isActive()) {
			return;
		}

		if (newType == portfolioType) {
			return;
		}

		unsubscribeAll();

		portfolioType = newType;
		m_viewportPosition = 0; // Should scroll to the top in this case.

		subscribeData();
	}

	/**
	 * Rows outside the current items are skipped. The rest get their new record in place, and one
	 * index-change event is fired for the whole batch.
	 */
	public final void updatePositions(PositionsUpdate positions) {
		int positionsNumber = positions.size();
		ArrayListBase data = table.getItems();

		for (int posInx = 0; posInx < positionsNumber; posInx++) {
			PositionRecord pos = positions.getRecord(posInx);
			int index = positions.getRowIndex(posInx);

			if (index < 0 || index >= data.size()) {
				// skip the update if the index is out of range
				continue;
			}
			PortfolioRowItem portfolioRow = (PortfolioRowItem) data.get(index);
			portfolioRow.setContract(pos);
		}
		table.fireIndicesChanged(positions.getIndices());
	}

	/**
	 * Replaces every row with the snapshot and selects the first row whose selectNext() matches
	 * selectedSymbol. It then scrolls, replays a pending filter and tells the host that data
	 * changed.
	 */
	public final void loadPortfolio(final PositionRecord[] records, final int positionToScroll) {
		// ignore viewport changes while the new rows are being loaded
		loading = true;
		loaded = true;

		table.clearItems();

		int recordsNumber = records.length;
		ArrayListBase data = new ArrayListBase(recordsNumber);
		String selectedPosition = null;
		int selectedPosInx = -1;
		for (int posInx = 0; posInx < recordsNumber; posInx++) {
			PortfolioRowItem portfolioRow = uiHost.createRow(records[posInx]);
			data.add(portfolioRow);

			// selectedPosition stays null until the first match, so later matching rows are not
			// selected.
			if (selectedSymbol != null && selectedPosition == null) {
				if (StringUtils.matches(portfolioRow.selectNext(), selectedSymbol)) {
					portfolioRow.setSelected(true);
					selectedPosition = portfolioRow.selectNext();

					selectedPosInx = posInx;
				}
			}
		}
		table.setState(data.isEmpty() ? ListState.EMPTY : ListState.LOADED, null);
		// The rows are built in a separate list and copied in one step after the state is set.
		table.getItems().copyFrom(data);
		// prefer the requested viewport position if it lies inside the returned frame
		int requestedPositionFixed = positionToScroll;
		// When the server answers with a different position, the requested one wins if it lies
		// inside the returned frame. Example: height 20, requested 40, returned 30 gives frame
		// [30..49], so scroll to 40. A returned 50 is kept, because it is not below the requested
		// position.
		if (positionToScroll != m_lastRequestedViewportPosition) {
			final int newPositionEndPosition = viewportHeight + positionToScroll - 1;
			Logger2.logAlways("iserver returns different viewportPosition=" + positionToScroll + " than requested m_lastRequestedViewportPosition=" + m_lastRequestedViewportPosition, true);
			Logger2.logAlways(" m_viewportPosition=" + m_viewportPosition + "; m_viewportEndPosition=" + m_viewportEndPosition + "; m_viewportHeight=" + viewportHeight, true);
			if (positionToScroll < m_lastRequestedViewportPosition && m_lastRequestedViewportPosition <= newPositionEndPosition) {
				Logger2.logAlways("m_lastRequestedViewportPosition=" + m_lastRequestedViewportPosition + " is inside of returned by iserver positions frame [" + positionToScroll + "..." + newPositionEndPosition + "] - scroll to requested position", true);
				requestedPositionFixed = m_lastRequestedViewportPosition;
			}
		}

		Logger2.logAlways("processPortfolioInUI positionToScroll=" + requestedPositionFixed, true);
		table.scrollToRow(requestedPositionFixed);

		if (StringUtils.isNotEmpty(selectedSymbol)) {
			if (selectedPosition == null) {
				// There is no data for symbol. Deselect.
				selectedSymbol = null;
				uiHost.clearExpansion();
			} else {
				uiHost.selectRow(selectedPosition, selectedPosInx);
			}
		}
		table.fireReloaded();

		// loaded is already true here, so a pending filter is sent to the portfolio now when the
		// table is active.
		loading = false;

		if (pendingFilter != null) {
			applyFilter(pendingFilter);
		}

		uiHost.onDataUpdated();
	}

	/**
	 * An index equal to the size appends; an index outside 0..size is dropped.
	 */
	public final void insertPosition(PositionRecord record, int index) {
		ArrayListBase data = table.getItems();
		if (index < 0 || index > data.size()) {
			return;
		}

		PortfolioRowItem row = uiHost.createRow(record);
		data.insertElementAt(row, index);
		table.setState(data.size() == 0 ? ListState.EMPTY : ListState.LOADED, null);
		table.fireReloaded();
	}

	/**
	 * Rows at or past the end are ignored. The row object is kept and only its record changes.
	 */
	public final void replacePosition(PositionRecord record, int index) {
		ArrayListBase data = table.getItems();
		if (index >= data.size()) {
			return;
		}

		PortfolioRowItem row = (PortfolioRowItem) data.get(index);
		row.setContract(record);
		table.fireIndicesChanged(new int[]{index});
	}

	/**
	 * Performs a full unsubscribe and a new asynchronous subscription; fromPageTop false keeps the
	 * current viewport position.
	 */
	public void reloadData(boolean fromPageTop) {
		unsubscribeAll();
		if (fromPageTop) {
			m_viewportPosition = 0;
		}
		subscribeData();
	}

	/**
	 * The search starts from the current viewport position, and its answer comes back through
	 * symbolSearch.
	 */
	public void applyFilter(String filterText) {
		if (isActive() && isLoaded()) {
			portfolio.searchSymbol(m_viewportPosition, filterText);
			pendingFilter = null;
		} else {
			pendingFilter = filterText;
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Returns early when inactive, or when filter, flag and compact mode are unchanged and
	 * forceReset is not set. Otherwise both positions go back to 0, and the existing portfolio
	 * gets the new filter instead of a new subscription. The table stays in LOADING until the next
	 * snapshot is loaded.
	 */
	public void changeFilter(PortfolioFilter newFilter, boolean filterFlag, boolean compactMode, boolean forceReset) {

		if (!isActive() ||
				(!forceReset && (newFilter == filter && this.filterFlag == filterFlag && compactFlag == compactMode))) {
			// NOP if already have positions request with necessary parameters
			return;
		}

		this.filterFlag = filterFlag;
		filter = newFilter;
		this.compactFlag = compactMode;
		loaded = false;
		m_viewportPosition = 0;
		m_lastRequestedViewportPosition = 0;

		portfolio.setFilter(newFilter, filterFlag, compactMode);

		clearAndShowLoading();
	}

	public void subscribeData() {
		subscribeDataAsync(true);
	}

	/**
	 * Posts the reload through uiHost instead of running it inline. fromPageTop decides whether
	 * the account listener is registered.
	 */
	public void subscribeDataAsync(final boolean fromPageTop) {
		uiHost.post(new Runnable() {
			public void run() {
				reloadDataInternal(fromPageTop);
			}

			public String toString() {
				return "UPortfolioBaseLogic.subscribeData";
			}
		});
	}

	/**
	 * Order matters. The table is cleared first, and the account is checked before any portfolio
	 * is created. The requested position is recorded just before the request, so loadPortfolio can
	 * compare the server's answer with it.
	 */
	private void reloadDataInternal(boolean fromPageTop) {
		clearAndShowLoading();
		loaded = false;

		account = getController().getCurrentAccount();
		// Without an account the table stays in LOADING and the logic stays inactive.
		if (account == null) {
			Logger2.logAlways("subscribeDataUI ignored - no account (unsubscribed).", true);
			return;
		}

		if (fromPageTop) {
			getController().addAccountListener(accountListener);
		}

		final boolean isFullPortfolio = getController().getSubscriptionManager().isFullPortfolioEnabled();

		// a regular portfolio type is replaced by the client's portfolio type
		if (portfolioType.isRegularPortfolio()) {
			portfolioType = BaseClient.getPortfolioType();
		}

		portfolio = UPortfolio.forType(portfolioType);
		portfolio.addListener(portfolioListener);

		String flags = getFlagsText();
		Boolean combo = isComboPositionsEnabled();

		// Only full-portfolio subscriptions send subscribe parameters, the UI theme and a server
		// configuration name; otherwise all three are null.
		String subscribeParams = isFullPortfolio ? CymeRexLogic.buildSubscribeParams() : null;
		Integer theme = isFullPortfolio ? Integer.valueOf(ThemeUtil.getUiModeSetting(table.getContext())) : null;
		String customServerConfig = isFullPortfolio ? "DFLT" : null;

		// loadPortfolio compares the position the server returns against this value.
		m_lastRequestedViewportPosition = m_viewportPosition;
		requestPortfolio(portfolio, getColumns(), viewportHeight,
				m_viewportPosition, filter, getShowAll(), compactFlag, limitMin, limitMax, subscribeParams,
				null, customServerConfig, theme, flags, combo);

		if (Logger2.isDebugEnabled()) {
			Logger2.debug("UPortfolio: Subscribed for portfolio. Account is " + account);
		}
	}

	public void unsubscribeAll() {
		unsubscribe(true);
	}

	/**
	 * The portfolio listener is removed only while subscribed; the table is reset in every case.
	 */
	public void unsubscribe(boolean removeListener) {
		if (removeListener) {
			getController().removeAccountListener(accountListener);
		}
		if (account != null) {
			portfolio.removeListener(portfolioListener);
			if (Logger2.isDebugEnabled()) {
				Logger2.debug("UPortfolio: unsubscribed from portfolio.");
			}
			account = null;
			portfolio = null;
		}
		reset();
	}

	/**
	 * Ignored while inactive. A non-animated move is dropped when the position is unchanged or a
	 * snapshot is loading, while an animated one is always sent. For example, a start of 40 with
	 * height 20 sets the end to 59.
	 */
	public void scrollTo(int newPosition, boolean animate) {
		if (!isActive()) {
			return;
		}

		if (!animate && (m_viewportPosition == newPosition || loading)) {
			return;
		}

		m_viewportPosition = newPosition;
		m_viewportEndPosition = viewportHeight + m_viewportPosition - 1;
		portfolio.setViewport(newPosition, animate);
	}

	/**
	 * The filter flag the request sends; null sends none.
	 */
	public Boolean getShowAll() {
		return filterFlag;
	}

	@Override
	public Collection getRows() {
		// The market data fields that the portfolio layout's columns read (buildColumns subscribes them).
		return TableLayoutRegistry.getPortfolioLayout().getFields();
	}

	@Override
	public void onColumnsChanged() {
		// Resubscribes with the new columns while keeping the current viewport position.
		reloadData(false);
	}

	/**
	 * Active means an account is held, which reloadDataInternal sets only after finding a current
	 * account.
	 */
	@Override
	public boolean isActive() {
		return account != null;
	}

	/**
	 * Clears the rows and the loaded mark but does not change the list state or the subscription.
	 */
	public final void reset() {
		table.clearItems();
		loaded = false;
	}

	public ConnectionController getController() {
		return ConnectionController.getInstance();
	}

	public Boolean isComboPositionsEnabled() {
		return AppConfig.instance.isComboPositionsEnabled();
	}
}
