package atws.shared.activity.base;

/**
 * An activity that tells its life cycle state.
 */
public interface ActivityStateProvider {
    ActivityStateMask states();
}
