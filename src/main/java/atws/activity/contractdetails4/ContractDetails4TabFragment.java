/*
 * Hosts one tab of the contract details screen and fills it with child section fragments. onAttach
 * reads the tab descriptor from the arguments, and the subscription key and the section list both
 * depend on it. onCreateGuarded loads the section descriptors and registers a local receiver for
 * bottom sheet height changes, which adjusts the container's bottom margin; onDestroy unregisters
 * it. A record update adds fragments for allowed sections that are missing, in a single
 * transaction. Back presses and dialog requests go to the child section fragments before the base
 * class.
 */
package atws.activity.contractdetails4;

import account.Account;
import account.AccountSelectionListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.contractdetails4.ContractDetails4SectionSubscription;
import app.resources2.ResourceStrings;
import app.root.UiHelper;

import atws.activity.base.ActivityHost;
import atws.activity.contractdetails.ContractDetailsData;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.OrderHelper;

import control.MktDataChangesSet;
import control.Record;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;

import utils.MarginConfig;

public class ContractDetails4TabFragment extends ContractDetails4BaseFragment<ContractDetails4SectionSubscription> implements AccountSelectionListener {

    /**
     * Set once in onCreateGuarded from the tab descriptor and the contract data; it stays null
     * before that.
     */
    private List<ContractDetails4SectionDescriptor> m_sections;
    private String m_allowedSections;
    /**
     * False until the first record pass, so the first record always builds the sections, even when
     * its allowed sections string equals the stored null.
     */
    private boolean m_sectionUpdated;
    /**
     * Cached lookup of the sections container. It is cleared in onDestroyViewGuarded so it never
     * points into a destroyed view, and updateBottomMargin looks it up again.
     */
    private ViewGroup m_allSectionsContainer;

    private ContractDetails4TabDescriptor m_tabDescriptor;

    @Override
    public String loggerName() {
        return "ContractDetails4TabFragment";
    }

    @Override
    public ContractDetails4SectionSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key,
                                                                      ContractDetails4SectionFragLogic fragmentLogic,
                                                                      ContractDetailsData contractDetailsData,
                                                                      Object... args) {
        return new ContractDetails4SectionSubscription(key, fragmentLogic, contractDetailsData, ContractDetails4SectionDescriptor.TAB_CONTAINER);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String conidAndExchange, BaseSubscription.SubscriptionKey key, int requestsCnt) {
        // Adds the tab code to the key, so "X" becomes "X_" plus the tab code, and each tab of the
        // same contract gets its own subscription.
        return super.createSubscriptionKeyImpl(conidAndExchange + "_" + m_tabDescriptor.code(), key, requestsCnt);
    }

    public int getLayout() {
        return R.layout.contract_details_4_tab;
    }

    @Override
    public boolean onBackPressed() {
        // Only visible details fragments are asked; the first one that consumes the back press
        // ends the loop.
        Collection<ContractDetails4Fragment> detailsFragments = ContractDetails4Fragment.findDetailsFragments(getChildFragmentManager(), f -> f.isVisible());
        for (ContractDetails4Fragment f : detailsFragments) {
            if (f.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity host) {

        // Sections are asked in descriptor order and the first non-null dialog wins; the base
        // class is asked only if none returns one.
        for (ActivityHost fragment : collectSectionFragments()) {
            Dialog dialog = fragment.onCreateDialog(id, args, host);
            if (dialog != null) {
                return dialog;
            }
        }

        return super.onCreateDialog(id, args, host);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        m_sections = m_tabDescriptor.getSections(fragmentLogic().contractDetailsData());
        // Makes the next record update rebuild the sections even if their allowed string has not
        // changed.
        m_sectionUpdated = false;

        Context ctx = getContext();
        if (ctx != null) {
            LocalBroadcastManager
                    .getInstance(ctx)
                    .registerReceiver(m_bottomSheetBroadCastReceiver, new IntentFilter("bottomSheetHeightChanged"));
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                    Bundle savedInstanceState) {
        View root = layoutInflater.inflate(getLayout(), viewGroup, false);

        // A hook that subclasses can override. Here it returns true, so dividers are drawn between
        // the section children only, not at the edges.
        if (showDividers()) {
            LinearLayout sectionsContainer = root.findViewById(R.id.sections_container);
            sectionsContainer.setDividerDrawable(AppCompatResources.getDrawable(root.getContext(), R.drawable.contract_details_4_sections_divider));
            sectionsContainer.setDividerPadding(ResourceStrings.getDimensionPixelSize(R.dimen.contract_details_4_divider_padding));
            sectionsContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }

        return root;
    }

    public boolean showDividers() {
        return true;
    }

    @Override
    public void onDestroyViewGuarded() {
        m_allSectionsContainer = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onAttach(Context context) {
        Bundle args = requireArguments();
        // Read before the base attach work, since createSubscriptionKeyImpl and onCreateGuarded
        // both use m_tabDescriptor.
        m_tabDescriptor = ContractDetails4TabDescriptor.valueOf(args.getString("tab_key"));
        super.onAttach(context);
    }

    public int allSectionsContainerId() {
        return R.id.sections_container;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Applies the current bottom sheet height once the view exists, because a broadcast
        // received earlier had no container to adjust.
        updateBottomMargin(bottomSheetHeight());
    }

    @Override
    public void onDestroy() {
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(m_bottomSheetBroadCastReceiver);
        }
        super.onDestroy();
    }

    private final BroadcastReceiver m_bottomSheetBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no intent or no extras the height is null. Bundle.getInt gives 0 when
            // "heightValue" is absent from present extras.
            Integer bottomSheetHeight = (intent != null && intent.getExtras() != null) ? Integer.valueOf(intent.getExtras().getInt("heightValue")) : null;
            updateBottomMargin(bottomSheetHeight);
        }
    };

    /**
     * Leaves the top margin config fully null and sets only the bottom to the sheet height. A
     * relayout is requested only when applyMargins reports true.
     */
    private void updateBottomMargin(Integer bottomSheetHeight) {
        // lazily look up the sections container
        if (m_allSectionsContainer == null) {
            View allSectionsContainer = findViewById(allSectionsContainerId());
            // If the view is missing or is not a ViewGroup, nothing is applied and the next call
            // tries the lookup again.
            if (allSectionsContainer instanceof ViewGroup) {
                m_allSectionsContainer = (ViewGroup) allSectionsContainer;
            }
        }

        if (m_allSectionsContainer != null) {
            if (OrderHelper.applyMargins(m_allSectionsContainer, new MarginConfig(null, null), new MarginConfig(null, bottomSheetHeight))) {
                m_allSectionsContainer.requestLayout();
            }
        }
    }

    @Override
    public void updateFromRecordUi(Record record, MktDataChangesSet version) {
        final String allowedSectionsFromRecord = record.allowedSections();

        // For example, a first record with "A,B" runs the pass and the same string again skips it.
        // A change to "A,B,C" runs it again, but only C's fragment is added, because existing tags
        // are found.
        if (!isDestroyed() && (!m_sectionUpdated || !StringUtils.areEqual(allowedSectionsFromRecord, m_allowedSections))) {
            m_sectionUpdated = true;
            m_allowedSections = allowedSectionsFromRecord;

            final FragmentManager childFragmentManager = getChildFragmentManager();
            final FragmentTransaction transaction = childFragmentManager.beginTransaction();

            // The fields are copied into locals and null-checked before the stream lambdas use
            // them.
            final Collection<ContractDetails4SectionDescriptor> sections = m_sections;
            final ContractDetails4TabDescriptor tabDescriptor = m_tabDescriptor;

            if (sections != null && tabDescriptor != null) {
                sections
                        .stream()
                        .filter(d -> d.sectionAllowed(record, tabDescriptor))
                        .forEach(d -> {
                            String fragmentTag = d.fragmentTag();
                            Fragment existing = childFragmentManager.findFragmentByTag(fragmentTag);
                            // Tags already present are skipped, so repeated passes never add a
                            // second fragment for a section.
                            if (existing == null) {
                                Fragment recreated = d.createFragment();
                                Bundle fragmentArguments = ContractDetails4SectionDescriptor.prepareFragmentBundle(
                                        d,
                                        record,
                                        fragmentLogic().contractDetailsData(),
                                        ContractDetails4SectionDescriptor.SectionPosition.MAIN,
                                        requireArguments().getInt("atws.intent.counter", Integer.MAX_VALUE),
                                        requireArguments().getInt("atws.activity.contractdetails4.carousel_idx", Integer.MAX_VALUE));
                                recreated.setArguments(fragmentArguments);
                                transaction.add(R.id.sections_container, recreated, fragmentTag);
                            }
                        });
            }

            // commitNow runs only when a fragment was added. It is synchronous, so the new
            // sections are attached before this method returns.
            if (!transaction.isEmpty()) {
                transaction.commitNow();
            }
        }
    }

    @Override
    public void accountSelected(Account new_account) {
        // The selected account goes to the child section fragments through the child fragment
        // manager.
        UiHelper.notifyAccountSelected(getChildFragmentManager(), new_account);
    }

    /**
     * Collects the attached section fragments that can handle dialogs.
     */
    private List<ActivityHost> collectSectionFragments() {
        final List<ActivityHost> result = new ArrayList<>();

        final FragmentManager manager = getChildFragmentManager();

        // Before onCreateGuarded the list is empty. Tags with no attached fragment give null,
        // which fails the instanceof filter, as do fragments that are not ActivityHost.
        if (m_sections != null) {
            result.addAll(
                    m_sections.stream()
                            .map(ContractDetails4SectionDescriptor::fragmentTag)
                            .map(manager::findFragmentByTag)
                            .filter(f -> f instanceof ActivityHost)
                            .map(f -> (ActivityHost) f)
                            .collect(Collectors.toList())
            );
        }
        return result;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The first section that accepts the dialog ends the search; otherwise the base class
        // decides.
        for (ActivityHost fragment : collectSectionFragments()) {
            boolean isAccepted = fragment.onPrepareDialog(id, dialog, args);
            if (isAccepted) {
                return true;
            }
        }
        return super.onPrepareDialog(id, dialog, args);
    }

}
