/*
 * Drives a contract-details screen for one record. The record lives in a ContractDetailsData that
 * is built lazily from the fragment arguments. That record feeds a top panel, an optional
 * integrated chart, a bottom buttons panel, a bottom sheet and child section fragments. Two
 * listenables bound through the subscription receive updates for the contract and for its
 * underlying, then hop to the UI thread. There updateFromRecordUi refreshes the title, panels and
 * chart and shows or hides sections. The market-data fields requested are the static sets plus
 * whatever each section and the bottom sheet add. View references exist only between
 * onCreateViewGuarded and onDestroyViewGuarded, and onViewCreatedGuarded runs the init steps in a
 * fixed order.
 */
package atws.impact.contractdetails3;

import app.bridge.ConnectionClient;
import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.contract.select.ContractSelectedParcelable;
import app.contractdetails.sheet.BottomSheet3ViewHolder;
import app.contractdetails.sheet.ImpactSectionListener;
import app.contractdetails.sheet.OrdersHeaderViewHolder;
import app.jaltavio.table.OrderRow;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.navigation.NavigationHub;
import app.recent.RecentVisitedHelper;
import app.recordpanel.TopPanelHolder;
import app.root.UiHelper;
import app.study.ChartType;
import app.study.SeriesKey;
import app.watchlist.sync.WatchlistSyncHelper;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.contractdetails.ActivityHost;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails.ContractDetailsPanel;
import atws.activity.contractdetails.TradingPermissionUtils;
import atws.activity.contractdetails2.ContractDetailsSubscription2;
import atws.activity.quotes.QuotesSubscription2;
import atws.app.R;
import atws.impact.contractdetails3.config.ContractDetails3SectionDescriptor;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.impact.contractdetails3.sections.ContractDetails3OrdersFragment;
import atws.impact.contractdetails3.sections.ContractDetailsSection;
import atws.impact.options.ImpactOptionChainActivity;
import atws.shared.account.oe2.AccountSpinner;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.chart.BarGraphPainter;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartRenderTarget;
import atws.shared.chart.ChartStudyUtil;
import atws.shared.chart.ChartView;
import atws.shared.logos.CompanyLogoLoader;
import atws.shared.options.OptionsUtils;
import atws.shared.orders.swap.SwapBottomSheetDialogFragment;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppStateStore;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import contracts.QuotePersistentItem;

import contractdetails.ContractDetailsSubscription;
import contractdetails.ImpactButtonsPanel;
import contractdetails.SectionView;

import control.AppType;
import control.ConnectionController;
import control.Features;
import control.OrderEntryBase;
import control.Record;

import listenable.RecordListenable;

import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.contracts.SecType;

import portfolio.AccountPortfolio;
import portfolio.PartitionFlags;
import portfolio.PositionUtils;

import remotefileloader.CompanyLogoLoaderCallbacks.LogoLoadCallback;

import text.StringUtils;

import utils.QuoteList;
import utils.QuoteListUtils;
import utils.ResultCallback;

import app.resources2.ResourceStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;

/**
 * Abstract because subclasses must supply initFooter. The fragment is its own SectionView
 * container, the host for chart painting, and the ActivityHost that sections and the buttons panel
 * call back into.
 */
public abstract class ContractDetailsFragment extends BaseFragment<ContractDetailsSubscription> implements ChartSubscription.ChartPaintHost, SectionView, ActivityHost {

    /**
     * Base market-data field set for the contract. It is filled in a static block so that a
     * feature check can append one more field before the union below is formed.
     */
    private static final IntFlags CD_FLAGS;

    static {
        CD_FLAGS = new IntFlags(
                MarketDataField.FIELD_184,
                MarketDataField.FIELD_185,
                MarketDataField.FIELD_453,
                MarketDataField.FIELD_0_ALIAS,
                MarketDataField.FIELD_249,
                MarketDataField.FIELD_18,
                MarketDataField.FIELD_230,
                MarketDataField.FIELD_19,
                MarketDataField.FIELD_14,
                MarketDataField.FIELD_48,
                MarketDataField.FIELD_46,
                MarketDataField.FIELD_15,
                MarketDataField.FIELD_16,
                MarketDataField.FIELD_51,
                MarketDataField.FIELD_183,
                MarketDataField.FIELD_470,
                MarketDataField.FIELD_162,
                MarketDataField.FIELD_478,
                MarketDataField.FIELD_50,
                MarketDataField.FIELD_565,
                MarketDataField.FIELD_578,
                MarketDataField.FIELD_602);
        // Java runs static initializers in textual order, so this block finishes before
        // MARKET_DATA_FLAGS is built. The extra field is therefore in place when the union is
        // taken. Moving this block below that declaration would change the order.
        if (Features.isMonolithWebapp()) {
            CD_FLAGS.add(MarketDataField.FIELD_561);
        }
    }

    private static final IntFlags TOP_SECTION_FLAGS = new IntFlags(
            MarketDataField.FIELD_17,
            MarketDataField.FIELD_0,
            MarketDataField.FIELD_1,
            MarketDataField.FIELD_2
    );

    private static final IntFlags CHART_FLAGS = new IntFlags(
            MarketDataField.FIELD_23,
            MarketDataField.FIELD_590,
            MarketDataField.FIELD_43
    );

    /**
     * Union of the three static sets. mktDataFlags starts each request from this set and then adds
     * section and bottom-sheet fields.
     */
    private static final IntFlags MARKET_DATA_FLAGS = new IntFlags(CD_FLAGS, TOP_SECTION_FLAGS, CHART_FLAGS);

    /**
     * Partition codes that ContractRecordListenable requests for the main record. "dpl" is
     * appended there only when PnL is allowed.
     */
    private static final String[] PARTITION_FLAGS = new String[]{
            "c",
            "cl",
            "cs",
            "fp",
            "p",
            "ap",
            "fupl",
            "rpl",
            "mv",
            "a",
            "cb"
    };

    private static final CompanyLogoLoader.CompanyLogoType CONTRACT_DETAILS_COMPANY_LOGO_TYPE = CompanyLogoLoader.CompanyLogoType.ORIGINAL;

    /**
     * Resolved once at class load through getDimenPx, so it holds pixels. updateGfisAdLayout adds
     * it to the bottom sheet height.
     */
    private static final int s_gfisAdditionalBottomGapDP = ResourceStrings.getDimenPx(R.dimen.general_gap);
    /**
     * Listenable for the main contract record. initRecordListener hands it to the data cache, and
     * getRecordListenable exposes it.
     */
    private final RecordListenable m_recordListenable = new ContractRecordListenable();
    /**
     * Listenable for the underlying record. updateFromRecordUi binds it once an underlying conid
     * appears and no underlying record is bound yet.
     */
    private final RecordListenable m_underLyingRecordListenable = new UnderlyingRecordListenable();
    /**
     * Null until the first getOrCreateCdData call. updateTitleIfNeeded reads the field directly so
     * it can report this state rather than create the data.
     */
    private ContractDetailsData m_cdData;
    /**
     * Makes loadLogoForContract run at most once per fragment instance. Both initCompanyLogo and
     * updateFromRecordUi check and set it.
     */
    private boolean m_logoRequested;
    private TopPanelHolder m_topPanelHolder;
    private ContractDetailsPanel m_buttonsPanel;
    private List<ContractDetailsSection> m_childFragmentsList;
    private BottomSheet3ViewHolder m_bottomSheetViewHolder;
    /**
     * Ignores the key and URL it receives and redraws the logo for the current record on the UI
     * thread. It is registered in initCompanyLogo and removed in onDestroyGuarded.
     */
    private LogoLoadCallback m_companyLogoCallback = (logoKey, logoUrl) -> runOnUiThread(() -> {
        setCompanyLogo(getOrCreateCdData().getRecord());
    });
    private View m_gfisLayout;
    private ViewGroup m_chartContainer;
    /**
     * Non-null only while the one-shot layout listener from createChart is still pending.
     * onDestroyViewGuarded removes it if it never fired.
     */
    private ViewTreeObserver.OnGlobalLayoutListener m_layoutListener;
    private ChartAdapter m_chartAdapter;
    /**
     * Assigned in initToolbar, and only when the first quote page is an editable watchlist. The
     * click listeners that lead to onAddToWatchlistInt are attached in that same branch.
     */
    private List<View> m_addToWatchlist;
    /**
     * Created in onResumeGuarded and released in onPauseGuarded and onDestroyGuarded, so at most
     * one spinner lives per resumed period.
     */
    private AccountSpinner m_accountSpinnerHolder;

    @Override
    public ContractDetailsSubscription createSubscription(BaseSubscription.SubscriptionKey a_subscriptionKey, Object... a_constructorParams) {
        // The extra constructor parameters are ignored. The subscription is bound to the current
        // record, so fragment arguments must already be set.
        return new ContractDetailsSubscription(a_subscriptionKey, record());
    }

    public ContractDetailsFragment() {
    }

    /**
     * Looks up the section by a tag derived from its position and config. A fragment already held
     * by the child manager is reused, so no duplicate is added. Otherwise a new instance gets the
     * bundle and is added to the config's container. Any exception during creation is logged and
     * null is returned, and initSections' instanceof filter drops that null.
     */
    private Fragment addChildFragmentIfNeeded(SectionConfig a_config, ContractDetails3SectionDescriptor.SectionPosition a_position, Bundle a_arguments) {
        String fragmentName = ContractDetails3SectionDescriptor.fragmentTagName(a_position, a_config);
        final Class<? extends Fragment> fragmentClass = a_config.getFragmentClass();
        Integer containerId = a_config.getSpecificContainerId();

        Fragment fragment;
        FragmentManager fragmentManager = getChildFragmentManager();
        fragment = fragmentManager.findFragmentByTag(fragmentName);
        if (fragment == null) {
            try {
                fragment = fragmentClass.newInstance();
                fragment.setArguments(a_arguments);
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction()
                        .add(containerId.intValue(), fragment, fragmentName);

                // Sections whose config has the separator flag start hidden. showSection or
                // updateChildFragments can reveal them later.
                if (a_config.isShowSeparator()) {
                    fragmentTransaction.hide(fragment);
                }
                // commitNow attaches the fragment synchronously. onAttachFragment therefore runs
                // and a later findFragmentByTag finds it before this method returns.
                fragmentTransaction.commitNow();
            } catch (Exception e) {
                logger().err(".addChildFragmentIfNeeded can't instantiate fragment for name: " + fragmentClass.getName() + "\nException: " + e.getMessage());
                fragment = null;
            }
        }
        return fragment;
    }

    /**
     * WatchlistSyncHelper.toggleItem returns a three-way result. true selects the added message,
     * false the removed message, and null the error message. On success the quotes subscription is
     * marked scanner-modified. The result is returned so the caller can update the toolbar icons.
     */
    private Boolean addOrRemoveQuoteToPage(QuotePagePersistentItem a_quotePage) {
        Boolean result = WatchlistSyncHelper.toggleItem(getOrCreateCdData().getDataCache().getQuoteItem(), a_quotePage);
        if (result != null) {
            QuotesSubscription2 quotes = SubscriptionKeys.getQuotesSubscription();
            if (quotes != null) {
                quotes.setScannerModified(true);
            }
            showSnackbar(ResourceStrings.getString(result ? R.string.IMPACT_ADDED_TO_WATCHLIST : R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST));
        } else {
            showSnackbar(ResourceStrings.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST));
        }
        return result;
    }

    /**
     * The buttons panel decides whether trading is available from the data's canShowChart check.
     */
    private boolean canTrade() {
        return getOrCreateCdData().canShowChart();
    }

    public static ConnectionController control() {
        return ConnectionController.getInstance();
    }

    /**
     * Needs both the subscription and the activity and throws if either is missing. It also needs
     * the root view, because ChartBalloonWrapper is built here. That is why it is only called from
     * onViewCreatedGuarded. The adapter draws from the parent ChartSubscription.
     */
    private ChartAdapter createChart() {
        ContractDetailsSubscription2 subscription = getSubscription();
        if (subscription == null) {
            throw new IllegalStateException("Can't create chart. Subscription is null");
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Can't create chart. Activity is null");
        }

        ChartSubscription chartSubscription = subscription.getParentSubscription();
        ChartAdapter adapter = new ChartAdapter(activity, m_chartContainer, false, chartSubscription, ChartView.Mode.impactApp, record()) {
            @Override
            public int getToolbarHeight() {
                View root = getRootLayout();
                View chartToolbar = root.findViewById(R.id.chart_toolbar);
                // The toolbar's top margin is added to the base height. For example, 48 plus a
                // topMargin of 8 gives 56. The cast assumes the toolbar sits in a layout with
                // margin params.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) chartToolbar.getLayoutParams();
                int gap = lp.topMargin;
                return super.getToolbarHeight() + gap;
            }
        };

        View root = adapter.getRootLayout();
        m_chartContainer.addView(root);
        m_layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so that it acts on one layout pass only.
                m_chartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                m_layoutListener = null;

                // The adapter is assigned after createChart returns and cleared in
                // onDestroyViewGuarded. A null here means the view is already gone.
                if (m_chartAdapter == null) return;

                m_chartContainer.requestLayout();
                // Posting after requestLayout lets the container finish its next layout, so
                // updateChartSize reads the settled width and height.
                m_chartContainer.post(() -> onLayoutReady(chartSubscription));
            }

            private void onLayoutReady(ChartSubscription chartSubscription) {
                if (m_chartAdapter == null) return;
                // The chart subscription is linked to this fragment only while an activity is
                // still attached.
                if (getActivityIfSafe() != null) {
                    chartSubscription.setParentFragment(ContractDetailsFragment.this);
                    updateChartSize(m_chartContainer);
                    m_chartAdapter.getRootLayout().requestLayout();
                }
            }
        };
        m_chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(m_layoutListener);
        adapter.getChartView().balloonListener(new ChartBalloonWrapper());
        return adapter;
    }

    /**
     * Releases the spinner, then clears the field. The null check makes a second call a no-op.
     */
    private void destroyAccSpinnerHolder() {
        if (m_accountSpinnerHolder != null) {
            m_accountSpinnerHolder.release();
        }
        m_accountSpinnerHolder = null;
    }

    /**
     * Returns the first page of the active config storage. It returns null when there is no
     * storage or the storage has no pages.
     */
    private QuotePagePersistentItem getFirstQuotePage() {
        final AppStateStore storage = storage();
        if (storage != null) {
            final List<QuotePagePersistentItem> list = storage.getAllItems();
            if (!list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Builds the data from the arguments on first use and throws if the fragment has none.
     * record(), createSubscription and most UI steps go through here.
     */
    private ContractDetailsData getOrCreateCdData() {
        if (m_cdData == null) {
            Bundle arguments = getArguments();
            if (arguments == null) {
                throw new IllegalStateException("Can't create CD data. Fragment has not arguments");
            }
            m_cdData = new ContractDetailsData(arguments);
        }
        return m_cdData;
    }

    /**
     * Wires the bottom panel through a listener that reads state from this fragment on demand.
     * Clicks dispatch by view id: buy opens an order with side 'B', sell with 'S', swap opens the
     * swap sheet, and options opens an options screen.
     */
    private void initBottomButtons() {
        m_buttonsPanel = new ImpactButtonsPanel(new ImpactSectionListener() {

            @Override
            public boolean isSectionHeader() {
                // Whether the panel shows a section header depends on chart eligibility of the
                // current record.
                return PositionUtils.isChartEligible(record());
            }

            @Override
            public boolean isTradingAvailable() {
                return canTrade();
            }

            @Override
            public View getButtonsPanelView() {
                return findViewById(R.id.buttons_panel);
            }

            @Override
            public boolean isSectionExpandable() {
                return isSwapAvailable(record());
            }

            @Override
            public void onButtonClick(int id) {
                if (id == R.id.btn_buy) {
                    createOrder('B', false, null);
                } else if (id == R.id.btn_sell) {
                    createOrder('S', false, null);
                } else if (id == R.id.btn_swap) {
                    // With no account selected, the read-only/read-write upgrade is requested
                    // instead. createRoRwSwitchLogic falls back to onSwapClick when the base
                    // upgrade path does not dispatch.
                    ConnectionController controller = control();
                    if (controller.isAccountUnselected()) {
                        roRwSwitchLogic().requestRoRwUpgrade(null);
                    } else {
                        onSwapClick();
                    }
                } else if (id == R.id.btn_options) {
                    ContractDetailsSubscription subscription = getSubscription();
                    if (subscription == null) {
                        logger().err("ImpactButtonsPanelAdapterProvider.onButtonClick can't process event. Subscription was not found");
                        return;
                    }

                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        logger().err("ImpactButtonsPanelAdapterProvider.onButtonClick can't process event. Activity was not found");
                        return;
                    }

                    final Intent data;
                    ConnectionController controller = control();
                    // In refresh-only mode the subscription is refreshed and no screen opens.
                    if (controller.getSubscriptionManager().isRefreshOnly()) {
                        subscription.refresh();
                    } else {
                        // With no underlying record bound, the options edit screen opens for this
                        // contract and its symbol. Otherwise the option chain opens from the
                        // underlying's contract spec. An empty string is passed as the underlying
                        // conid when that record has no price details.
                        OrderEntryBase order = subscription.getUnderlyingRecord();
                        if (order == null) {
                            OptionsUtils.ComboWebAppStartParamsWithFlag startParams = OptionsUtils.ComboWebAppStartParamsWithFlag.newRegular(new ConidExchange(getOrCreateCdData().getDataCache().getContract()), getOrCreateCdData().getSymbolLabel(), false);
                            data = NavigationHub.getAccountInfo().createOptionsEditIntent(activity, startParams);
                        } else {
                            ContractDetails contract = order.getPrice();
                            data = ImpactOptionChainActivity.getStartActivityIntent(activity, OptionsUtils.ComboWebAppStartParamsWithFlag.newRegularWithConid(order.getContractSpec(), contract != null ? contract.getUnderlyingConid() : "", new ConidExchange(getOrCreateCdData().getDataCache().getContract())));
                        }
                        startActivity(data);
                    }
                }
            }

            @Override
            public Record record() {
                return ContractDetailsFragment.this.record();
            }

            @Override
            public Record getUnderlyingRecord() {
                ContractDetailsSubscription subscription = getSubscription();
                if (subscription == null) {
                    logger().err(".initBottomButtons underlying record can't be found. Subscription is null");
                    return null;
                }

                return subscription.getUnderlyingRecord();
            }

            @Override
            public FragmentActivity getActivity() {
                return ContractDetailsFragment.this.getActivity();
            }

        });
    }

    /**
     * Registers the redraw callback and asks for a logo load once, only when the conid is
     * non-blank. It then shows whatever logo is available now. A later load reaches the screen
     * through the callback.
     */
    private void initCompanyLogo() {
        Record uiRecord = getOrCreateCdData().getRecord();
        CompanyLogoLoader.getInstance().addCallback(m_companyLogoCallback);
        if (StringUtils.isNotBlank(uiRecord.conid()) && !m_logoRequested) {
            CompanyLogoLoader.getInstance().loadLogoForContract(uiRecord, CONTRACT_DETAILS_COMPANY_LOGO_TYPE);
            m_logoRequested = true;
        }
        setCompanyLogo(uiRecord);
    }

    /**
     * Passes the subscription, created here if absent, and the main listenable to the data, which
     * binds chart data to them.
     */
    private void initRecordListener() {
        getOrCreateCdData().ensureChartData(getOrCreateSubscription(), m_recordListenable);
    }

    /**
     * Returns early once the list exists, so the sections gathered first are kept for the life of
     * this fragment instance, even across view recreation.
     */
    private void initSections() {
        if (m_childFragmentsList != null) return;

        ContractSelectedParcelable params = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            params = (ContractSelectedParcelable) arguments.getParcelable("atws.contractdetails.data");
        }

        // The contract-selection parcel in the arguments is required to pick sections by security
        // type.
        if (params == null) {
            throw new IllegalArgumentException("Can't initialize sections. Contract details parceable data was not found");
        }

        Record record = record();
        AppType appType = AppType.currentApp();
        final ContractDetailsData cdData = getOrCreateCdData();
        SecType secType = SecType.fromCode(params.getCode());

        // Walks MAIN, then MAIN_TOP. Each descriptor that matches the app type, record and
        // security type becomes a child fragment. Nulls and non-section fragments are filtered
        // out. peek runs as collect consumes each element, so every kept section gets this
        // container and the current record before the list is stored.
        m_childFragmentsList = Stream.of(ContractDetails3SectionDescriptor.SectionPosition.MAIN, ContractDetails3SectionDescriptor.SectionPosition.MAIN_TOP)
                .flatMap(p -> ContractDetails3SectionDescriptor.descriptors(appType, record, secType, p)
                        .map(a -> addChildFragmentIfNeeded(a, p, ContractDetails3SectionDescriptor.prepareFragmentBundle(a, cdData))))
                .filter(f -> f instanceof ContractDetailsSection)
                .map(f -> (ContractDetailsSection) f)
                .peek(section -> {
                    section.setContainer(this);
                    section.updateUiFromRecord(record);
                }).collect(Collectors.toList());
    }

    /**
     * Shows the add-to-watchlist icons only for an editable watchlist page. The checked image and
     * the "remove" description are used when the page's quote list is valid and already holds this
     * contract.
     */
    private void initToolbar() {
        QuotePagePersistentItem quotePersistentItem = getFirstQuotePage();
        QuotePersistentItem quoteItem = getOrCreateCdData().getDataCache().getQuoteItem();
        if (isQuotePageAllowed(quotePersistentItem)) {
            QuoteList quoteList = quotePersistentItem.getAllItems();
            boolean selected = QuoteListUtils.isQuoteListValid(quoteList) && WatchlistSyncHelper.containsItemIn(quoteItem, quoteList);
            m_addToWatchlist = m_topPanelHolder.getLeftIcons();
            for (View icon : m_addToWatchlist) {
                ((ImageView) icon).setImageResource(selected ? R.drawable.ic_select_checked : R.drawable.ic_select_add);
                icon.setContentDescription(ResourceStrings.getString(selected ? R.string.REMOVE_FROM_WATCHLIST : R.string.IMPACT_ADD_TO_WATCHLIST));
                icon.setOnClickListener(v -> onAddToWatchlist());
                icon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A page qualifies only if it exists, is not read-only and is of watchlist type.
     */
    private boolean isQuotePageAllowed(QuotePagePersistentItem a_quotePage) {
        return a_quotePage != null && !a_quotePage.isReadOnly() && a_quotePage.getPageType() == QuotePageType.WATCHLIST;
    }

    /**
     * True only when all three conditions hold. First: there is no record, or it lacks buy
     * permission, or it has a blank underlying. Second: the type is in the fund set but is not
     * itself a fund. Third: the white-label/HSBC feature check passes. For example, a record with
     * buy permission and a non-blank underlying always yields false.
     */
    public static boolean isSwapAvailable(Record record) {
        SecType secType = (record == null) ? SecType.UNKNOWN : SecType.fromCode(record.getSecType());
        return (record == null || !TradingPermissionUtils.isBuyPermission(record) || StringUtils.isBlank(record.getUnderlying())) &&
                !SecType.isFund(secType) && SecType.isInFundSet(secType) && Features.isNotWhiteLabelOrHsbc();
    }

    /**
     * Called at the end of onViewCreatedGuarded with the footer view found in the layout.
     */
    public abstract void initFooter(View a_root);

    @Override
    public void childNavigation(boolean a_isDown) {
        // Requests a forced update when navigating down. Without a subscription, the call only
        // logs.
        ContractDetailsSubscription2 subscription = getSubscription();
        if (subscription == null) {
            logger().err(".childNavigation can't process. Subscription was not found");
            return;
        }

        subscription.setForceUpdate(a_isDown);
    }

    /**
     * a_order is the side character, such as 'B' or 'S'. a_closeOnly and a_pos are passed through
     * to the order screen with the cached contract data.
     */
    public void createOrder(char a_order, boolean a_closeOnly, AccountPortfolio a_pos) {
        ContractDetailsActUtils.openOrderActivity(this, record(), a_pos, getOrCreateCdData().getDataCache(), a_order, a_closeOnly);
    }

    @Override
    public RoRwSwitchLogic2 createRoRwSwitchLogic() {
        return new RoRwSwitchLogic2(this) {

            @Override
            public String getLogTag() {
                return "ContractDetailsFragment.RoRwSwitchLogic";
            }

            // When the base logic does not dispatch the upgrade, the swap sheet opens instead. The
            // method returns true in both cases, so the event is reported as handled.
            @Override
            public boolean dispatchRoRwUpgrade(Activity a_activity, Intent a_intent) {
                if (!super.dispatchRoRwUpgrade(a_activity, a_intent)) {
                    onSwapClick();
                }
                return true;
            }
        };
    }

    @Override
    public ChartRenderTarget getChartPaintCallback() {
        return m_chartAdapter;
    }

    /**
     * Derives the order/display type from the record and its own price source.
     */
    public int getDisplayMode(Record record) {
        return BaseUIUtil.getOrderTypeFromRecord(record, record.priceSource(), false);
    }

    public RecordListenable getRecordListenable() {
        return m_recordListenable;
    }

    /**
     * Returns null both when no fragment has the tag and when the fragment found is not a section.
     * The second case is also logged.
     */
    public ContractDetailsSection getSectionFragment(String a_name) {
        ContractDetailsSection res = null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(a_name);
        if (fragment instanceof ContractDetailsSection) {
            res = (ContractDetailsSection) fragment;
        } else if (fragment != null) {
            logger().err(".getSectionFragment fragment was found but it is not implement IContractDetailsFragment interface. Fragment: " + fragment);
        }

        return res;
    }

    /**
     * Scans every fragment currently in the child manager, not only m_childFragmentsList. Sections
     * added outside initSections are included too.
     */
    public List<ContractDetailsSection> getSectionFragments() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        List<ContractDetailsSection> res = new ArrayList<>();
        for (Fragment fragment : fragments) {
            if (fragment instanceof ContractDetailsSection) {
                res.add((ContractDetailsSection) fragment);
            }
        }

        return res;
    }

    public RecordListenable getUnderLyingRecordListenable() {
        return m_underLyingRecordListenable;
    }

    /**
     * Throws when no subscription exists. Otherwise it reports whether the subscription is bound
     * to the same record as this fragment.
     */
    @Override
    public boolean isSubscriptionValid() {
        ContractDetailsSubscription2 subscription = getSubscription();
        if (subscription == null) {
            throw new IllegalStateException("Subscription was not found");
        }
        return subscription.isSameRecord(record());
    }

    /**
     * Starts from the static union and adds each section's flags. Underlying flags are gathered
     * only to decide one thing: when the security type is supported or BAG and any section asks
     * for underlying fields, FIELD_447 is added. The underlying fields themselves are not added
     * here. Bottom-sheet flags come last, so this needs the view, since the holder exists only
     * while it does.
     */
    public IntFlags mktDataFlags() {
        IntFlags res = new IntFlags(MARKET_DATA_FLAGS);
        IntFlags underLying = new IntFlags();
        SecType secType = SecType.fromCode(record().getSecType());
        boolean underLyingRequested = secType.isInSupportedList() || secType == SecType.BAG;
        if (m_childFragmentsList != null) {
            for (ContractDetailsSection section : m_childFragmentsList) {
                IntFlags sectionFlags = section.mktDataFlags();
                if (sectionFlags != null) {
                    res.addFlags(sectionFlags);
                }

                if (underLyingRequested) {
                    IntFlags  underLyingFlags = section.underlyingMktDataFlags();
                    if (underLyingFlags != null) {
                        underLying.addFlags(underLyingFlags);
                    }
                }
            }

            // Example: an option whose section returns a non-empty underlying set adds FIELD_447.
            // If no section returns one, res keeps only the direct flags.
            if (underLying.getValues().size() > 0) {
                res.add(MarketDataField.FIELD_447);
            }
        }

        res.addFlags(m_bottomSheetViewHolder.collectMktDataFlags());
        return res;
    }

    /**
     * Runs for every attached child, including ones the child manager restores. The orders
     * fragment gets the record, and every section gets this container and the current record.
     * Sections created in initSections are wired here on attach and again in its peek.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        if (childFragment instanceof ContractDetails3OrdersFragment) {
            ((ContractDetails3OrdersFragment) childFragment).setRecord(getOrCreateCdData().getRecord());
        }

        if (childFragment instanceof ContractDetailsSection) {
            ContractDetailsSection section = (ContractDetailsSection) childFragment;
            section.setContainer(this);
            section.updateUiFromRecord(getOrCreateCdData().getRecord());
        }
    }

    /**
     * Returns what hideTooltipIfShowing reports, so a back press is consumed only when a tooltip
     * was hidden.
     */
    public boolean onBackPressed() {
        return m_topPanelHolder.hideTooltipIfShowing();
    }

    @Override
    public Dialog onCreateDialog(int a_id, Bundle a_bundle ,Activity a_activity) {
        Dialog dialog = super.onCreateDialog(a_id, a_bundle ,a_activity);
        // When the base class creates no dialog and the fragment is attached, the child fragments
        // are searched for one.
        if (dialog == null && isAdded()) {
            FragmentManager fm = getChildFragmentManager();
            dialog = findDialogInBottomSheetFragments(fm.getFragments(),  a_id, a_bundle ,a_activity);
        }
        return dialog;
    }

    @Override
    public void onCreateGuarded(Bundle a_savedInstanceState) {
        // Builds the data first so the log line and the subscription have a record. The
        // subscription is created here, before any view exists.
        getOrCreateCdData();
        logger().log(".onCreateGuarded Contract details open for: " + getOrCreateCdData().getDataSource(), true);

        getOrCreateSubscription();
        updateRecentItems();
        setWatermark();
    }

    /**
     * The top panel uses the activity's content view, cast to FrameLayout, as its snackbar holder.
     * Privacy mode is set up only after the panel exists, because setupPrivacyMode skips a null
     * panel.
     */
    @Override
    public View onCreateViewGuarded(LayoutInflater a_inflater, ViewGroup a_container, Bundle a_savedInstanceState) {
        View root = a_inflater.inflate(R.layout.contract_details_3, a_container, false);
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            throw new IllegalStateException("Activity was not found");
        }

        FrameLayout snackBarHolder = (FrameLayout) baseActivity.contentView();
        m_topPanelHolder = new TopPanelHolder(baseActivity, (ViewGroup) root, snackBarHolder, getOrCreateCdData().getSecType());
        setupPrivacyMode(true, baseActivity);
        m_bottomSheetViewHolder = new BottomSheet3ViewHolder((ViewGroup) root.findViewById(R.id.bottom_sheet));
        m_gfisLayout = root.findViewById(R.id.gfis_ad_container);
        return root ;
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // Unregisters the logo callback registered in initCompanyLogo so the loader no longer
        // calls into this instance.
        CompanyLogoLoader.getInstance().removeCallback(m_companyLogoCallback);
        destroyAccSpinnerHolder();
    }

    @Override
    public void onDestroyViewGuarded() {
        // Removes a layout listener that never fired. m_chartContainer is non-null whenever the
        // listener is, because createChart sets both.
        if (m_layoutListener != null) {
            m_chartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(m_layoutListener);
        }

        m_layoutListener = null;
        // Clearing view references makes late callbacks bail out. For example, setCompanyLogo
        // returns on a null top panel, and the chart layout listener returns on a null adapter.
        m_topPanelHolder = null;
        m_bottomSheetViewHolder = null;
        m_gfisLayout = null;
        m_chartContainer =  null;
        m_chartAdapter = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        ContractDetailsSubscription2 subscription = getSubscription();

        // Chart state is saved into the bundle held by the parent chart subscription.
        // onResumeGuarded restores it from the same bundle.
        if (m_chartAdapter != null && subscription != null) {
            ChartSubscription chartSubscription = subscription.getParentSubscription();
            Bundle bundle = chartSubscription.getSavedState();
            m_chartAdapter.saveState(bundle);
        }

        // Requires the top panel, so this depends on the view existing while paused.
        m_topPanelHolder.hideTooltip();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        ContractDetailsSubscription2 subscription = getSubscription();
        if (m_chartAdapter != null && subscription != null) {
            ChartSubscription chartSubscription = subscription.getParentSubscription();
            Bundle bundle = chartSubscription.getSavedState();
            // Restores the chart state saved at pause.
            m_chartAdapter.restoreState(bundle);
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A new spinner is made on each resume and released on pause, keeping one per resumed
            // period.
            m_accountSpinnerHolder = new AccountSpinner(activity, findViewById(R.id.bottom_sheet));
        }
    }

    @Override
    public void onViewCreatedGuarded(View a_view, Bundle a_savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(a_view, a_savedInstanceState);

        // The container is looked up before createChart, which adds the chart into it. When the
        // record is not tradable the container is hidden instead.
        m_chartContainer = (ViewGroup) a_view.findViewById(R.id.chart_holder);
        if (showIntegratedChart()) {
            m_chartAdapter = createChart();
        } else {
            m_chartContainer.setVisibility(View.GONE);
        }
        // Order matters. The buttons panel and sections exist before the record listener is
        // attached, so record updates that reach updateFromRecordUi find m_buttonsPanel and
        // m_childFragmentsList set. The toolbar and title come after the top panel built in
        // onCreateViewGuarded.
        initBottomButtons();
        initSections();
        initRecordListener();
        initCompanyLogo();
        initToolbar();
        updateTitleIfNeeded();
        initFooter(a_view.findViewById(R.id.footer_impact));
        BaseUIUtil.setOptionalText((TextView) a_view.findViewById(R.id.disclaimer_link), null);
        // The order header holder is set before populateSections, which builds the sheet's
        // sections from this fragment and the data.
        m_bottomSheetViewHolder.setOrderHeaderHolder(new OrdersHeaderViewHolder(this, this::onOrderRowClicked));
        m_bottomSheetViewHolder.populateSections(this, getOrCreateCdData());
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle a_savedInstanceState) {
        // Restores the bottom sheet after view state restoration.
        m_bottomSheetViewHolder.restoreState();
    }

    public Record record() {
        return getOrCreateCdData().getRecord();
    }

    /**
     * Does nothing without a top panel. Icons are shown only when the app has privacy mode enabled
     * and a_enable is true. A click flips the activity's privacy mode and broadcasts it so
     * privacy-aware text views refresh. In every other case the icons are hidden.
     */
    public void setupPrivacyMode(boolean a_enable, final BaseActivity a_baseActivity) {
        if (m_topPanelHolder != null) {
            List<CheckableImageView> checkIcons = m_topPanelHolder.getCheckableIcons();
            for (CheckableImageView icon : checkIcons) {
                if (icon != null) {
                    if (AppConfig.instance.isPrivacyMode() && a_enable) {
                        icon.setChecked(a_baseActivity.privacyMode());
                        icon.setOnClickListener(v -> {
                            boolean boolVal = !a_baseActivity.privacyMode();
                            icon.setChecked(boolVal);
                            a_baseActivity.privacyMode(boolVal);
                            PrivacyModeTextView.sendBroadcast(a_baseActivity);
                        });
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void showSection(String a_sectionTag) {
        Activity activity = getActivity();
        // Skipped after state is saved or while the activity finishes. A commit after
        // onSaveInstanceState would throw. The fragment is shown only if it is currently hidden.
        if (!states().isStateSaved() && activity != null && !activity.isFinishing()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(a_sectionTag);
            if (fragment != null && !fragment.isVisible()) {
                fragmentManager.beginTransaction().show(fragment).commit();
            }
        }
    }

    @Override
    public String title() {
        // Returns an empty title. The visible header text comes from the top panel's description
        // instead.
        return "";
    }

    public void togglePrivacyMode(final BaseActivity a_baseActivity) {
        // The new value is computed once before the loop, so every icon gets the same state. The
        // top panel must exist.
        boolean boolVal = !a_baseActivity.privacyMode();
        List<CheckableImageView> checkIcons = m_topPanelHolder.getCheckableIcons();
        for (CheckableImageView icon : checkIcons) {
            icon.setChecked(boolVal);
            a_baseActivity.privacyMode(boolVal);
        }
        PrivacyModeTextView.sendBroadcast(a_baseActivity);
    }

    /**
     * Union of the sections' and the bottom sheet's underlying fields. FIELD_50 is added on every
     * call, so the result is never empty. Like mktDataFlags, this needs the bottom sheet holder.
     */
    public IntFlags underlyingMktDataFlags() {
        IntFlags res = new IntFlags();
        if (m_childFragmentsList != null) {
            for (ContractDetailsSection section : m_childFragmentsList) {
                IntFlags section4 = section.underlyingMktDataFlags();
                if (section4 != null) {
                    res.addFlags(section4);
                }
            }
        }

        res.addFlags(m_bottomSheetViewHolder.collectUnderlyingMktDataFlags());
        res.add(MarketDataField.FIELD_50);
        return res;
    }

    public void updateGfisAdLayout(View a_gfisLayout) {
        // Only a collapsed sheet moves the ad container. Its bottom margin becomes the sheet
        // height plus the gap, for example 300 + 16 = 316 px. In other sheet states the margin is
        // left as it was.
        if (m_bottomSheetViewHolder.getSheetState() == BottomSheetBehavior.STATE_COLLAPSED) {
            ViewGroup.LayoutParams p = a_gfisLayout.getLayoutParams();
            if (p instanceof ViewGroup.MarginLayoutParams) {
                int height = m_bottomSheetViewHolder.getBottomSheetHeight() + s_gfisAdditionalBottomGapDP;
                ((ViewGroup.MarginLayoutParams) p).bottomMargin = height;
                a_gfisLayout.setLayoutParams(p);
            }
        }
    }

    /**
     * Re-checks the page at click time. A page with a cloud id is first added by name through the
     * storage manager, which then calls the callback. Other pages go straight to onSuccess.
     */
    private void onAddToWatchlist() {
        final QuotePagePersistentItem firstQuotePage = getFirstQuotePage();
        if (isQuotePageAllowed(firstQuotePage)) {
            ResultCallback callback = new ResultCallback() {

                @Override
                public void onSuccess(Object a_result) {
                    onAddToWatchlistInt(firstQuotePage);
                }

                @Override
                public void onError(String a_error) {
                    showSnackbar(ResourceStrings.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST));
                    logger().err(".onAddToWatchlist callback fail reason=" + a_error);
                }
            };

            if (firstQuotePage.hasCloudId()) {
                WatchlistToCcpStorageMgr.addWatchlistByName(firstQuotePage.getName(), callback);
            } else {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Syncs the stored page, then back on the UI thread looks each page up again and toggles the
     * contract in the first page found. The icons are updated only after storage reports ready,
     * and only when the toggle did not fail.
     */
    private void onAddToWatchlistInt(final QuotePagePersistentItem a_quotePagePersistentItem) {
        List<QuotePagePersistentItem> list = Arrays.asList(WatchlistSyncHelper.findPage(a_quotePagePersistentItem));
        WatchlistToCcpStorageMgr.syncWatchlistsThen(list, () -> BaseUIUtil.runOnUiThreadOrPlatform(() -> {
            List<QuotePagePersistentItem> watchList = new ArrayList<>();
            for (QuotePagePersistentItem quotePagePersistentItem : list) {
                QuotePagePersistentItem watchlist = WatchlistSyncHelper.findPage(quotePagePersistentItem);
                if (watchlist != null) {
                    watchList.add(watchlist);
                }
            }

            if (!watchList.isEmpty()) {
                Boolean result = addOrRemoveQuoteToPage(watchList.get(0));
                if (result != null) {
                    storage().runWhenReady(() -> BaseUIUtil.runOnUiThreadOrPlatform(() -> {
                        for (View icon : m_addToWatchlist) {
                            ((ImageView) icon).setImageResource(result ? R.drawable.ic_select_checked : R.drawable.ic_select_add);
                            icon.setContentDescription(ResourceStrings.getString(result ? R.string.REMOVE_FROM_WATCHLIST : R.string.IMPACT_ADD_TO_WATCHLIST));
                        }
                    }));
                }
            }
        }));
    }

    private void onOrderRowClicked(OrderRow rowData) {
        // Forwards the click to the bottom sheet together with the child manager, which it uses
        // for any fragment it shows.
        m_bottomSheetViewHolder.onOrderItemClicked(getChildFragmentManager(), rowData);
    }

    private void onSwapClick() {
        // Uses the parent fragment manager, so the swap sheet is hosted outside this fragment's
        // children.
        SwapBottomSheetDialogFragment.showContractDialog(record(), getParentFragmentManager());
    }

    /**
     * When an update changes the record's security type, the stored type is updated and the visit
     * is recorded again with the new type.
     */
    private void secTypeUpdate() {
        ContractDetailsData data = getOrCreateCdData();
        SecType secType = SecType.fromCode(record().getSecType());
        if (!secType.equals(data.getSecType())) {
            data.setSecType(secType);
            updateRecentItems();
        }
    }

    /**
     * Captures the holder before the async load. A bitmap arriving after onDestroyViewGuarded is
     * still applied to the holder captured at request time. The holder's hashCode keys the
     * request, and a null bitmap leaves the current photo unchanged.
     */
    private void setCompanyLogo(Record a_uiRecord) {
        final TopPanelHolder topPanelHolder = m_topPanelHolder;
        if (topPanelHolder == null) {
            return;
        }
        CompanyLogoLoader.getInstance().loadLogoForContractAsync(a_uiRecord, CONTRACT_DETAILS_COMPANY_LOGO_TYPE, topPanelHolder.hashCode(), bitmap -> {
            if (bitmap != null) {
                topPanelHolder.setPhoto(bitmap);
            }
        });
    }

    private boolean showIntegratedChart() {
        // The integrated chart is shown only for records that ChartStudyUtil treats as tradable.
        return ChartStudyUtil.isTradable(record());
    }

    private void showSnackbar(String a_text) {
        UiHelper.showMessage(rootView(), a_text);
    }

    public static AppStateStore storage() {
        return WatchlistSyncHelper.getActiveConfig();
    }

    /**
     * Reads the container's laid-out size, which stays 0 before the first layout. That is why it
     * is called only from the posted layout callback.
     */
    private void updateChartSize(ViewGroup a_container) {
        if (m_chartAdapter == null) return;
        int width = a_container.getWidth();
        int height = a_container.getHeight();

        m_chartAdapter.setSize(width, height);
    }

    /**
     * Every section first gets the record. If there is no active section, hidden sections named in
     * the record's section list that canBeVisible are shown and subscribed. With an active
     * section, the GT_MONOLITH section is shown and subscribed if hidden and allowed. Otherwise
     * visible sections named in the list are hidden and unsubscribed. Example: active "X" and
     * visible section "A" listed, so "A" is hidden and unsubscribed.
     */
    private void updateChildFragments(final Record a_record) {
        FragmentManager fragmentManager = getChildFragmentManager();
        String activeSection = a_record.getActiveSection();
        List<String> sectionNames = a_record.getSectionNames();

        if (m_childFragmentsList != null) {
            for (ContractDetailsSection fragment : m_childFragmentsList) {
                if (fragment instanceof Fragment) {
                    Fragment sectionFragment = (Fragment) fragment;
                    BaseSubscription subscription = fragment.getSubscription();
                    fragment.updateUiFromRecord(a_record);
                    if (activeSection == null) {
                        if (sectionNames != null) {
                            if (!sectionFragment.isVisible() && fragment.canBeVisible() && sectionNames.contains(fragment.sectionName())) {
                                // commitNow applies the change before the subscription is toggled,
                                // so visibility and subscription move together.
                                fragmentManager.beginTransaction().show(sectionFragment).commitNow();
                                if (subscription != null) {
                                    subscription.setSubscribed(true);
                                } else {
                                    logger().err(".updateChildFragments. Can't subscribe fragment: " + sectionFragment + " due subscription is null");
                                }
                            }
                        }
                    } else if (ContractDetails3SectionDescriptor.GT_MONOLITH.codeName().equals(fragment.sectionName())
                            && !sectionFragment.isVisible() && fragment.canBeVisible()) {
                        fragmentManager.beginTransaction().show(sectionFragment).commitNow();
                        if (subscription != null) {
                            subscription.setSubscribed(true);
                        } else {
                            logger().err(".updateChildFragments. Can't subscribe fragment: " + sectionFragment + " due subscription is null");
                        }
                    } else {
                        if (sectionNames != null && (sectionFragment.isVisible() && sectionNames.contains(fragment.sectionName()))) {
                            fragmentManager.beginTransaction().hide(sectionFragment).commitNow();
                            if (subscription != null) {
                                subscription.setSubscribed(false);
                            } else {
                                logger().err(".updateChildFragments. Can't unsubscribe fragment: " + sectionFragment + " due subscription is null");
                            }
                        }
                    }
                }
            }
        }

        // The bottom sheet refreshes on every update, whether or not a section list exists.
        m_bottomSheetViewHolder.refreshSections(a_record);
    }

    /**
     * UI work happens only while resumed. Updates that arrive while paused only run secTypeUpdate.
     */
    private void updateFromRecordUi() {
        if (isResumed()) {
            updateTitleIfNeeded();
            if (m_gfisLayout != null) {
                updateGfisAdLayout(m_gfisLayout);
            }

            Record record = record();
            ContractDetailsSubscription subscription = getSubscription();
            String conid = record.underlyingConidEx();
            // The underlying record is bound once. This happens when a non-blank underlying conid
            // shows up and nothing is bound yet, and later updates arrive through
            // m_underLyingRecordListenable.
            if (subscription != null && subscription.getUnderlyingRecord() == null && StringUtils.isNotBlank(conid)) {
                subscription.bindRecord(control().createRecordForConid(conid), m_underLyingRecordListenable, true);
            }

            m_topPanelHolder.update(record);
            if (m_chartAdapter != null) {
                m_chartAdapter.updateRecord(record);
            }

            m_buttonsPanel.updatePanel();
            // A second chance to request the logo, once the record carries a non-blank underlying
            // conid and no request has been made yet.
            if (StringUtils.isNotBlank(record.underlyingConidEx()) && !m_logoRequested) {
                CompanyLogoLoader.getInstance().loadLogoForContract(record, CONTRACT_DETAILS_COMPANY_LOGO_TYPE);
                m_logoRequested = true;
            }
            updateChildFragments(record);

        }

        // Runs whether or not the fragment is resumed, so recent items follow security-type
        // changes.
        secTypeUpdate();
    }

    private void updateFromUnderlyingRecordUi(Record record) {
        // Only while resumed. The buttons panel updates, and each section that is a Fragment
        // receives the underlying record.
        if (isResumed()) {
            m_buttonsPanel.updatePanel();
            if (m_childFragmentsList != null) {
                m_childFragmentsList.stream().filter(section -> section instanceof Fragment).forEach(c -> c.updateFromUnderlyingRecordUi(record));
            }
        }
    }

    private void updateRecentItems() {
        Context context = getContext();
        // Skipped when detached. The visit is recorded under the data source's conid and the
        // stored security type.
        if (context != null) {
            RecentVisitedHelper.recordVisit(context, getOrCreateCdData().getDataSource().getConidEx(), getOrCreateCdData().getSecType());
        }
    }

    private void updateTitleIfNeeded() {
        Context context = getContext();
        if (context == null) {
            logger().err(".updateTitleIfNeeded failed. Context was not found");
            return;
        }

        // Bails out before m_cdData exists instead of creating it. The description is built from
        // the record, security type, source display text and formatted record text.
        ContractDetailsData data = m_cdData;
        if (data == null) {
            logger().err(".updateTitleIfNeeded failed. Contract details data was not initialized");
            return;
        }
        m_topPanelHolder.updateDescription(record(), getOrCreateCdData().getSecType(), getOrCreateCdData().getDataSource().getDisplayText(), BaseUIUtil.buildRecordText(context, data.getRecord()));
    }

    /**
     * Partitions are the static codes plus "dpl" when PnL is allowed. Flags are mktDataFlags plus
     * FIELD_469 when options preview is on.
     */
    public class ContractRecordListenable implements RecordListenable {

        @Override
        public PartitionFlags getPartitions() {
            PartitionFlags paritionFlags = new PartitionFlags(PARTITION_FLAGS);
            if (ConnectionClient.getInstance2().isPnlAllowed()) {
                paritionFlags.add("dpl");
            }
            return paritionFlags;
        }

        @Override
        public IntFlags getMktDataFlags() {
            IntFlags flags =  mktDataFlags();
            ConnectionController controller = control();
            if (controller.getSubscriptionManager().isOptionsPreviewEnabled()) {
                flags.add(MarketDataField.FIELD_469);
            }
            return flags;
        }

        @Override
        public void updateFromRecord(Record a_record) {
            // The passed record is not used. The UI refresh reads record() on the UI thread
            // instead.
            runOnUiThread(ContractDetailsFragment.this::updateFromRecordUi);
        }
    }

    /**
     * Caches the balloon's text views and three theme colours at construction. It needs rootView,
     * so it can be built only once the view exists.
     */
    public class ChartBalloonWrapper implements ChartView.ChartViewListener {

        private final View rootBalloon;
        private final TextView openText;
        private final TextView closeText;
        private final TextView highText;
        private final TextView lowText;
        private final TextView changePercentText;
        private final TextView volumeText;
        private final int positiveColor;
        private final int negativeColor;
        private final int secondaryColor;

        public ChartBalloonWrapper() {
            View root = rootView();
            if (root == null) {
                throw new IllegalStateException("Can't initialize ChartBalloonWrapper. Root view was not found");
            }
            rootBalloon = root.findViewById(R.id.balloon);
            openText = rootBalloon.findViewById(R.id.open);
            closeText =  rootBalloon.findViewById(R.id.close);
            highText = rootBalloon.findViewById(R.id.high);
            lowText = rootBalloon.findViewById(R.id.low);
            changePercentText = rootBalloon.findViewById(R.id.change_percent);
            volumeText = rootBalloon.findViewById(R.id.volume);
            Context context = root.getContext();
            positiveColor = BaseUIUtil.resolveColor(context, R.attr.positive);
            negativeColor = BaseUIUtil.resolveColor(context, R.attr.negative);
            secondaryColor = BaseUIUtil.resolveColor(context, R.attr.secondary_text);
        }

        @Override
        public void setBalloonVisible(boolean a_visible) {
            ContractDetailsSubscription2 subscription = getSubscription();
            if (subscription == null) {
                logger().err("ChartBalloonWrapper.show Failed. Subscription was not found");
                return;
            }

            SeriesKey key = subscription.getParentSubscription().getTimeSeriesKey();

            if (key == null) {
                logger().err("ChartBalloonWrapper.show Failed. TimeSeriesKey was not found");
                return;
            }

            // Line charts leave the balloon as it is. Other chart types show or hide it as asked.
            if (key.getChartType() != ChartType.LINE) {
                UiHelper.setVisibleOrGone(rootBalloon, a_visible);
            }
        }

        @Override
        public void onBarSelected(BarGraphPainter.Bar bar) {
            BarGraphPainter.Bar.BarText barText = bar.getBarText();
            if (barText != null) {
                // Fills the balloon 100 ms after selection. Only bars that carry text are filled.
                rootBalloon.postDelayed(() -> fillBalloon(barText), 100);
            }
        }

        private void fillBalloon(BarGraphPainter.Bar.BarText a_barText) {
            String open = a_barText.getOpen();
            String close = a_barText.getClose();
            String high = a_barText.getHigh();
            String low = a_barText.getLow();
            String change = a_barText.getChangePercent();
            String volume = a_barText.getVolume();

            openText.setText(open);
            // The open text and its parent are asked to re-layout so the row can resize for text
            // of a different width.
            openText.requestLayout();
            ViewParent parent = openText.getParent();
            if (parent != null) {
                parent.requestLayout();
            }

            closeText.setText(close);
            highText.setText(high);
            lowText.setText(low);
            volumeText.setText(volume);

            changePercentText.setText(change);
            // The colour follows the sign prefix. "+1.2%" uses the positive colour, "-0.5%" the
            // negative colour, and anything else, such as "0.00%", the secondary colour.
            changePercentText.setTextColor(change.startsWith("+") ? positiveColor :
                    change.startsWith("-") ? negativeColor :
                            secondaryColor);
            rootBalloon.requestLayout();
        }
    }

    /**
     * The underlying record takes no partitions. Its fields come from underlyingMktDataFlags.
     */
    public class UnderlyingRecordListenable implements RecordListenable {

        @Override
        public PartitionFlags getPartitions() {
            return null;
        }

        @Override
        public IntFlags getMktDataFlags() {
            return underlyingMktDataFlags();
        }

        @Override
        public void updateFromRecord(Record a_record) {
            // Unlike the contract listenable, this one hands the received record to the UI-thread
            // refresh.
            runOnUiThread(() -> applyUnderlyingRecord(a_record));
        }

        private void applyUnderlyingRecord(Record a_record) {
            updateFromUnderlyingRecordUi(a_record);
        }
    }
}
