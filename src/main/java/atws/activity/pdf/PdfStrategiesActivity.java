package atws.activity.pdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowListener;
import atws.shared.ui.table.BitmapItem;

import pdf.PdfChartUserChanges;
import pdf2.PdfStrategiesAdapter;
import pdf2.PdfStrategiesSubscription;
import pdf2.TaskRunner;

/**
 * The strategies built for the user's distribution; expanding one shows its profit and loss
 * chart. Resetting drops the user's changes (after asking) and goes back to the chart.
 */
public class PdfStrategiesActivity extends BaseActivity<PdfStrategiesSubscription> implements ExpandedRowListener {
    private PdfStrategiesSubscription m_subscription;
    private PdfStrategiesAdapter m_adapter;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, PdfStrategiesActivity.class));
    }

    @Override
    public BaseSubscription getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new PdfStrategiesSubscription(this);
        }
        return m_subscription;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.pdf_strategies);
        getSubscription();
        m_adapter = new PdfStrategiesAdapter(this, m_subscription);
        m_adapter.listView.setOnItemClickListener((parent, view, position, id) -> {
            m_subscription.setSelectedStrategy((pdf2.PdfStrategiesTableRow) m_adapter.getRowAt(position));
            m_adapter.toggleRow(position);
        });
        findViewById(R.id.pdf_reset).setOnClickListener(v -> m_subscription.showConfirmReset());
        if (TaskRunner.instance().getStrategies() != null) {
            m_adapter.updateStrategies(m_subscription.getSelectedStrategy());
        }
        if (m_subscription.isErrorShown()) {
            m_subscription.attachErrorState();
        }
    }

    /** The strategies arrived: the list is rebuilt, keeping the selected one expanded. */
    public void onStrategiesLoaded() {
        runOnUiThread(() -> m_adapter.updateStrategies(m_subscription.getSelectedStrategy()));
    }

    @Override
    public void onExpandedRowDataUpdate(BitmapItem row) {
        runOnUiThread(() -> m_adapter.addExpander(row));
    }

    public void collapseAllRows() {
        m_adapter.extension.collapseAllRows(m_adapter.getRows());
    }

    /** The list query failed: the list is emptied. */
    public void onError() {
        runOnUiThread(() -> {
            m_adapter.getRows().clear();
            m_adapter.notifyDataSetChanged();
        });
    }

    /** The user agreed to reset: the changes are dropped and the chart shows again. */
    public void resetConfirmed() {
        TaskRunner.instance().applyChanges(PdfChartUserChanges.RESET, m_subscription.getListener());
        finish();
    }
}
