/*
 * Shows the raw list of options in a recycler view and reacts to row clicks, viewport changes and
 * a local scroll-up broadcast. When the view is created, initRecyclerView attaches a scroll
 * listener and a row-click listener, and setTableAdapter then builds m_adapter from the fragment's
 * subscription. Row clicks and viewport moves go through m_adapter to its rows and option-exercise
 * model. onDestroyView detaches the adapter from the list. The config menu offers one
 * column-management action.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.exercise.OptionExerciseFragment2;
import atws.activity.exercise.OptionExerciseListRow;
import atws.activity.exercise.OptionExerciseTableModel;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import app.resources2.ResourceStrings;

import org.json.JSONException;

import utils.TwsLocalBroadcastObserver;

/**
 * Base class for all components interfaces with the raw list of options
 */
public abstract class BaseOptionsListFragment<BPFS extends BasePortfolioFragmentSubscription> extends BaseRegularPortfolioFragment<BPFS> {

    /**
     * Assigned only in setTableAdapter while the view is created, so it is null before then;
     * onRowClick and onViewportPositionChanged check for that. Both adapter() and
     * regularPortfolioAdapter() return it.
     */
    protected OptionExerciseFragment2 m_adapter;

    /**
     * Set the adapter for the recycle view
     * @param view -- root view for the fragment
     * @param recyclerView -- recyclerview for this fragment
     * @param subscription -- subscription with data
     */
    private void setTableAdapter(View view, RecyclerView recyclerView, BPFS subscription) {
        // The cast requires the subscription's portfolio subscription to be an
        // OptionExerciseTableModel; any other type throws ClassCastException here.
        m_adapter = new OptionExerciseFragment2(this, subscription, (OptionExerciseTableModel) subscription.getPortfolioSubscription());
        recyclerView.setAdapter(m_adapter);
    }

    @Override
    public TableController adapter() {
        return m_adapter;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = new ArrayList<>();

        // Runs later, when the menu item is chosen, and the fragment may have no activity by then,
        // so a null activity is logged instead of used.
        Runnable runnable = () -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                WebAppColumnsChooserActivity.startActivityForResult(activity, TableLayoutRegistry.getOptionExpirationLayout());
            } else {
                logger().err(".configItemsList can't open Columns webapp. Activity is null");
            }
        };

        // This is the only entry, which matches configItemsPresent() returning true.
        list.add(new PageConfigContext(
                ResourceStrings.getString(R.string.MANAGE_COLUMNS),
                PageConfigContext.PageConfigType.ACTION,
                runnable,
                null,
                "EditColumns",
                R.drawable.ic_manage_columns));
        return list;
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public OneWayScrollPaceableRecyclerView initRecyclerView() {
        // Keeps the base setup and adds the scroll listener and the row-click routing to
        // onRowClick on top of it.
        OneWayScrollPaceableRecyclerView view = super.initRecyclerView();
        view.addOnScrollListener(new RegularScrollListener());
        view.setOnRowClickListener((rowNum, v) -> onRowClick(rowNum));
        return view;
    }

    @Override
    public int layoutResId() {
        return R.layout.option_exercise_list;
    }

    @Override
    public int listId() {
        return R.id.option_exercise_list;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Makes the subscription exist from onCreate; onViewCreatedGuarded asks for it again
        // through the same call.
        getOrCreateSubscription();
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter so the destroyed view's list no longer holds it; m_adapter itself
        // stays assigned.
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * Represent the click event for the row (invoked from the row click listener of the recycler view)
     *
     * @param rowIndx -- index of the row clicked
     */
    public void onRowClick(int rowIndx) {
        if (m_adapter == null) {
            logger().err(".onRowClick Can't process click. Adapter is absent");
            return;
        }

        // Indexes at or past the row count are logged and dropped; for example, with 5 rows, index
        // 5 is ignored. Negative indexes are not checked.
        int count = m_adapter.getRows().size();
        if (rowIndx < count) {
            OptionExerciseListRow row = (OptionExerciseListRow) m_adapter.getRowAt(rowIndx);
            // Section rows and rows with a section type are headers, not positions, so clicks on
            // them do nothing.
            if (row.isSectionRow() || row.hasSectionType()) {
                return;
            }
            onPositionItemClick(rowIndx, row, row.getRecord());
        } else {
            logger().err(".onRowClick ignored click on row num " + rowIndx + " since out of rows num=" + count);
        }
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        // The recycler view is configured first and then receives the adapter; the subscription is
        // cast to BPFS without a check.
        setTableAdapter(v, initRecyclerView(), (BPFS) getOrCreateSubscription());
        // Tied to the view's lifecycle, so the broadcast is handled only while this view exists;
        // the list is looked up from the root view on each broadcast.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("atws.SCROLL_UP_ACTION"),
                (Function2<Context, Intent, Unit>) (c, i) -> {
            OneWayScrollPaceableRecyclerView recyclerView = v.findViewById(listId());
            recyclerView.smoothScrollToPosition(-10);
            return Unit.INSTANCE;
        }));
    }

    @Override
    public void onViewportPositionChanged(int rowNum) {
        if (m_adapter != null) {
            // Forwards the new viewport row number straight to the model held by the adapter.
            m_adapter.getOptionExerciseModel().applyState(rowNum, false);
        } else {
            logger().err(".onViewportPositionChanged can't process event. Adapter is absent");
        }
    }

    @Override
    public BasePortfolioTable regularPortfolioAdapter() {
        return m_adapter;
    }

    @Override
    public boolean useStaticSubscriptionKey() {
        return false;
    }
}
