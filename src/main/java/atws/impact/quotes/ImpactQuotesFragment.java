/*
 * A watchlist screen that shows quote pages in a shrinking toolbar layout and swaps in an animated
 * loading view while the subscription cannot yet save the watchlist. The inner QuotesAdapter adds
 * two things to each page. One is a dismissible notification row placed first whenever stored
 * preferences say it has not been shown. The other is a placeholder row that shows either
 * add-contract controls or empty and loading text. The toolbar's expanded state goes out through
 * the saved instance state and comes back on view creation. Returning from the symbol editor
 * refreshes the changed pages and lets the one-time landscape scroll adjustment run again.
 */
package atws.impact.quotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.base.ToolbarHost;
import atws.activity.quotes.QuotesSubscription2;
import atws.activity.quotes.SimpleQuotesFragment;
import atws.activity.quotes.SymbolQuotesAdapter;
import atws.app.R;
import atws.shared.app.AppController;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import app.marketdata.MarketDataField;
import app.quotes.QuotePage;
import app.quotes.QuoteRow;
import app.theme.ClarificationUiLogic;

import control.ConnectionController;

import crypto.ContractClarificationOrigin;

import impact.ImpactLegsBase;

import app.resources2.ResourceStrings;

import model2.ColumnModelBase;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import utils.Logger2;
import utils.TwsLocalBroadcastObserver;

public class ImpactQuotesFragment<T extends QuotesSubscription2> extends SimpleQuotesFragment<T> {

    private View m_quotesLayout;
    private View m_loadingLayout;
    private TextView m_loadingSign;
    /**
     * Defaults to expanded. It is replaced only from saved state in onCreateViewGuarded and read
     * back by toolbarExpanded.
     */
    private Boolean m_toolbarExpanded = true;
    private static final int ANIMATION_DELAY = 300;

    /**
     * Drives a dot animation by rescheduling itself every ANIMATION_DELAY ms. Text shorter than 3
     * characters gains a dot, so "" goes to "." then "..", then "...". At length 3 the text resets
     * to "", giving a repeating cycle.
     */
    private final Runnable m_loadingRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop stops itself once the subscription can save the watchlist or the fragment
            // is detached. hideProgressBar does not cancel it.
            if (!getSubscription().canSaveWatchlist() && getActivity() != null) {
                CharSequence txt = m_loadingSign.getText();
                int size = txt.length();
                m_loadingSign.setText(size < 3 ? (txt + ".") : "");
                m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
            }
        }
    };

    public int layoutId() {
        return R.layout.impact_quotes;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId(), container, false);

        m_quotesLayout = view.findViewById(R.id.quotes_layout);
        m_loadingLayout = view.findViewById(R.id.loading_layout);
        m_loadingSign = view.findViewById(R.id.loading_sign);

        // This key must match the one written in onSaveInstanceGuarded. If the key is absent, the
        // toolbar stays expanded.
        if (savedInstanceState != null) {
            m_toolbarExpanded = savedInstanceState.getBoolean("toolbar_expanded", true);
        }

        return view;
    }

    /**
     * On every scroll, a host that is a TradeLaunchpadActivity gets the list so it can shrink or
     * expand its floating button. Other hosts ignore scrolling.
     */
    @Override
    public RecyclerView.OnScrollListener quotePageScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                final FragmentActivity baseFragmentActivity = getActivity();
                if (baseFragmentActivity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) baseFragmentActivity).shrinkExpandFab(recyclerView);
                }
            }
        };
    }

    /**
     * Results go through setActivityResult rather than being handled directly here.
     */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        setActivityResult(requestCode, resultCode, data);
    }

    /**
     * Results other than RESULT_OK are dropped completely, even for the superclass. Only a
     * symbol-edit result that carries data is handled locally.
     */
    @Override
    public void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.s_symbolsEdited && data != null) {
                onSymbolsEdited(data);
            } else {
                super.onActivityResultInt(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Saves the collapser's live expanded state so a recreated view restores the same toolbar
     * height. Without a collapser nothing is saved, and the default of true applies.
     */
    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        BaseActivity activity = getBaseActivity();
        if (activity != null && activity.getTwsToolbarCollapser() != null) {
            outState.putBoolean("toolbar_expanded", activity.getTwsToolbarCollapser().isExpanded());
        }
    }

    /**
     * Modified page names arrive as a string array extra. The data availability check runs only
     * when extras exist. In every case the scroll flag is cleared before the page is restored, so
     * restoreState can scroll an empty page once more.
     */
    public void onSymbolsEdited(Intent data) {
        final Bundle extras = data.getExtras();
        if (extras != null) {
            final String[] pages = extras.getStringArray("atws.form.quotes.quotesPageContentModified");
            if (pages != null) {
                onPageContentChanged(pages);
            }
            checkDataAvailability();
        }

        // The cast holds because createQuotesAdapter always builds this inner QuotesAdapter.
        final QuotesAdapter adapter = (QuotesAdapter) getCurrentAdapter();
        adapter.setScrollAdjusted(false);
        restoreCurrentPage();
    }

    @Override
    public atws.activity.quotes.QuotesAdapter createQuotesAdapter(final QuotePage page, final boolean isRO) {
        return new QuotesAdapter(page, isRO);
    }

    /**
     * Registers a listener for the scroll-up broadcast that is tied to the view lifecycle. When
     * the broadcast arrives, the current page's list scrolls smoothly to the top, if a swiper,
     * page holder and list all exist.
     */
    @Override
    public void onViewCreatedGuarded(View view, Bundle savedState) {
        super.onViewCreatedGuarded(view, savedState);

        addConfigureToToolbar();

        getViewLifecycleOwner()
                .getLifecycle()
                .addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("atws.SCROLL_UP_ACTION"), (context, intent) -> {
                    final PageSwiper swiper = pageSwiper();
                    final atws.shared.ui.PageSwiper.PageViewHolder pageViewHolder = swiper != null ? swiper.getCurrentViewHolder() : null;

                    final RecyclerView rv = pageViewHolder != null ? pageViewHolder.getRecyclerView() : null;
                    if (rv != null) {
                        rv.smoothScrollToPosition(-10);
                    }

                    // The callback is a Kotlin function type, so it has to return Unit.
                    return Unit.INSTANCE;
                }));
    }

    /**
     * Rebuilds the toolbar tools from scratch. The edit icon is added only when this fragment is
     * the navigation root, and refreshToolbar then applies the changes.
     */
    public void addConfigureToToolbar() {
        final ToolbarHost toolbarHost = accessor();

        if (toolbarHost != null) {
            toolbarHost.clearToolbarToolViews();

            if (isNavigationRoot()) {
                List<View> viewsConfigure = toolbarHost.addToolbarToolView(R.drawable.watchlist_edit, -1, "modify");

                // addToolbarToolView can return several views for one tool, so each one gets the
                // same edit action and accessibility text.
                for (View vEdit : viewsConfigure) {
                    vEdit.setOnClickListener(v -> openEditPage((BaseActivity) ImpactQuotesFragment.this.getActivity()));
                    vEdit.setContentDescription(ResourceStrings.getString(R.string.EDIT_WATCHLIST));
                }
            }

            toolbarHost.refreshToolbar();
        }
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.SHRINK;
    }

    @Override
    public Boolean toolbarExpanded() {
        return m_toolbarExpanded;
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.WATCHLIST);
    }

    @Override
    public String screenNameForFeedback() {
        return "Watchlist";
    }

    @Override
    public String layoutType() {
        return "IMPACT_WATCHLIST";
    }

    /**
     * Hides the quotes and starts the dot animation after the first delay. Each call posts one
     * more animation chain.
     */
    @Override
    public void showProgressBar() {
        m_loadingLayout.setVisibility(View.VISIBLE);
        m_quotesLayout.setVisibility(View.GONE);

        m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
    }

    /**
     * Only swaps visibility. The dot runnable ends on its own once the subscription can save the
     * watchlist.
     */
    @Override
    public void hideProgressBar() {
        m_loadingLayout.setVisibility(View.GONE);
        m_quotesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return true;
    }

    /**
     * Adapter for a single quote page. It maps ImpactLegsBase rows to a notification view type,
     * extends the requested market data fields, and supplies placeholder holders whose contents
     * depend on the page's rows.
     */
    public class QuotesAdapter extends SymbolQuotesAdapter {
        /**
         * Set after the one-time landscape scroll in restoreState, and cleared by onSymbolsEdited
         * so the next restore can scroll again.
         */
        public boolean scrollAdjusted = false;

        public QuotesAdapter(final QuotePage page, final boolean readOnly) {
            super(ImpactQuotesFragment.this,
                  page,
                  readOnly,
                  ImpactQuotesFragment.this.m_tableRowListener,
                  ImpactQuotesFragment.this.getSubscription(),
                  R.layout.impact_quote_row,
                  R.layout.impact_quote_row_fake,
                  R.layout.impact_table_header_row,
                  "IMPACT_WATCHLIST");
        }

        @Override
        public int getRowViewType(ColumnModelBase row) {
            return getItemViewTypeOf((QuoteRow) row);
        }

        /**
         * Returns true when at least one row's item passes ROW_FILTER, and false when no row
         * passes. BaseFakeViewHolder.reset branches on this value.
         */
        private boolean isContractListEmpty() {
            final List<QuoteRow> contractRows = BaseUIUtil.filterList(getRows(), row -> ROW_FILTER.accept(((QuoteRow) row).getItem()));
            return !contractRows.isEmpty();
        }

        @Override
        public void addRecord(ColumnModelBase row) {
            addRecordSymbolRow((QuoteRow) row);
        }

        /**
         * The notification row is inserted at index 0 after the standard header, and only while
         * storage reports that it has not been shown. If storage is null, no row is inserted.
         */
        @Override
        public void addHeader() {
            super.addHeader();

            final PersistentStorage pStorage = UserPersistentStorage.getInstance();

            if (pStorage != null && !pStorage.shownImpactWatchlistNotification()) {
                getRows().add(0, new ImpactLegsBase());
            }
        }

        /**
         * Returns the opposite of the addHeader insert condition when storage exists. The regular
         * header row is reported only once the notification has been shown, or when there is no
         * storage at all.
         */
        @Override
        public boolean hasHeaderRow() {
            final PersistentStorage pStorage = UserPersistentStorage.getInstance();

            return (pStorage == null || pStorage.shownImpactWatchlistNotification());
        }

        @Override
        public BaseFixedColumnTableRowAdapter.PlaceholderHolder createPlaceholderHolder(View view) {
            return new FakeRowViewHolder(view);
        }

        /**
         * Only view type 17 gets the notification layout. Every other type, including
         * placeholders, uses the superclass.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (IMPACT_STOCK_COLLECTION_NOTIFICATION_ROW == viewType) {
                final View view = inflateLayout(R.layout.impact_quote_notification_row_fake, parent);
                return new NotificationViewHolder(view);
            } else {
                return super.onCreateViewHolder(parent, viewType);
            }
        }

        /**
         * The view type returned for ImpactLegsBase rows. getItemViewTypeOf and onCreateViewHolder
         * must agree on this value.
         */
        public static final int IMPACT_STOCK_COLLECTION_NOTIFICATION_ROW = 17;

        public int getItemViewTypeOf(QuoteRow item) {
            if (item instanceof ImpactLegsBase) {
                return IMPACT_STOCK_COLLECTION_NOTIFICATION_ROW;
            }
            return super.getRowViewType(item);
        }

        @Override
        public void restoreState(final RecyclerView rv) {
            super.restoreState(rv);

            // Runs after the superclass restore on the UI thread, when the list's children are
            // laid out.
            BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been paused or detached by the time the runnable runs,
                    // so the scroll is skipped.
                    if (!isResumed()) {
                        Logger2.warning("QuotesAdapter restore ignored since fragment already detached from activity");
                        return;
                    } else if (!getRows().isEmpty() || rv.getChildCount() <= 1) {
                        return;
                    }
                    final View rowView = rv.getChildAt(1);
                    if (rowView == null) {
                        Logger2.error("no ADD contract row found to adjust for page " + getPage());
                        return;
                    } else if (scrollAdjusted || BaseUIUtil.isPortrait(ImpactQuotesFragment.this.getContext())) {
                        return;
                    }
                    // Scroll the empty page once so that the add-contract row comes into view
                    scrollAdjusted = true;
                    final atws.shared.ui.PageSwiper.PageViewHolder pageViewHolder = pageSwiper().getCurrentViewHolder();
                    if (pageViewHolder != null) {
                        final OneWayScrollPaceableRecyclerView rv = pageViewHolder.getRecyclerView();
                        // Scrolls by half the visible height. For example, a list 800 px tall
                        // moves down 400 px.
                        rv.smoothScrollBy(0, rv.getHeight() / 2);
                    }
                }
            });
        }

        public void setScrollAdjusted(boolean scrollAdjusted) {
            this.scrollAdjusted = scrollAdjusted;
        }

        /**
         * Adds MarketDataField.FIELD_455 to the superclass's list of fields, so rows receive that
         * field as well.
         */
        @Override
        public List collectIndices() {
            final List listIndices = super.collectIndices();
            listIndices.add(MarketDataField.FIELD_455);
            return listIndices;
        }

        /**
         * Each added symbol row asks the subscription to reload once security types arrive.
         */
        @Override
        public void addRecordSymbolRow(final QuoteRow row) {
            super.addRecordSymbolRow(row);
            ImpactQuotesFragment.this.getSubscription().reloadOnSecTypesArrived();
        }

        /**
         * Base for the holders of placeholder rows. reset picks updateAddFakeRow when any row
         * passes the contract filter. Otherwise it calls updateEmptyFakeRow with a flag that is
         * true while the subscription is not ready.
         */
        public abstract class BaseFakeViewHolder extends BaseFixedColumnTableRowAdapter.PlaceholderHolder {
            public BaseFakeViewHolder(View view) {
                super(view);
            }

            public abstract void updateEmptyFakeRow(boolean isContractEmptyAndValidating);

            public abstract void updateAddFakeRow();

            @Override
            public void reset() {
                if (isContractListEmpty()) {
                    updateAddFakeRow();
                } else {
                    updateEmptyFakeRow(!ImpactQuotesFragment.this.getSubscription().isSubscriptionReady());
                }
            }
        }

        /**
         * Holder for the dismissible notification row. The title and description texts depend on
         * whether the page is unsorted.
         */
        public class NotificationViewHolder extends BaseFakeViewHolder {

            public final View notificationContainer;

            public NotificationViewHolder(final View view) {
                super(view);

                notificationContainer = view.findViewById(R.id.notification_container);
                // The layout must contain a dismiss view and a title view, since both are used
                // without null checks.
                view.findViewById(R.id.dismiss).setOnClickListener(this::onDismissClicked);

                TextView titleTextView = view.findViewById(R.id.title);
                titleTextView.setText(getPage().isUnsorted() ?
                        R.string.IMPACT_WATCHLIST_NOTIFICATION_TITLE_VALUES : R.string.IMPACT_WATCHLIST_NOTIFICATION_TITLE_TOP_STOCKS);

                setupDescription(view);
            }

            /**
             * The dismissal is stored before the adapter refreshes, so the rebuilt rows leave out
             * the notification. If storage is null, the click does nothing.
             */
            private void onDismissClicked(View view) {
                final PersistentStorage pStorage = UserPersistentStorage.getInstance();

                if (pStorage != null) {
                    pStorage.setShownImpactWatchlistNotification(true);
                    QuotesAdapter.this.refresh();
                }
            }

            @Override
            public void updateEmptyFakeRow(boolean isContractEmptyAndValidating) {
                notificationContainer.setVisibility(View.GONE);
            }

            @Override
            public void updateAddFakeRow() {
                notificationContainer.setVisibility(View.VISIBLE);
            }

            /**
             * The chosen string resource must contain at least one Annotation span. Only the first
             * one is used, and only its range becomes a link.
             */
            public final void setupDescription(View v) {
                final SpannedString spanned = (SpannedString) ImpactQuotesFragment.this.getText(getPage().isUnsorted() ?
                        R.string.IMPACT_WATCHLIST_NOTIFICATION_DESC_VALUES : R.string.IMPACT_WATCHLIST_NOTIFICATION_DESC_TOP_STOCKS);

                // getText keeps the resource's markup, which is what makes the Annotation spans
                // and the SpannedString cast available.
                Annotation[] ann = spanned.getSpans(0, spanned.length(), Annotation.class);
                int spanStart = spanned.getSpanStart(ann[0]);
                int spanEnd = spanned.getSpanEnd(ann[0]);
                SpannableString spannableString = new SpannableString(spanned);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        AppController.getInstance().startLogin("https://managed-portfolios.example");
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // The link stays colored but has no underline.
                        ds.setUnderlineText(false);
                    }
                };

                // The clickable span and the color span cover the same annotated range. Both use
                // EXCLUSIVE_EXCLUSIVE, so text typed at the edges would not join the range.
                spannableString.setSpan(clickableSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableString.setSpan(new ForegroundColorSpan(BaseUIUtil.resolveColor(v.getContext(), R.attr.colorPrimary)), spanStart, spanEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView descTextView = v.findViewById(R.id.population_description);
                descTextView.setText(spannableString);
                // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
                descTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * Holder for the placeholder row, which switches between add-contract controls, empty
         * text, and a loading message.
         */
        public class FakeRowViewHolder extends BaseFakeViewHolder {

            public final View gfisRow;
            public final View addRow;
            public final View emptyText;
            public final View fabPlaceholder;
            public final TextView brandLabel;
            public final ClarificationUiLogic clarificationView;
            public final TextView loadingText;

            public FakeRowViewHolder(final View view) {
                super(view);

                loadingText = view.findViewById(R.id.FAKE_ROW_LOADING);
                addRow = view.findViewById(R.id.FAKE_ROW_ADD);
                emptyText = view.findViewById(R.id.FAKE_ROW_EMPTY);

                brandLabel = view.findViewById(R.id.brandLabel);
                gfisRow = view.findViewById(R.id.gfis);
                fabPlaceholder = view.findViewById(R.id.fab_placeholder);

                View addContractBtn = view.findViewById(R.id.add_contract_button);
                if (addContractBtn != null) {
                    addContractBtn.setOnClickListener(addContractClickListener);
                    AccessibilityHelper.setButtonAccessibilityDelegate(addContractBtn);
                }

                View editWatchlistBtn = view.findViewById(R.id.edit_watchlist_button);
                if (editWatchlistBtn != null) {
                    editWatchlistBtn.setOnClickListener(editWatchlistClickListener);
                    AccessibilityHelper.setButtonAccessibilityDelegate(editWatchlistBtn);
                }

                // Tapping the empty-page text does the same thing as the add-contract button.
                emptyText.setOnClickListener(addContractClickListener);
                clarificationView = new ClarificationUiLogic(view, -1);
            }

            /**
             * Treats the tap as a click on this placeholder's own row, so the adapter's row click
             * handling does the add.
             */
            private void onAddContractClicked(final View button) {
                QuotesAdapter.this.onRowClick(position);
            }

            private void onEditWatchlistClicked(final View button) {
                openEditPage((BaseActivity) ImpactQuotesFragment.this.getActivity());
            }

            /**
             * Java runs field initializers before the rest of the constructor body, so these
             * listeners already exist when the constructor attaches them.
             */
            public View.OnClickListener addContractClickListener = (v) -> onAddContractClicked(v);
            public View.OnClickListener editWatchlistClickListener = (v) -> onEditWatchlistClicked(v);

            /**
             * While validation runs, only the loading text shows. Afterwards the empty text, brand
             * label and row marked gfis appear instead. In both cases the add row, the button
             * placeholder and the clarification container stay hidden.
             */
            @Override
            public void updateEmptyFakeRow(final boolean isContractListValidating) {
                addRow.setVisibility(View.GONE);
                emptyText.setVisibility(isContractListValidating ? View.GONE : View.VISIBLE);
                loadingText.setVisibility(isContractListValidating ? View.VISIBLE : View.GONE);
                brandLabel.setVisibility(isContractListValidating ? View.GONE : View.VISIBLE);
                gfisRow.setVisibility(isContractListValidating ? View.GONE : View.VISIBLE);
                fabPlaceholder.setVisibility(View.GONE);
                clarificationView.hideContainer();
            }

            @Override
            public void updateAddFakeRow() {
                addRow.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                // The brand label is hidden in debug builds.
                brandLabel.setVisibility(ConnectionController.isDebugBuild() ? View.GONE : View.VISIBLE);
                gfisRow.setVisibility(View.VISIBLE);
                fabPlaceholder.setVisibility(View.VISIBLE);
                final List<String> scannerStrings = ImpactQuotesFragment.this.getSubscription().getScannerIds();

                // The clarification container is filled only when the subscription reports scanner
                // ids. With an empty list it is left as it was.
                if (!scannerStrings.isEmpty()) {
                    clarificationView.showAll(scannerStrings, ContractClarificationOrigin.CONTRACT);
                }
            }
        }
    }
}
