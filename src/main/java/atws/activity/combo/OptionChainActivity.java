package atws.activity.combo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import allocation.AllocationStateStore;
import app.combo.ui.ComboLegsPanel;
import app.combo.ui.OptionChainPage;
import app.combo.ui.OptionChainPageTracker;
import app.contracts.ConidExchange;
import app.optionchain.OptionChainListener;
import app.optionchain.OptionChainScreen;
import app.optionchain.OptionChainTableAdapter;
import app.combo.ui.RecordRowView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import atws.shared.ui.ScrollablePricePanel;
import atws.shared.ui.component.ChevronView;
import utils.DelimitedVector;

import atws.activity.base.BaseActivity;
import atws.activity.combo.chainsettings.ChainSettingsActivity;
import atws.activity.combo.chainsettings.ChainSettingsFragment;
import instrument.Right;
import atws.app.R;
import atws.shared.ui.SwipeFlipper;
import atws.shared.ui.SyncEventRelativeLayout;

import control.ConnectionController;
import control.Record;

import records.RecordUpdatable;

import utils.StringList;

/**
 * The native option chain: one page per expiry (calls left, strikes in the middle, puts right),
 * swiped between, under the underlying's symbol and price. Its OptionChainScreen holds the chain's
 * subscription logic, which drives the screen through an OptionChainListener.
 */
public class OptionChainActivity extends BaseActivity<OptionChainScreen> {

    private static final String CONID_EX = "atws.optionchain.conidex";
    private static final String SYMBOL = "atws.optionchain.symbol";
    private static final String UNDERLYING_SEC_TYPE = "atws.optionchain.underlying.sectype";
    private static final String SEC_TYPE = "atws.optionchain.sectype";
    private static final String TARGET_ACTIVITY = "atws.selectcontract.target.activity";
    private static final String SELECTION_MODE = "atws.optionchain.selection.mode";

    private OptionChainScreen m_screen;
    private ComboLegsPanel m_comboPanel;
    private SwipeFlipper m_flipper;
    private TextView m_title;
    private TextView m_price;
    private TextView m_message;
    private ProgressBar m_progress;
    private StringList m_exchangeChoices;
    private final Map<OptionChainPage, OptionChainTableAdapter> m_tables = new HashMap<>();
    private final RecordUpdatable m_priceListener = record -> runOnUiThread(() -> showPrice(record));

    public static Intent getStartActivityIntent(Context context, String conidEx, String symbol, String underlyingSecType,
                                                String secType, boolean targetActivityDefined, int counter) {
        return getStartActivityIntent(context, conidEx, symbol, underlyingSecType, secType, targetActivityDefined, counter, false);
    }

    /**
     * @param counter the counter of the caller that waits for the selected strikes, or
     *                Integer.MIN_VALUE when none does
     */
    public static Intent getStartActivityIntent(Context context, String conidEx, String symbol, String underlyingSecType,
                                                String secType, boolean targetActivityDefined, int counter, boolean selectionMode) {
        Intent intent = new Intent(context, OptionChainActivity.class);
        intent.putExtra(CONID_EX, conidEx);
        intent.putExtra(SYMBOL, symbol);
        intent.putExtra(UNDERLYING_SEC_TYPE, underlyingSecType);
        intent.putExtra(SEC_TYPE, secType);
        intent.putExtra(TARGET_ACTIVITY, targetActivityDefined);
        intent.putExtra(SELECTION_MODE, selectionMode);
        if (counter != Integer.MIN_VALUE) {
            intent.putExtra("atws.intent.counter", counter);
        }
        return intent;
    }

    @Override
    public OptionChainScreen getSubscription() {
        if (m_screen == null) {
            m_screen = locateSubscription(createSubscriptionKey());
            if (m_screen == null) {
                Intent intent = getIntent();
                String conidEx = intent.getStringExtra(CONID_EX);
                ConidExchange contract = conidEx != null ? new ConidExchange(conidEx) : null;
                Record record = conidEx != null ? ConnectionController.getInstance().getRecordByConid(conidEx) : null;
                // the chain of the underlying (contract details name it for a derivative), else of the contract itself
                String underlying = intent.getStringExtra(SYMBOL);
                // the logic takes the underlying's symbol second: the combo's underlying and display text
                m_screen = new OptionChainScreen(this, underlying != null ? underlying : conidEx, record != null ? record.getUnderlying() : null,
                        intent.getStringExtra(UNDERLYING_SEC_TYPE), record);
            }
        }
        return m_screen;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        m_title = new TextView(this);
        m_title.setText(getIntent().getStringExtra(SYMBOL));
        m_price = new TextView(this);
        m_message = new TextView(this);
        m_message.setVisibility(View.GONE);
        m_progress = new ProgressBar(this);
        m_progress.setVisibility(View.GONE);
        ViewFlipper pages = new ViewFlipper(this);
        pages.setId(View.generateViewId());
        content.addView(m_title);
        Button settings = new Button(this);
        settings.setText(R.string.SETTINGS);
        settings.setOnClickListener(v -> openSettings());
        content.addView(settings);
        Record record = getSubscription().subscriptionLogic.contractRecord;
        if (record != null) {
            // the underlying's row and price panel: they give the chain its call and put streams
            content.addView(recordRow(record));
            content.addView(pricePanel());
        }
        content.addView(m_price);
        content.addView(m_message);
        content.addView(m_progress);
        content.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        content.addView(comboPanel());
        setContentView(content);
        m_flipper = new SwipeFlipper(this, pages.getId(), new SwipeFlipper.FlipperCallback() {
            @Override
            public void onForward() {
                showPageAt(currentPageIndex() + 1);
            }

            @Override
            public void onBackward() {
                showPageAt(currentPageIndex() - 1);
            }

            @Override
            public void onAnimationEnd() {
                swipeAnimationEnded();
            }
        });
    }

    /** The chain's settings of its underlying (ChainSettingsActivity), which the chain takes up once they are saved. */
    public void openSettings() {
        Intent intent = new Intent(this, ChainSettingsActivity.class).putExtra(ChainSettingsFragment.CONIDEX, getSubscription().getChainKey())
                .putExtra(ChainSettingsFragment.DEFAULT_SECTION, "TIME_PERIOD");
        startActivityForResult(intent, ChainSettingsActivity.REQUEST_CHAIN_SETTINGS);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == ChainSettingsActivity.REQUEST_CHAIN_SETTINGS && resultCode == RESULT_OK) {
            // the saved settings reload the chain when they changed (OptionChainSubscriptionLogic.loadSettings)
            getSubscription().disableAutoRefresh();
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    /** The row of the underlying's symbol and exchange (RecordRowView). */
    private View recordRow(Record record) {
        LinearLayout row = new LinearLayout(this);
        row.setId(R.id.record_row);
        row.addView(textView(R.id.record_symbol));
        row.addView(textView(R.id.record_exchange));
        LinearLayout holder = new LinearLayout(this);
        holder.addView(row);
        RecordRowView rowView = new RecordRowView(new OptionChainListener(this), holder, record, getIntent().getStringExtra(SYMBOL));
        // a tap on the row opens or closes the combo builder (RecordRowView.onClick)
        row.setOnClickListener(rowView);
        return holder;
    }

    /** The underlying's price panel (ScrollablePricePanel): name, change, price, bid, ask and its market data. */
    private View pricePanel() {
        AppBarLayout appBar = new AppBarLayout(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout prices = new LinearLayout(this);
        prices.setId(R.id.price_panel);
        for (int id : new int[]{R.id.name_text, R.id.change_text, R.id.price_text, R.id.bid_text, R.id.ask_text}) {
            prices.addView(textView(id));
        }
        ChevronView chevron = new ChevronView(this);
        chevron.setId(R.id.chevron);
        prices.addView(chevron);
        RecyclerView list = new RecyclerView(this);
        list.setId(R.id.market_data_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        panel.addView(prices);
        panel.addView(list);
        appBar.addView(panel);
        new ScrollablePricePanel(appBar, panel, getSubscription());
        return appBar;
    }

    /**
     * The combo's legs chosen on the chain (ComboLegsPanel: a row each, the net price, the add stock leg button);
     * with its legs, Trade builds the combo and opens its order, and add to watchlist hands the combo on.
     */
    private View comboPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout legs = new LinearLayout(this);
        legs.setOrientation(LinearLayout.VERTICAL);
        legs.setId(R.id.legs_section);
        LinearLayout legContainer = new LinearLayout(this);
        legContainer.setOrientation(LinearLayout.VERTICAL);
        legContainer.setId(R.id.leg_container);
        legs.addView(legContainer);
        legs.addView(textView(R.id.net_price));
        TextView credit = textView(R.id.credit_tip);
        credit.setText(R.string.CREDIT);
        TextView debit = textView(R.id.debit_tip);
        debit.setText(R.string.DEBIT);
        legs.addView(credit);
        legs.addView(debit);
        Button trade = new Button(this);
        trade.setText(R.string.TRADE);
        trade.setOnClickListener(v -> m_screen.resumeSubscriptions());
        Button watchlist = new Button(this);
        watchlist.setText(R.string.add_to_watchlist);
        watchlist.setOnClickListener(v -> m_screen.reloadChain());
        legs.addView(trade);
        legs.addView(watchlist);
        panel.addView(legs);
        Button addLeg = new Button(this);
        addLeg.setId(R.id.add_leg_button);
        panel.addView(addLeg);
        LinearLayout holder = new LinearLayout(this);
        holder.addView(panel);
        m_comboPanel = new ComboLegsPanel(panel, trade, watchlist, getSubscription());
        return holder;
    }

    private TextView textView(int id) {
        TextView view = new TextView(this);
        view.setId(id);
        return view;
    }

    /** The page of the current expiry; its table, when it has one. */
    public OptionChainTableAdapter getCurrentAdapter() {
        OptionChainPage page = pageTracker() != null ? pageTracker().getCurrentPage() : null;
        return page != null ? m_tables.get(page) : null;
    }

    public OptionChainPageTracker pageTracker() {
        return m_screen != null ? m_screen.pageTracker() : null;
    }

    public SwipeFlipper swiper() {
        return m_flipper;
    }

    /** A side's cell chosen: its contract becomes a leg of the combo, which the combo panel shows. */
    public boolean onLegClick(Object position, Right section, String exchange, boolean mode) {
        if (isFinishing() || m_screen == null || !m_screen.addLeg((AllocationStateStore) position, section, null, false)) {
            return false;
        }
        m_comboPanel.refresh(true);
        return true;
    }

    /** The rows of the page that came into view (strikes, or "first-last" runs): their contracts are asked for. */
    public void requestLegDetails(OptionChainPage page, List legs) {
        if (page != null && m_screen != null) {
            m_screen.subscribe(page, new DelimitedVector(legs.toArray()));
        }
    }

    public void onExchangeChoicesLoaded(StringList exchangesAndModes) {
        m_exchangeChoices = exchangesAndModes;
    }

    /** An exchange of the loaded choices is valid; the part before the dot names it. */
    public boolean onExchangeChanged(String exchangePrefixDotSectionKey) {
        if (m_exchangeChoices == null || exchangePrefixDotSectionKey == null) {
            return false;
        }
        String exchange = exchangePrefixDotSectionKey.contains(".")
                ? exchangePrefixDotSectionKey.substring(0, exchangePrefixDotSectionKey.indexOf('.')) : exchangePrefixDotSectionKey;
        for (int i = 0; i < m_exchangeChoices.size(); i++) {
            String choice = String.valueOf(m_exchangeChoices.get(i));
            if (choice.equals(exchange) || choice.startsWith(exchange + ".")) {
                return true;
            }
        }
        return false;
    }

    /** The error line is cleared. */
    public void clearMessage() {
        m_message.setText(null);
        m_message.setVisibility(View.GONE);
    }

    /** Once subscribed, the soft keyboard gives way to the chain. */
    public void subscribe() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void dismissComboOptionsSelection() {
        clearMessage();
    }

    /** The pages take up their quote requests again. */
    public void onSettingsChanged() {
        if (pageTracker() != null) {
            pageTracker().resumeAll();
        }
    }

    /**
     * The chain came: one page per expiry (the subscription logic made them), each with its table.
     */
    public void onExpiriesLoaded(StringList expiries, StringList callPrices, StringList putPrices, StringList stockPrices) {
        OptionChainPageTracker tracker = pageTracker();
        if (tracker == null) {
            return;
        }
        m_flipper.removeAllPages();
        m_tables.clear();
        for (OptionChainPage page : tracker.getPages()) {
            m_flipper.addPage(createPage(page));
        }
        showPageAt(currentPageIndex());
    }

    private View createPage(OptionChainPage page) {
        SyncEventRelativeLayout container = new SyncEventRelativeLayout(this, null);
        View header = getLayoutInflater().inflate(R.layout.option_chain_cell_container, container, false);
        header.setId(View.generateViewId());
        container.addView(header);
        LinearLayout lists = new LinearLayout(this);
        ListView calls = new ListView(this);
        ListView strikes = new ListView(this);
        ListView puts = new ListView(this);
        lists.addView(calls, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        // the strikes' own column: the table sets its width
        FrameLayout strikeColumn = new FrameLayout(this);
        strikeColumn.addView(strikes);
        lists.addView(strikeColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        lists.addView(puts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, header.getId());
        container.addView(lists, params);
        m_tables.put(page, new OptionChainTableAdapter(new OptionChainListener(this), page, calls, strikes, puts, m_flipper, container));
        return container;
    }

    private int currentPageIndex() {
        OptionChainPageTracker tracker = pageTracker();
        return tracker != null ? tracker.getPages().indexOf(tracker.getCurrentPage()) : -1;
    }

    private void showPageAt(int index) {
        OptionChainPageTracker tracker = pageTracker();
        if (tracker == null || index < 0 || index >= tracker.getPages().size()) {
            return;
        }
        selectPage(tracker.getPages().get(index).getExpiry());
    }

    /** Shows the page of the expiry. */
    public void selectPage(String expiry) {
        OptionChainPageTracker tracker = pageTracker();
        if (tracker == null || !tracker.setCurrentPage(expiry)) {
            return;
        }
        if (tracker.getCurrentPage().getRows().isEmpty()) {
            // the page's strikes are asked for when it is first shown
            m_screen.unsubscribe(tracker.getCurrentPage());
        }
        int index = currentPageIndex();
        if (index >= 0 && index < m_flipper.getPageCount() && index != m_flipper.getCurrentPage()) {
            m_flipper.gotoPageIfIdle(index);
        } else if (getCurrentAdapter() != null) {
            // the page shown without a swipe: its table is ready at once (a swipe readies it at its end)
            getCurrentAdapter().ensureReady();
        }
        String symbol = getIntent().getStringExtra(SYMBOL);
        m_title.setText(TextUtils.isEmpty(symbol) ? expiry : TextUtils.isEmpty(expiry) ? symbol : symbol + " " + expiry);
    }

    public RecordUpdatable pricePanelListenable() {
        return m_priceListener;
    }

    public RecordUpdatable headerListenable() {
        return m_priceListener;
    }

    private void showPrice(Record record) {
        if (record != null && m_price != null) {
            m_price.setText(record.getLastPrice());
        }
    }

    /** The combo builder closed: the pages stop asking for quotes. */
    public void dismissComboLegsSelection() {
        showComboOptionsSelection();
    }

    /** The combo builder opens (its legs editable, the add stock leg button offered) or closes. */
    public void onComboBuilder() {
        if (m_screen != null) {
            m_screen.isSelected(!m_screen.isEnabled());
        }
    }

    public void showMessage(String message) {
        m_message.setText(message);
        m_message.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    /** The combo builder opened: the pages ask for their quotes again. */
    public void showComboLegsSelection() {
        onSettingsChanged();
    }

    public void showComboOptionsSelection() {
        for (OptionChainTableAdapter table : m_tables.values()) {
            table.stopScrollListening();
        }
    }

    /** The stock leg came (on the connection's thread): the add stock leg button is offered while the combo builder is open. */
    public void refreshStockLegButton() {
        runOnUiThread(() -> {
            m_progress.setVisibility(View.GONE);
            if (m_comboPanel != null && m_screen != null) {
                m_comboPanel.updateAddButton(m_screen.getLegSet().getLegs());
            }
        });
    }

    /** The combo builder's mode: its legs' rows are editable while it is open. */
    public void onModeChanged(boolean builder) {
        if (m_comboPanel != null) {
            m_comboPanel.setEditable(builder);
        }
    }

    /** Whether a caller waits for the selected contracts. */
    public boolean targetActivityIsDefined() {
        return getIntent().getBooleanExtra(TARGET_ACTIVITY, false);
    }

    public void swipeAnimationEnded() {
        OptionChainTableAdapter table = getCurrentAdapter();
        if (table != null) {
            table.onAnimationEnded();
        }
    }
}
