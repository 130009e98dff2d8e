/*
 * Subscription behind the contract details screen. It owns a live orders table model for the
 * contract, the per-section subscriptions the screen shows, the REST web-app sections, and
 * optional performance and combo web-app children; each one is added to or removed from the child
 * list as it comes and goes. Activity lifecycle calls go through attachTable, detachTable and
 * detachActivity, which bind or unbind the screen's table before handing on to the base class. On
 * resume the orders model subscribes; on pause it and all web-app sections are dropped. Closing a
 * combo leg reads the leg from the record's conidEx JSON and opens an order screen for it.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppSectionView;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.persistent.AppSettings;

import app.bridge.SubscriptionKeys;

import contracts.QuotePersistentItem;

import control.ConnectionController;
import control.Record;

import app.orders.FilterableModel;

import app.fund.MFundsCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.jaltavio.table.OrderRow;
import app.jaltavio.table.OrdersTableModel;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import app.contracts.ConidExchange;
import app.contracts.SecType;

import app.navigation.NavigationHub;

import orders.OrdersStatusFilter;

import org.json.JSONException;
import org.json.JSONObject;

import app.webapp.performance.PerformanceDetailsWebApp;

import portfolio.PositionUtils;

import app.contract.select.ContractSelectedParcelable;

import text.StringUtils;

import utils.Logger;
import utils.Logger2;

public abstract class ContractDetailsSubscription extends ContractDetailsSubscription2 {

    public static final Logger LOG = new Logger("ContractDetailsSubscription2: ");

    /**
     * Market data fields the orders table model requests; each model is given its own modifiable
     * ArrayList copy of this fixed-size list.
     */
    public static final List LIVE_ORDER_FIELDS = Arrays.asList(
            MarketDataField.FIELD_14,
            MarketDataField.FIELD_15,
            MarketDataField.FIELD_16,
            MarketDataField.FIELD_19,
            MarketDataField.FIELD_48,
            MarketDataField.FIELD_51,
            MarketDataField.FIELD_18,
            MarketDataField.FIELD_565);

    public final OrdersTableModel jaltaVioModel;
    public app.orders.BaseOrderRow dataModel;
    /**
     * Section subscriptions keyed by section id. getOrCreateSection fills it, and
     * unsubscribeAllSections or unsubscribeSectionsWithoutUi empty it.
     */
    public Map sections = new HashMap();
    public PerformanceDetailsWebApp performanceSubscription;
    public MFundsCommand comboSubscription;
    /**
     * Leg conidEx values that parseConidEx reads from the "CLSC" and "CLSP" keys; lastConidEx
     * holds the last input parsed, so an unchanged string is not parsed again.
     */
    public String clscValue;
    public String clspValue;
    public String lastConidEx;
    /**
     * Set true just before an order screen for a combo leg is started.
     */
    public boolean closeOrderPending;
    /**
     * REST web-app section subscriptions keyed by AppSettings key, held in a synchronized map and
     * cleared on every pause.
     */
    public final Map webAppSections = Collections.synchronizedMap(new HashMap());

    public ContractDetailsSubscription(ContractDetailsActivity2 activity, Record record) {
        super(BaseSubscription.createKey(activity), record);
        // Orders table model for this contract; its presenter is set below to show orders of every
        // status with no header row.
        jaltaVioModel = new OrdersTableModel(record.getConidExchange(), new ArrayList(LIVE_ORDER_FIELDS)) {
            @Override
            public String getModelName() {
                return "ContractDetailsSubscription2.ContractJaltaVioTableModel";
            }

            @Override
            public String selectNext() {
                return ResourceStrings.getString(R.string.NO_ORDERS);
            }

            @Override
            public long getRefreshId() {
                // ORs fixed bits into the inherited refresh id, so the returned id always has
                // those bits set on top of the base model's id.
                return super.getRefreshId() | 0x1800000L;
            }

            @Override
            public String getFilterKey() {
                return "cd";
            }
        };
        ((FilterableModel) jaltaVioModel.getPresenter()).setStatusFilter(OrdersStatusFilter.ALL);
        ((FilterableModel) jaltaVioModel.getPresenter()).setHeaderVisible(false);
        // The chart subscription takes this orders model here only for contracts ChartTraderModel
        // supports, while updateSections hands it over regardless.
        if (ChartTraderModel.isSupportedContract(record)) {
            getParentSubscription().setOrdersModel(jaltaVioModel);
        }
        // The record's updates go to the screen attached (onActivityAttached), with the market data fields and the
        // position partitions that it asks for.
        setHolder(new d7.OrderTypeSupplier() {
            @Override
            public app.marketdata.IntFlags getFields() {
                return getListener() instanceof listenable.RecordListenable ? ((listenable.RecordListenable) getListener()).getMktDataFlags() : super.getFields();
            }

            @Override
            public portfolio.PartitionFlags getPartitionFlags() {
                return getListener() instanceof listenable.RecordListenable ? ((listenable.RecordListenable) getListener()).getPartitions() : null;
            }
        });
        // Registration is what lets findSubscription locate this instance by its activity key
        // later.
        SubscriptionKeys.register(this);
    }

    /**
     * Looks the subscription up by the contract details activity class name plus instance id, and
     * returns its parent chart subscription, or null when none is registered.
     */
    public static ChartSubscription findSubscription(int instanceId) {
        ContractDetailsSubscription cds = (ContractDetailsSubscription) SubscriptionKeys.find(
                new BaseSubscription.SubscriptionKey(ContractDetailsActivity2.class.getName(), instanceId));
        return cds != null ? cds.getParentSubscription() : null;
    }

    @Override
    public SubscriptionDelegate createState() {
        return new ChartSubscription(this, false, chartMode());
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    /**
     * Cancels the orders refresh, then detaches, releases and removes the performance and combo
     * children and nulls their fields, so a later ensure call builds fresh ones. The base onDetach
     * runs last.
     */
    public void detachActivity(ContractDetailsActivity2 activity) {
        if (jaltaVioModel != null) {
            jaltaVioModel.cancelRefresh();
        }
        if (performanceSubscription != null) {
            performanceSubscription.detachFromActivity(activity);
            performanceSubscription.release();
            removeChildSubscription(performanceSubscription);
            performanceSubscription = null;
        }
        if (comboSubscription != null) {
            comboSubscription.detachWebView(activity);
            comboSubscription.destroy();
            removeChildSubscription(comboSubscription);
            comboSubscription = null;
        }
        super.onDetach(activity);
    }

    /**
     * Binds a section subscription to each section the screen has built, and drops the ones whose
     * section the screen no longer shows.
     */
    public void bindSections(ContractDetailsActivity2 activity) {
        // Sections are built under their settings' id or key, so both are looked up.
        for (AppSettings settings : AppSettings.knownSections()) {
            // Each known section is tried under both its id and its key, and a subscription is
            // made or reused and bound for every name the screen holds.
            for (String sectionId : new String[]{settings.getId(), settings.getKey()}) {
                if (activity.getSection(sectionId) != null) {
                    getOrCreateSection(activity, sectionId).bindActivity(activity);
                }
            }
        }
        // Runs after binding, so sections the screen no longer shows are released.
        unsubscribeSectionsWithoutUi(activity);
    }

    public void unsubscribeSectionsWithoutUi(ContractDetailsActivity2 activity) {
        List<SectionSubscription> tbr = new ArrayList<>();
        // values() is a live view of the map, so the entries to drop are gathered first and
        // removed in a second loop, leaving the map unchanged during iteration.
        Collection<SectionSubscription> sectionsCopy = sections.values();
        for (SectionSubscription sub : sectionsCopy) {
            if (activity.getSection(sub.getSectionId()) == null) {
                tbr.add(sub);
            }
        }
        for (SectionSubscription sub : tbr) {
            logger().warning(String.format(".unsubscribeSectionSubscriptionWithoutUI: %s has no GUI, destroying", sub.toString()));
            // Each dropped section has its refresh cancelled, leaves the map and is detached as a
            // child.
            sub.requestCancelRefresh(true);
            sections.remove(sub.getSectionId());
            removeChildSubscription(sub);
        }
    }

    public void closeCombo(boolean isPut) {
        // Reparses the record's current conidEx (a no-op if it is unchanged) so the leg fields
        // match it. A key absent from the JSON reads as empty through optString and ends in the
        // error log below; a put uses clspValue, a call clscValue.
        parseConidEx(getRecord().getConidExJson());
        String leg = isPut ? clspValue : clscValue;
        if (StringUtils.isEmpty(leg)) {
            LOG.err("Unable to close part of combo due to missing legs info !");
            return;
        }
        startComboOrder(leg);
    }

    public abstract ChartView.Mode chartMode();

    public RestWebAppSectionSubscription getWebAppSection(AppSettings settings) {
        return (RestWebAppSectionSubscription) webAppSections.get(settings.getKey());
    }

    public SectionSubscription getOrCreateSection(Activity activity, String sectionId) {
        // A section id matching a known settings key gets its dedicated type, and any other id
        // gets a plain SectionSubscription. The new section is cached and added as a child, so
        // later calls with the same id return the same instance.
        SectionSubscription section = (SectionSubscription) sections.get(sectionId);
        if (section == null) {
            if (AppSettings.DELEGATE.getKey().equals(sectionId)) {
                section = new ContractDetailsDelegate(activity);
            } else if (AppSettings.SECTION_HOST.getKey().equals(sectionId)) {
                section = new ContractDetailsSectionHost(activity);
            } else if (AppSettings.DETAILS.getKey().equals(sectionId)) {
                section = new SubscriptionDetailsSection(activity);
            } else if (AppSettings.RISK.getKey().equals(sectionId)) {
                section = new CdRiskSection(activity);
            } else {
                section = new SectionSubscription(activity, sectionId);
            }
            sections.put(sectionId, section);
            addChildSubscription(section);
        }
        return section;
    }

    public final void parseConidEx(String conidEx) {
        // The same string as last time returns at once. An empty input clears both legs. Example:
        // {"CLSC":"a","CLSP":"b"} sets clscValue to "a" and clspValue to "b"; without "CLSP",
        // clspValue becomes empty.
        if (StringUtils.isEqual(lastConidEx, conidEx)) {
            return;
        } else if (StringUtils.isEmpty(conidEx)) {
            clscValue = null;
            clspValue = null;
        } else {
            try {
                JSONObject json = new JSONObject(conidEx);
                clscValue = json.optString("CLSC");
                clspValue = json.optString("CLSP");
            } catch (JSONException e) {
                // On a parse error the leg fields keep their previous values.
                logger().err("PositionAdapter: cannot parse conidEx " + e);
            }
        }
        lastConidEx = conidEx;
    }

    public OrdersTableModel getJaltaVioModel() {
        return jaltaVioModel;
    }

    public void updateSections(SecType secType) {
        // Hands the orders model to the chart subscription and passes the new security type to
        // every cached section.
        getParentSubscription().setOrdersModel(jaltaVioModel);
        Collection<SectionSubscription> secs = sections.values();
        for (SectionSubscription sectionSubscription : secs) {
            sectionSubscription.updateSecType(secType);
        }
    }

    @Override
    public void onDetach(Activity activity) {
        detachActivity((ContractDetailsActivity2) activity);
    }

    /**
     * Unbinds the table when the screen has an adapter, then runs the base onStart; onStart
     * reaches here.
     */
    public void detachTable(ContractDetailsActivity2 activity) {
        if (activity.adapter() != null) {
            activity.unbindTable();
        }
        super.onStart(activity);
    }

    @Override
    public void onStart(Activity activity) {
        detachTable((ContractDetailsActivity2) activity);
    }

    @Override
    public void onCreate(Activity activity) {
        attachTable((ContractDetailsActivity2) activity);
    }

    /**
     * Binds the table when the screen has an adapter, then attaches the screen with its record
     * listenable; onCreate reaches here.
     */
    public void attachTable(ContractDetailsActivity2 activity) {
        if (activity.adapter() != null) {
            activity.bindTable();
        }
        super.onActivityAttached(activity, activity.recordListenable());
    }

    public final void startComboOrder(String leg) {
        ContractDetailsActivity2 activity = (ContractDetailsActivity2) activity();
        if (activity != null) {
            // A long position is closed with a sell, and anything else, zero included, with a buy,
            // sized by the absolute position: 3 gives sell 3, -2 gives buy 2. The leg goes out as
            // a BAG contract under the record's underlying, and the pending flag is set before the
            // order screen starts. Nothing happens when no activity is attached.
            double positionValue = activity.getPosition();
            char side = (positionValue > 0) ? 'S' : 'B';
            ContractSelectedParcelable contract = new ContractSelectedParcelable(
                    new QuotePersistentItem.Builder(new ConidExchange(leg))
                            .withUnderlying(getRecord().underlying())
                            .withSecType(SecType.BAG.getCode())
                            .build());
            Intent intent = new Intent(activity.getBaseContext(), NavigationHub.getLaunchIntents().getOrderActivityClass());
            intent.putExtra("atws.contractdetails.data", contract);
            intent.putExtra("atws.act.contractdetails.orderSize", Math.abs(positionValue));
            intent.putExtra("atws.act.contractdetails.orderSide", side);
            intent.putExtra("atws.activity.orders.sameRecord", true);
            intent.putExtra("atws.activity.order.open.combo.conid", getRecord().contractKey());
            intent.putExtra("atws.act.contractdetails.orderCloseSide", true);
            setCloseOrderPending(true);
            activity.startActivity(intent);
        }
    }

    public app.orders.BaseOrderRow getDataModel() {
        return dataModel;
    }

    /** A close-side order screen was started from here. */
    public void setCloseOrderPending(boolean pending) {
        closeOrderPending = pending;
    }

    public void setDataModel(app.orders.BaseOrderRow val) {
        dataModel = val;
    }

    public void ensureComboSubscription() {
        ConidExchange conidEx = getRecord().getConidExchange();
        if (conidEx == null) {
            return;
        }
        // Returns early when the record has no ConidExchange. The combo child is created and added
        // once, and preBind and subscribing happen only then; the URL is refreshed from the
        // record's conidEx on every call.
        boolean justCreated = false;
        if (comboSubscription == null) {
            comboSubscription = new MFundsCommand();
            addChildSubscription(comboSubscription);
            justCreated = true;
        }
        comboSubscription.setWebAppUrl(conidEx.getConidEx());
        if (justCreated) {
            comboSubscription.preBind((atws.activity.base.BaseActivity) activity());
            comboSubscription.setSubscribed(true);
        }
    }

    public void ensurePerformanceSubscription(ContractDetailsActivity2 activity) {
        // Same pattern as the combo child, but only when the record's performance data is
        // available and it has a ConidExchange. Creation adds, attaches and subscribes once, and
        // later calls only update the conidEx.
        if (!PerformanceDetailsWebApp.isAvailable(getRecord().getPerformanceData())) {
            return;
        }
        ConidExchange conidEx = getRecord().getConidExchange();
        if (conidEx == null) {
            return;
        }
        boolean justCreated = false;
        if (performanceSubscription == null) {
            performanceSubscription = new PerformanceDetailsWebApp();
            addChildSubscription(performanceSubscription);
            justCreated = true;
        }
        performanceSubscription.setConidEx(conidEx.getConidEx());
        if (justCreated) {
            performanceSubscription.attachToActivity(activity);
            performanceSubscription.setSubscribed(true);
        }
    }

    public void subscribeRestApiSection(AppSettings sectionType, RestWebAppSectionView view) {
        Record record = getRecord();

        // Reuses the cached web-app section for this settings key, or builds one from the view,
        // caches it, adds it as a child and binds it to the current activity.
        RestWebAppSectionSubscription sectionSubscription = (RestWebAppSectionSubscription) webAppSections.get(sectionType.getKey());
        if (sectionSubscription == null) {
            sectionSubscription = view.newSubscription(sectionType, view.isSectionVisible(), record);
            webAppSections.put(sectionType.getKey(), sectionSubscription);
            addChildSubscription(sectionSubscription);
            sectionSubscription.bindActivity(activity());
        }

        if (Logger2.isNullInteger(sectionSubscription.getConid())) {
            // A conid is filled in only when the section has none. For supported security types
            // and BAG it is parsed from the record's conid text, staying Integer.MAX_VALUE if the
            // text is not a number or fails to parse. Other types take it from the record's
            // ConidExchange. It is stored only when StringUtils.isUnset returns false for it.
            int conid = Integer.MAX_VALUE;
            SecType secType = SecType.fromCode(record.getSecTypeCode());
            if (secType.isInSupportedList() || secType == SecType.BAG) {
                String conidTxt = record.getConidText();
                if (StringUtils.isNumber(conidTxt)) {
                    try {
                        conid = Integer.parseInt(conidTxt);
                    } catch (NumberFormatException e) {
                        logger().err(".subscribeForRestApiWebappSections. Conid parse error. Conid value = " + conidTxt);
                    }
                }
            } else {
                conid = record.getConidExchange().getConid();
            }
            if (!StringUtils.isUnset(conid)) {
                sectionSubscription.setConid(conid);
            }
        }
        if (StringUtils.isEmpty(sectionSubscription.getSubscriptionParams())) {
            sectionSubscription.setSubscriptionParams(record.getConidEx());
        }
        // The section starts only while this subscription is active, the section itself is not yet
        // active, and it has a web host to render into.
        if (isActive() && !sectionSubscription.isActive() && sectionSubscription.getWebDrivenHost() != null) {
            sectionSubscription.setSubscribed(true);
        }
    }

    public final void subscribeJaltaVio() {
        // The isRefreshing check keeps a second subscribe from being sent; unsubscribeJaltaVio
        // mirrors it.
        if (jaltaVioModel != null && !jaltaVioModel.isRefreshing()) {
            jaltaVioModel.subscribe();
        }
    }

    public void unsubscribeAllSections() {
        Collection<SectionSubscription> secs = sections.values();
        for (SectionSubscription sub : secs) {
            sub.requestCancelRefresh(true);
            removeChildSubscription(sub);
        }
        sections.clear();
        // After all sections are dropped, every record is requested again from the connection
        // controller.
        ConnectionController.getInstance().requestAllRecords();
    }

    public final void unsubscribeJaltaVio() {
        if (jaltaVioModel != null && jaltaVioModel.isRefreshing()) {
            jaltaVioModel.unsubscribe();
        }
    }

    public final void unsubscribeWebAppSections() {
        // Iterates a copy, pausing each section and removing it as a child, then clears the map.
        List<RestWebAppSectionSubscription> sectionsCopy = new ArrayList<>(webAppSections.values());
        for (RestWebAppSectionSubscription subscription : sectionsCopy) {
            subscription.onPause();
            removeChildSubscription(subscription);
        }
        webAppSections.clear();
    }

    public void updateQtyForPerformance(Record record) {
        if (performanceSubscription == null) {
            logger().warning(".updateQtyForPerformanceDetails can't update qty. Performance details subscription is null");
            return;
        }
        String pos = record.position();
        // Stays 1 when PositionUtils.isNonZero is false or the text does not parse as an int: "5"
        // gives 5, "2.5" fails and gives 1. The value is passed to the performance subscription's
        // setPeriod.
        int posInt = 1;
        if (PositionUtils.isNonZero(pos)) {
            try {
                posInt = Integer.parseInt(pos);
            } catch (NumberFormatException e) {
                logger().err(".subscribeForPerformanceDetailsIfNeeded can't parse position to int. Position: " + pos);
            }
        }
        performanceSubscription.setPeriod(posInt);
    }

    @Override
    public String loggerName() {
        return "ContractDetailsSubscription2";
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribeJaltaVio();
        LOG.log("CDSubscription2  subscribed", true);
    }

    @Override
    public void onPause() {
        // The orders model stops before the base pause runs, and the web-app sections are released
        // after it, so every pause drops them and subscribeRestApiSection must rebuild them.
        unsubscribeJaltaVio();
        super.onPause();
        unsubscribeWebAppSections();
        LOG.log("CDSubscription2  unsubscribed", true);
    }
}
