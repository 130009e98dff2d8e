package atws.activity.selectcontract;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import contract.ContractSelector;

import contracts.QuotePersistentItem;

import selection.SearchController;

import java.util.ArrayList;
import java.util.List;

/**
 * The picker of the query screen's pending selection: a chosen contract that still stands for several contract ids
 * or several tickers lists them here. A pick is handed to the SearchController of the query subscription (the one of
 * the intent's counter); while a choice stays open the list shows it, else the search goes on and the screen closes.
 */
public class ContractSelectActivity extends AbstractContractSelectActivity {

    private ListView m_list;
    private final List<String> m_choices = new ArrayList<>();
    private boolean m_pickConId;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_list = new ListView(this);
        setContentView(m_list);
        m_list.setOnItemClickListener((parent, view, position, id) -> onChoice(m_choices.get(position)));
        reload();
    }

    /** Lists the open choice of the pending selection; with none left the screen closes unchanged. */
    public void reload() {
        SearchController controller = getSubscription().getSearchController();
        ContractSelector.SelectedContract selected = controller.getSelectedSection();
        m_choices.clear();
        if (selected != null && controller.needsConId()) {
            m_pickConId = true;
            for (Object value : selected.getParsed().getValues()) {
                m_choices.add(String.valueOf(value));
            }
        } else if (selected != null && controller.needsTicker()) {
            m_pickConId = false;
            for (int i = 0; i < selected.getFilters().size(); i++) {
                m_choices.add(String.valueOf(selected.getFilters().get(i)));
            }
        }
        if (m_choices.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        m_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, m_choices));
    }

    private void onChoice(String choice) {
        QueryContractSubscription subscription = getSubscription();
        SearchController controller = subscription.getSearchController();
        if (m_pickConId) {
            controller.setConId(choice);
        } else {
            controller.setTicker(choice);
        }
        controller.updatePending();
        if (controller.needsConId() || controller.needsTicker()) {
            reload();
            return;
        }
        // The search goes on (details, then the chosen contract) and its answers reach the query screen.
        controller.quickAddToWatchlist(subscription.quickAdd);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void quickAddToWatchlist(List<QuotePersistentItem> quotePersistentItem, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        getSubscription().onShowWatchlists(quotePersistentItem, quickAddToWatchlist);
    }

    /** This screen has no type-ahead. */
    @Override
    public void setTypeAheadLoading(boolean flag) {
    }

    @Override
    public void makeSnackbar(String message) {
        showMessage(message);
    }

    @Override
    public String loggerName() {
        return "ContractSelectActivity";
    }
}
