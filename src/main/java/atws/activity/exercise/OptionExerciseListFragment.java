/*
 * Shows the option exercise list: a table of positions fed by an OptionExerciseListSubscription, a
 * filter pill, a column chooser button and, when not inside PortfolioContainerFragment, an account
 * chooser. Filter changes come from OptionFilterViewModel into the observer set up in
 * onViewCreatedGuarded. That observer updates the filter label and resubscribes when the state
 * carries details. extraListener is added on resume and removed on pause; it reads the table
 * model's ListState and switches between the progress, list and empty-state views.
 * m_filterViewModel is created in onCreateGuarded and is used without a null check in
 * onViewCreatedGuarded and extraListener.
 */
package atws.activity.exercise;

import amc.table.ListState;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.portfolio.BaseOptionsListFragment;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChooser;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.BaseUIUtil;

import app.contract.select.ContractSelectedParcelable;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import org.json.JSONException;

import portfolio.PositionRecord;

public class OptionExerciseListFragment extends BaseOptionsListFragment<OptionExerciseListSubscription> implements RootContainerActivity.RootFragment {

    private ViewGroup m_emptyStateContainer;
    private ViewGroup m_progressBarContainer;
    private TextView m_tvEmptyState;
    /**
     * extraListener shows this list only in the LOADED state and hides it while loading or empty.
     */
    private OneWayScrollPaceableRecyclerView m_recyclerView;
    private OptionFilterViewModel m_filterViewModel;

    /**
     * Stays null inside PortfolioContainerFragment, or when no context or selector container was
     * found, so the pause and resume calls check it first.
     */
    protected AccountChooser m_accountChooser;

    /**
     * Creates the chooser at most once; a later call leaves the existing chooser as it is. Nothing
     * is created when the context or the account_selector_container view is missing.
     */
    private void setAccountChooser() {
        ViewGroup accountSelectorContainer = (ViewGroup) findViewById(R.id.account_selector_container);
        if (m_accountChooser == null) {
            Context context = getContext();
            if (context != null && accountSelectorContainer != null) {
                m_accountChooser = AccountChooser.create(context);
                m_accountChooser.setOptionEnabled(false);
                m_accountChooser.attach(accountSelectorContainer);
            }
        }
    }

    @Override
    public OptionExerciseListSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // The subscription is built with a null table model, which is handed through to
        // BasePortfolioFragmentSubscription as it is.
        return new OptionExerciseListSubscription(null, key);
    }

    @Override
    public ColumnLayout getColumnLayout() {
        return TableLayoutRegistry.getOptionExpirationLayout();
    }

    @Override
    public String getTitle() {
        // The title is chosen on each call from the subscription manager's option-roll flag:
        // OPTION_EXERCISE_ROLL when the flag is set, OPTION_EXERCISE otherwise.
        return ResourceStrings.getString(ConnectionController.getInstance().getSubscriptionManager().isOptionRollEnabled() ? R.string.OPTION_EXERCISE_ROLL : R.string.OPTION_EXERCISE);
    }

    @Override
    public String loggerName() {
        return "OptionExerciseListFragment";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // With no activity attached the view model is not created, and the later observeState call
        // in onViewCreatedGuarded would then be made on null.
        if (getActivity() != null) {
            m_filterViewModel = new ViewModelProvider(this).get(OptionFilterViewModel.class);
        }
    }

    @Override
    public void onPauseGuarded() {
        // The chooser is paused before the base pause; it is null when it was never created.
        if (m_accountChooser != null) {
            m_accountChooser.onPause();
        }
        // After the base pause, extraListener is removed from the adapter. This mirrors
        // onResumeGuarded, so visibility updates run only while the fragment is resumed.
        super.onPauseGuarded();
        ((BaseFixedColumnTableRowAdapter) adapter()).removeUpdateListener(extraListener);
    }

    @Override
    public void onPositionClickAction(PositionRecord position) {
        // Opens the actions bottom sheet in the child fragment manager, with a
        // ContractSelectedParcelable built from the clicked position.
        OptionExerciseActionsBottomSheetFragment.showOptionExerciseActionSheet(
                this.getChildFragmentManager(),
                ContractSelectedParcelable.fromPosition(position)
        );
    }

    @Override
    public void onResumeGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.onResume();
        }
        // The listener is added after the base resume. The adapter is cast to
        // BaseFixedColumnTableRowAdapter, so any other adapter type throws ClassCastException
        // here.
        super.onResumeGuarded();
        ((BaseFixedColumnTableRowAdapter) adapter()).addUpdateListener(extraListener);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Inside PortfolioContainerFragment no chooser is made here; everywhere else the fragment
        // attaches its own.
        if (!(getParentFragment() instanceof PortfolioContainerFragment)) {
            setAccountChooser();
        }

        m_recyclerView = (OneWayScrollPaceableRecyclerView) view.findViewById(R.id.option_exercise_list);
        m_emptyStateContainer = view.findViewById(R.id.emptyStateContainer);
        m_tvEmptyState = view.findViewById(R.id.tvEmptyState);
        m_progressBarContainer = view.findViewById(R.id.progressBarContainer);

        TextView tvCurrentFilter = view.findViewById(R.id.tvCurrentFilter);

        // The observer is tied to the view lifecycle, so it stops with the view. It works on
        // tvCurrentFilter and the views looked up just above.
        m_filterViewModel.observeState(
                getViewLifecycleOwner(),
                filterState -> {
                    // Each filter sets its own label. EXP_IN_DAYS formats the stored day count
                    // into EXPIRING_IN_X_DAYS and leaves the label unchanged when there is no user
                    // storage. A filter with no case leaves it unchanged too.
                    switch (filterState.getFilter()) {
                        case STRATEGY:
                            tvCurrentFilter.setText(ResourceStrings.getString(R.string.GROUPED_BY_STRATEGY));
                            break;
                        case LONG_AND_SHORT:
                            tvCurrentFilter.setText(ResourceStrings.getString(R.string.LONG_AND_SHORT_POSITIONS));
                            break;
                        case UPCOMING_EXP_AND_DIV:
                            tvCurrentFilter.setText(ResourceStrings.getString(R.string.UPCOMING_EXP_AND_DIV));
                            break;
                        case EXP_IN_DAYS:
                            PersistentStorage storage = UserPersistentStorage.getInstance();
                            if (storage != null) {
                                tvCurrentFilter.setText(ResourceStrings.formatString(R.string.EXPIRING_IN_X_DAYS, storage.optionExerciseExpiringInDays()));
                            }
                            break;
                    }
                    // Details in the state trigger a single resubscribe of the current
                    // subscription, after which the view model's details are cleared. With no
                    // subscription, only an error is logged.
                    if (filterState.getDetails() != null) {
                        OptionExerciseListSubscription subscription = getSubscription();
                        if (subscription != null) {
                            subscription.resubscribe();
                        } else {
                            logger().err(".m_filterSpinner.setOnItemSelectedListener can't resubscribe. Subscription was not found");
                        }
                        m_filterViewModel.clearDetails();
                    }
                }
        );

        ViewGroup filterPill = view.findViewById(R.id.optionFilterPill);
        filterPill.setOnClickListener(v -> {
            if (getActivity() != null) {
                FragmentManager fm = getChildFragmentManager();

                // The tag lookup stops repeated taps from opening a second filter sheet while one
                // is already in the child fragment manager.
                if (fm.findFragmentByTag("OptionExerciseFilterBottomSheetDialogFragment") == null) {
                    OptionExerciseFilterBottomSheetDialogFragment.Companion
                            .newInstance()
                            .show(fm, "OptionExerciseFilterBottomSheetDialogFragment");
                }
            }
        });

        ImageButton manageColumnsImageButton = view.findViewById(R.id.manageColoumsImageButton);

        manageColumnsImageButton.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Opens the column chooser for the option-expiration layout that getColumnLayout
                // returns. Nothing happens when no activity is attached.
                WebAppColumnsChooserActivity.startActivityForResult(
                        activity,
                        getColumnLayout()
                );
            }
        });
    }

    /**
     * Runs on each adapter update and maps the model's ListState to the three views: LOADING shows
     * only the progress bar, LOADED only the list, EMPTY only the empty-state text. A null model
     * or any other state leaves visibility as it is. The model is cast to
     * OptionExerciseTableModel.
     */
    private final Runnable extraListener = () -> {
        OptionExerciseTableModel optionExerciseTableModel = (OptionExerciseTableModel) adapter().getModel();
        if (optionExerciseTableModel != null) {
            ListState state = optionExerciseTableModel.getState();
            if (state == ListState.LOADING) {
                BaseUIUtil.setVisibleOrGone(m_emptyStateContainer, false);
                BaseUIUtil.setVisibleOrGone(m_recyclerView, false);
                BaseUIUtil.setVisibleOrGone(m_progressBarContainer, true);
            }
            if (state == ListState.LOADED) {
                BaseUIUtil.setVisibleOrGone(m_emptyStateContainer, false);
                BaseUIUtil.setVisibleOrGone(m_recyclerView, true);
                BaseUIUtil.setVisibleOrGone(m_progressBarContainer, false);
            }
            if (state == ListState.EMPTY) {
                BaseUIUtil.setVisibleOrGone(m_progressBarContainer, false);
                BaseUIUtil.setVisibleOrGone(m_emptyStateContainer, true);
                BaseUIUtil.setVisibleOrGone(m_recyclerView, false);

                // The empty text follows the current filter. STRATEGY and LONG_AND_SHORT share the
                // general text, UPCOMING_EXP_AND_DIV has its own, and EXP_IN_DAYS embeds the
                // stored count, so 7 stored days fills OPTIONS_LIST_EMPTY_TEXT_DAYS_TILL_EXP with
                // 7. With no filter state or no storage the text stays empty.
                OptionFilterState filterState = m_filterViewModel.getCurrentState();
                String emptyStateText = "";
                if (filterState != null) {
                    switch (filterState.getFilter()) {
                        case STRATEGY:
                        case LONG_AND_SHORT:
                            emptyStateText = ResourceStrings.getString(R.string.OPTIONS_LIST_EMPTY_TEXT_GENERAL);
                            break;
                        case UPCOMING_EXP_AND_DIV:
                            emptyStateText = ResourceStrings.getString(R.string.OPTIONS_LIST_EMPTY_TEXT_UPCOMING_EXP_DIV);
                            break;
                        case EXP_IN_DAYS:
                            PersistentStorage storage = UserPersistentStorage.getInstance();
                            if (storage != null) {
                                int daysTillExpiration = storage.optionExerciseExpiringInDays();
                                emptyStateText = ResourceStrings.formatString(R.string.OPTIONS_LIST_EMPTY_TEXT_DAYS_TILL_EXP, daysTillExpiration);
                            }
                            break;
                    }
                }

                m_tvEmptyState.setText(emptyStateText);
            }
        }
    };

}
