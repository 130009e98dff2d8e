/*
 * Holds the state of a contract search screen so that it survives activity re-creation, and turns
 * search-engine callbacks into work for whichever query activity is attached. A search moves
 * through runSearch, the search controller, onSearchResults and typeGroupLoader, which hands the
 * stored results to the activity. A pick moves through contractSelectedState, which opens an
 * option chain, a web combo, the options wizard or ContractSelectActivity. It can also move
 * through awaitRecord and alraFenOpener, or end through the exit actions. The inner states read
 * shared fields such as searchText, queryResults, groupIndex, selectLaunched and exitPending, so
 * setting these fields before starting a state matters.
 */
package atws.activity.selectcontract;

import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import app.contract.select.ContractSelectedParcelable;
import app.contract.select.ContractSelectorCallbacks;
import selection.SearchController;
import app.contractdetails.sheet.OptionsUserCapabilitiesHelper;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.navigation.NavigationHub;
import app.navigation.Refreshable;
import app.options.params.OptionsWizardParams;
import records.OrderTypeSupplier;

import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.caltelor.CalteLorActivity;
import atws.impact.promo.ImpactPromoWebAppType;
import atws.impact.search.ImpactQueryContractActivity;
import atws.impact.search.ImpactRecentSearch;
import atws.shared.activity.base.ActivitySubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AppWorkerThread;
import atws.shared.options.OptionsUtils;
import atws.shared.persistent.AppConfig;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.util.RequestCodes;

import contract.ContractData;
import contract.ContractMessage;
import contract.ContractSelector;

import control.ConnectionController;
import control.MktDataAvailability;
import control.Record;

import app.contracts.ConidExchange;
import app.contracts.ContractDetailsOpener;
import app.contracts.DerivativeType;
import app.contracts.OptionChain;
import app.contracts.ContractTagsBase;
import app.contracts.SecType;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class QueryContractSubscription extends ActivitySubscription implements ContractSelectorCallbacks, Refreshable
{
	/**
	 * Asynchronous query field
	 */
	public String queryRequestId;
	public final ActivityHandler progressState = new ActivityHandler( true );
	public final TypeAheadLoadingState typeAheadLoader = new TypeAheadLoadingState();
	public final ActivityAction contractSelectedState = new ContractSelectedAction();
	/**
	 * Group and contract captured by searchAnchorContract; onSearchResults matches incoming
	 * results against them while awaitingSelection is true.
	 */
	public OptionChain anchorGroup;
	public ContractData anchorContract;
	public boolean returnOnExit;
	/**
	 * True from searchAnchorContract until the next result or symbol error arrives, and the flag
	 * is cleared in either case.
	 */
	public boolean awaitingSelection;
	public ContractSelector.QuickAddToWatchlist quickAdd = ContractSelector.QuickAddToWatchlist.NONE;
	public ContractSelector.QuickAddToWatchlist anchorQuickAdd;
	public List watchlists;
	/**
	 * Once set, bindActivity stops attaching activities, so a returning screen is not rebound
	 * while a launched selector or chain is in front.
	 */
	public boolean selectLaunched;
	public boolean reuseTask;
	/**
	 * Set by callers and cleared by ExitAction.onShow or finishIfExitPending;
	 * launchActivityForResult uses it to finish the current screen before starting the next one,
	 * unless reuseTask is set.
	 */
	public boolean exitPending;
	public String searchFilter = "";
	public OrderTypeSupplier recordWaiter;
	/**
	 * Hosts the timeout runnable of awaitRecord as its cancel action.
	 */
	public final RunnableDispatcher runnableQueue = new RunnableDispatcher();

	public String searchText;
	public ContractMessage.SearchType searchType;
	public int groupIndex;
	public ArrayList queryResults;
	public Boolean resultFlag;
	public int[] selectedIndexes;
	public RedirectTarget redirectTarget;
	public final TypeGroupLoadedState typeGroupLoader = new TypeGroupLoadedState();

	public final ExitWithContractAction exitWithContract = new ExitWithContractAction();
	public final ExitWithContractsAction exitWithContracts = new ExitWithContractsAction();
	public final AlraFenAction alraFenOpener = new AlraFenAction();

    public final SearchController searchController;

	/**
	 * Default constructor
	 *
	 * @param key - the key.
	 */
	public QueryContractSubscription( BaseSubscription.SubscriptionKey key )
	{
		super( key );
        searchController = new SearchController( this );

		// The subscription registers itself right after the search controller exists, so lookups
		// through SubscriptionKeys find it with a usable controller.
		SubscriptionKeys.register( this );
	}

	/**
	 * Used by mobile to call "reuse" task Intent.FLAG_ACTIVITY_CLEAR_TOP) option.
	 *
	 * @param flag set flag
	 */
	public void setReuseTask( boolean flag )
	{
		this.reuseTask = flag;
	}

	/**
	 * Carries an intent to the attached query activity; it is filled by storeIntent after
	 * awaitRecord has resolved whether market data is bundled.
	 */
	public class AlraFenAction extends ActivityTask
	{
		public Intent intent;
		public boolean keepTask;

		@Override
		public void perform( Activity activity )
		{
			openAlraFen( (AbstractContractSelectActivity)activity );
		}

		public final void storeIntent( Intent intent, boolean keepTask )
		{
			// If this task is already the current state, a second request is ignored, so the
			// intent and flag of the pending open are not overwritten.
			if( getCurrentState() == this ) {
				return;
			}
			this.intent = intent;
			// keepTask receives the bundled flag that postLaunchIntent passes through, not a
			// separate task setting.
			this.keepTask = keepTask;
			start();
		}

		public void openAlraFen( AbstractContractSelectActivity activity )
		{
			if( activity instanceof BaseQueryContractActivity ) {
				BaseQueryContractActivity queryActivity = (BaseQueryContractActivity)activity;
				queryActivity.openAlraFenIfAvailable( intent, keepTask );
			}
		}
	}

	public class ImpactPromoAction extends ActivityTask
	{
		@Override
		public void perform( Activity activity )
		{
			showImpactPromo( (AbstractContractSelectActivity)activity );
		}

		public void showImpactPromo( AbstractContractSelectActivity activity )
		{
			OptionsUserCapabilitiesHelper.showAdDialog( activity.getSupportFragmentManager() );
		}
	}

	public class OptionsPromoAction extends ActivityTask
	{
		public final ImpactPromoWebAppType promoType;

		public OptionsPromoAction( ImpactPromoWebAppType promoType )
		{
			this.promoType = promoType;
		}

		@Override
		public void perform( Activity activity )
		{
			showOptionsPromo( (AbstractContractSelectActivity)activity );
		}

		public void showOptionsPromo( AbstractContractSelectActivity activity )
		{
			OptionsUserCapabilitiesHelper.showPromoDialog( activity.getSupportFragmentManager(), promoType );
		}
	}

	/**
	 * Finishes the selection flow; the constructor passes false to ActivityAction, and completion
	 * is reported through the finished flag instead.
	 */
	public abstract class ExitAction extends ActivityAction
	{
		public boolean finished;

		public ExitAction()
		{
			super( false );
		}

		@Override
		public boolean isFinished()
		{
			return finished;
		}

		@Override
		public void onShow()
		{
			// There are three outcomes. A query activity gets onExit and the state is released
			// with finished left false. Any other live activity is closed with RESULT_OK. With no
			// activity, the action is only marked finished.
			Activity a = activity();
			if( a instanceof BaseQueryContractActivity ) {
				finished = false;
				// exitPending is cleared before onExit, so the exit does not also trigger
				// finishIfExitPending later.
				exitPending = false;
				onExit();
				releaseState( this );
			} else if( a != null ) {
				finished = true;
				a.setResult( Activity.RESULT_OK );
				a.finish();
			} else {
				finished = true;
			}
		}

		@Override
		public void onDismiss()
		{
		}

		public abstract void onExit();
	}

	public class ExitWithContractAction extends ExitAction
	{
		public ContractSelectedParcelable contract;
		public RedirectTarget target;

		@Override
		public void onExit()
		{
			// The cast assumes ExitAction.onShow only calls onExit after checking that the
			// activity is a BaseQueryContractActivity.
			BaseQueryContractActivity activity = (BaseQueryContractActivity)activity();
			if( activity != null ) {
				activity.exitActivity( contract, target );
			}
		}

		/**
		 * The contract and target must be stored before start(), because onExit reads these fields
		 * when the state is shown.
		 */
		public final void storeContractAndTarget( ContractSelectedParcelable contract, RedirectTarget target ) {
			this.contract = contract;
			this.target = target;
		}
	}

	public class ExitWithContractsAction extends ExitAction
	{
		public ContractSelectedParcelable[] contracts;
		public RedirectTarget target;

		@Override
		public void onExit()
		{
			Activity activity = activity();
			if( activity instanceof BaseQueryContractActivity ) {
				BaseQueryContractActivity queryActivity = (BaseQueryContractActivity)activity;
				queryActivity.exitActivity( contracts, target );
			}
		}

		public final void storeContractsAndTarget( ContractSelectedParcelable[] contracts, RedirectTarget target )
		{
			this.contracts = contracts;
			this.target = target;
		}
	}

	/**
	 * Routes a finished pick in the selector to the next screen and then restarts typeGroupLoader
	 * so that the list is shown again.
	 */
	public class ContractSelectedAction extends ActivityTask
	{
		@Override
		public void perform( Activity activity )
		{
			handleSelection( (AbstractContractSelectActivity)activity );
		}

		public void handleSelection( AbstractContractSelectActivity a )
		{
			if( a instanceof BaseQueryContractActivity ) {

				// An option-type pick needs both the selected section and the selected group; if
				// either is missing, the error is logged and nothing is launched. In that case
				// typeGroupLoader is also not restarted.
				if( SecType.isOptionType( searchController.getSelectedSecType() ) ) {
					ContractSelector.SelectedContract section = searchController.getSelectedSection();
					if( section == null ) {
						logger().err( ".m_contractSelected.showImpl section data is absent" );
						return;
					}
					OptionChain group = searchController.getSelectedGroup();
					if( group == null ) {
						logger().err( ".m_contractSelected.showImpl group data is absent" );
						return;
					}

					// With a derivative selection the order is as follows. Contract details win
					// unless the pick is a calendar-type CalteLor. Next, a native screen is used
					// when the web app is not preferred and either the pick is a CalteLor or
					// legacy chains are enabled. Otherwise the web combo is used.
					if( searchController.getDerivativeSelection() != null ) {
						if( section.showsContractDetails() && !searchController.getDerivativeSelection().isCalteLor() ) {
							launchContractDetail( a, section, group );
						} else if( !searchController.isWebAppPreferred()
								&& ( searchController.getDerivativeSelection().isCalteLor() || AppConfig.instance.isShowLegacyOptionChains() ) ) {
							if( searchController.getDerivativeSelection().isCalteLor() ) {
								saveRecentSelection( group, group.getSymbol() );
								// The CalteLor legs are copied into a new list that is passed to
								// the intent builder.
								ArrayList futSpreadParamsList = new ArrayList<>( section.getCalteLor().getLegs() );
								Intent intent = CalteLorActivity.getStartActivityIntent( a, searchController.getConidExchange(), futSpreadParamsList, group.getSymbol(),
										searchController.getReturnOnExit(), a.getIntent().getIntExtra( "atws.intent.counter", -1 ) );
								launchActivityForResult( intent );
							} else if( searchController.getDerivativeSelection().isFuturesOptions() ) {
								launchOptionChainFor( a, SecType.FUTURES_OPTIONS.getCode(), group );
							} else {
								launchOptionChainFor( a, SecType.OPTIONS.getCode(), group );
							}
						} else {
							String type;
							if( searchController.getDerivativeSelection().isFuturesOptions() ) {
								type = SecType.FUTURES_OPTIONS.getCode();
							} else {
								type = SecType.OPTIONS.getCode();
							}
							launchWebAppCombo( a, type, group );
						}
					} else if( section.showsContractDetails() ) {
						launchContractDetail( a, section, group );
					} else if( AppConfig.instance.isShowLegacyOptionChains() ) {
						launchOptionChainFor( a, SecType.OPTIONS.getCode(), group );
					} else {
						launchWebAppCombo( a, SecType.OPTIONS.getCode(), group );
					}

				} else {
					// Non-option picks reset the selection and open the full selector.
					// selectLaunched is set before the launch so that the returning activity is
					// not rebound here.
					searchController.resetSelection();
					selectLaunched = true;
					Intent intent = new Intent( a, ContractSelectActivity.class );
					// Forwards the quick-add choice from onQuickAdd and the caller's intent
					// counter, with -1 when the extra is absent.
					intent.putExtra( "atws.selectcontract.quick_add_to_watchlist", quickAdd );
					intent.putExtra( "atws.intent.counter", a.getIntent().getIntExtra( "atws.intent.counter", -1 ) );
					a.startActivityForResult( intent, RequestCodes.CONTRACT_SELECT );
				}
			} else {
				logger().err( "ContractSelect is called form activity=" + a + "[" + a.getClass().getName() + "];" );
			}
			typeGroupLoader.start();
		}

	}

	/**
	 * Delivers queryResults, searchText, groupIndex and searchType to the attached query activity
	 * each time it is shown, and runs the empty-list check once per start.
	 */
	public class TypeGroupLoadedState extends SubscriptionState
	{
		public boolean loaded;
		public boolean reloadPending;

		@Override
		public void onShow()
		{
			AbstractContractSelectActivity a = (AbstractContractSelectActivity)activity();
			if( a instanceof BaseQueryContractActivity ) {
				BaseQueryContractActivity activity = (BaseQueryContractActivity)a;
				// Results are pushed on every show, including a re-show after rotation, while
				// checkEmptyList runs only while loaded is false.
				activity.typeGroupLoaded( queryResults, searchText, groupIndex, searchType );
				if( !loaded ) {
					loaded = true;
					activity.checkEmptyList();
				}
			} else {
				if( a != null ) {
					logger().log( "TypeGroupLoaded is called form activity=" + a + "[" + a.getClass().getName() + "];", true );
				} else {
					logger().err( "Activity is null for TypeGroupLoaded" );
				}
				// Without a query activity the state releases itself, so it does not wait forever
				// for one that never attaches.
				releaseState( this );
			}
		}

		@Override
		public void onExit()
		{
		}

		@Override
		public void onReset()
		{
		}

		/**
		 * Set by runSearch so that the next isFinished check reports the old load as done, letting
		 * a new start replace it.
		 */
		public void markReloadPending() {
			this.reloadPending = true;
		}

		@Override
		public boolean isFinished()
		{
			// This is a one-shot override: the first check after markReloadPending returns true
			// and clears the flag, and later checks fall back to the parent's answer.
			if( reloadPending ) {
				reloadPending = false;
				return true;
			}
			return super.isFinished();
		}

		@Override
		public void start()
		{
			// Clearing loaded makes the next onShow run checkEmptyList for the fresh results.
			loaded = false;
			super.start();
		}

		/**
		 * Starts without resetting loaded; forceTypeGroupReload passes true, so the list is
		 * redelivered but the empty-list check is skipped.
		 */
		public void setLoadedState( boolean flag )
		{
			loaded = flag;
			super.start();
		}
	}

	/**
	 * Mirrors the state's visibility onto the activity's type-ahead spinner: on while shown and
	 * off on exit, doing nothing when no activity is attached.
	 */
	public class TypeAheadLoadingState extends SubscriptionState
	{

		@Override
		public void onShow()
		{
			setLoading( true );
		}

		@Override
		public void onExit()
		{
			setLoading( false );
		}

		private void setLoading( boolean flag ) {
			AbstractContractSelectActivity activity = (AbstractContractSelectActivity)activity();
			if( activity != null ) {
				activity.setTypeAheadLoading( flag );
			}
		}

		@Override
		public void onReset()
		{
		}
	}

	/**
	 * Get the name of this logger.
	 *
	 * @return logger name
	 */
	@Override
	public String loggerName()
	{
		return "QueryContractSubscription";
	}

	/**
	 * Get search text
	 *
	 * @return search text
	 */
	public String getSearchText()
	{
		return searchText;
	}

	/**
	 * Enum list mode
	 */
	public enum ListViewMode
	{
		QUERY_RESULT, RECENT_SEARCH, UNSPECIFIED, TYPE_AHEAD_SEARCH
	}

	/**
	 * Does nothing unless a request is in flight; otherwise it sends the request id through
	 * sendFyi and clears the states through onClear. queryRequestId itself is left as it was here.
	 */
	public void cancelQuery()
	{
		if( queryRequestId != null ) {
			ConnectionController.getInstance().sendFyi( queryRequestId );
			onClear();
		}
	}

	public SearchController getSearchController()
	{
		return searchController;
	}

	@Override
	public void unsubscribe()
	{
		// Releases only the progress and type-ahead states; the selection and list states are left
		// as they are.
		releaseState( progressState );
		releaseState( typeAheadLoader );
	}

	@Override
	public void subscribe()
	{
	}

	@Override
	public void attachActivity( Activity activity )
	{
		bindActivity( (AbstractContractSelectActivity)activity );
	}

	public void bindActivity( AbstractContractSelectActivity activity )
	{
		// Attaches only query activities, and only while no follow-up screen has been launched;
		// other activity types never become the bound activity.
		if( !selectLaunched && activity instanceof BaseQueryContractActivity ) {
			super.attachActivity( activity );
		}
	}

	@Override
	public void onCancelled()
	{
		// Reload is posted to the UI thread and affects only a ContractSelectActivity that is
		// attached at that moment.
		runOnUiThread( new Runnable() {
			@Override
			public void run()
			{
				reloadContractSelect();
			}
		} );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSymbolChanged( final String requestId, final String err )
	{
		// A failed anchor lookup reports the error, redisplays the current list and stops waiting
		// for the anchor.
		if( awaitingSelection ) {
			onError( err );
			typeGroupLoader.start();
			awaitingSelection = false;
		}
		// Only an error for the current search text clears the results. For example, with
		// searchText "AAPL", an error tagged "AAP" is ignored here.
		if( requestId.equals( searchText ) ) {
			queryResults = null;
			groupIndex = 0;

			Activity activity = activity();
			boolean isImpact = activity instanceof ImpactQueryContractActivity;
			// Impact screens get their own type-ahead failure callback instead of the generic
			// message.
			if( !isImpact ) {
				onError( err );
			} else {
				( (ImpactQueryContractActivity)activity ).typeAheadFailed();
			}
			releaseState( null );
		}
	}

	public final void reloadContractSelect()
	{
		Activity activity = activity();
		if( activity instanceof ContractSelectActivity ) {
			ContractSelectActivity selectActivity = (ContractSelectActivity)activity;
			selectActivity.reload();
		}
	}

	@Override
	public void onQuickAdd( ContractSelector.QuickAddToWatchlist item )
	{
		// The choice is stored before the state starts, because handleSelection reads quickAdd
		// when it builds the selector intent.
		quickAdd = item;
		contractSelectedState.start();
	}

	@Override
	public void onContractSelected( ContractSelectedParcelable selected )
	{
		// The recent entry uses the group symbol and falls back to the quote item's symbol when
		// that is empty; without a selected group nothing is saved, but the exit still proceeds.
		OptionChain group = searchController.getSelectedGroup();
		if( group != null ) {
			String name = group.getSymbol();
			saveRecentSelection( group, StringUtils.isEmpty( name ) ? selected.getQuoteItem().getSymbol() : name );
		} else {
			logger().err( ".finalContractSelected can't save recent instrument" );
		}

		exitWithContract.storeContractAndTarget( selected, redirectTarget );
		exitWithContract.start();
	}

	@Override
	public void onContractsSelected( ContractSelectedParcelable[] selected )
	{
		exitWithContracts.storeContractsAndTarget( selected, redirectTarget );
		exitWithContracts.start();
	}

	/**
	 * Waits up to the awaitRecord timeout for market-data availability and then hands the intent
	 * and bundled flag on. The path is postLaunchIntent, then the worker thread, then
	 * alraFenOpener.
	 */
	public void launchOnSelect( final Intent intent, ContractSelectedParcelable selected )
	{
		awaitRecord( selected, new ResultCallback()
		{
			@Override
			public void onResult( boolean isBundledIntoSms )
			{
				postLaunchIntent( intent, isBundledIntoSms );
			}
		} );
	}

	@Override
	public void onSearchResults( final String requestId, final ArrayList results, String redirectTarget )
	{
		// While an anchor is pending, the results are scanned for groups with the anchor's conid.
		// A contract is skipped on a currency mismatch, or on a root-symbol mismatch when the
		// derivative check applies. A contract that differs only in its group string is kept as a
		// fallback, and every other match is applied.
		if( awaitingSelection ) {
			// candidates matching the anchor contract except for the group string
			ArrayList<Pair<ContractData, OptionChain>> list = new ArrayList<>();
			boolean selected = false;
			for( ContractTagsBase item : (ArrayList<ContractTagsBase>)results ) {
				if( item instanceof OptionChain ) {
					OptionChain group = (OptionChain)item;
					if( group.getConid() == anchorGroup.getConid() ) {
						for( final ContractData c : (List<ContractData>)group.getContracts() ) {

							if( !c.getCurrency().equals( anchorContract.getCurrency() ) ) {
								continue;
							}

							if( SecType.fromCode( anchorContract.getCurrency() ).isDerivative() ) {
								String symA = DerivativeType.rootSymbol( anchorContract.getSymbol() );
								String symD = DerivativeType.rootSymbol( c.getSymbol() );
								if( !symA.equals( symD ) ) {
									continue;
								}
							}

							// The group string is compared only when at least one side has one;
							// two empty group strings count as a match.
							if( StringUtils.isNotEmpty( anchorContract.getGroupString() ) ||
									StringUtils.isNotEmpty( c.getGroupString() ) ) {

								if( !StringUtils.equals( anchorContract.getGroupString(), c.getGroupString() ) ) {
									list.add( Pair.create( c, group ) );
									continue;
								}
							}

							applyContractSelection( c, group );
							selected = true;
						}
					}
				}
			}
			// The first fallback is used only when no exact match was applied in the loop.
			if( !selected && !list.isEmpty() ) {
				applyContractSelection( list.get( 0 ).first, list.get( 0 ).second );
			}
			awaitingSelection = false;
		}

		// Results count only when the request id equals the current search text, so replies to
		// superseded queries do not overwrite the list. For example, after "AAP" and then "AAPL",
		// a late "AAP" reply is dropped.
		if( requestId.equals( searchText ) ) {
			queryRequestId = null;
			queryResults = results;

			// A new result set resets the page index, the result flag and the selections, so
			// indexes from an older list are not applied to it.
			groupIndex = 0;
			resultFlag = null;
			selectedIndexes = null;
			this.redirectTarget = RedirectTarget.Companion.fromValue( redirectTarget );

			typeGroupLoader.start();
		}
	}

	public final void applyContractSelection( final ContractData c, final OptionChain group )
	{
		// Copies the anchor's filter value onto the matched contract before it is selected, so the
		// selection keeps the anchor's filter.
		c.setFilterValue( anchorContract.hasFilterValue(), anchorContract.getFilterValue() );
		typeGroupLoader.start();
		searchController.setReturnOnExit( returnOnExit );
		searchController.clearSelection();
		searchController.selectContract( group, c, anchorQuickAdd );
	}

	public final void postLaunchIntent( Intent intent, boolean isBundled ) {
		dispatchAlraFen( intent, isBundled );
	}

	public void runSearch( final String query, ContractMessage.SearchBy searchBy,
						   String searchCurrency, ContractMessage.SearchType mode,
						   String searchFilter, String secType )
	{
		// The stored filter is later passed to saveRecentSelection along with new recent entries.
		this.searchFilter = searchFilter;
		searchText = query.trim();
		searchType = mode;
		// Current states are cleared before the reload mark and the new progress state, so the new
		// search starts from a clean view.
		onClear();
		typeGroupLoader.markReloadPending();

		// Type-ahead queries show the inline spinner, while other modes show the full progress
		// state.
		if( ContractMessage.SearchType.TYPE_AHEAD == mode ) {
			typeAheadLoader.start();
		} else {
			progressState.start();
		}

		// Any still-open request is sent through sendFyi before the new id replaces it.
		if( queryRequestId != null ) {
			ConnectionController.getInstance().sendFyi( queryRequestId );
		}
		queryRequestId = searchController.search( searchText, searchBy, searchCurrency, mode, searchFilter, secType );
	}

	@Override
	public void onError( final String message )
	{
		runOnUiThread( new Runnable() {
			@Override
			public void run()
			{
				showErrorMessage( message );
			}
		} );
	}

	@Override
	public void onClear()
	{
		releaseState( null );
	}

	/**
	 * Silently drops the message when no activity is attached.
	 */
	public final void showErrorMessage( String message )
	{
		AbstractContractSelectActivity activity = (AbstractContractSelectActivity)activity();
		if( activity != null ) {
			activity.showMessage( message );
		}
	}

	@Override
	public void onShowWatchlists( List items, ContractSelector.QuickAddToWatchlist quickAdd )
	{
		// The list is stored before the UI post, because applyQuickAddToWatchlist reads the field
		// on the UI thread.
		this.watchlists = items;
		final ContractSelector.QuickAddToWatchlist finalQuickAdd = quickAdd;
		runOnUiThread( new Runnable() {
			@Override
			public void run()
			{
				applyQuickAddToWatchlist( finalQuickAdd );
			}
		} );
	}

	public void setGroupIndex( int index )
	{
		groupIndex = index;
	}

	public void setSelectedIndexes( int[] indexes )
	{
		selectedIndexes = indexes;
	}

	public int[] getSelectedIndexes()
	{
		return selectedIndexes;
	}

	public Boolean getResultFlag()
	{
		return resultFlag;
	}

	public void setResultFlag( Boolean flag )
	{
		this.resultFlag = flag;
	}

	public final void applyQuickAddToWatchlist( ContractSelector.QuickAddToWatchlist quickAdd )
	{
		AbstractContractSelectActivity activity = (AbstractContractSelectActivity)activity();
		if( activity != null ) {
			activity.quickAddToWatchlist( watchlists, quickAdd );
		}
	}

	public void forceTypeGroupReload()
	{
		typeGroupLoader.setLoadedState( true );
	}

	public void setExitPending( boolean flag )
	{
		exitPending = flag;
	}

	public boolean isExitPending()
	{
		return exitPending;
	}

	/**
	 * Consumes the pending flag before finishing, so a second call finishes nothing.
	 */
	public void finishIfExitPending( Activity activity )
	{
		if( exitPending ) {
			exitPending = false;
			activity.finish();
		}
	}

	public void checkPromoThenRun( FragmentActivity activity, String typeCode,
			String exchangeStr, Runnable runOnOptionsSuccess )
	{
		new ContractDetailsOpener().openContractDetailsWithCallback(
				new ContextActionsRequest(), activity,
				typeCode,
				exchangeStr,
				runOnOptionsSuccess );
	}

	public void setLaunched( boolean b ) {
		this.selectLaunched = b;
	}

	/**
	 * Looks up the anchor group by a query of the form symbol:conid, for example "XYZ:1234", and
	 * lets onSearchResults pick the matching contract. The returned request id is not stored, so
	 * runSearch's tracking and cancelQuery do not see this lookup.
	 */
	public void searchAnchorContract( ContractSelector.QuickAddToWatchlist quickAdd, OptionChain group, ContractData contractData,
									  BaseQueryContractActivity baseQueryContractActivity,
									  final String currency )
	{
		this.anchorGroup = group;
		this.anchorContract = contractData;
		awaitingSelection = true;

		// The activity's return-on-exit setting is captured now, because applyContractSelection
		// later copies it into the search controller.
		returnOnExit = baseQueryContractActivity.getReturnOnExit();
		this.anchorQuickAdd = quickAdd;

		progressState.start();
		String query = group.getSymbol() + ":" + group.getConid();
		searchController.search( query, ContractMessage.SearchBy.NAME,
				null, ContractMessage.SearchType.TRADITIONAL,
				null, currency );
	}

	/**
	 * Builds a conid-exchange code for the recent-search list. With a valid conid and a non-empty
	 * currency, the group's own conid and exchange are used. Otherwise the controller's current
	 * code is taken, and if its conid equals the group's it is re-encoded with the group's
	 * exchange, or set to null when the conid is -1. Nothing is saved without both a code and a
	 * symbol, or when no activity is attached.
	 */
	public final void saveRecentSelection( OptionChain group, String symbol )
	{

		int conid = group.getConid();
		String selectedCurrency = group.getCurrency();
		String code;
		if( conid != -1 && !StringUtils.isEmpty( selectedCurrency ) ) {
			code = new ConidExchange( conid, group.getExchange() ).encode();
		} else {
			code = searchController.getConidExchange();
			if( new ConidExchange( code ).getConid() == conid ) {
				code = conid != -1
						? new ConidExchange( conid, group.getExchange() ).encode()
						: null;
			}
		}
		if( StringUtils.isNotEmpty( code ) && StringUtils.isNotEmpty( symbol ) ) {
			Activity activity = activity();
			if( activity != null ) {
				ImpactRecentSearch.Companion.saveSearch( activity, symbol, new ConidExchange( code ), searchFilter );
			}
		}
	}

	public final void launchOptionChainFor( Activity activity, String secType, OptionChain group )
	{
		final int conid = group.getConid();
		ConidExchange conidEx = new ConidExchange( conid, group.getExchange() );
		String symbol = group.getSymbol();
		saveRecentSelection( group, symbol );
		String type = resolveGroupKey( group );
		Intent intent = OptionChainActivity.getStartActivityIntent( activity, conidEx.encode(), symbol, type, secType,
				searchController.getReturnOnExit(), activity.getIntent().getIntExtra( "atws.intent.counter", -1 ) );

		// When the task is reused, the top registered subscription is unregistered and deactivated
		// before the chain is launched.
		if( reuseTask ) {
			BaseSubscription activeSubscription = SubscriptionKeys.getTopSubscription();
			if( activeSubscription != null ) {
				SubscriptionKeys.unregister( activeSubscription );
				activeSubscription.setActive( false );
			}
		}
		launchActivityForResult( intent );
	}

	/**
	 * Maps the group's flags to a type code, checking futures, then legs, then options, so the
	 * first flag that is set decides. A group with none of them yields null.
	 */
	public final String resolveGroupKey( OptionChain group )
	{
		String typeCode;
		if( group.hasFutures() ) {
			typeCode = SecType.STOCK.getCode();
		} else if( group.hasLegs() ) {
			typeCode = SecType.INDEX.getCode();
		} else if( group.hasOptions() ) {
			typeCode = SecType.FOREX.getCode();
		} else {
			typeCode = null;
		}
		return typeCode;
	}

	public final void launchContractDetail( Activity activity, ContractSelector.SelectedContract section, OptionChain group )
	{
		String symbol = group.getSymbol();
		saveRecentSelection( group, symbol );
		// Uses the options code when the section has no currency.
		String snapshotPermissions = section.getCurrency() == null ? SecType.OPTIONS.getCode() : section.getCurrency();
		Intent intent = NavigationHub.getAccountInfo().createOptionsIntent( activity, new OptionsWizardParams( Integer.toString( group.getConid() ), snapshotPermissions, symbol ) );
		launchActivityForResult( intent );
	}

	public final void launchWebAppCombo( Activity activity, String underType, OptionChain group )
	{
		int groupConid = group.getConid();
		String symbol = group.getSymbol();
		String exchange = group.getExchange();
		saveRecentSelection( group, symbol );
		String groupDerivativeKey = resolveGroupKey( group );
		ConidExchange conidEx = new ConidExchange( groupConid, exchange );
		// The underlying type is the code passed in, and the derivative type comes from
		// resolveGroupKey; the final true is fixed for every launch from here.
		Intent intent = WebAppComboActivity.getStartActivityIntent( activity,
				OptionsUtils.ComboWebAppStartParams.newRegular( conidEx, symbol, SecType.fromCode( groupDerivativeKey ),
						SecType.fromCode( underType ), true
				), searchController.getReturnOnExit() );

		launchActivityForResult( intent );
	}

	/**
	 * Hands the intent to the app worker thread, so the store and start of alraFenOpener happen
	 * there rather than on the caller's thread.
	 */
	public final void dispatchAlraFen( Intent intent, boolean isBundled )
	{
		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				enqueueAlraFen( intent, isBundled );
			}
		};
		AppWorkerThread.getInstance().post( runnable );
	}

	public final void enqueueAlraFen( Intent intent, boolean isBundled )
	{
		alraFenOpener.storeIntent( intent, isBundled );
	}

	public final void launchActivityForResult( Intent intent )
	{
		// Marks a launch before starting it, so that bindActivity ignores the activity when it
		// comes back. With reuseTask the intent gets CLEAR_TOP and the exit-pending finish is
		// skipped.
		selectLaunched = true;
		if( reuseTask ) {
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		}
		Activity activity = activity();
		if( activity != null ) {
			if( !reuseTask ) {
				finishIfExitPending( activity );
			}
			// All launches from here share the CONTRACT_SELECT request code, and nothing is
			// started when no activity is attached.
			activity.startActivityForResult( intent, RequestCodes.CONTRACT_SELECT );
		}
	}

	@Override
	public void refresh()
	{
		AbstractContractSelectActivity activity = (AbstractContractSelectActivity)activity();
		if( activity != null ) {
			// Each capability outcome is wired to a fresh promo task's start: a request promo, a
			// pending promo, or the impact promo.
			OptionsUserCapabilitiesHelper.Callbacks callbacks = new OptionsUserCapabilitiesHelper.Callbacks(
					new OptionsPromoAction(
							ImpactPromoWebAppType.OPTIONS_REQUEST )::start,
					new OptionsPromoAction(
							ImpactPromoWebAppType.OPTIONS_PENDING )::start,
					new ImpactPromoAction()::start );
			OptionsUserCapabilitiesHelper.Companion.requestOptionsTradingPermissions( activity, callbacks );
		}
	}

	/**
	 * Opens a record for the selected item and waits for its market-data availability. The
	 * callback fires once, either when availability arrives or after 3000 ms. For example, a reply
	 * at 1.2 s cancels the timer and reports the bundled state, while silence reports false at 3
	 * s.
	 */
	public final void awaitRecord( ContractSelectedParcelable selected, final ResultCallback callback )
	{

		final Record record = ConnectionController.getInstance().createRecordForConid( selected.getItemName() );
		IntFlags flags = new IntFlags( MarketDataField.FIELD_0, MarketDataField.FIELD_72, MarketDataField.FIELD_14 );

		final Handler handler = new Handler( Looper.getMainLooper() );
		final OrderTypeSupplier[] waiter = new OrderTypeSupplier[1];
		// Shows the progress state while the record is awaited.
		onSearchStarted();
		// reports a non-bundled result if the record does not answer in time
		Runnable runnable = new Runnable()
		{

			@Override
			public void run()
			{
				// Removing its own callbacks keeps the timeout from firing again when it is run
				// through the dispatcher's cancel action instead of the delay.
				handler.removeCallbacks( this );
				record.removeListener( waiter[0] );
				callback.onResult( false );
			}
		};

		// The same runnable is registered as the dispatcher's cancel action, so that path also
		// unhooks the listener and reports false.
		runnableQueue.runAndComplete( runnable );
		handler.postDelayed( runnable, 3000 );

		// The listener is kept in a local holder because both the timeout and the result handler
		// remove it by reading this holder when they run.
		recordWaiter = new OrderTypeSupplier( loaded -> handleRecordResult( handler, runnable, record, callback, loaded, waiter[0] ), flags );
		waiter[0] = recordWaiter;
		record.addListener( recordWaiter );
	}

	/**
	 * This overload uses whichever listener recordWaiter holds now, which is the most recent
	 * awaitRecord call's listener.
	 */
	public final void handleRecordResult( Handler handler, Runnable runnable, Record record, ResultCallback callback, Record loaded )
	{
		handleRecordResult( handler, runnable, record, callback, loaded, recordWaiter );
	}

	private void handleRecordResult( Handler handler, Runnable runnable, Record record, ResultCallback callback, Record loaded, OrderTypeSupplier waiter )
	{
		// A null availability leaves the timer and listener in place and waits for a later update;
		// only a non-null value settles the callback.
		String ot = loaded.getMktDataAvailability();
		if( ot != null ) {
			handler.removeCallbacks( runnable );
			record.removeListener( waiter );
			callback.onResult( MktDataAvailability.isBundled( ot ) );
		}
	}

	@Override
	public void onSearchStarted()
	{
		progressState.start();
	}

	public class RunnableDispatcher extends ActivityHandler
	{
		public RunnableDispatcher()
		{
			super( true );
		}

		/**
		 * Registers the runnable as the cancel action before starting, so the action is in place
		 * as soon as the dispatcher is active.
		 */
		private void runAndComplete( Runnable runnable )
		{
			setOnCancelAction( runnable );
			start();
		}
	}

	public interface ResultCallback
	{
		/**
		 * Receives true when the record's market-data availability counts as bundled, and false on
		 * timeout.
		 */
		void onResult( boolean isBundledIntoSms );
	}
}
