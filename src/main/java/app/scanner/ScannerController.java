/*
 * Drives the saved-scanners list screen. bind wires a ListView to a ScannerAdapter over the
 * subscription's ScannersListTableModel. Row clicks, the add button and activity results then go
 * through that model's ScannerListPresenter and the DefaultScannerManager repository. An
 * ADD_SCANNER result is turned into a ScannerEntry, appended, saved and opened in the editor.
 * Removal takes two steps: showRemoveDialog records pendingRemoveRow and shows dialog 24, and that
 * dialog's action runs refreshTask to delete the row. bind must run first, because the other
 * methods read host, emptyView, listView or adapter, which bind sets.
 */
package app.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import atws.activity.base.ActivityHost;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentStorage;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.ui.table.CellTextProvider;
import atws.shared.ui.table.TableDataModel;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import java.util.List;

import utils.Logger2;

import app.navigation.NavigationHub;

import texts.AppStrings;

import model2.ColumnModelBase;

import scannerdata.ScannerBlob;
import scannerdata.ScannerEntry;
import scannerdata.ScannerItem;
import scannerdata.ScannerTypeEntry;
import scannerdata.InstrumentScanners;
import scannerdata.ScannerRepository;
import scannerdata.ScannerUtils;

import scanner.ScannerPageHost;

import app.resources2.ResourceStrings;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class ScannerController {
    public ScannerAdapter adapter;
    public ListView listView;
    public ScannerPageHost host;
    /**
     * Index into the adapter's active rows that is waiting for removal confirmation; -1 means
     * none. It survives recreation through saveState and restoreState.
     */
    public int pendingRemoveRow;
    /**
     * Passed to the removal dialog as its action, so confirming deletes the row chosen in
     * showRemoveDialog.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            removePendingRow();
        }
    };
    public final android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView adapterview, View view, int i, long l) {
            try {
                // Header rows only label sections and open nothing. Any exception from the cast or
                // the editor launch is logged instead of leaving the click handler.
                ScannerRow row = (ScannerRow) adapter.getItem(i);
                if(!row.isHeader()) {
                    openScannerEditor(row.getItem());
                }
            } catch(Exception e) {
                Logger2.err(e);
            }
        }
    };

    public View addButton;
    /**
     * The root view given to bind; findView looks up child views under it.
     */
    public View emptyView;

    public ScannerController() {
        pendingRemoveRow = -1;
    }

    public ScannerAdapter getAdapter() {
        return adapter;
    }

    public void reload() {
        adapter.reload();
    }

    public final View findView(int viewId) {
        return emptyView.findViewById(viewId);
    }

    public final Activity getHostActivity() {
        // Works only after bind has set host.
        return host.fragment().getActivity();
    }

    /**
     * The host and root view are stored first because findView and getHostActivity depend on them.
     * The adapter starts from the subscription's model, which may be null.
     */
    public void bind(ScannerPageHost fragment, View view) {
        host = fragment;
        emptyView = view;
        ScannersListHandler subscription = fragment.subscription();
        ScannersListTableModel scannersListTableModel = subscription.getScannersTableModel();
        listView = (ListView)findView(ViewIds.list);
        addButton = findView(ViewIds.add_button);
        addButton.setVisibility(View.VISIBLE);
        adapter = new ScannerAdapter(fragment.fragment(), scannersListTableModel);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScannerPicker();
            }
        });
        // Registers the list for long-press context menus on the host fragment.
        fragment.fragment().getFragment().registerForContextMenu(listView);
        // Shows the empty view while the adapter has no rows.
        BaseUIUtil.updateEmptyView(getHostActivity(), listView, adapter);
        // The footer appears until the user dismisses it. The closed flag is persisted, so later
        // binds skip the footer.
        if(!UserPersistentStorage.getInstance().isScannersFooterClosed()) {
            final View footer = LayoutInflater.from(listView.getContext()).inflate(LayoutIds.scanners_footer, null);
            ((Button) footer.findViewById(ViewIds.footer_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PersistentStorage configPersistentStorage = UserPersistentStorage.getInstance();
                    if(configPersistentStorage != null) {
                        configPersistentStorage.setScannersFooterClosed(true);
                    }
                    // Removes the footer at once and notifies the adapter so the list redraws
                    // without it.
                    listView.removeFooterView(footer);
                    getAdapter().notifyChange();
                }
            });
            // Added with isSelectable false, so the footer does not react as a list item.
            listView.addFooterView(footer, null, false);
        }
        // When the subscription held no model, the model the adapter ended up with is handed to
        // the subscription.
        if(scannersListTableModel == null) {
            subscription.setScannersModel((ScannersListTableModel) adapter.getModel());
        }
    }

    public ListView getListView() {
        return listView;
    }

    public final ScannerListPresenter getPresenter() {
        return adapter.getTableModel().getPresenter();
    }

    public ScannerRepository getDataSource() {
        return DefaultScannerManager.getInstance();
    }

    /**
     * For SCANNERS_CHANGED, any result code triggers a refresh.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a confirmed result carries the intent; its instrument code must match a loaded
        // instrument, or the lookup fails.
        if(requestCode == RequestCodes.ADD_SCANNER && resultCode == Activity.RESULT_OK) {
            String instrumentCode = intent.getStringExtra("INSTRUMENT_CODE");
            ScannerParams.sCloneable cloneable = (ScannerParams.sCloneable) intent.getParcelableExtra(ScannerParams.sCloneable.EXTRA_KEY);
            List extras = DefaultScannerManager.parseScannerExtras(intent);
            // indexOfCode finds the instrument with the returned code in the loaded list.
            InstrumentScanners instrumentScanners = (InstrumentScanners) getDataSource().getInstruments().get(ScannerUtils.indexOfCode(getDataSource().getInstruments(), instrumentCode));
            String scannerTypeCode = intent.getStringExtra("SCANNER_TYPE_CODE");
            ScannerTypeEntry subscriptionEntry = new ScannerTypeEntry(instrumentScanners.getCode());
            ScannerEntry scannerEntry = new ScannerEntry(subscriptionEntry, instrumentScanners);
            // The type code and location are set before initialize(); options and the filter
            // extras are applied only after it.
            subscriptionEntry.setScannerTypeCode(scannerTypeCode);
            subscriptionEntry.setLocation(cloneable.getLocation());
            scannerEntry.initialize();
            subscriptionEntry.setOptions(cloneable.getOptions());
            subscriptionEntry.setFilters(extras);
            // addScanner appends at the end of the repository's list and posts a refresh. save
            // then persists the change before the editor opens on the new entry.
            getPresenter().addScanner(scannerEntry);
            getDataSource().save();
            openScannerEditor(scannerEntry);
        }
        if(requestCode == RequestCodes.SCANNERS_CHANGED) {
            getPresenter().scheduleRefresh();
        }
    }

    public Dialog onCreateDialog(int code) {
        // 24 is the dialog confirming removal of the pending row
        if(code == 24) {
            return BaseUIUtil.createDialog(getHostActivity(), ResourceStrings.getString(StringIds.remove_scanner_message), StringIds.remove_scanner_confirm, StringIds.remove_scanner_cancel, refreshTask, null);
        }
        return null;
    }

    public void openScannerPicker() {
        // While the instruments are not yet loaded (null), the button does nothing.
        if(DefaultScannerManager.getInstance().getInstruments() != null) {
            Intent intent = new Intent(getHostActivity(), NavigationHub.getLaunchIntents().getScannerInstrumentsActivity());
            getHostActivity().startActivityForResult(intent, RequestCodes.ADD_SCANNER);
        }
    }

    /**
     * A ScannerEntry is passed by instrument code and scanner type name, and a blob by its blob
     * text and scanner name. Both launch the editor for EDIT_SCANNER.
     */
    public void openScannerEditor(ScannerItem scannerItem) {
        Intent intent = new Intent(getHostActivity(), NavigationHub.getLaunchIntents().getScannerEditorActivity());
        if(!scannerItem.isBlob()) {
            ScannerEntry scannerEntry = (ScannerEntry) scannerItem;
            intent.putExtra("INSTRUMENT_CODE", scannerEntry.getInstrument().getCode());
            intent.putExtra("SCANNER_NAME", scannerEntry.getScannerType().getName());
        } else {
            ScannerBlob scannerBlob = (ScannerBlob) scannerItem;
            intent.putExtra("BLOB", scannerBlob.getBlob());
            intent.putExtra("SCANNER_NAME", scannerBlob.getScannerName());
        }
        getHostActivity().startActivityForResult(intent, RequestCodes.EDIT_SCANNER);
    }

    public void showRemoveDialog(int i) {
        pendingRemoveRow = i;
        host.showDialog(24);
    }

    /**
     * A missing key restores -1, meaning no removal is pending.
     */
    public void restoreState(Bundle bundle) {
        if(bundle != null) {
            pendingRemoveRow = bundle.getInt("ROW_TO_REMOVE", -1);
        }
    }

    public void saveState(Bundle bundle) {
        // Only a real pending index is written, so an absent key means none.
        if(pendingRemoveRow > -1) {
            bundle.putInt("ROW_TO_REMOVE", pendingRemoveRow);
        }
    }

    /**
     * Removes only scanner-entry rows: header rows, blob rows and an index past the current rows
     * are left alone. For example, with 3 active rows an index of 3 fails the size check.
     * pendingRemoveRow is reset to -1 in every case, so an index is acted on at most once.
     */
    public void removePendingRow() {
        if(pendingRemoveRow > -1 && getAdapter().getActiveRows().size() > pendingRemoveRow) {
            ScannerRow row = (ScannerRow)getAdapter().getActiveRows().itemAt(pendingRemoveRow);
            if(!row.isHeader() && !row.getItem().isBlob()) {
                getPresenter().removeScanner((ScannerEntry)row.getItem());
                getDataSource().save();
            }
        }
        pendingRemoveRow = -1;
    }

    public void notifyDataChanged() {
        adapter.pauseUpdates();
    }

    /**
     * List adapter with a single column whose cell text is each ScannerRow's title; when it
     * creates a model, that model is a ScannersListTableModel.
     */
    public static class ScannerAdapter extends ModelTableAdapter {

        @Override
        public TableDataModel createModel(ModelTableAdapter modeltableadapter) {
            return new ScannersListTableModel(modeltableadapter);
        }

        public ScannersListTableModel getTableModel() {
            return (ScannersListTableModel)getModel();
        }

        public ScannerAdapter(ActivityHost activityhost, ScannersListTableModel scannerslisttablemodel) {
            super(activityhost, scannerslisttablemodel, LayoutIds.scanner_row, new ScannerColumn(AppStrings.get(AppStrings.SCANNER_COLUMN), new CellTextProvider() {
                @Override
                public String getText(ColumnModelBase columnmodelbase) {
                    return ((ScannerRow)columnmodelbase).getTitle();
                }
            }));
        }
    }
}
