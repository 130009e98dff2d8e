/*
 * Shows the scanner list and hands the list binding, state saving, dialogs and result handling to
 * one ScannerController. The view is inflated first, then bound to the controller in
 * onViewCreatedGuarded, and then given back its saved state in onViewStateRestoredGuarded. The
 * config menu offers three actions: create, manage and remove. Manage opens
 * ScannerListEditActivity for EDIT_SCANNER_LIST, and its result comes back through
 * onActivityResultGuarded. Both the context menu and the config dialog allow removal only for rows
 * that are neither headers nor blob items.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.resources2.ResourceStrings;
import app.scanner.ScannerController;
import app.scanner.ScannerRow;
import scanner.ScannerPageHost;
import app.scanner.ScannersListHandler;
import app.scanners.ScannersListSubscription;
import atws.activity.base.ActivityHost;
import atws.activity.base.BaseFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuCallback;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.util.RequestCodes;


import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ScannersListFragment extends BaseFragment<ScannersListSubscription> implements ScannerPageHost, RootContainerActivity.RootFragment {

    /**
     * One controller for the fragment's whole life. Every menu, dialog and lifecycle callback here
     * goes to it.
     */
    private final ScannerController m_logic = new ScannerController();

    @Override
    public ScannersListSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... objects) {
        // The subscription is built from the key alone, with a null first argument; any extra
        // arguments are ignored.
        return new ScannersListSubscription(null, subscriptionKey);
    }

    public void bindTable() {
        // Reloads the controller's list data.
        m_logic.reload();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> rl = new ArrayList<>();
        rl.add(new PageConfigContext(
                ResourceStrings.getString(R.string.NEW_ADVANCED_SCANNER),
                PageConfigContext.PageConfigType.ACTION,
                m_logic::openScannerPicker,
                null,
                "CreateScanner"
        ));
        rl.add(new PageConfigContext(
                ResourceStrings.getString(R.string.MANAGE_SCANNERS),
                PageConfigContext.PageConfigType.ACTION,
                () -> {
                    // Opens the edit screen. That screen finishes with RESULT_OK and a non-null
                    // Intent, so its result passes the check in onActivityResultGuarded.
                    startActivityForResult(new Intent(getContext(), ScannerListEditActivity.class), RequestCodes.EDIT_SCANNER_LIST);
                },
                null,
                "ManageScanner"
        ));
        rl.add(new PageConfigContext(
                ResourceStrings.getString(R.string.REMOVE_SCANNER),
                PageConfigContext.PageConfigType.ACTION,
                () -> m_logic.showRemoveDialog(m_logic.getListView().getSelectedItemPosition()),
                null,
                "RemoveScanner"
        ));
        return rl;
    }

    @Override
    public ActivityHost fragment() {
        return this;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, final Intent data) {
        // Results that are not OK, or that carry no data, are dropped here and never reach the
        // controller.
        if (resultCode == Activity.RESULT_OK && data != null) {
            m_logic.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Items other than remove_scanner go to the base class. Remove uses the position of the
        // long-pressed row.
        if (item.getItemId() != R.id.remove_scanner) {
            return super.onContextItemSelected(item);
        }
        m_logic.showRemoveDialog(info.position);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ScannerRow row = (ScannerRow) m_logic.getAdapter().getActiveRows().itemAt(info.position);
        // The remove menu is inflated only for rows that are neither a header nor a blob item.
        // Other rows get no items from this fragment.
        if (!row.isHeader() && !row.getItem().isBlob()) {
            MenuInflater mi = getActivity().getMenuInflater();
            mi.inflate(R.menu.scanners_list_context_menu, menu);
        }
    }

    @Override
    public Dialog onCreateDialog(int scenario, Bundle args, Activity activity) {
        // The controller is asked first; only when it returns no dialog does the base class build
        // one.
        Dialog dialog = m_logic.onCreateDialog(scenario);
        if (dialog != null) {
            return dialog;
        }
        return super.onCreateDialog(scenario, args, activity);
    }

    @Override
    public boolean onPrepareDialog(int scenario, Dialog dialog, Bundle args) {
        // For scenario 82 with a dialog that implements ConfigMenuCallback, the enabled state of
        // two items is worked out from the current list.
        if (scenario == 82 && dialog instanceof ConfigMenuCallback) {
            int selectedPosition = m_logic.getListView().getSelectedItemPosition();
            ScannerRow row = null;
            // With no selection the position is negative, so row stays null and remove is
            // disabled.
            if (selectedPosition >= 0) {
                row = (ScannerRow) m_logic.getAdapter().getActiveRows().itemAt(selectedPosition);
            }
            ConfigMenuCallback ctx = (ConfigMenuCallback) dialog;
            final List<Pair<String, Boolean>> rl = new ArrayList<>();
            boolean canRemove = row != null && !row.isHeader() && !row.getItem().isBlob();
            rl.add(new Pair<>(ResourceStrings.getString(R.string.REMOVE_SCANNER), canRemove));
            // The pairs go in this order, remove then manage. Manage is enabled only while the
            // data source holds at least one item.
            rl.add(new Pair<>(ResourceStrings.getString(R.string.MANAGE_SCANNERS), !m_logic.getDataSource().getItems().isEmpty()));
            ctx.onConfigItemsReceived(rl);
            return true;
        }
        return super.onPrepareDialog(scenario, dialog, args);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scanners_list, container, false);
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        m_logic.saveState(outState);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The controller is bound to the fragment and its view here, before the saved state is
        // restored into it.
        m_logic.bind(this, view);
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        m_logic.restoreState(savedInstanceState);
    }

    public void unbindTable() {
        // Only tells the controller that its data changed; nothing is released here.
        m_logic.notifyDataChanged();
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.SCANNERS);
    }

    @Override
    public void showDialog(int dialogId) {
        // Dialogs are shown through the host activity.
        getActivity().showDialog(dialogId);
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return false;
    }

    @Override
    public ScannersListHandler subscription() {
        // Returns the fragment's existing subscription, or creates one through createSubscription.
        return getOrCreateSubscription();
    }
}
