/*
 * Drives a contract search screen: typed text triggers type-ahead queries, an explicit search runs
 * a full query, and a chosen contract is packed into a result intent that is either returned to
 * the caller or forwarded to a follow-up screen. Launch extras are read into fields by initExtras
 * and steer filtering, titles, redirects and exit behaviour. The subscription returned by
 * getSubscription runs the searches and reports back through typeGroupLoaded, which routes results
 * by the current list view mode. That mode is shared state, changed only through setListViewMode
 * so the UI and the field stay in step, and it is kept across recreation. Exit runs through
 * exitActivityInt and finishExit, which set the result, may start the next activity and finish
 * this one.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.ActivityCollapser;
import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.search.ImpactRecentSearch;
import atws.impact.search.MostActiveFragment;
import atws.impact.search.scanner.QuoteListAndScannerFragmentAdapter;
import atws.impact.search.scanner.ScannerType;
import atws.shared.activity.base.ActivityFinishCallback;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import app.contract.select.ContractSelectedParcelable;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import contract.ContractData;
import contract.ContractMessage;
import contract.ContractSelector;

import control.AllowedFeatures;
import control.ConnectionController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import app.contracts.ContractTagsBase;
import app.contracts.DerivativeType;
import app.contracts.OptionChain;
import app.contracts.SecType;
import app.contracts.SymbolInfo;

import navigation2.AssoAuthenticator;

import app.navigation.NavigationHub;

import ssoserver.ServerRequest;

import text.StringUtils;

import utils.Logger2;
import utils.SpannableTextUtils;

import app.resources2.ResourceStrings;

/**
 * Subclasses supply the editor, adapters, containers and the concrete search and list-mode UI;
 * this base keeps the state machine and exit logic.
 */
public abstract class BaseQueryContractActivity extends AbstractContractSelectActivity {
    protected static final String BUNDLE_LIST_VIEW_MODE = "BUNDLE_LIST_VIEW_MODE";

    /**
     * When true, finishExit collapses the task to the navigation root before starting the next
     * screen and does not call finish itself.
     */
    private boolean m_collapseStackOnExit;
    /**
     * Security types for company search from the launch intent; null means createSearchFilter
     * falls back to the stored preference.
     */
    private String m_companySearchSecTypes;
    private String m_contractQuery;
    private String m_fundFamilyConidEx;

    private boolean m_hasRecents;
    /**
     * Order side passed through unchanged to the result intent when set.
     */
    private Character m_orderSideExtras;
    /**
     * Primary and secondary filters applied by filterDerivatives; both are reset to null on every
     * initExtras call.
     */
    private String[] m_secTypeFilter;
    private String[] m_secTypeFilterSecondary;
    private String m_mirrorData;
    /**
     * Redirect requested by the launch intent; a non-default value takes precedence over a target
     * passed to exitActivity.
     */
    private RedirectTarget m_redirectTarget;
    /**
     * When true the selection is only returned via setResult; when false finishExit also opens a
     * follow-up screen for the contract.
     */
    private boolean m_returnOnExit;
    /**
     * Set by callers that change the editor text programmatically so the watcher skips searching
     * while the flag is on.
     */
    private boolean m_preventTextChangeListener;
    private String m_selectContractTitle;
    /**
     * Current list content; written only through setListViewMode apart from the reset in the
     * four-argument query.
     */
    private QueryContractSubscription.ListViewMode m_listViewMode = QueryContractSubscription.ListViewMode.UNSPECIFIED;
    /**
     * Opaque bundle copied from the launch intent into every result intent built by finishExit.
     */
    private Bundle m_extraBundle;
    private TextWatcher m_searchTextWatcherAdapter;

    /**
     * Implemented by the list that shows type-ahead results; fed by typeAheadLoaded and checked by
     * checkEmptyList.
     */
    public interface TypeAheadAdapter {
        void showDerivatives(List displayedDerivatives, Pattern pattern, boolean saveRecent, int[] ids,
                             boolean prependRecentSearch);

        int getItemCount();

        void replaceItems(ArrayList contracts);
    }

    /**
     * While true, edits still toggle visibilities but do not start a type-ahead search or fall
     * back to recents.
     */
    public void preventTextChangeListener(boolean preventListener) {
        m_preventTextChangeListener = preventListener;
    }

    /**
     * Static accessors let the anonymous watcher reach the private flag and private search method.
     */
    public static boolean isPreventTextChangeListener(BaseQueryContractActivity b) {
        return b.m_preventTextChangeListener;
    }

    public static void runTypeAheadSearch(BaseQueryContractActivity b) {
        b.executeTypeAheadSearch();
    }

    public abstract EditText editor();

    /**
     * Hiding the keyboard first keeps it from covering the results of the search it triggers.
     */
    public View.OnClickListener typeAheadHintClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseUIUtil.hideSoftInputFromBinder(BaseQueryContractActivity.this,
                        editor().getWindowToken());
                executeSearch();
            }
        };
    }

    public abstract BaseQuoteListContainerFragment quoteListContainerFragment(Bundle bundle);

    public abstract TypeAheadAdapter typeAheadAdapter();

    public abstract void toggleVisibilities(Editable text);

    public abstract ViewGroup instrumentSuggestionContainer();

    public abstract boolean allowTabs();

    /**
     * Enter is handled only on key down so one press starts one search; returning true consumes
     * the event, and other keys fall through to the editor.
     */
    public BaseQueryContractActivity() {
        m_keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    BaseUIUtil.hideSoftInputFromBinder(BaseQueryContractActivity.this,
                            editor().getWindowToken());
                    executeSearch();
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    /**
     * Does nothing for blank text or when no user storage is available. Company search is used
     * only if the connection allows it and the filter is non-empty; an empty filter is sent as
     * null. The mode is set to type-ahead before the query, and the query's own reset then
     * restores it through typeGroupLoaded.
     */
    private void executeTypeAheadSearch() {
        Editable urlText = editor().getText();
        PersistentStorage storage = UserPersistentStorage.getInstance();
        if (acceptSymbol(urlText.toString()) && storage != null) {
            setTypeAheadLoading(true);
            setListViewMode(QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH);
            String companySearchSecTypes = createSearchFilter(storage);

            query(urlText.toString(),
                    ConnectionController.getInstance().getSubscriptionManager().companySearchEnabled()
                            && StringUtils.isNotEmpty(companySearchSecTypes)
                            ? ContractMessage.SearchBy.SYMBOL_AND_COMPANY
                            : ContractMessage.SearchBy.SYMBOL,
                    !StringUtils.isNotEmpty(companySearchSecTypes) ? null : companySearchSecTypes,
                    ContractMessage.SearchType.TYPE_AHEAD);
        }
    }

    /**
     * Shows the no-results message only for an empty type-ahead list; an empty recent or query
     * list stays silent.
     */
    public void checkEmptyList() {
        if (m_listViewMode == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH
                && (typeAheadAdapter().getItemCount() == 0)) {
            showMessage(ResourceStrings.getString(R.string.QUOTES_MSG_1));
        }
    }

    public abstract SecType requiredDerivativeSecType();

    public abstract String requiredDerivativeString();

    /**
     * Builds the tax optimizer launch from the contract id, exchange and a display name without
     * suffix; the result intent's other extras are not carried into it.
     */
    private Intent getTaxOptimizerStartIntent(ContractSelectedParcelable contractData) {
        int conId = contractData.getContract().conid();
        SymbolInfo symInfo = contractData.getDetails();
        String exchange = contractData.getDetails().getExchange();
        String displayName = SymbolInfo.buildDisplayTextWithoutSuffix(contractData.getContract(),
                contractData.getCode(),
                contractData.getDetails().localSymbol(),
                symInfo.getSymbol(),
                symInfo.expiry(), symInfo.strike(), symInfo.right()).toString();
        return TaxOptimizerWebAppActivity.getStartIntent(this, conId, displayName, exchange, null, null);
    }

    /**
     * The intent's redirect wins unless it is the default, in which case the caller's target is
     * used.
     */
    public final void exitActivity(ContractSelectedParcelable contractData, RedirectTarget redirectTarget) {
        exitActivityInt(contractData, mergeRedirectTargets(m_redirectTarget, redirectTarget));
    }

    /**
     * Only the first element is used, so the array must hold at least one entry.
     */
    public final void exitActivity(ContractSelectedParcelable[] dataSet, RedirectTarget redirectTarget) {
        exitActivityInt(dataSet[0], mergeRedirectTargets(m_redirectTarget, redirectTarget));
    }

    /**
     * Event contracts with SSO enabled leave through a browser SSO request keyed by the underlying
     * conid and finish with no result set. Other contracts get a result intent carrying the
     * parcelable plus flat extras that finishExit reads back. Tax optimizer and options redirects
     * finish at once, book trader defers to the subscription, and a subclass may claim any other
     * target through handleRedirect.
     */
    private void exitActivityInt(ContractSelectedParcelable contractData, RedirectTarget redirectTarget) {
        if (StringUtils.equals(contractData.getCode(), SecType.EVENT_CONTRACT.getCode())
                && ConnectionController.getInstance().getSubscriptionManager().eventContractsSsoEnabled()) {
            final ServerRequest r = ServerRequest.create();
            r.setParams(Collections.singletonMap("underlying_conid",
                    Integer.toString(contractData.underlying().conid())));
            AssoAuthenticator.openSsoByBrowserType(this, r);
            finish();
        } else {
            Intent resIntent = new Intent();
            resIntent.putExtra("atws.contractdetails.data", contractData);
            putContractExtras(resIntent, contractData);
            if (m_orderSideExtras != null) {
                resIntent.putExtra("atws.act.contractdetails.orderSide", m_orderSideExtras);
            }
            if (StringUtils.isNotEmpty(m_mirrorData)) {
                resIntent.putExtra("atws.form.selectcontract.mirror_data", m_mirrorData);
            }
            if (redirectTarget == RedirectTarget.TAX_OPTIMIZER) {
                finishExit(getTaxOptimizerStartIntent(contractData), redirectTarget, m_returnOnExit);
            } else if (redirectTarget == RedirectTarget.OPTIONS) {
                resIntent.putExtras(NavigationHub.getAccountInfo().createExtras(this, contractData));
                finishExit(resIntent, redirectTarget, m_returnOnExit);
            } else if (redirectTarget == RedirectTarget.BOOK_TRADER) {
                getSubscription().launchOnSelect(resIntent, contractData);
            } else if (handleRedirect(redirectTarget)) {
                redirect(resIntent, contractData, redirectTarget);
            } else {
                // The fallback passes the intent's own target, not the merged one, so a target
                // given only by the caller does not reach finishExit here.
                finishExit(resIntent, m_redirectTarget, m_returnOnExit);
            }
        }
    }

    /**
     * Hook run for targets that handleRedirect accepts; the base class does nothing.
     */
    public void redirect(Intent intent, ContractSelectedParcelable result,
                         RedirectTarget redirectTarget) {
    }

    /**
     * Hook called when a recent-search load is routed through typeGroupLoaded.
     */
    public void recentLoaded() {
    }

    /**
     * Recents are stored per required derivative string, so screens with different derivative
     * types keep separate histories.
     */
    private boolean hasRecents() {
        return ImpactRecentSearch.Companion.forKey(TwsApp.instance().getApplicationContext(),
                requiredDerivativeString()).getRecentRecords().size() > 0;
    }

    /**
     * A default first target defers to the second, otherwise the first is returned whatever the
     * second is; for example an intent target of OPTIONS plus a caller target of BOOK_TRADER
     * yields OPTIONS.
     */
    private RedirectTarget mergeRedirectTargets(RedirectTarget target1,
                                                RedirectTarget target2) {
        if (RedirectTarget.Companion.isDefault(target1)) {
            return target2;
        } else {
            return target1;
        }
    }

    /**
     * The conidEx and secType keys written here are the ones finishExit reads to decide which
     * contract to open next.
     */
    private void putContractExtras(Intent target, ContractSelectedParcelable data) {
        SymbolInfo si = data.getDetails();
        String secType = si.getSecType();

        String symbol = BaseUIUtil.buildSymbolDisplay(data.getContract().conidEx(),
                SecType.fromCode(secType),
                si.localSymbol(), si.getSymbol(), si.expiry(), si.strike(), si.right());

        target.putExtra("atws.activity.conidExchange", data.getContract().conidEx());
        target.putExtra("atws.activity.secType", secType);
        target.putExtra("atws.activity.symbol", symbol);
        // Short symbol picks between symbol and local symbol according to the security type.
        target.putExtra("atws.activity.shortSymbol", SpannableTextUtils.selectBySecType(SecType.fromCode(secType), si.getSymbol(), si.localSymbol()));
        target.putExtra("atws.activity.exchange", data.getDetails().getExchange());
        target.putExtra("atws.activity.ext_pos_holder", data.getDetails().extPosHolder());
    }

    /**
     * Extras are read before anything else because the preset query, redirect and return flag
     * below depend on them. The text watcher is only built here and attached in onResume, so
     * setting the preset query does not also start a type-ahead search.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            initExtras(intent);
        }
        // Return value discarded; the subscription is requested before listeners can trigger
        // searches.
        getSubscription();
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbar.getNavigationView().setOnClickListener(v -> onBackPressed());
        }
        editor().setOnKeyListener(m_keyListener);
        editor().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action behaves like the Enter key listener.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    BaseUIUtil.hideSoftInputFromBinder(BaseQueryContractActivity.this,
                            editor().getWindowToken());
                    executeSearch();
                    return true;
                }
                return false;
            }
        });
        // A query supplied by the launch intent is run straight away as a full search.
        if (m_contractQuery != null) {
            editor().setText(m_contractQuery);
            executeSearch();
        }
        m_searchTextWatcherAdapter = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text runs type-ahead only when the connection allows it; otherwise an
                // empty editor, or type-ahead being off, cancels any running query and shows
                // recents.
                if (!isPreventTextChangeListener(BaseQueryContractActivity.this)) {
                    if (!StringUtils.isEmpty(s.toString())
                            && ConnectionController.getInstance().getSubscriptionManager().typeAheadEnabled()) {
                        runTypeAheadSearch(BaseQueryContractActivity.this);
                    } else {
                        getSubscription().cancelQuery();
                        executeRecentSearch();
                        editor().requestFocus();
                    }
                }
                // Visibilities follow the text even while searching is suppressed.
                toggleVisibilities(s);
            }
        };
        // Cached so onResume can tell whether the recents state changed while the screen was away.
        m_hasRecents = hasRecents();
        // The tab adapter learns whether a pick returns or redirects, the derivative type and
        // whether recents exist, which together decide its pages.
        if(allowTabs()) {
            QuoteListAndScannerFragmentAdapter adapter = new QuoteListAndScannerFragmentAdapter(this,
                    getReturnOnExit() || hasRedirect(), requiredDerivativeSecType(), m_hasRecents);

            TabLayout tabLayout = instrumentSuggestionContainer().findViewById(R.id.instrumentSuggestionsTabLayout);
            ViewPager2 viewPager = instrumentSuggestionContainer().findViewById(R.id.instrumentSuggestionsViewPager);
            viewPager.setAdapter(adapter);
            // Set the text for each tab
            new TabLayoutMediator(tabLayout, viewPager,
                    (tab, position) -> tab.setText(adapter.getPageTitle(position)))
                    .attach();
            // Select the initial page
            if(savedInstanceState == null) {
                selectInitialPage(viewPager, adapter);
            }
        } else {
            setFragmentsForNoTabs();
        }
    }

    /**
     * The extra is an ordinal into ScannerType; -1 or a missing extra gives null, which the
     * adapter maps to its default position. An index outside the enum's range throws.
     */
    private void selectInitialPage(ViewPager2 viewPager, QuoteListAndScannerFragmentAdapter adapter) {
        int scannerTypeIndex = getIntent().getIntExtra("atws.selectcontract.scanner_type", -1);
        ScannerType scannerType = scannerTypeIndex == -1 ? null : ScannerType.values()[scannerTypeIndex];
        int initialPosition = adapter.getPosition(scannerType);
        viewPager.setCurrentItem(initialPosition, false);
    }

    /**
     * Clears the container first, then shows most active only for a plain browse: feature not
     * hidden, no recents, not inline, not returning and no redirect. Any of those conditions
     * switches to the quote list container.
     */
    private void setFragmentsForNoTabs() {
        instrumentSuggestionContainer().removeAllViews();
        if (!AllowedFeatures.hideMostActive() && !m_hasRecents && !inlineSearchMode() && !getReturnOnExit()
                && !hasRedirect()) {
            MostActiveFragment fragment = MostActiveFragment.createFragment(getIntent().getExtras(), false, false);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.instrumentSuggestionsContainer, fragment)
                    .commit();
        } else {
            BaseQuoteListContainerFragment fragment = quoteListContainerFragment(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.instrumentSuggestionsContainer, fragment)
                    .commit();
        }
    }

    /**
     * Subclasses that embed the search inline override this to suppress the most active page.
     */
    public boolean inlineSearchMode() {
        return false;
    }

    /**
     * Without tabs the fragment choice depends on recents, so it is rebuilt when that changed,
     * such as after a pick added a recent.
     */
    @Override
    public void onResumeGuarded() {
        if (!allowTabs() && m_hasRecents != hasRecents()) {
            m_hasRecents = hasRecents();
            setFragmentsForNoTabs();
        }
        getSubscription().setLaunched(false);
        // Paired with the removal in onPause so the watcher is attached only while the screen is
        // resumed and not added twice.
        editor().addTextChangedListener(m_searchTextWatcherAdapter);
        setTypeAheadLoading(false);
        super.onResumeGuarded();
        // Restores the recent list unless the screen was showing query or type-ahead results,
        // which are kept as they were.
        if ((m_listViewMode != QueryContractSubscription.ListViewMode.QUERY_RESULT)
                && (m_listViewMode != QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH)) {
            executeRecentSearch();
        }
        toggleVisibilities(editor().getText());
    }

    @Override
    public void onPause() {
        editor().removeTextChangedListener(m_searchTextWatcherAdapter);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The result code is set before the platform handles back, so the caller receives it
        // rather than the default cancel.
        setResult(10);
        super.onBackPressed();
    }

    public void executeRecentSearch() {
        setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH);
    }

    /**
     * A new intent restarts in recent mode, then either runs its preset query or clears the
     * editor.
     */
    @Override
    public void onNewIntentGuarded(Intent intent) {
        initExtras(intent);
        setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH);
        if (m_contractQuery != null) {
            editor().setText(m_contractQuery);
            executeSearch();
        } else {
            editor().setText("");
        }
    }

    /**
     * The three filter fields are cleared even with no extras; every other field keeps its
     * previous value when the intent has none.
     */
    public void initExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        m_secTypeFilter = null;
        m_secTypeFilterSecondary = null;
        m_companySearchSecTypes = null;
        if (extras != null) {
            m_companySearchSecTypes = extras.getString("atws.form.selectcontract.companySearchSecTypes");
            m_returnOnExit = extras.getBoolean("atws.form.selectcontract.returnToParent");
            m_contractQuery = extras.getString("atws.form.selectcontract.contractQuery");
            m_collapseStackOnExit = extras.getBoolean("atws.intent.collapse.stack.on.done", false);
            m_redirectTarget = RedirectTarget.Companion.fromString(extras.getString("atws.selectcontract.redirect_target"));
            m_orderSideExtras = extras.getChar("atws.act.contractdetails.orderSide");
            m_secTypeFilter = extras.getStringArray("atws.form.selectcontract.secTypeFilter");
            m_secTypeFilterSecondary = extras.getStringArray("atws.form.selectcontract.secTypeFilterSecondary");
            m_mirrorData = extras.getString("atws.form.selectcontract.mirror_data");
            m_fundFamilyConidEx = extras.getString("atws.form.selectcontract.fund_family_conidex");
            m_selectContractTitle = extras.getString("atws.selectcontract.title");
            m_extraBundle = extras.getBundle("atws.activity.intent.query_contract_extra_bundle");
        }
    }

    /**
     * An explicit title wins, then the redirect target's title, otherwise null.
     */
    public String selectContractTitle() {
        String selectContractTitle = m_selectContractTitle;
        if (selectContractTitle == null) {
            selectContractTitle = m_redirectTarget != null ? m_redirectTarget.title() : null;
        }

        return selectContractTitle;
    }

    /**
     * Only the list view mode is saved here; restore reapplies it through setListViewMode so the
     * UI matches.
     */
    @Override
    public void onSaveInstanceStateGuarded(Bundle savedInstanceState) {
        super.onSaveInstanceStateGuarded(savedInstanceState);
        savedInstanceState.putSerializable(BUNDLE_LIST_VIEW_MODE, m_listViewMode);
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        QueryContractSubscription.ListViewMode listViewMode = (QueryContractSubscription.ListViewMode) savedInstanceState.getSerializable(BUNDLE_LIST_VIEW_MODE);
        if (listViewMode != null) {
            setListViewMode(listViewMode);
        }
    }

    /**
     * True when at least one character is not a plain space: null, "" and "   " are rejected, " a"
     * is accepted. Tabs and other whitespace count as content.
     */
    public final boolean acceptSymbol(String symbol) {
        if (symbol == null || symbol.length() == 0) {
            return false;
        }
        for (int i = 0; i < symbol.length(); i++) {
            if (symbol.charAt(i) != ' ') {
                return true;
            }
        }
        return false;
    }

    public abstract void executeSearch();

    /**
     * The toast is posted to the UI thread, so this can be called from a callback thread. Without
     * book trader support the selection still finishes, just with the default target.
     */
    public void openAlraFenIfAvailable(Intent result,
                                          boolean isAlrafenAvailable) {
        if (!isAlrafenAvailable) {
            runOnUiThread(() -> Toast.makeText(BaseQueryContractActivity.this,
                    R.string.BOOK_TRADER_NOT_SUPPORTED,
                    Toast.LENGTH_LONG).show());
        }
        finishExit(result, isAlrafenAvailable ?
                RedirectTarget.BOOK_TRADER : RedirectTarget.DEFAULT, m_returnOnExit);
    }

    /**
     * Resets the mode and pushes an empty load so the old list is cleared before the new request:
     * a type-ahead search ends in type-ahead mode with an emptied adapter, any other in
     * query-result mode with a null list. The required derivative type comes from the launch
     * intent and the fund family conidEx from the extras.
     */
    public void query(final String text, final ContractMessage.SearchBy searchBy,
                      final String secFilter, ContractMessage.SearchType searchType) {
        m_listViewMode = QueryContractSubscription.ListViewMode.UNSPECIFIED;
        typeGroupLoaded(null, null, 0, searchType);

        query(text, searchBy, secFilter, searchType, getIntent().getStringExtra("atws.selectcontract.required_derivative_sec_type"),
                m_fundFamilyConidEx);
    }

    public void query(String text, ContractMessage.SearchBy searchBy,
                      String secFilter, ContractMessage.SearchType searchType, String requiredDerivativeSecType,
                      String conidEx) {
        getSubscription().runSearch(text, searchBy, secFilter, searchType, requiredDerivativeSecType, conidEx);
    }

    /**
     * Hook for full query results; the base class ignores them.
     */
    public void queryLoaded(ArrayList<ContractTagsBase> contracts, String query, int secTypeView) {
    }

    /**
     * Routing order matters: recent mode wins even if type-ahead data arrives, then a type-ahead
     * request or mode, and everything else counts as a query result.
     */
    public final void typeGroupLoaded(ArrayList<ContractTagsBase> contracts, String query, int secTypeView,
                                      ContractMessage.SearchType searchType) {
        QueryContractSubscription.ListViewMode mode = m_listViewMode;

        if (mode == QueryContractSubscription.ListViewMode.RECENT_SEARCH) {
            setListViewMode(mode);
            recentLoaded();
        } else if (ContractMessage.SearchType.TYPE_AHEAD.equals(searchType)
                || (mode == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH)) {
            setListViewMode(QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH);
            typeAheadLoaded(contracts);
        } else {
            setListViewMode(QueryContractSubscription.ListViewMode.QUERY_RESULT);
            queryLoaded(contracts, query, secTypeView);
        }
    }

    /**
     * Stores the return flag, attaches the extra bundle and sets RESULT_OK before deciding
     * anything else, so the caller gets the result even if no follow-up screen can be opened.
     */
    public final void finishExit(Intent resIntent, RedirectTarget redirectTarget, boolean returnOnExit) {
        m_returnOnExit = returnOnExit;
        if (m_extraBundle != null) {
            resIntent.putExtra("atws.activity.intent.query_contract_extra_bundle", m_extraBundle);
        }
        setResult(Activity.RESULT_OK, resIntent);
        // Only a non-returning exit opens a follow-up screen for the contract.
        if (!m_returnOnExit) {
            final String conIdEx = resIntent.getStringExtra("atws.activity.conidExchange");
            String retConIdEx = conIdEx;
            // Web App returns data in Bundle
            // ConId can be in 2 places
            if (StringUtils.isEmpty(retConIdEx)) {
                Bundle extra = resIntent.getExtras();
                WebAppParams data = WebHtmlUtil.getWebAppUrlData(extra);
                if (data != null) {
                    final Integer conId = data.numericValue();
                    String exchange = null;
                    if (conId != null) {
                        retConIdEx = Integer.toString(conId);
                    } else {
                        exchange = data.conidEx();
                    }
                    if (StringUtils.isEmpty(retConIdEx)) {
                        retConIdEx = exchange;
                    }
                }
            }
            if (StringUtils.isNotEmpty(retConIdEx)) {
                final String optionConIdEx = retConIdEx;
                final String secType = resIntent.getStringExtra("atws.activity.secType");

                // The started flag makes the runnable act once even if it is run more than once.
                Runnable startFinishRunnable = new Runnable() {
                    public boolean started;

                    @Override
                    public void run() {
                        if (!started) {
                            started = true;
                            // The redirect target supplies the class, otherwise the contract
                            // details screen is opened.
                            Class redirectToClass = redirectTarget != null ?
                                    redirectTarget.getRedirectClass() :
                                    NavigationHub.getLaunchIntents().contractDetailsClass();

                            resIntent.setClass(BaseQueryContractActivity.this, redirectToClass);
                            // Extras listed by the redirect target are copied from the launch
                            // intent when present, so settings from the original caller reach the
                            // next screen.
                            List<String> extraKeysToSet = redirectTarget != null ? redirectTarget.intentExtrasKeys() : null;
                            if (extraKeysToSet != null) {
                                Intent initialIntent = getIntent();
                                for (String key : extraKeysToSet) {
                                    if (initialIntent.hasExtra(key)) {
                                        resIntent.putExtra(key, initialIntent.getSerializableExtra(key));
                                    }
                                }
                            }
                            startActivityOnFinish(resIntent);
                        }
                    }
                };

                // With stack collapse the follow-up starts only after the collapse callback;
                // otherwise the promo check runs at once. Both paths go through checkPromoThenRun
                // with the same id and security type.
                if (m_collapseStackOnExit) {
                    ActivityFinishCallback finishCallback = new ActivityFinishCallback() {
                        @Override
                        public void onCollapsed(Activity activity, boolean collapserCallback) {
                            getSubscription().checkPromoThenRun(BaseQueryContractActivity.this,
                                    optionConIdEx,
                                    secType,
                                    startFinishRunnable);
                        }

                        @Override
                        public boolean isCollapseTarget(Activity activity) {
                            return false;
                        }
                    };
                    ActivityCollapser.getInstance().collapseToNavigationRoot(this, finishCallback);
                } else {
                    getSubscription().checkPromoThenRun(this,
                            optionConIdEx,
                            secType,
                            startFinishRunnable);
                }
            } else {
                logger().err("BaseQueryContractActivity.finishExit can't open Contract details. ConidEx is null");
            }
        }
        // With collapse requested, finishing is left to the collapse instead of happening here.
        if (!m_collapseStackOnExit) {
            finish();
        }
    }

    /**
     * Started for a result so onActivityResultGuarded sees the follow-up screen's cancel.
     */
    public void startActivityOnFinish(Intent intent) {
        startActivityForResult(intent, RequestCodes.REDIRECT_ON_FINISH);
    }

    public void setExpandedItemPositions(int[] positions) {
        getSubscription().setSelectedIndexes(positions);
    }

    /**
     * Any non-default target from the launch intent counts as a redirect.
     */
    public boolean hasRedirect() {
        return !RedirectTarget.Companion.isDefault(m_redirectTarget);
    }

    /**
     * Subclasses return true to take over a target via redirect; the base class claims none.
     */
    public boolean handleRedirect(RedirectTarget target) {
        return false;
    }

    public QueryContractSubscription.ListViewMode listViewMode() {
        return m_listViewMode;
    }

    /**
     * The UI is updated before the field changes, so setListViewModeUi can still read the previous
     * mode through listViewMode.
     */
    public void setListViewMode(QueryContractSubscription.ListViewMode viewMode) {
        setListViewModeUi(viewMode);
        m_listViewMode = viewMode;
    }

    public abstract void setListViewModeUi(QueryContractSubscription.ListViewMode viewMode);

    /** The pager of the query result pages (a ContractSearchPagerAdapter); null on a screen that shows none. */
    public ViewPager2 resultsPager() {
        return null;
    }

    /** The previous button of a result page's footer: the page before it. */
    public void prevTab() {
        turnResultsPage(-1);
    }

    /** The next button of a result page's footer: the page after it. */
    public void nextTab() {
        turnResultsPage(1);
    }

    /**
     * Moves only within the pager's range: previous on page 0 or next on the last page does
     * nothing, as does a screen without a pager or adapter.
     */
    private void turnResultsPage(int step) {
        ViewPager2 pager = resultsPager();
        if (pager != null && pager.getAdapter() != null) {
            int page = pager.getCurrentItem() + step;
            if (page >= 0 && page < pager.getAdapter().getItemCount()) {
                pager.setCurrentItem(page, true);
            }
        }
    }

    public boolean getReturnOnExit() {
        return m_returnOnExit;
    }

    /**
     * A cancelled child, unless opened with NO_RELOAD_ON_CANCEL, either completes a pending exit
     * or reloads the current results; recent and unspecified modes need no reload.
     */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode != RequestCodes.NO_RELOAD_ON_CANCEL &&
                resultCode == Activity.RESULT_CANCELED) {
            QueryContractSubscription subscription = getSubscription();
            if (subscription.isExitPending()) {
                subscription.finishIfExitPending(this);
            } else if ((m_listViewMode != QueryContractSubscription.ListViewMode.RECENT_SEARCH)
                    && (m_listViewMode != QueryContractSubscription.ListViewMode.UNSPECIFIED)) {
                subscription.forceTypeGroupReload();
            }
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    /**
     * Builds the drop list from the optional codes plus the primary filter. Both lists are walked
     * from the end so removals do not shift entries still to be visited, and a chain whose
     * contract list becomes empty is removed. The input list and its contract lists are changed in
     * place and the same list is returned; null input is returned as is.
     */
    public final List<OptionChain> filterDerivatives(List<OptionChain> data) {
        List<String> secTypes = new ArrayList<>(SecType.getOptionalCodes());
        if (m_secTypeFilter != null) {
            Collections.addAll(secTypes, m_secTypeFilter);
        }

        if (data != null && !secTypes.isEmpty()) {
            for (int i = data.size() - 1; i >= 0; i--) {
                OptionChain option = data.get(i);

                List<ContractData> cs = option.getContracts();
                for (int j = cs.size() - 1; j >= 0; j--) {
                    boolean remove = false;
                    final ContractData c = cs.get(j);
                    for (String secType : secTypes) {
                        if (secType.equals(c.getCurrency())) {
                            remove = true;
                            break;
                        }
                    }
                    // The secondary filter drops a contract whose symbol equals an entry; an entry
                    // equal to NON_STANDARD also drops every contract whose symbol is not
                    // STANDARD.
                    if (m_secTypeFilterSecondary != null) {
                        for (String secType : m_secTypeFilterSecondary) {
                            if (secType.equals(c.getSymbol()) ||
                                    secType.equals(DerivativeType.NON_STANDARD.toString()) &&
                                            !DerivativeType.STANDARD.toString().equals(c.getSymbol())) {
                                remove = true;
                                break;
                            }
                        }
                    }
                    if (remove) {
                        cs.remove(j);
                    }

                }

                if (cs.isEmpty()) {
                    data.remove(i);
                }
            }
        }
        return data;
    }

    /**
     * Null clears the list, as sent by query before each request. Otherwise every element must be
     * an OptionChain or the cast throws. Recents are saved only when the pick does not just
     * return, and the subscription's result flag decides whether the recent search is prepended.
     */
    public void typeAheadLoaded(ArrayList<ContractTagsBase> contracts) {
        if (contracts == null) {
            typeAheadAdapter().replaceItems(new ArrayList<>());
        } else {
            List<OptionChain> tickersArray = new ArrayList<>();

            for (ContractTagsBase contract : contracts) {
                OptionChain option = (OptionChain) contract;
                tickersArray.add(option);
            }
            QueryContractSubscription subscription = getSubscription();
            boolean f = Logger2.toBoolean(subscription.getResultFlag(), false);
            typeAheadAdapter().showDerivatives(filterDerivatives(tickersArray),
                    createPattern(subscription.getSearchText()),
                    !m_returnOnExit,
                    subscription.getSelectedIndexes(), f);
        }
    }

    /**
     * Keeps only letters and digits, each followed by optional whitespace, then lower-cases the
     * result: "AB-1" becomes "a\s*b\s*1\s*", so "a b 1" matches. Null input, or a pattern that
     * fails to compile, gives null; text with no letters or digits gives an empty pattern.
     */
    public final Pattern createPattern(String source) {
        if (source != null) {
            StringBuilder patternsBuilder = new StringBuilder();
            for (int i = 0; i < source.length(); i++) {
                char ch = source.charAt(i);

                if (Character.isDigit(ch) || Character.isAlphabetic(ch)) {
                    patternsBuilder.append(ch).append("\\s*");
                }
            }
            try {
                return Pattern.compile(patternsBuilder.toString()
                        .toLowerCase()
                        .replaceAll("[\\<\\(\\[\\^\\-\\=\\$\\!\\|\\]\\}\\)\\?\\+\\.\\>]", "\\\\$0")
                        .replaceAll("\\*\\*", "*"));
            } catch (Exception e) {
                logger().err(e);
            }
        }
        return null;
    }

    /**
     * Assigned in the constructor and attached to the editor in onCreateGuarded.
     */
    private final View.OnKeyListener m_keyListener;

    public String companySearchSecTypes() {
        return m_companySearchSecTypes;
    }

    /**
     * The fund family conidEx is passed along so the anchor lookup can stay within that family.
     */
    public void onDerivativeClicked(OptionChain parent, ContractData deriv,
                                    ContractSelector.QuickAddToWatchlist addAllowed) {
        getSubscription().searchAnchorContract(addAllowed, parent, deriv, this, m_fundFamilyConidEx);
    }

    /**
     * Intent types override the stored preference; optional types are then removed, so a filter
     * holding only optional types becomes empty and executeTypeAheadSearch falls back to
     * symbol-only search.
     */
    public final String createSearchFilter(PersistentStorage storage) {
        String secTypeFilter = m_companySearchSecTypes != null ? m_companySearchSecTypes : storage.companySearchSecTypes();
        List<String> companySearchSecTypes = SecType.parseTypes(secTypeFilter);
        companySearchSecTypes.removeAll(SecType.getOptionalTypes());
        return SecType.joinTypes(companySearchSecTypes);
    }
}
