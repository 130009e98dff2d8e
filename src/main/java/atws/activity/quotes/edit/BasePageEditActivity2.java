package atws.activity.quotes.edit;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.quotes.QuoteRow;
import app.table.KeyedTableRow;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.ToggleState;
import control.AllowedFeatures;
import text.Logger;
import utils.NamedLogger;

/**
 * Base of the screens that edit an ordered list of rows (watchlists, pages, tabs, scanners): rows
 * can be dragged into another order and selected for the toolbar tools. The list comes from the
 * saved state, else from the intent extras: the page code under atws.form.quotes.id_or_name, the
 * row keys under atws.form.quotes.quotesPageContent and their selection under
 * atws.form.quotes.quotesPageSelected. Back saves the changes, after asking where the screen wants
 * a confirmation.
 */
public abstract class BasePageEditActivity2<T extends ToggleState> extends BaseActivity<BaseSubscription>
        implements BaseQuoteEditAdapter.AdapterListener {

    public static final String PAGE_ID = "atws.form.quotes.id_or_name";
    public static final String PAGE_CONTENT = "atws.form.quotes.quotesPageContent";
    public static final String PAGE_SELECTED = "atws.form.quotes.quotesPageSelected";
    private static final String ORIGINAL_ORDER = "atws.form.edit.originalOrder";

    private Logger m_logger;
    private String[] m_originalOrder;
    private ItemTouchHelper m_touchHelper;

    public Logger logger() {
        if (m_logger == null) {
            m_logger = new NamedLogger(loggerName());
        }
        return m_logger;
    }

    /** The name the screen logs under. */
    public String loggerName() {
        return getClass().getSimpleName();
    }

    public abstract int contentRes();

    public abstract BaseQuoteEditAdapter adapter();

    /**
     * Fills the adapter: the saved state (null on a first start), the page code, the row keys and
     * their selection flags (either may be null).
     */
    public abstract void fillAdapter(Bundle bundle, String pageCode, String[] rowKeys, boolean[] selected);

    public abstract boolean isChanged();

    public abstract ItemMoveCallback itemMoveCallback();

    /** Called when the rows or their selection changed. */
    public void notifyActivity() {
    }

    /** The screen's title; 0 keeps the title of the title layout. */
    public int titleResId() {
        return 0;
    }

    /** True where leaving with changes asks whether to save them. */
    public boolean needSaveConfirmation() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(contentRes());
        if (titleResId() != 0) {
            TwsToolbar toolbar = getTwsToolbar();
            if (toolbar != null) {
                toolbar.setTitleText(getString(titleResId()));
            }
        }
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        String[] rowKeys = source != null ? source.getStringArray(PAGE_CONTENT) : null;
        if (savedInstanceState != null) {
            m_originalOrder = savedInstanceState.getStringArray(ORIGINAL_ORDER);
        }
        fillAdapter(savedInstanceState, source != null ? source.getString(PAGE_ID) : null, rowKeys,
                source != null ? source.getBooleanArray(PAGE_SELECTED) : null);
        if (m_originalOrder == null) {
            m_originalOrder = rowKeys != null ? rowKeys : currentOrder();
        }
        RecyclerView list = findViewById(R.id.recyclerView);
        if (list != null) {
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setAdapter(adapter());
            m_touchHelper = new ItemTouchHelper(itemMoveCallback());
            m_touchHelper.attachToRecyclerView(list);
        }
        handleToolBarUIForSelection(false);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putStringArray(ORIGINAL_ORDER, m_originalOrder);
        outState.putStringArray(PAGE_CONTENT, currentOrder());
        outState.putString(PAGE_ID, getIntent().getStringExtra(PAGE_ID));
    }

    /** Records the order against which isOrderChanged compares. */
    public void originalOrder(String[] rowKeys) {
        m_originalOrder = rowKeys;
    }

    /** True when the rows' keys are no longer in the recorded order. */
    public boolean isOrderChanged() {
        return m_originalOrder != null && !Arrays.equals(m_originalOrder, currentOrder());
    }

    private String[] currentOrder() {
        BaseQuoteEditAdapter adapter = adapter();
        List<String> keys = new ArrayList<>();
        if (adapter != null) {
            for (Object row : adapter.getRows()) {
                if (row instanceof KeyedTableRow) {
                    keys.add(((KeyedTableRow) row).getKey());
                }
            }
        }
        return keys.toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    public T getRow(int position) {
        return (T) adapter().getRows().get(position);
    }

    /** The delete and move tools show only while rows are selected. */
    public void handleToolBarUIForSelection(boolean anySelected) {
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            for (int id : new int[]{R.id.deleteTool, R.id.moveTool}) {
                View tool = toolbar.findViewById(id);
                if (tool != null) {
                    tool.setVisibility(anySelected ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void signalRowSelection() {
        notifyActivity();
    }

    @Override
    public void requestDrag(RecyclerView.ViewHolder rowHolder) {
        if (m_touchHelper != null) {
            m_touchHelper.startDrag(rowHolder);
        }
    }

    /**
     * Puts the screen's result on the intent: the edited rows in their order under
     * atws.form.quotes.quotesPageContentModified (a watchlist row by its contract, as the regular
     * quotes page merges them; an impact watchlist row, which SimpleQuotesFragment matches by its
     * local id, and another row by its key).
     */
    public void setResultIntentOnSave(Intent intent) {
        List<String> rows = new ArrayList<>();
        BaseQuoteEditAdapter adapter = adapter();
        for (Object row : adapter != null ? adapter.getRows() : new ArrayList<>()) {
            if (row instanceof QuoteRow && !AllowedFeatures.isImpactBuild()) {
                rows.add(((QuoteRow) row).getSource().getConIdExSymbol());
            } else if (row instanceof KeyedTableRow) {
                rows.add(((KeyedTableRow) row).getKey());
            }
        }
        intent.putExtra("atws.form.quotes.quotesPageContentModified", rows.toArray(new String[0]));
    }

    /** Returns the edited list to the caller and closes. */
    public void onSaveAndExit(Intent intent) {
        Intent result = intent != null ? intent : new Intent();
        setResultIntentOnSave(result);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Leaves the screen by running the given navigation: changes are saved first, after asking
     * where the screen wants a confirmation.
     */
    public void navigateAway(Runnable navigateAway) {
        if (!isChanged()) {
            navigateAway.run();
        } else if (needSaveConfirmation()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.SAVE_CHANGES)
                    .setPositiveButton(R.string.SAVE, (d, w) -> {
                        onSaveAndExit(new Intent());
                        navigateAway.run();
                    })
                    .setNegativeButton(R.string.DISCARD, (d, w) -> {
                        finish();
                        navigateAway.run();
                    })
                    .show();
        } else {
            onSaveAndExit(new Intent());
            navigateAway.run();
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedSecured();
    }

    /** Back: the edited list is saved, or dropped where the user chooses so. */
    public void onBackPressedSecured() {
        navigateAway(() -> {
            if (!isFinishing()) {
                finish();
            }
        });
    }
}
