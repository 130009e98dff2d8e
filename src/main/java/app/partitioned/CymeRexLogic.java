package app.partitioned;

import control.AllowedFeatures;

import portfolio.PartitionFlags;

/**
 * The partitioned portfolio's request parameters: the partition level of the subscription ("1," then the flags of
 * the read-only partitions ":ro" and of the interactive advisors' partitions ":ia", where those are on) and the
 * partition columns asked for, the same flags joined by ':'. Screens of one account (IaPortfolioSubscription) build
 * their own.
 */
public class CymeRexLogic {

    public static String buildSubscribeParams() {
        return "1," + (AllowedFeatures.isReadonlyPartitionEnabled() ? ":ro" : "") + (AllowedFeatures.isInteractiveAdvisorsEnabled() ? ":ia" : "");
    }

    public static String buildColumnsParams() {
        PartitionFlags flags = new PartitionFlags();
        if (AllowedFeatures.isReadonlyPartitionEnabled()) {
            flags.add("ro");
        }
        if (AllowedFeatures.isInteractiveAdvisorsEnabled()) {
            flags.add("ia");
        }
        return flags.build();
    }
}
