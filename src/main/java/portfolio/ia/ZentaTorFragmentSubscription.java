/*
 * A table subscription that tracks one partition id, its PartitionData and an expanded flag.
 * loadPartitionData asks PartitionCache for the data and keeps the result only if the id has not
 * changed in the meantime. It then asks a ReadOnlyPartitionFragment host to refresh on the UI
 * thread. onAttach refreshes such a host at once. expanded starts true, and
 * IaPortfolioSubscription reads it when building its keys.
 */
package portfolio.ia;

import android.content.Context;

import java.util.Objects;

import atws.activity.base.ActivityHost;
import atws.activity.partitions.ReadOnlyPartitionFragment;
import atws.shared.activity.base.BaseSubscription;

import app.zentator.PartitionCache;

import cymerex.CymeRexSubscription;
import cymerex.CymeRexTableModel;

import utils.ResultCallback;

public class ZentaTorFragmentSubscription extends CymeRexSubscription {

  public PartitionCache.PartitionData partitionData;
  public String partitionId;
  public boolean expanded = true;

  public ZentaTorFragmentSubscription(CymeRexTableModel tableModel, BaseSubscription.SubscriptionKey subscriptionKey) {
    super(tableModel, subscriptionKey);
  }

  /**
   * Sets the id and the data together without a request and without a UI refresh.
   */
  public void setPartition(String partitionId, PartitionCache.PartitionData partitionData) {
    this.partitionId = partitionId;
    this.partitionData = partitionData;
  }

  public void loadPartitionData(Context context, final String portfolioId) {
    // The id is updated at once. partitionData keeps its previous value until the request
    // for the current id succeeds, and on error it is left as is.
    partitionId = portfolioId;
    PartitionCache.INSTANCE.loadPartitionData(context, portfolioId, (ResultCallback) new ResultCallback<PartitionCache.PartitionData>() {
      @Override
      public void onSuccess(PartitionCache.PartitionData result) {
        // Example: load "A", then load "B". If A's result arrives later, partitionId is "B", so
        // A's data is dropped.
        if (Objects.equals(portfolioId, partitionId)) {
          applyPartitionData(result);
        }
      }

      @Override
      public void onError(String error) {
        logger().err("IA Partition Data request failed. Reason: " + error);
      }

      // The data is stored first, so updateUI reads the new value. Hosts that are not
      // ReadOnlyPartitionFragment get no refresh.
      public void applyPartitionData(PartitionCache.PartitionData portfolioData) {
        setPartitionDataStatic(ZentaTorFragmentSubscription.this, portfolioData);
        ActivityHost activity = getHost();
        if (activity instanceof ReadOnlyPartitionFragment) {
          ((ReadOnlyPartitionFragment) activity).runOnUiThread(((ReadOnlyPartitionFragment) activity)::updateUI);
        }
      }
    });
  }

  public static void setPartitionDataStatic(ZentaTorFragmentSubscription portfolioSubscription, PartitionCache.PartitionData portfolioData) {
    portfolioSubscription.partitionData = portfolioData;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public PartitionCache.PartitionData getPartitionData() {
    return partitionData;
  }

  @Override
  public String loggerName() {
    return "ZentaTorFragmentSubscription";
  }

  @Override
  public void onAttach(ActivityHost activityHost) {
    super.onAttach(activityHost);
    if (activityHost instanceof ReadOnlyPartitionFragment) {
      ((ReadOnlyPartitionFragment) activityHost).updateUI();
    }
  }

  /**
   * Only flips the flag. The change shows up the next time IaPortfolioSubscription builds its
   * expanded keys.
   */
  public void toggleExpanded() {
    expanded = !expanded;
  }

}
