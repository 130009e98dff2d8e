/*
 * Hosts one ReadOnlyPartitionFragment that gets this activity's intent extras as its arguments,
 * under a back-navigation toolbar with the portfolio title and search hidden. Both static entry
 * points, openZentaTor and openROPartition, go through openPartition. It launches either this
 * activity or the impact variant from the current activity, carrying the partition id and optional
 * model data.
 */
package atws.activity.partitions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.impact.portfolio.ia.ImpactReadOnlyPartitionActivity;
import atws.shared.ui.TwsToolbar;

import app.zentator.PartitionCache;
import control.AllowedFeatures;
import app.resources2.ResourceStrings;
import text.StringUtils;
import app.navigation.NavigationHub;

public class ReadOnlyPartitionActivity extends BaseSingleFragmentActivity<ReadOnlyPartitionFragment> {

    @Override
    public ReadOnlyPartitionFragment createFragment() {
        ReadOnlyPartitionFragment fragment = new ReadOnlyPartitionFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean showFeedbackButton() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_back;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    public String getTitleText() {
        return ResourceStrings.getString(R.string.PORTFOLIO);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Title comes from getTitleText, so a subclass can replace it.
        getTwsToolbar().setTitleText(getTitleText());
        setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
        setSearchVisibility(View.GONE);
    }

    public static void openZentaTor(String partitionId, String modelName) {
        openPartition(partitionId, modelName);
    }

    private static void openPartition(String pId, String modelName) {
        Activity activity = NavigationHub.getCurrentActivity();
        // Nothing starts when the id is null or empty or no activity is current.
        final boolean canOpen = StringUtils.isNotEmpty(pId) && activity != null;
        if (canOpen) {
            // Impact builds launch ImpactReadOnlyPartitionActivity instead.
            Class clazz = AllowedFeatures.isImpactBuild() ? ImpactReadOnlyPartitionActivity.class : ReadOnlyPartitionActivity.class;
            Intent intent = new Intent(activity, clazz);
            intent.putExtra("atws.pportfolio.partition.id", pId);
            // Model extras are added only for a non-empty name; the cached partition data goes in
            // as a JSON string only when the cache holds an entry for it.
            if (StringUtils.isNotEmpty(modelName)) {
                intent.putExtra("impact.partition.ia.model.id", modelName);
                PartitionCache.PartitionData data = PartitionCache.INSTANCE.getPartitionData(modelName);
                if (data != null) {
                    intent.putExtra("impact.partition.ia.data", data.getJson().toString());
                }
            }
            activity.startActivity(intent);
        }
    }

    public static void openROPartition(String pId) {
        openPartition(pId, null);
    }


    @Override
    public void onNavMenuClick(View navMenuView) {
        // The navigation icon closes this activity.
        finish();
    }
}
