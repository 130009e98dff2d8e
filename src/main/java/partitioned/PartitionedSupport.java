package partitioned;

import control.ConnectionController;

/**
 * Whether the session shows positions partitioned (by the subscription's partition setting).
 */
public final class PartitionedSupport {

    private PartitionedSupport() {
    }

    public static boolean isEnabled() {
        ConnectionController controller = ConnectionController.getInstance();
        return controller != null && controller.getSubscriptionManager() != null
                && controller.getSubscriptionManager().isPartitionEnabled();
    }
}
