package atws.activity.base;

import androidx.fragment.app.FragmentManager;

/**
 * Checks on a FragmentManager before a transaction.
 */
public final class FragmentManagerUtils {

    private FragmentManagerUtils() {
    }

    /**
     * A transaction is safe only on a live manager that has not saved its state.
     */
    public static boolean isStateSafe(FragmentManager fragmentManager) {
        return FragmentLogic.isManagerSafe(fragmentManager);
    }
}
