/*
 * Orders section for the contract details sheet that joins the orders base fragment with the
 * section contract. It reads its SectionConfig on attach and wraps its layout like the other
 * sections. It builds the orders subscription from the fragment arguments and the stored record.
 * While resumed, a refresh listener on the orders table counts all, filled and cancellable orders
 * plus the contract's recurring investments. It publishes these counts to a view model shared
 * through the parent fragment. That view model also drives visibility: in the header, the title is
 * hidden and a single cancellable order with allocation enabled replaces the list as the selected
 * order.
 */
package atws.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import atws.activity.contractdetails.BottomSheetToHeaderViewModel;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails.ContractDetailsOrdersTable;
import atws.app.R;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderHelper;

import app.contractdetails.sheet.OrderRowHolder;
import app.contractdetails.sheet.SectionDescriptorHolder;
import app.jaltavio.table.OrdersTableBase;
import app.jaltavio.table.OrdersTableModel;

import control.AllowedFeatures;
import control.ConnectionController;

import contractdetails.SectionView;

import options.CompactOrdersAdapter;

public class ContractDetails3OrdersFragment extends BaseContractDetailsOrdersFragment
        implements ContractDetailsSection {

    private SectionDescriptorHolder m_fragLogic;
    private BottomSheetToHeaderViewModel m_headerViewModel = null;
    private View m_sectionTitle = null;
    private View m_sectionContent = null;

    /**
     * Ignores the given section view.
     */
    @Override
    public void setContainer(final SectionView container) {
    }

    @Override
    public ContractDetailsOrdersSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey,
            Object... extraParams) {
        Bundle args = getArguments();
        // Arguments are required; without them an IllegalArgumentException is thrown.
        if (args == null) {
            throw new IllegalArgumentException("Fragment has no arguments");
        }
        final ContractDetailsData data = new ContractDetailsData(args);
        // m_record is still null here if setRecord was not called before the view was created.
        return new ContractDetailsOrdersSubscription(subscriptionKey, m_record, data);
    }

    @Override
    public CompactOrdersAdapter createOrdersAdapter(final OrdersTableBase ordersTable) {
        final ContractDetailsOrdersTable result;
        // The row layout depends on HSBC mode; rows are bound through OrdersTableConfig.
        result = new ContractDetailsOrdersTable(getActivity(), ordersTable, this,
                new OrdersTableConfig(ordersTable), AllowedFeatures.isHsbcMode()
                ? R.layout.impact_hsbc_order_row
                : R.layout.impact_cd_order_row);
        return result;
    }

    /**
     * Table column config whose view holders wrap each row in an OrderRowHolder tied to the given
     * orders table.
     */
    public static class OrdersTableConfig extends TableColumn {

        public final OrdersTableBase sectionAdapter;

        public OrdersTableConfig(final OrdersTableBase ordersTable) {
            super(100, 3, -1, new String[]{""});
            sectionAdapter = ordersTable;
        }

        @Override
        public ColumnCell createViewHolder(View tr) {
            return new OrderRowHolder(tr, true, sectionAdapter);
        }
    }

    @Override
    public int getLayoutResId() {
        final SectionConfig section = sectionData();
        if (section != null) {
            return section.getLayoutResId();
        } else {
            logger().err(".getLayout section descriptor is null");
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Reads the section data from the fragment arguments.
     */
    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);

        // Must run before onCreateViewGuarded, which needs sectionData for the layout and the
        // wrapper.
        m_fragLogic = new SectionDescriptorHolder(getArguments());
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused until onDestroyViewGuarded clears m_rootView.
        if (m_rootView == null) {
            m_rootView = inflater.inflate(getLayoutResId(), container, false);

            ViewGroup defaultContainer = null;
            View wrapped = null;
            if (container != null) {
                wrapped = ContractDetailsSection.createWrapper(sectionData(), inflater, container);
                if (wrapped != null) {
                    defaultContainer = (ViewGroup) wrapped.findViewById(R.id.cd_section);
                }
            } else {
                logger().err(".onCreateViewGuarded can't create wrapper container. Parent view group is null");
            }

            final View contentView = inflater.inflate(getLayoutResId(),
                    defaultContainer != null ? defaultContainer : container,
                    false);

            if (defaultContainer != null) {
                defaultContainer.addView(contentView);
            }

            // The root becomes the wrapper when one exists, so the title and content lookups below
            // search the whole wrapped section.
            m_rootView = wrapped != null ? wrapped : contentView;

            ContractDetailsSection.applyMargins(contentView, sectionData());

            // create the subscription
            getOrCreateSubscription();

            m_sectionTitle = m_rootView.findViewById(R.id.section_title);
            m_sectionContent = m_rootView.findViewById(R.id.section_content);
        }

        // Scoped to the parent fragment, so every fragment asking the parent's store gets this
        // instance; requireParentFragment throws when there is no parent fragment.
        m_headerViewModel = new ViewModelProvider(requireParentFragment()).get(BottomSheetToHeaderViewModel.class);

        return m_rootView;
    }

    @Override
    public void onResumeGuarded() {
        // Added on resume and removed in onPauseGuarded, so header counts update only while
        // resumed.
        getOrCreateSubscription().getOrdersTableModel().addRefreshListener(m_extraListener);

        RecurringInvestmentManager.getInstance().reloadInvestments(requireContext());

        super.onResumeGuarded();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Tied to the view lifecycle, so the observer goes away with the view.
        m_headerViewModel.visibilityChanged().observe(getViewLifecycleOwner(), value -> handleVisibility());
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();

        getOrCreateSubscription().getOrdersTableModel().removeRefreshListener(m_extraListener);
    }

    private void handleVisibility() {
        // Example: in the header with one cancellable order and allocation data enabled, content
        // is hidden and the first row is published as the selected order; with two cancellable
        // orders the content stays visible.
        if (m_headerViewModel.isInHeader()) {
            BaseUIUtil.setVisibleOrGone(m_sectionTitle, false);
            final boolean needShow = m_headerViewModel.headerState().getValue().cancellableCount() == 1 &&
                    ConnectionController.getInstance().getAllocationDataHolder().isEnabled();
            BaseUIUtil.setVisibleOrGone(m_sectionContent, !needShow);
            // The cancellable count includes investments, so it can be 1 with no order rows; the
            // emptiness check keeps get(0) from failing.
            if (needShow && !getOrCreateSubscription().getOrdersTableModel().getRows().isEmpty()) {
                m_headerViewModel.selectedOrder()
                        .setValue(getOrCreateSubscription().getOrdersTableModel().getRows().get(0));
            }
        } else {
            BaseUIUtil.setVisibleOrGone(m_sectionTitle, true);
            BaseUIUtil.setVisibleOrGone(m_sectionContent, true);
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetails3OrdersFragment";
    }

    @Override
    public SectionConfig sectionData() {
        return m_fragLogic != null ? m_fragLogic.getSectionDescriptor() : null;
    }

    @Override
    public String sectionName() {
        // Uses the config code name, unlike the base section fragment, which uses the holder's
        // section title.
        return sectionData() != null ? sectionData().getCodeName() : null;
    }

    /**
     * Example: 3 orders with 1 filled and 2 cancellable, plus 1 investment for the contract's
     * conid, publish HeaderState(4, 1, 3).
     */
    private final Runnable m_extraListener = () -> {
        if (m_record != null) {
            final OrdersTableModel table = getOrCreateSubscription().getOrdersTableModel();
            final int investmentsCount = RecurringInvestmentManager.getInstance().getInvestmentsByConId(
                    m_record.getConidEx().conid()).size();
            m_headerViewModel.headerState().setValue(new BottomSheetToHeaderViewModel.HeaderState(
                    OrderHelper.countOrders(table) + investmentsCount,
                    OrderHelper.countFilledOrders(table),
                    OrderHelper.countCancellableOrders(table) + investmentsCount
            ));
            handleVisibility();
        } else {
            // Without a record, investments can't be looked up by conid, so the event is only
            // logged.
            logger().err("m_extraListener can't process event. Record is null");
        }
    };
}
