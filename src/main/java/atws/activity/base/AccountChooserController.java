/*
 * Builds an account chooser inside a fragment's view and passes the user's pick to an allocation
 * panel. initView must run first. It finds the container and creates the selection listener. It
 * then calls refreshAccountChooser, which creates the chooser only when the allocation data holder
 * says one should show. Last, it builds the panel and, when the subscription manager is enabled,
 * subscribes a listener that refreshes the chooser on the UI thread whenever accounts change.
 * destroy releases the panel and that subscription, and onResume and onPause forward to the
 * chooser if it exists.
 */
package atws.activity.base;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationInfoDialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooser;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import h5.DimenIds;
import h5.ViewIds;

import app.compliance.AllocationPanel;

import java.util.Collections;
import java.util.List;

public class AccountChooserController {
    public AccountChooser accountChoicer;
    public AdapterView.OnItemSelectedListener itemSelectedListener;
    public AllocationPanel allocationPanel;
    public AllocationInfoDialog chooserLogic;
    public LinearLayout selectorLayout;
    /**
     * Applied to the chooser view on every refresh, not only when the chooser is created.
     */
    public final boolean respectPrivacyMode;
    public SharedBaseFragment fragment;

    public AccountChooserController(SharedBaseFragment fragment, boolean respectPrivacyMode) {
        this.fragment = fragment;
        this.respectPrivacyMode = respectPrivacyMode;
    }

    public void initView(View view) {
        selectorLayout = (LinearLayout) view.findViewById(ViewIds.accountChooserContainer);
        itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View selectedView, int position, long id) {
                // The adapter item is either an Account or a value whose string form is looked up
                // with findAccount. When the lookup gives null, the panel keeps its previous
                // account, but the watermark is still refreshed.
                Object obj = getAccountChoicer(AccountChooserController.this).choicerView().getItemAtPosition(position);
                Account account;
                if (obj instanceof Account) {
                    account = (Account) obj;
                } else {
                    account = AllocationDataHolder.findAccount(obj.toString());
                }
                if (account != null) {
                    getAllocationPanel(AccountChooserController.this).setAccount(account);
                }
                getFragment(AccountChooserController.this).setWatermark();
            }

            @Override
            public void onNothingSelected(AdapterView adapterview) {
            }
        };

        refreshAccountChooser();
        allocationPanel = new AllocationPanel(view, null);

        // With the subscription manager disabled there is no account-change listener, and
        // chooserLogic stays null, which destroy checks before unsubscribing.
        if (ConnectionController.getInstance().getSubscriptionManager().isEnabled()) {
            chooserLogic = new AllocationInfoDialog("AccountChooserLogic") {
                @Override
                public void onAccountsChanged() {
                    // The refresh touches views, so it is posted to the UI thread rather than run
                    // in the callback's own thread.
                    BaseTwsPlatform.runOnUiThread(() -> {
                        refreshAccounts();
                    });
                }

                private void refreshAccounts() {
                    refreshAccountChooser();
                }
            };
            chooserLogic.subscribe();
        } else {
            chooserLogic = null;
        }
    }

    public void refreshAccountChooser() {
        // The same empty list is used both to decide whether to show the chooser and as the view's
        // allowed allocation ids, so the two always agree.
        final List<String> allowedAllocIds = Collections.emptyList();
        if (ConnectionController.getInstance().getAllocationDataHolder().shouldShowChooser(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER, allowedAllocIds)) {
            // The chooser is created and attached once; later refreshes reuse it and only
            // reconfigure its view.
            if (accountChoicer == null) {
                FragmentActivity activity = fragment.getActivity();
                accountChoicer = AccountChooser.create(activity, fragment.accountSelectorLayout(), false, true,
                        BaseUIUtil.resolveColor(activity, DimenIds.accountChooserBackground), true);
                accountChoicer.attachTo(selectorLayout);
            }
            AccountChoicerView accountChoicerView = accountChoicer.choicerView();
            accountChoicerView.showAllocations(130L);
            accountChoicerView.changeAccount(true);
            accountChoicerView.respectPrivacyMode(respectPrivacyMode);

            // Preselection happens only when there is more than one allocation. If the current
            // account is null or is not an allocation, DEFAULT_ALLOCATION is chosen. For example,
            // with no current account the view starts on DEFAULT_ALLOCATION.
            if (AllocationDataHolder.getAllocations(130L).size() > 1) {
                Account current = ConnectionController.getInstance().getCurrentAccount();
                accountChoicerView.selectedAccount(current == null || !current.isAllocation() ? Account.DEFAULT_ALLOCATION : current);
            }

            accountChoicerView.allocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
            accountChoicerView.allowedAllocIds(allowedAllocIds);

            // Re-installed on every refresh, and updateSelection below also detaches and restores
            // it.
            accountChoicerView.setOnItemSelectedListener(itemSelectedListener);
            updateSelection();
        }
    }

    /**
     * Requires accountChoicer to be non-null, so it must follow a refreshAccountChooser that
     * created it. It rebuilds the adapter and then, if a current account exists, resets to
     * position 0 and scans every item for one equal to that account, selecting the first match.
     * With no match the view stays on position 0; with no current account only the adapter
     * selection is updated.
     */
    public final void updateSelection() {
        AccountChoicerView accountChoicerView = accountChoicer.choicerView();
        Account current = ConnectionController.getInstance().getCurrentAccount();
        accountChoicerView.updateAdapter();

        if (current != null) {
            // Detaching the listener keeps the reset to position 0 from reporting a selection and
            // pushing the first item into the allocation panel.
            accountChoicerView.setOnItemSelectedListener(null);
            accountChoicerView.setSelected(false);
            accountChoicerView.setSelection(0, false);
            accountChoicerView.setOnItemSelectedListener(itemSelectedListener);
            int itemsCount = accountChoicerView.getCount();
            for (int i = 0; i < itemsCount; i++) {
                if (accountChoicerView.getItemAtPosition(i).equals(current)) {
                    accountChoicerView.setSelection(i);
                    break;
                }
            }
        }
        accountChoicerView.updateAdapterSelection();
    }

    public void destroy() {
        if (allocationPanel != null) {
            allocationPanel.destroy();
        }
        if (chooserLogic != null) {
            chooserLogic.unsubscribe();
        }
    }

    public void onResume() {
        if (accountChoicer != null) {
            accountChoicer.onResume();
        }
    }

    public void onPause() {
        if (accountChoicer != null) {
            accountChoicer.onPause();
        }
    }

    /**
     * These static accessors are what the anonymous listener in initView uses to reach the
     * controller's chooser, fragment and panel.
     */
    public static AccountChooser getAccountChoicer(AccountChooserController that) {
        return that.accountChoicer;
    }

    public static SharedBaseFragment getFragment(AccountChooserController that) {
        return that.fragment;
    }

    public static AllocationPanel getAllocationPanel(AccountChooserController that) {
        return that.allocationPanel;
    }
}
