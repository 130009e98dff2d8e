package atws.activity.selectcontract;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import atws.app.R;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.ui.AsciiEditText;
import contract.ContractMessage;
import contract.ContractSelector;
import contract.OptionsWizardMode;
import contracts.QuotePersistentItem;
import control.ConnectionController;
import control.Record;
import app.contracts.ContractTagsBase;
import app.contracts.SecType;
import app.resources2.ResourceStrings;
import text.StringUtils;

/**
 * The contract search screen: an editor with type-ahead results, a full search on ENTER or the
 * keyboard's search action, and the recent quotes (or tabs of suggestions) while the editor is
 * empty. Both result lists are QueryContractAdapter cards in one list.
 */
public class QueryContractActivity extends BaseQueryContractActivity {
    private static final String REQUIRED_DERIVATIVE = "atws.selectcontract.required_derivative_sec_type";

    private AsciiEditText m_editor;
    private ViewGroup m_instrumentSuggestionsContainer;
    private RecyclerView m_resultList;
    private View m_loading;
    private TypeAheadResultAdapter m_typeAheadAdapter;
    private QueryContractAdapter m_queryAdapter;

    /** The type-ahead rows: the query cards, filled from the subscription's type-ahead results. */
    public static class TypeAheadResultAdapter extends QueryContractAdapter implements BaseQueryContractActivity.TypeAheadAdapter {

        public TypeAheadResultAdapter(BaseQueryContractActivity activity, ResultsCallback emptyCallback) {
            // Every section is shown while typing, so a single match is never selected on its own.
            super(activity, null, false, null, true, true, emptyCallback, OptionsWizardMode.DO_NOT_ADD);
        }

        /** A null list keeps the rows on screen. */
        @Override
        public void showDerivatives(List displayedDerivatives, Pattern pattern, boolean saveRecent, int[] ids,
                                    boolean prependRecentSearch) {
            if (displayedDerivatives != null) {
                setItems(displayedDerivatives);
                notifyDataSetChanged();
            }
        }

        @Override
        public void replaceItems(ArrayList contracts) {
            setItems(contracts);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.query_contract_search);
        m_editor = findViewById(R.id.EditTextContractSelect);
        m_instrumentSuggestionsContainer = findViewById(R.id.instrumentSuggestionsContainer);
        m_resultList = findViewById(R.id.type_ahead_result_list);
        m_loading = findViewById(R.id.type_ahead_loading);
        m_editor.setInvalidCharacterListener(c -> Toast.makeText(this,
                ResourceStrings.getString(R.string.INVALID_CHARACTER_WARNING), Toast.LENGTH_LONG).show());
        m_resultList.setLayoutManager(new LinearLayoutManager(this));
        QueryContractAdapter.ResultsCallback showAllCallback = () -> getSubscription().setResultFlag(true);
        // The adapters exist before super runs, since a query from the intent may answer at once.
        m_typeAheadAdapter = new TypeAheadResultAdapter(this, showAllCallback);
        m_queryAdapter = new QueryContractAdapter(this, null, false, null, true, false, showAllCallback,
                OptionsWizardMode.DO_NOT_ADD);
        super.onCreateGuarded(savedInstanceState);
        if (listViewMode() == QueryContractSubscription.ListViewMode.UNSPECIFIED) {
            setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH);
        }
        m_editor.requestFocus();
    }

    /** A quote picked from the recent list is searched for by its symbol, as if typed and searched. */
    public void searchForContract(Record contract) {
        String symbol = contract.symbol();
        if (StringUtils.isNotEmpty(symbol)) {
            preventTextChangeListener(true);
            m_editor.setText(symbol);
            m_editor.setSelection(symbol.length());
            preventTextChangeListener(false);
            executeSearch();
        }
    }

    /** The full search of the editor's text: symbols, and companies where the server allows them. */
    @Override
    public void executeSearch() {
        String text = m_editor.getText().toString();
        PersistentStorage storage = UserPersistentStorage.getInstance();
        if (acceptSymbol(text) && storage != null) {
            String companySearchSecTypes = createSearchFilter(storage);
            boolean byCompany = ConnectionController.getInstance().getSubscriptionManager().companySearchEnabled()
                    && StringUtils.isNotEmpty(companySearchSecTypes);
            query(text, byCompany ? ContractMessage.SearchBy.SYMBOL_AND_COMPANY : ContractMessage.SearchBy.SYMBOL,
                    byCompany ? companySearchSecTypes : null, ContractMessage.SearchType.TRADITIONAL);
        }
    }

    /** Null contracts (a search just started) empty the list until the answer comes. */
    @Override
    public void queryLoaded(ArrayList<ContractTagsBase> contracts, String query, int secTypeView) {
        m_queryAdapter.setItems(contracts);
        m_queryAdapter.notifyDataSetChanged();
    }

    @Override
    public void typeAheadLoaded(ArrayList<ContractTagsBase> contracts) {
        super.typeAheadLoaded(contracts);
        if (contracts != null) {
            setTypeAheadLoading(false);
        }
    }

    @Override
    public void setListViewModeUi(QueryContractSubscription.ListViewMode viewMode) {
        switch (viewMode) {
            case RECENT_SEARCH:
                setTypeAheadLoading(false);
                m_resultList.setVisibility(View.GONE);
                m_instrumentSuggestionsContainer.setVisibility(View.VISIBLE);
                break;
            case TYPE_AHEAD_SEARCH:
            case QUERY_RESULT:
                RecyclerView.Adapter adapter = viewMode == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH
                        ? m_typeAheadAdapter : m_queryAdapter;
                if (m_resultList.getAdapter() != adapter) {
                    m_resultList.setAdapter(adapter);
                }
                m_resultList.setVisibility(View.VISIBLE);
                m_instrumentSuggestionsContainer.setVisibility(View.GONE);
                break;
            default:
                logger().warning("Unsupported ListViewMode arrived. " + viewMode);
        }
    }

    @Override
    public void setTypeAheadLoading(boolean loading) {
        m_loading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public EditText editor() {
        return m_editor;
    }

    @Override
    public BaseQuoteListContainerFragment quoteListContainerFragment(Bundle bundle) {
        QuoteListContainerFragment fragment = new QuoteListContainerFragment();
        fragment.setArguments(bundle != null ? bundle : new Bundle());
        return fragment;
    }

    @Override
    public TypeAheadAdapter typeAheadAdapter() {
        return m_typeAheadAdapter;
    }

    @Override
    public void toggleVisibilities(Editable text) {
        // The list mode follows the searches; nothing else shows or hides with the text.
    }

    @Override
    public ViewGroup instrumentSuggestionContainer() {
        return m_instrumentSuggestionsContainer;
    }

    /** Tabs show for a plain search or one for a required derivative, not when a contract is picked for a caller. */
    @Override
    public boolean allowTabs() {
        return getIntent().hasExtra(REQUIRED_DERIVATIVE) || (!getReturnOnExit() && !hasRedirect());
    }

    @Override
    public SecType requiredDerivativeSecType() {
        return SecType.fromCode(requiredDerivativeString());
    }

    @Override
    public String requiredDerivativeString() {
        return getIntent().getStringExtra(REQUIRED_DERIVATIVE);
    }

    @Override
    public void quickAddToWatchlist(List<QuotePersistentItem> quotePersistentItem, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        getSubscription().onShowWatchlists(quotePersistentItem, quickAddToWatchlist);
    }

    @Override
    public void makeSnackbar(String message) {
        showMessage(message);
    }

    @Override
    public String loggerName() {
        return "QueryContractActivity";
    }
}
