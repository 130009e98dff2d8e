package atws.shared.activity.base;

import model2.ColumnModelBase;

/**
 * Interface for a state holding host.
 * <p/>
 * This could be a Fragment or Activity which wishes to
 * hold stateful components like state or dialogs
 */
public interface StateHost {

    /**
     * Unsubscribes stateholder and clears it's state data
     * @param key unsubscribe key
     * @param clear should we clear or should we keep state data
     */
    void unsubscribe(Object key, boolean clear);

    /**
     * Find stateholder by tag created with createState
     */
    Object findStateByTag(String tag);

    /**
     * Create or reuse existing stateholder linking it with config
     * @param config state config
     */
    Object createState(ColumnModelBase config);

    /**
     * Subscribes the stateholder with data bundle
     * @param stateHolder holder as performed by createState
     */
    void subscribe(Object stateHolder, Object data);

    /**
     * Key of the host's current subscription, of the kind unsubscribe takes.
     */
    Object getSubscriptionKey();

    /**
     * The holder passed is one returned by createState.
     */
    void clearPendingState(Object stateHolder);
}
