/*
 * Shows a contract's market data grid on one tab and, on a second tab, the underlying contract's
 * price block and its own data grid. When the view is created, the fragment builds the main
 * ColumnsAdapter and a horizontal grid. Each main record update then arrives through
 * updateFromRecordUi, refreshes that grid and creates an UnderLyingPanel the first time the record
 * names an underlying conid. At that point MktDataSubscription builds a second RecordFlagBinder
 * for the underlying record, and that binder's updates come back through refreshUnderLyingUi into
 * the panel's adapter and UnderLyingPricePanel. The selected tab is kept both in the saved
 * instance state and in user persistent storage, and every view-bound field is cleared when the
 * view is destroyed.
 */
package atws.activity.contractdetails4.mktpanel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.ActivityHost;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails4.ContractDetails4BaseFragment;
import atws.activity.contractdetails4.ContractDetails4Fragment;
import atws.activity.contractdetails4.RecordFlagBinder;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.RecordTextPainter;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import column.WebAppColumnsDescriptorWrapper;

import columns.ColumnsAdapter;
import columns.ColumnsItemDecoration;

import com.google.android.material.tabs.TabLayout;

import contracts.QuotePersistentItem;

import control.ConnectionController;
import control.MktDataChangesSet;
import control.Record;

import java.util.List;

import app.resources2.ResourceStrings;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import app.contracts.ContractDetails;
import app.contracts.SecType;
import app.contracts.SymbolInfo;

import app.navigation.NavigationHub;

import org.json.JSONException;

import app.contract.select.ContractSelectedParcelable;

import portfolio.PartitionFlags;

import app.contractdetails4.ContractDetails4SectionSubscription;

import text.StringUtils;

import utils.Logger2;

/**
 * Market data panel with a tab switch between the contract's market data and the underlying contract's market data.
 */
public class ContractDetails4MktDataFragment extends ContractDetails4BaseFragment<ContractDetails4MktDataFragment.MktDataSubscription> {
    /**
     * Bound to the main contract's record; stays null when WebAppColumnsDescriptorWrapper does not
     * support a market data panel for the sec type, and every use checks for that.
     */
    private ColumnsAdapter m_mktDataAdapter;
    /**
     * Horizontal grid, so its span count is the number of rows; visible only while tab 0 is
     * selected.
     */
    private RecyclerView m_mktGridRecyclerView;

    /**
     * Tab 0 shows the contract's own grid and tab 1 the underlying container; updateFromRecordUi
     * hides the whole switch when showUnderlyingSwitch is false.
     */
    private TabLayout m_underLyingTabLayout;
    private View m_underLyingContainer;
    /**
     * Created on the first record update that has an underlying conid and reset to null with the
     * view, so a recreated view gets a new panel on its next update.
     */
    private UnderLyingPanel m_mainContractController;

    /**
     * Bundle key holding the selected tab position across instance-state saves.
     */
    private static final String BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION = "BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION";

    /**
     * Read at click time by the main adapter's expander callback, so a listener registered after
     * the view exists still takes effect.
     */
    private Runnable m_expanderClickListener;

    public static ColumnsAdapter getMktDataAdapter(ContractDetails4MktDataFragment contractDetails4MktDataFragment) {
        return contractDetails4MktDataFragment.m_mktDataAdapter;
    }

    public static RecyclerView getMktGridRecyclerView(ContractDetails4MktDataFragment contractDetails4MktDataFragment) {
        return contractDetails4MktDataFragment.m_mktGridRecyclerView;
    }

    public static View getUnderLyingContainer(ContractDetails4MktDataFragment contractDetails4MktDataFragment) {
        return contractDetails4MktDataFragment.m_underLyingContainer;
    }

    /**
     * Called from the underlying RecordFlagBinder's updateFragment, which receives the fragment as
     * a ContractDetails4Fragment and casts it.
     */
    public static void refreshUnderLyingUi(ContractDetails4MktDataFragment contractDetails4MktDataFragment, Record record) {
        contractDetails4MktDataFragment.updateUnderLyingUiFromRecord(record);
    }

    /**
     * Public route to underlyingConid, used by UnderLyingPanel and MktDataSubscription when they
     * create the underlying record.
     */
    public static String getUnderlyingConid(Record record) {
        return underlyingConid(record);
    }

    /**
     * Fills the main grid from the layout registered for the contract's sec type code and then
     * sizes the grid; without an adapter it does nothing.
     */
    private void initMktDataPanelDataSet() {
        final SecType secType = fragmentLogic().getContractDetailsData().getSecType();
        if (m_mktDataAdapter != null) {
            ColumnLayout spreadGridLayout = TableLayoutRegistry.getMarketDataPanelLayout(secType.getCode());
            List<?> selectedColumns = spreadGridLayout.getSelectedColumns();
            m_mktDataAdapter.populateItems(spreadGridLayout);
            // The row count is the ceiling of the column count over four: 10 selected columns give
            // 10 / 4 = 2 plus 1 for the remainder of 2, so 3 rows; 16 give 4 rows; zero or more
            // than 16 fall back to 4 rows.
            if (selectedColumns.size() != 0 && selectedColumns.size() <= 16) {
                int mod = selectedColumns.size() % 4;
                int spanCount = selectedColumns.size() / 4 + (mod == 0 ? 0 : 1); //  We use 4 columns.
                ((GridLayoutManager) m_mktGridRecyclerView.getLayoutManager()).setSpanCount(
                        spanCount
                );
            } else {
                ((GridLayoutManager) m_mktGridRecyclerView.getLayoutManager()).setSpanCount(4);
            }
        }
    }

    /**
     * Holds the underlying tab's views: the price panel at the top of the container and a
     * horizontal grid of columns bound to a separate record for the underlying conid.
     */
    public class UnderLyingPanel {

        public final RecyclerView underLyingRecyclerView;
        public ColumnsAdapter underLyingAdapter;
        public final UnderLyingPricePanel pricePanel;
        public final ContractDetails4SectionSubscription subscription;

        /**
         * The grid starts with two rows; refreshData later sets one or two rows depending on the
         * column count.
         */
        public UnderLyingPanel(View underLyingContainer, ContractDetails4SectionSubscription subscription) {
            pricePanel = new UnderLyingPricePanel(underLyingContainer);
            underLyingRecyclerView = underLyingContainer.findViewById(R.id.under_lying_mkt_data_list);
            underLyingRecyclerView.addItemDecoration(new ColumnsItemDecoration());
            final GridLayoutManager layoutManager = new GridLayoutManager(underLyingRecyclerView.getContext(), 2);

            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            // Items whose view type is Integer.MAX_VALUE fill every row of their column, and every
            // other item takes a single row.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (getAdapter(UnderLyingPanel.this) != null) {
                        return getAdapter(UnderLyingPanel.this).getItemViewType(position) == Integer.MAX_VALUE ? layoutManager.getSpanCount() : 1;
                    } else {
                        return -1;
                    }
                }
            });
            underLyingRecyclerView.setLayoutManager(layoutManager);
            this.subscription = subscription;
            // Tapping the price panel leads to onPricePanelClick with this panel's subscription
            // and container.
            underLyingContainer.findViewById(R.id.under_lying_contract_sub_price_panel).setOnClickListener(
                    v -> onPricePanelClick(subscription, underLyingContainer, v));
        }

        public static ColumnsAdapter getAdapter(UnderLyingPanel underLyingPanel) {
            return underLyingPanel.underLyingAdapter;
        }

        /**
         * Reloads the underlying grid's columns from the layout looked up by name for the main
         * contract's sec type code; nothing happens until initAdapterIfNeeded has built the
         * adapter, or when no layout is registered under that name.
         */
        public void refreshData() {
            ColumnLayout spreadGridLayout = TableLayoutRegistry.getMarketDataPanelLayoutByName(subscription.getContractDetailsData().getSecType().getCode());
            if (spreadGridLayout != null && underLyingAdapter != null) {
                underLyingAdapter.populateItems(spreadGridLayout);
                underLyingRecyclerView.setAdapter(underLyingAdapter);
                // Up to four columns fit in one row; five or more use two rows.
                if (spreadGridLayout.getSelectedColumns().size() <= 4) {
                    ((GridLayoutManager) underLyingRecyclerView.getLayoutManager()).setSpanCount(1);
                } else {
                    ((GridLayoutManager) underLyingRecyclerView.getLayoutManager()).setSpanCount(2);
                }
            }

        }

        /**
         * Builds the underlying adapter only the first time a record names an underlying conid;
         * later calls return at once, and further updates reach the grid through updateFromRecord.
         */
        public void initAdapterIfNeeded(Record record) {
            String conidOrNull = getUnderlyingConid(record);
            if (StringUtils.isNotEmpty(conidOrNull) && null == underLyingAdapter) {
                final Record recordForSection = ConnectionController.getInstance().createRecordForConid(conidOrNull);
                // The record comes from ConnectionController for the underlying conid, so this
                // grid shows that contract, not the one the fragment was opened for.
                underLyingAdapter = new ColumnsAdapter(requireActivity(), recordForSection, () -> {
                    noop();
                });
                refreshData();
            }
        }

        // Expander clicks of the underlying adapter are ignored.
        public static void noop() {
        }

        /**
         * Hands the underlying's conid and sec type to openContractDetails, with
         * openUnderlyingContract as the callback that it may run; when there is no underlying
         * conid, only a warning is logged.
         */
        public final void onPricePanelClick(ContractDetails4SectionSubscription subscription, View underLyingContainer, View underLyingPricePanel) {
            final String conid = this.subscription.getContractDetailsData().getRecord().underlyingConidEx();
            if (StringUtils.isNotEmpty(conid)) {
                Record record = ConnectionController.getInstance().createRecordForConid(conid);
                subscription.openContractDetails(record.conid(), record.getSecTypeCode(), () -> openUnderlyingContract(record, underLyingContainer), false);
            } else {
                Logger2.warning("Underlying conId is null, underlying contract cannot be opened.");
            }
        }

        /**
         * Opens the chart screen for the given record. A QuotePersistentItem gets the contract key
         * and sec type, plus the underlying and exchange when contract details are loaded, and is
         * then wrapped in a ContractSelectedParcelable extra; the view is used only for its
         * Context.
         */
        public static void openUnderlyingContract(Record intent, View underLyingContainer/*just need context */) {
            final QuotePersistentItem persistentItem = new QuotePersistentItem(intent.getContractKey());
            final ContractDetails contractDetails = intent.getContractDetails();
            if (contractDetails != null) {
                persistentItem.setUnderlying(contractDetails.getUnderlying());
                persistentItem.setExchange(contractDetails.getExchange());
            }
            persistentItem.setSecType(intent.getSecTypeCode());
            final Context context = underLyingContainer.getContext();
            final Intent chartIntent = new Intent(context, NavigationHub.instance().getChartClass());
            final ContractSelectedParcelable parcelable = new ContractSelectedParcelable(persistentItem);
            chartIntent.putExtra("atws.contractdetails.data", parcelable);
            context.startActivity(chartIntent);
        }

        /**
         * Runs for each update of the underlying record; refreshes the grid once it exists and
         * always repaints the price panel.
         */
        public void updateFromRecord(Record record) {
            if (underLyingAdapter != null) {
                underLyingAdapter.refresh();
            }
            pricePanel.updateFromRecord(record);
        }
    }

    /**
     * The tab switch needs both an underlying conid and a sec type other than
     * SecType.WITHOUT_UNDERLYING_TAB.
     */
    private boolean showUnderlyingSwitch(Record record) {
        return StringUtils.isNotEmpty(underlyingConid(record)) && record.secTypeObj() != SecType.WITHOUT_UNDERLYING_TAB;
    }

    /**
     * Futures options take the underlying conid from getFopUnderlyingConid; every other sec type
     * uses underlyingConidEx.
     */
    private static String underlyingConid(Record record) {
        return record.secTypeObj() == SecType.FUTURES_OPTIONS ? record.getFopUnderlyingConid() : record.underlyingConidEx();
    }

    /**
     * Underlying updates that arrive before the panel exists, or after the view is destroyed, are
     * dropped here.
     */
    private void updateUnderLyingUiFromRecord(Record record) {
        if (m_mainContractController != null) {
            m_mainContractController.updateFromRecord(record);
        }
    }

    /**
     * Runs on every main record update, so the panel and the underlying section are created under
     * guards that let them be built only once.
     */
    private void initUnderLyingPanelIfNeeded(Record record) {
        if (StringUtils.isNotEmpty(underlyingConid(record))) {
            if (m_mainContractController == null) {
                // The subscription's underlying bridge starts right after the panel exists, so its
                // first updates already have a target; initUnderlyingSection builds the bridge at
                // most once per subscription.
                m_mainContractController = new UnderLyingPanel(m_underLyingContainer, getOrCreateSubscription());
                getOrCreateSubscription().initUnderlyingSection(record);
            }

            // Applies the stored tab choice, 1 for the underlying and 0 for the contract, but only
            // when it differs from the current tab.
            if (showUnderlyingSwitch(record)) {
                final PersistentStorage storage = UserPersistentStorage.currentInstance();
                if (storage != null) {
                    final int underLyingPosition = storage.isUnderlyingTabSelected() ? 1 : 0;
                    if (underLyingPosition != m_underLyingTabLayout.getSelectedTabPosition()) {
                        final TabLayout.Tab tabAt = m_underLyingTabLayout.getTabAt(underLyingPosition);
                        m_underLyingTabLayout.selectTab(tabAt);
                    }
                }
            } else {
                // Without the switch, tab 0 is forced; if tab 1 was selected, this fires
                // onTabSelected, which also stores false as the user's preference.
                m_underLyingTabLayout.selectTab(m_underLyingTabLayout.getTabAt(0));
            }

            // Builds the underlying grid on the first call that has a conid; on later calls it
            // returns at once.
            m_mainContractController.initAdapterIfNeeded(record);
        }
    }

    /**
     * The extra arguments are not passed on; the section descriptor comes from the fragment logic.
     */
    @Override
    public MktDataSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragLogic, ContractDetailsData contractDetailsData, Object... extra) {
        return new MktDataSubscription(key, fragLogic, contractDetailsData, fragLogic.getSectionDescriptor());
    }

    @Override
    public String loggerName() {
        return "ContractDetails4MktDataFragment";
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the column editor returns OK, both grids are reloaded from the edited layouts and
        // the subscription is resubscribed.
        if (requestCode == RequestCodes.EDIT_MKT_DATA_COLUMNS) {
            if (resultCode == Activity.RESULT_OK) {
                initMktDataPanelDataSet();
                if (m_mainContractController != null) {
                    m_mainContractController.refreshData();
                }
                getSubscription().resubscribe();
            }
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_mkt_data_panel, container, false);
    }

    @Override
    public void onDestroyViewGuarded() {
        // Detaches the adapter and nulls every view-bound field, so the fragment keeps no
        // reference into the destroyed view tree; the subscription and its bridge are left as they
        // are.
        if (m_mktGridRecyclerView != null) {
            m_mktGridRecyclerView.setAdapter(null);
            m_mktGridRecyclerView = null;
        }
        m_mktDataAdapter = null;
        m_mainContractController = null;
        m_underLyingTabLayout = null;
        m_underLyingContainer = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        if (m_underLyingTabLayout != null) {
            // Only the tab position is saved; onViewCreatedGuarded restores it.
            outState.putInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION, m_underLyingTabLayout.getSelectedTabPosition());
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_underLyingTabLayout = view.findViewById(R.id.under_lying_tab_layout);

        final SecType secType = fragmentLogic().getContractDetailsData().getSecType();
        // BAG contracts label tab 0 with the SPREADS string; other types use the sec type's own
        // resolved name.
        final String resolveName = secType == SecType.BAG ? ResourceStrings.getString(R.string.SPREADS) : secType.resolveName();

        m_underLyingTabLayout.getTabAt(0).setText(resolveName);

        // Without panel support the adapter stays null and the main grid stays empty.
        if (WebAppColumnsDescriptorWrapper.supportsMktDataPanel(secType)) {
            m_mktDataAdapter = new ColumnsAdapter(requireActivity(), fragmentLogic().getRecord(), () -> {
                if (m_expanderClickListener != null) {
                    m_expanderClickListener.run();
                }
            });
        }
        m_mktGridRecyclerView = view.findViewById(R.id.market_data_list);

        // Starts with four rows; initMktDataPanelDataSet, run below after the adapter is attached,
        // sets the final count.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(m_mktGridRecyclerView.getContext(), 4);
        gridLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Uses the same rule as the underlying grid: items of view type Integer.MAX_VALUE fill a
        // whole column.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (getMktDataAdapter(ContractDetails4MktDataFragment.this) != null) {
                    return getMktDataAdapter(ContractDetails4MktDataFragment.this).getItemViewType(position) == Integer.MAX_VALUE ? gridLayoutManager.getSpanCount() : 1;
                } else {
                    return -1;
                }
            }
        });
        m_mktGridRecyclerView.setLayoutManager(gridLayoutManager);
        if (m_mktDataAdapter != null) {
            m_mktGridRecyclerView.setAdapter(m_mktDataAdapter);
        }
        m_mktGridRecyclerView.addItemDecoration(new ColumnsItemDecoration());

        // Must run after the layout manager is set, because it casts that manager to
        // GridLayoutManager.
        initMktDataPanelDataSet();
        // Must be assigned before the tab listener can fire, because the listener toggles this
        // container.
        m_underLyingContainer = view.findViewById(R.id.under_lying_container);

        // Selecting tab 1 shows the underlying container and hides the main grid, and tab 0 does
        // the reverse; the choice is written to user persistent storage when one exists, and
        // unselect and reselect events do nothing.
        m_underLyingTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                boolean underLyingTabSelected = tab.getPosition() == 1;
                BaseUIUtil.setVisibleOrGone(getMktGridRecyclerView(ContractDetails4MktDataFragment.this), !underLyingTabSelected);
                BaseUIUtil.setVisibleOrGone(getUnderLyingContainer(ContractDetails4MktDataFragment.this), underLyingTabSelected);
                final PersistentStorage storage = UserPersistentStorage.currentInstance();
                if (storage != null) {
                    storage.setUnderlyingTabSelected(underLyingTabSelected);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Restored after the listener is registered, so that selecting the saved tab also sets the
        // visibility of both views; a missing key reads as 0.
        if (savedInstanceState != null) {
            final int position = savedInstanceState.getInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION);
            final TabLayout.Tab tabAt = m_underLyingTabLayout.getTabAt(position);
            m_underLyingTabLayout.selectTab(tabAt);
        }

    }

    /**
     * Registry the listener to handle expander button click
     */
    public void registerListenerForExpanderClick(Runnable listener) {
        // Replaces any earlier listener; with null, expander clicks do nothing.
        this.m_expanderClickListener = listener;
    }

    /**
     * On each main record update: refreshes the grid cells, shows the tab switch only when
     * showUnderlyingSwitch allows it, then sets up the underlying panel if the record now names an
     * underlying conid.
     */
    @Override
    public void updateFromRecordUi(Record record, MktDataChangesSet mdChangesSet) {
        if (m_mktDataAdapter != null) {
            m_mktDataAdapter.refresh();
        }
        BaseUIUtil.setVisibleOrGone(m_underLyingTabLayout, showUnderlyingSwitch(record));
        initUnderLyingPanelIfNeeded(record);
    }

    /**
     * Besides the main section data, this subscription owns mktDataBridge, a second
     * RecordFlagBinder for the underlying contract. initUnderlyingSection creates it once, and it
     * is then subscribed, unsubscribed, attached and detached along with this subscription.
     */
    public static class MktDataSubscription extends ContractDetails4SectionSubscription {
        public RecordFlagBinder mktDataBridge;

        public MktDataSubscription(BaseSubscription.SubscriptionKey subscriptionKey, ContractDetails4SectionFragLogic fragLogic, ContractDetailsData contractDetailsData, ContractDetails4SectionDescriptor sectionDescriptor) {
            super(subscriptionKey, fragLogic, contractDetailsData, sectionDescriptor);
        }

        @Override
        public RecordFlagBinder createSectionData(Record record, IntFlags mtkDataFields, PartitionFlags sectionPartitionFlags) {
            // The flag provider asks the section descriptor on every call, using the current
            // contract details data, so the flags follow later changes to that data.
            return new RecordFlagBinder(record, new RecordFlagBinder.FlagProvider() {
                @Override
                public PartitionFlags getPortfolioAccount() {
                    return getSectionDescriptor().sectionPartitionFlags(getContractDetailsData());
                }

                @Override
                public IntFlags getMarketFlags() {
                    return getSectionDescriptor().sectionMktDataFlags(getContractDetailsData());
                }
            });
        }

        /**
         * Only the underlying bridge is handled here; before initUnderlyingSection has run there
         * is nothing to subscribe.
         */
        @Override
        public void onActivated() {
            if (mktDataBridge != null) {
                mktDataBridge.subscribe();
            }
        }

        @Override
        public void onDeactivated() {
            if (mktDataBridge != null) {
                mktDataBridge.unsubscribe();
            }
        }

        /**
         * Runs when the panel is first created; if a bridge already exists or the conid is empty,
         * it does nothing.
         */
        public void initUnderlyingSection(Record record) {
            String underlyingConid = getUnderlyingConid(record);
            if (mktDataBridge == null && StringUtils.isNotEmpty(underlyingConid)) {
                // The bridge listens to a record created for the underlying conid, using the flag
                // set from buildMktDataFlags.
                mktDataBridge = new RecordFlagBinder(ConnectionController.getInstance().createRecordForConid(underlyingConid), buildMktDataFlags()) {
                    @Override
                    public void subscribe() {
                        final Record bridgeRecord = getRecord();
                        // A record update is sent only when addListener returns true.
                        if (bridgeRecord.addListener(getCallback(), true)) {
                            ConnectionController.getInstance().sendRecordUpdate(bridgeRecord);
                        }
                    }

                    @Override
                    public void updateFragment(ContractDetails4Fragment f, Record r, MktDataChangesSet mdChangesSet) {
                        // Routes every underlying update into the fragment's UnderLyingPanel
                        // through refreshUnderLyingUi.
                        ContractDetails4MktDataFragment.refreshUnderLyingUi((ContractDetails4MktDataFragment) f, r);
                    }
                };
                // If no fragment is attached yet, onFragmentAttached attaches it later.
                final ContractDetails4Fragment fragment = getFragLogic().getFragment();
                if (fragment != null) {
                    mktDataBridge.attachFragment(fragment);
                }
                // Subscribes at once rather than waiting for onActivated.
                mktDataBridge.subscribe();
            }
        }

        /**
         * Starts from fourteen fixed market data fields and adds the fixed column ids of the
         * layout registered for the main contract's sec type; with no such layout, only the
         * fourteen fields are used.
         */
        public final IntFlags buildMktDataFlags() {
            final IntFlags contractFlags = new IntFlags(MarketDataField.FIELD_0, MarketDataField.FIELD_1, MarketDataField.FIELD_2, MarketDataField.FIELD_46, MarketDataField.FIELD_4,
                    MarketDataField.FIELD_3, MarketDataField.FIELD_6, MarketDataField.FIELD_5, MarketDataField.FIELD_14, MarketDataField.FIELD_15, MarketDataField.FIELD_16,
                     MarketDataField.FIELD_18, MarketDataField.FIELD_51, MarketDataField.FIELD_590);
            final ColumnLayout spreadGridLayout = TableLayoutRegistry.getMarketDataPanelLayoutByName(getContractDetailsData().getSecType().getCode());
            if (spreadGridLayout != null) {
                contractFlags.addAll(spreadGridLayout.getFixedColumnIds());
            }
            return contractFlags;
        }

        @Override
        public String loggerName() {
            return "ContractDetails4MktDataFragmentSubscription";
        }

        @Override
        public void onFragmentDetached(ActivityHost fragment) {
            // The bridge is detached before the superclass handles the detach, the mirror of
            // onFragmentAttached, which attaches it afterwards.
            if (mktDataBridge != null) {
                mktDataBridge.detachFragment();
            }
            super.onFragmentDetached(fragment);
        }

        @Override
        public void onFragmentAttached(ActivityHost fragment) {
            super.onFragmentAttached(fragment);
            if (mktDataBridge != null) {
                // The host is cast to ContractDetails4Fragment, so once a bridge exists any other
                // ActivityHost here throws ClassCastException.
                mktDataBridge.attachFragment((ContractDetails4Fragment) fragment);
            }
        }
    }

    /**
     * Paints the underlying record at the top of the underlying tab: last price, change and change
     * percent go through the RecordTextPainter base, while the bid and ask rows and the symbol
     * line are set directly from the record.
     */
    public class UnderLyingPricePanel extends RecordTextPainter {

        public final TextView lastPriceView;
        public final TextView changePercentView;
        public final TextView changeView;

        /**
         * Both price rows and their labels, which setPriceRowsVisibility shows or hides together.
         */
        public final View priceViews[];
        public final TextView askXView;
        public final TextView askPriceView;
        public final TextView askVolumeView;
        public final TextView bidXView;
        public final TextView bidPriceView;
        public final TextView bidVolumeView;

        public final TextView symbolView;

        public UnderLyingPricePanel(View view) {
            super(view);
            lastPriceView = view.findViewById(R.id.under_lying_last_price); // under_lying_last_price
            changeView = view.findViewById(R.id.under_lying_change); // under_lying_change
            changePercentView = view.findViewById(R.id.under_lying_change_percent); // under_lying_change_percent

            bidPriceView = view.findViewById(R.id.bidPriceS);
            bidVolumeView = view.findViewById(R.id.bidVolumeS);
            bidXView = view.findViewById(R.id.bidXS);

            askPriceView = view.findViewById(R.id.askPriceS);
            askVolumeView = view.findViewById(R.id.askVolumeS);
            askXView = view.findViewById(R.id.askXS);

            final View askLabel = view.findViewById(R.id.askLabelS);
            final View bidLabel = view.findViewById(R.id.bidLabelS);

            priceViews = new View[]{bidPriceView, bidVolumeView, bidXView, askPriceView, askVolumeView, askXView, askLabel, bidLabel};
            symbolView = view.findViewById(R.id.under_lying_symbol);

        }

        @Override
        public String getLoggerName() {
            return "UnderLyingPricePanel";
        }

        @Override
        public void setFormattedText(TextView textView, CharSequence text) {
            // Empty text hides the view entirely; non-empty text makes it visible again.
            super.setFormattedText(textView, text);
            BaseUIUtil.setVisibleOrGone(textView, StringUtils.isNotEmpty(text));
        }

        @Override
        public void setFormattedTextOnly(TextView textView, CharSequence text) {
            super.setFormattedTextOnly(textView, text);
            BaseUIUtil.setVisibleOrGone(textView, StringUtils.isNotEmpty(text));
        }

        /**
         * Each of the three painter lists holds a single view, so last price, change percent and
         * change are each painted through a different list.
         */
        @Override
        public List<TextView> getAllViews() {
            return nonNullViews(lastPriceView);
        }


        @Override
        public List<TextView> getPrefixedViews() {
            return nonNullViews(changePercentView);
        }

        @Override
        public List<TextView> getTextViews() {
            return nonNullViews(changeView);
        }

        @Override
        public void updateStatusText(Record record, int recordCode) {
            // With neither a last nor a close price, the last-price view is hidden and the base
            // status text is skipped; visibility is compared first, so it is set only when it
            // changes.
            if ((record.getLastPrice() == null) && (record.closePrice() == null)) {
                if (lastPriceView.getVisibility() != View.GONE) {
                    lastPriceView.setVisibility(View.GONE);
                }
            } else {
                super.updateStatusText(record, recordCode);
                if (lastPriceView.getVisibility() != View.VISIBLE) {
                    lastPriceView.setVisibility(View.VISIBLE);
                }
            }


        }

        @Override
        public void bindRecord(Record record, int mdFlags) {
            // The base painter binds first, and then the bid/ask rows and the symbol line are
            // filled.
            super.bindRecord(record, mdFlags);
            updatePriceRows(record);
            updateSymbolText(record);
        }

        /**
         * For a combo main contract, the symbol is the given record's combo symbol; otherwise it
         * is the formatted description, a space and the sec type's resolved name, or an empty
         * string when there is no description.
         */
        public final void updateSymbolText(Record record) {
            final String symbolText;
            final ContractDetails4MktDataFragment f = ContractDetails4MktDataFragment.this;
            // Combo status is read from the fragment's own record, not from the underlying record
            // being painted.
            if (f.fragmentLogic().getRecord().isCombo()) {
                symbolText = record.getComboSymbol();
            } else {
                String description = SymbolInfo.describeRecord(record);
                description = BaseUIUtil.formatSymbolIfNeeded(description, record.getSecTypeCode());
                symbolText = StringUtils.isNotEmpty(description)
                        ? description + " " + SecType.fromCode(record.getSecTypeCode()).resolveName()
                        : StringUtils.emptyIfNull(description);
            }
            symbolView.setText(symbolText);
        }

        private void updatePriceRows(Record record) {
            // With no bid and no ask, the whole block is hidden and nothing else is written.
            if (record.getBidPrice() == null && record.getAskPrice() == null) {
                setPriceRowsVisibility(View.GONE);
                return;
            }
            setPriceRowsVisibility(View.VISIBLE);
            // Bid
            final CharSequence bid = BaseUIUtil.formatPipsPrice(record.getBidPrice(), record.getPriceRule());
            final String bidSize = record.bidSize();
            bidPriceView.setText(bid);
            bidVolumeView.setText(bidSize);
            final boolean bidExist = StringUtils.isNotEmpty(bid) || StringUtils.isNotEmpty(bidSize);
            // The X view becomes INVISIBLE rather than GONE when both bid price and size are
            // empty, so the row keeps its space.
            BaseUIUtil.setVisibleOrInvisible(bidXView, bidExist);

            // Ask
            final CharSequence ask = BaseUIUtil.formatPipsPrice(record.getAskPrice(), record.getPriceRule());
            final String askSize = record.askSize();
            askPriceView.setText(ask);
            askVolumeView.setText(askSize);
            // Ask follows the same rule as bid.
            int askVisible = StringUtils.isNotEmpty(ask) || StringUtils.isNotEmpty(askSize) ? View.VISIBLE : View.INVISIBLE;
            askXView.setVisibility(askVisible);
        }

        /**
         * Only bidPriceView is checked, standing in for the whole group because its visibility
         * changes only through this loop; updatePriceRows sets the X views' visibility afterwards.
         */
        private void setPriceRowsVisibility(int visibility) {
            if (bidPriceView.getVisibility() != visibility) {
                for (View view : priceViews) {
                    view.setVisibility(visibility);
                }
            }
        }

    }

}
