/*
 * Shows option exercise rows in a recycler view using the regular portfolio fragment machinery.
 * The subscription is obtained once the view exists, and its portfolio subscription is the
 * OptionExerciseTableModel that feeds the OptionExerciseFragment2 adapter. Row clicks and viewport
 * position changes are routed back into that adapter and its model.
 */
package atws.impact.options;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.exercise.OptionExerciseFragment2;
import atws.activity.exercise.OptionExerciseListRow;
import atws.activity.exercise.OptionExerciseListSubscription;
import atws.activity.exercise.OptionExerciseTableModel;
import atws.activity.portfolio.BasePortfolioTable;
import atws.activity.portfolio.BaseRegularPortfolioFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableController;

import utils.Logger2;

public class ImpactOptionExpirationListFragment extends BaseRegularPortfolioFragment<OptionExerciseListSubscription> {

    /**
     * Null until onViewCreatedGuarded runs, so regularPortfolioAdapter, adapter and both handlers
     * below rely on the view having been created.
     */
    private OptionExerciseFragment2 m_adapter;

    @Override
    public int layoutResId() {
        return R.layout.impact_option_expiration_list;
    }

    @Override
    public int listId() {
        return R.id.impact_option_expiration_list;
    }

    /**
     * Nothing is done here; the subscription is first obtained in onViewCreatedGuarded.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public OptionExerciseListSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new OptionExerciseListSubscription(null, key);
    }

    @Override
    public BasePortfolioTable regularPortfolioAdapter() {
        return m_adapter;
    }

    @Override public TableController adapter() {
        return m_adapter;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        initRecyclerView();
        OptionExerciseListSubscription subscription = getOrCreateSubscription();
        // The cast requires the subscription's portfolio subscription to be an
        // OptionExerciseTableModel.
        m_adapter = new OptionExerciseFragment2(this, subscription, (OptionExerciseTableModel) subscription.getPortfolioSubscription());
        m_adapter.setLoadingView((TextView) view.findViewById(R.id.empty_view));
        getRecyclerView().setAdapter(m_adapter);
        OneWayScrollPaceableRecyclerView rv = getRecyclerView();
        rv.addOnScrollListener(new BaseRegularPortfolioFragment.RegularScrollListener());
        rv.setOnRowClickListener((row, holder) -> onRowClick(row));
    }

    /**
     * A click past the end, e.g. row 5 when the adapter holds 5 rows, is logged and ignored.
     * Section rows and rows with a section type are ignored silently. Only ordinary rows reach
     * onPositionItemClick together with their record.
     */
    public void onRowClick(int row) {
        int numRows = m_adapter.getRows().size();
        if (row < numRows) {
            OptionExerciseListRow rowObj = (OptionExerciseListRow) m_adapter.getRowAt(row);
            if (!rowObj.isSectionRow() && !rowObj.hasSectionType()) {
                onPositionItemClick(row, rowObj, rowObj.getRecord());
            }
            return;
        }
        Logger2.log("ignored click on row num " + row + " since out of rows num=" + numRows);
    }

    @Override
    public boolean useStaticSubscriptionKey() {
        return false;
    }

    @Override
    public void onViewportPositionChanged(int pos) {
        m_adapter.getOptionExerciseModel().applyState(pos, false);
    }
}
