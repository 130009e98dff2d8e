package atws.impact.portfolio.ia;

import atws.activity.partitions.ReadOnlyPartitionActivity;
import atws.activity.partitions.ReadOnlyPartitionFragment;

/**
 * The read-only partition screen of the impact build: the same screen with the impact fragment.
 */
public class ImpactReadOnlyPartitionActivity extends ReadOnlyPartitionActivity {

    @Override
    public ReadOnlyPartitionFragment createFragment() {
        ImpactReadOnlyPartitionFragment fragment = new ImpactReadOnlyPartitionFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
