/*
 * Keeps the market-data and partition flags of a contract-details record in step with the tabs and
 * sections being shown, and tracks editor and buy/sell events. refreshFlags rebuilds the flags
 * from the tab and section descriptors and re-registers flagsSource on the record, sending a
 * record update only when the flags changed. A local broadcast receiver, registered in the
 * constructor and unregistered in onDetach, sets pending-event flags. A links request fills
 * overnightLink and the overnightEnabled live data, which refresh uses to start a login.
 * updateFromRecord reports whether the conid, the read-only state or the set of value keys
 * changed.
 */
package atws.activity.contractdetails4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.ActivityHost;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.OrderHelper;

import app.contractdetails4.ContractDetails4SectionSubscription;
import app.links.LinkItem;
import app.links.LinksCallback;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import control.ConnectionController;
import control.ListenableSource;
import control.LinksCache;
import control.Record;
import control.RecordListener2;

import portfolio.PartitionFlags;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

public class ContractDetails4Subscription extends ContractDetails4SectionSubscription implements Refreshable {

    /**
     * Starts as false and becomes true only when the overnight links request delivers at least one
     * candidate.
     */
    public final MutableLiveData overnightEnabled = new MutableLiveData<Boolean>(false);
    public LinkItem overnightLink = null;

    public final List tabs = new ArrayList<ContractDetails4TabDescriptor>();
    public final IntFlags mktDataFlags = new IntFlags();
    public PartitionFlags partitionFlags = new PartitionFlags();
    /**
     * Reads the current field values on each call, so mutating mktDataFlags or partitionFlags
     * changes what the record sees the next time this listener is added.
     */
    public final RecordListener2 flagsSource = new RecordListener2() {
        @Override
        public PartitionFlags getPartitionFlags() {
            return partitionFlags;
        }

        @Override
        public IntFlags getMktDataFlags() {
            return mktDataFlags;
        }
    };

    public Set mapKeys;
    public String conid;
    public boolean readOnlyFlag;

    /**
     * These flags are only ever set to true here; whoever reads them through the getters is
     * responsible for resetting them.
     */
    public final AtomicBoolean tabsEditorClosed = new AtomicBoolean(false);
    public final AtomicBoolean sectionsEditorClosed = new AtomicBoolean(false);
    public final AtomicBoolean buySellChanged = new AtomicBoolean(false);

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtils.areEqual("TABS_EDITOR_CLOSED", action)) {
                tabsEditorClosed.set(true);
            } else if (StringUtils.areEqual("SECTIONS_EDITOR_CLOSED", action)) {
                sectionsEditorClosed.set(true);
            } else if (StringUtils.areEqual("BUYSELL_BUTTONS_ORDER_CHANGES", action)) {
                // If the current host is the details fragment, the buttons panel is refreshed at
                // once; otherwise the change is kept in buySellChanged to be handled later.
                ActivityHost host = fragment();
                if (host instanceof ContractDetailsFragment4) {
                    ((ContractDetailsFragment4) host).refreshButtonsPanel();
                } else {
                    buySellChanged.set(true);
                }
            }
        }
    };

    @Override
    public PartitionFlags createPartFlags() {
        return new PartitionFlags();
    }

    public static IntFlags createDefaultMktDataFlags() {
        return new IntFlags(MarketDataField.LAST_SIZE);
    }

    @Override
    public void onDeactivated() {
        Record r = this.getContractDetailsData().getRecord();
        // Sends a record update only when adding the listener reports that the record's
        // subscription changed.
        boolean hasChanged = r.addListener(flagsSource, true);
        if (hasChanged) {
            ConnectionController.getInstance().sendRecordUpdate(r);
        }
    }

    @Override
    public void onActivated() {
        Record r = this.getContractDetailsData().getRecord();
        // Also called from onDetach, so detaching removes flagsSource and sends an update if that
        // changes the record.
        boolean hasChanged = r.removeListener(flagsSource, true);
        if (hasChanged) {
            ConnectionController.getInstance().sendRecordUpdate(r);
        }
    }

    @Override
    public void refresh() {
        // Does nothing until the overnight link has arrived.
        if (overnightLink != null) {
            BaseClient.getInstance().startLogin(overnightLink.getResolvedUrl());
        }
    }

    public void observeOvernightEnabled(LifecycleOwner owner, Observer observer) {
        overnightEnabled.observe(owner, observer);
    }

    public AtomicBoolean getBuySellChanged() {
        return buySellChanged;
    }

    public ContractDetails4Subscription(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic contractDetails4SectionFragLogic, ContractDetailsData data) {
        super(key, contractDetails4SectionFragLogic, data, ContractDetails4SectionDescriptor.MAIN_CONTAINER);

        // The same three actions are tested in the receiver, so adding an action here also needs a
        // branch there.
        IntentFilter ft = new IntentFilter("TABS_EDITOR_CLOSED");
        ft.addAction("SECTIONS_EDITOR_CLOSED");
        ft.addAction("BUYSELL_BUTTONS_ORDER_CHANGES");
        LocalBroadcastManager.getInstance(TwsApp.instance().getApplicationContext()).registerReceiver(receiver, ft);

        // Runs after the receiver is registered and before the links request, so the record has
        // its tab and section flags from construction onward.
        refreshFlags();

        LinksCache.getInstance().requestLinks("overnight_trading", new LinksCallback() {
            @Override
            public void deliver(Map headers) {
                // The callback may arrive off the main thread, and MutableLiveData.setValue must
                // be called on the main thread, so the result is handled there.
                BaseTwsPlatform.runOnUiThread(() -> handleResult(headers));
            }

            public final void handleResult(Map headers) {
                List candidates = (List) headers.get("overnight_trading");
                // Only the first candidate is used; an empty or missing list keeps any earlier
                // link, so overnightEnabled reflects whether a link has ever arrived.
                if (candidates != null && !candidates.isEmpty()) {
                    overnightLink = (LinkItem) candidates.get(0);
                }
                overnightEnabled.setValue(overnightLink != null);
            }

            @Override
            public void onError(String msg) {
                // On error only a log line is written, and overnightEnabled keeps its previous
                // value.
                logger().err("Failed to get link for overnight learn more. Reason: " + msg);
            }
        });
    }

    public final void addSectionFlags(ContractDetailsData data, boolean isPartitionsUsed, ContractDetails4SectionDescriptor s) {
        mktDataFlags.addFlags(s.sectionMktDataFlags(data));
        // Partition flags are collected only when the subscription manager uses partitions;
        // market-data flags are always collected.
        if (isPartitionsUsed) {
            partitionFlags.addFlags(s.sectionPartitionFlags(data));
        }
    }

    public void refreshFlags() {
        // A temporary listener with only the default LAST_SIZE flags keeps the record listened to
        // while flagsSource is detached and rebuilt; it is removed at the end.
        ListenableSource source = ContractDetails4Subscription::createDefaultMktDataFlags;
        ContractDetailsData data = getContractDetailsData();
        Record r = data.getRecord();
        boolean hasChanged = r.addListener(source, true);

        // Snapshots taken before clearing, so the rebuilt flags can be compared against them
        // afterwards.
        IntFlags prevMktDataFlags = new IntFlags(flagsSource.getMktDataFlags());
        String prevPartFlags = flagsSource.getPartitionFlags().asString();

        r.removeListener(flagsSource, true);

        // The flags and tabs are cleared together so that tabs lists exactly the descriptors whose
        // flags were just added.
        partitionFlags.clear();
        mktDataFlags.clear();
        tabs.clear();

        mktDataFlags.addFlags(createMktDataFlags());

        boolean arePartitionsUsed = ConnectionController.getInstance().getSubscriptionManager().usesPartitions();

        for (ContractDetails4TabDescriptor tab: ContractDetails4TabDescriptor.getTabs(getContractDetailsData())) {
            mktDataFlags.addFlags(tab.mktDataFlags(data));
            if (arePartitionsUsed) {
                partitionFlags.addFlags(tab.partitionFlags(data));
            }
            tabs.add(tab);
        }

        // Bottom-sheet and top-panel sections add their flags on top of the tab flags; duplicates
        // simply merge into the same flag sets.
        Stream.concat(
                ContractDetails4SectionDescriptor.getBottomSheetSections(),
                ContractDetails4SectionDescriptor.getTopPanelSections()
        ).forEach(s -> {
            addSectionFlags(data, arePartitionsUsed, s);
        });

        // Example: if the temporary listener changed nothing but a new tab added a market-data
        // field, flagsDiffer is true and an update is sent once flagsSource has been re-added.
        boolean hasChanged2 = hasChanged || MarketDataField.flagsDiffer(prevMktDataFlags, flagsSource.getMktDataFlags()) ||
                !StringUtils.areEqual(prevPartFlags, flagsSource.getPartitionFlags().asString());
        if (r.addListener(flagsSource, true) && hasChanged2) {
            ConnectionController.getInstance().sendRecordUpdate(r);
        }

        r.removeListener(source);
    }

    @Override
    public void onDetach(ActivityHost host) {
        // Unregisters the receiver registered in the constructor, then removes flagsSource through
        // onActivated before the parent detaches.
        LocalBroadcastManager.getInstance(TwsApp.instance().getApplicationContext()).unregisterReceiver(receiver);
        onActivated();
        super.onDetach(host);
    }

    public List getTabs() {
        return tabs;
    }

    public AtomicBoolean getTabsEditorClosed() {
        return tabsEditorClosed;
    }

    public AtomicBoolean getSectionsEditorClosed() {
        return sectionsEditorClosed;
    }

    /**
     * Returns true when any of the three tracked values differs from the stored one, and stores
     * the new value. On the first call, any non-null conid counts as a change because conid starts
     * as null.
     */
    public boolean updateFromRecord(Record r) {
        boolean hasChanges = false;

        String newConid = r.conid();
        if (StringUtils.notEqual(conid, newConid)) {
            conid = newConid;
            hasChanges = true;
        }

        boolean newReadOnlyFlag = OrderHelper.isOrderFlagged(r);
        if (newReadOnlyFlag != readOnlyFlag) {
            readOnlyFlag = newReadOnlyFlag;
            hasChanges = true;
        }

        Map tmp = r.getValuesMap();
        // When the record has no values map, the stored key set is left unchanged and does not
        // count as a change.
        if (tmp != null) {
            Set tmpKeys = tmp.keySet();
            if (!tmpKeys.equals(mapKeys)) {
                mapKeys = tmpKeys;
                hasChanges = true;
            }
        }

        return hasChanges;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsFragment4Subscription";
    }
}
