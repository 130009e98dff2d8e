package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.util.OrderHelper;

import app.bridge.ConnectionClient;
import app.contracts.SecType;
import app.contracts.SymbolInfo;
import app.marketdata.IntFlags;
import app.resources2.ResourceStrings;

import control.ConnectionController;
import control.ListenableSource;
import control.Record;

import records.RecordUpdatable;

/**
 * One collapsible section of the contract details screen: a header with the title (tapping it
 * expands or collapses the section) over the section's own content layout. The views are built and
 * added to the sections container at construction, in the order the screen adds its sections; the
 * section's subscription (found by the section id) feeds it the record fields it asks for.
 * <p>
 * Subclasses override the hooks they need; the hooks of one step reach each other in a chain, so a
 * subclass overriding any one of them is called: record updates go updateRecord, updateFromRecord,
 * onRecordUpdate, refresh, update, bindRecord; the requested fields getRecordSource, getFlags,
 * getFlagsList, getSectionKey, getColumnSet, flags.
 */
public abstract class BaseCdSectionWrapper implements RecordUpdatable, ListenableSource {

    private final String m_sectionId;
    private final ContractDetailsHost m_host;
    private final SymbolInfo m_symbolInfo;
    private final int m_layoutId;
    private final String m_title;
    private boolean m_expanded;
    private boolean m_hasContent = true;
    private boolean m_ready;
    private SecType m_secType;
    private View m_sectionView;
    private ViewGroup m_headerView;
    private ViewGroup m_contentView;

    public BaseCdSectionWrapper(String sectionId, ViewGroup container, ContractDetailsHost host, SymbolInfo symbolInfo, int layoutId, int titleResId) {
        this(sectionId, container, host, symbolInfo, layoutId, ResourceStrings.getString(titleResId), true);
    }

    public BaseCdSectionWrapper(String sectionId, ViewGroup container, ContractDetailsHost host, SymbolInfo symbolInfo, int layoutId, String title) {
        this(sectionId, container, host, symbolInfo, layoutId, title, true);
    }

    /** The title is the one the settings give the section id. */
    public BaseCdSectionWrapper(String sectionId, ViewGroup container, ContractDetailsHost host, SymbolInfo symbolInfo, int layoutId, boolean expanded) {
        this(sectionId, container, host, symbolInfo, layoutId, titleOf(sectionId), expanded);
    }

    public BaseCdSectionWrapper(String sectionId, ViewGroup container, ContractDetailsHost host, SymbolInfo symbolInfo, int layoutId, String title, boolean expanded) {
        m_sectionId = sectionId;
        m_host = host;
        m_symbolInfo = symbolInfo;
        m_layoutId = layoutId;
        m_title = title;
        m_expanded = expanded;
        m_sectionView = createView(title);
        if (container != null) {
            container.addView(m_sectionView);
        }
        // The content follows the initial expansion first, so the hooks below may still hide it.
        applyExpanded(false);
        initData(sectionId);
        onUpdate(sectionId);
        onDataReady(null);
        initView();
        initViews();
        setupViews();
        setupColumns(symbolInfo != null ? symbolInfo.getSecType() : null);
        m_ready = true;
    }

    private static String titleOf(String sectionId) {
        AppSettings settings = AppSettings.fromId(sectionId);
        return settings != null ? settings.getTitle() : "";
    }

    // ---- views

    public View createView(String title) {
        return createSectionView(title);
    }

    /** The header (title, indicator, extra container) over the content holding the section's layout. */
    public View createSectionView(String title) {
        Activity activity = m_host.activity();
        LayoutInflater inflater = activity != null ? LayoutInflater.from(activity) : m_host.getLayoutInflater();
        View view = inflater.inflate(R.layout.contract_details_section_frame, null, false);
        m_headerView = view.findViewById(R.id.cd_section_header);
        m_contentView = view.findViewById(R.id.cd_section);
        TextView titleView = view.findViewById(R.id.sectionTitle);
        titleView.setText(title);
        m_headerView.setOnClickListener(v -> setExpanded(!m_expanded));
        if (m_layoutId != 0) {
            inflater.inflate(m_layoutId, m_contentView, true);
        }
        return view;
    }

    public View getSectionView() {
        return m_sectionView;
    }

    public View sectionView() {
        return m_sectionView;
    }

    /**
     * How far above the visible bottom the screen scrolls the section's top after it expands: by
     * default the section's height, so that the whole section comes into view; 0 scrolls nothing.
     */
    public int getScrollOffset() {
        return m_sectionView.getHeight();
    }

    public ViewGroup getHeaderView() {
        return m_headerView;
    }

    public ViewGroup getContentView() {
        return m_contentView;
    }

    public ViewGroup getContentContainer() {
        return m_contentView;
    }

    public String getTitle() {
        return m_title;
    }

    public Resources getResources() {
        return m_sectionView.getResources();
    }

    // ---- state

    public String getSectionId() {
        return m_sectionId;
    }

    /** The key of the section's own entries in a saved state bundle. */
    public String getStateKey() {
        return "atws.cd.section." + m_sectionId;
    }

    public ContractDetailsHost getHost() {
        return m_host;
    }

    public ContractDetailsHost host() {
        return m_host;
    }

    public SymbolInfo getSymbolInfo() {
        return m_symbolInfo;
    }

    public SymbolInfo symbolInfo() {
        return m_symbolInfo;
    }

    /** A section shows a contract once it has the symbol of one. */
    public boolean hasCurrentSymbol() {
        return m_symbolInfo != null;
    }

    public SecType getSecType() {
        return m_secType;
    }

    /** True once the views are built, until the section is destroyed. */
    public boolean isReady() {
        return m_ready;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    /** An active section is expanded and shown; an inactive one needs no fields. */
    public boolean isSectionActive() {
        return m_expanded && isShown();
    }

    public boolean isEnabled() {
        return m_sectionView.isEnabled();
    }

    public boolean isShown() {
        return m_sectionView.getVisibility() == View.VISIBLE;
    }

    /**
     * Expands or collapses the content. The screen's listener hears of the change, and the
     * section's subscription asks for the fields of the new state.
     */
    public void setExpanded(boolean expanded) {
        if (m_expanded == expanded) {
            return;
        }
        m_expanded = expanded;
        SectionStateListener listener = m_host.eventListener();
        if (listener != null) {
            listener.onStateChangeStarted(m_sectionId, this, true);
        }
        applyExpanded(true);
        onSectionChanged(expanded);
        if (listener != null) {
            listener.onStateChangeFinished(m_sectionId, this, true);
        }
        SectionSubscription subscription = getSectionListener();
        if (subscription != null) {
            subscription.onSectionUpdated(this);
        }
    }

    /** Shows the content while expanded and with content; notify tells the section of a change. */
    private void applyExpanded(boolean notify) {
        boolean show = m_expanded && m_hasContent;
        if (m_contentView.getVisibility() != (show ? View.VISIBLE : View.GONE)) {
            m_contentView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (notify) {
                onVisibilityChanged(show);
            }
        }
    }

    /** Without content the section shows its header only. */
    public void setHasContent(boolean hasContent) {
        m_hasContent = hasContent;
        applyExpanded(m_ready);
    }

    public void setShown(boolean shown) {
        int visibility = shown ? View.VISIBLE : View.GONE;
        if (m_sectionView.getVisibility() != visibility) {
            m_sectionView.setVisibility(visibility);
        }
    }

    public void setSectionVisible(boolean visible) {
        setShown(visible);
    }

    public void showSection(boolean visible) {
        setShown(visible);
    }

    /** A section with nothing to offer is hidden. */
    public void setSectionAvailable(boolean available) {
        setShown(available);
    }

    public void hideSection() {
        setShown(false);
    }

    /**
     * Delivery applies as for the position screens: physical delivery is enabled, the position can be
     * rolled (OrderHelper.canShowFlag) and the client is not read-only.
     */
    public boolean hasDelivery(Record record) {
        return record != null && ConnectionController.getInstance().allowedFeatures().isPhysicalDeliveryEnabled()
                && OrderHelper.canShowFlag(record) && !ConnectionClient.getInstance2().isReadOnly();
    }

    public void setSecType(SecType secType) {
        m_secType = secType;
        setMarketType(secType);
    }

    public void setMarketType(SecType secType) {
        m_secType = secType;
    }

    // ---- subscription

    /** The section's subscription, created on first use under the section id. */
    public SectionSubscription getSectionSubscription() {
        ContractDetailsSubscription subscription = m_host.getSubscription();
        return subscription != null ? subscription.getOrCreateSection(m_host.activity(), m_sectionId) : null;
    }

    public SectionSubscription getSubscription() {
        return getSectionSubscription();
    }

    public SectionSubscription getSectionListener() {
        return getSectionSubscription();
    }

    /** The market data fields the section needs now. */
    @Override
    public IntFlags getRecordSource() {
        return getFlags();
    }

    public IntFlags getFlags() {
        return getFlagsList();
    }

    public IntFlags getFlagsList() {
        return getSectionKey();
    }

    public IntFlags getSectionKey() {
        return getColumnSet();
    }

    public IntFlags getColumnSet() {
        return flags();
    }

    public IntFlags flags() {
        return new IntFlags();
    }

    // ---- record updates

    public void updateRecord(Record record) {
        updateFromRecord(record);
    }

    @Override
    public void updateFromRecord(Record record) {
        onRecordUpdate(record);
    }

    public void onRecordUpdate(Record record) {
        refresh(record);
    }

    public void refresh(Record record) {
        update(record);
    }

    public void update(Record record) {
        bindRecord(record);
    }

    public void bindRecord(Record record) {
    }

    /** Runs after a record update has been applied to the views. */
    public void finishUpdate() {
    }

    // ---- hooks

    public void initData(Object data) {
    }

    public void onUpdate(Object id) {
    }

    public void onDataReady(Object element) {
    }

    public void initView() {
    }

    public void initViews() {
    }

    public void setupViews() {
    }

    public void setupColumns(Object secType) {
    }

    public void onSectionChanged(boolean expanded) {
    }

    public void onVisibilityChanged(boolean visible) {
    }

    public void onHeightChanged(Integer height) {
    }

    public void onConidChanged(Integer conid) {
    }

    public void onDataChanged(Object data) {
    }

    public void clearData(Object key) {
    }

    /** Takes back the shared table when another screen has taken it. */
    public void syncAdapter() {
    }

    // ---- lifecycle

    public void onResume() {
        syncAdapter();
    }

    public void onSaveInstanceState(Bundle bundle) {
        saveState(bundle);
    }

    public void onRestoreInstanceState(Bundle bundle) {
        restoreState(bundle);
    }

    public void saveState(Bundle bundle) {
    }

    public void restoreState(Bundle bundle) {
    }

    public void onDestroy() {
        destroy();
    }

    public void destroy() {
        releaseSubscriptions();
        m_ready = false;
    }

    public void releaseSubscriptions() {
        unsubscribe();
    }

    public void unsubscribe() {
        onDetach();
    }

    public void onDetach() {
    }
}
