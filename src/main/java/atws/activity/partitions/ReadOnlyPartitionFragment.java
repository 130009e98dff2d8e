package atws.activity.partitions;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import app.zentator.PartitionCache;

import org.json.JSONException;

import cymerex.CymeRexTableModel;

import portfolio.ia.ZentaTorFragmentSubscription;

import text.StringUtils;

/**
 * Read-only positions of one partition (an IA model's portfolio). ReadOnlyPartitionActivity hands in the partition id
 * and, for a model, the model id and its cached data as JSON; without cached data the model's data is requested.
 */
public class ReadOnlyPartitionFragment extends BaseCymeRexFragment<ZentaTorFragmentSubscription> {

    @Override
    public ZentaTorFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new ZentaTorFragmentSubscription((CymeRexTableModel) params[0], key);
    }

    @Override
    public int layoutResId() {
        return R.layout.partitioned_portfolio;
    }

    @Override
    public String fxConvFAQTag() {
        return "atws_convert_currency";
    }

    /**
     * Layout of the partition's subsection rows
     */
    public int subsectionRowLayout() {
        return CymeRexActivity.SUBSECTION_ROW_LAYOUT;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        ZentaTorFragmentSubscription subscription = getSubscription();
        Bundle args = getArguments();
        if (subscription == null || args == null) {
            return;
        }
        String partitionId = args.getString("atws.pportfolio.partition.id");
        String modelId = args.getString("impact.partition.ia.model.id");
        String data = args.getString("impact.partition.ia.data");
        if (StringUtils.isNotEmpty(data)) {
            subscription.setPartition(partitionId, PartitionCache.PartitionData.parse(data));
            updateUI();
        } else if (StringUtils.isNotEmpty(modelId)) {
            subscription.loadPartitionData(getContext(), modelId);
        } else {
            subscription.setPartition(partitionId, null);
        }
    }

    /**
     * Shows the loaded partition data: its name as the title, and the rows again.
     */
    public void updateUI() {
        ZentaTorFragmentSubscription subscription = getSubscription();
        PartitionCache.PartitionData data = subscription == null ? null : subscription.getPartitionData();
        Activity activity = getActivity();
        if (data != null && StringUtils.isNotEmpty(data.getName()) && activity instanceof BaseActivity
                && ((BaseActivity) activity).getTwsToolbar() != null) {
            ((BaseActivity) activity).getTwsToolbar().setTitleText(data.getName());
        }
        if (adapter() != null) {
            adapter().notifyDataSetChanged();
        }
    }
}
