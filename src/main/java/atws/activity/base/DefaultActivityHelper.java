package atws.activity.base;

/**
 * The activity logic of the main build; the impact build has ImpactActivityHelper.
 */
public class DefaultActivityHelper extends BaseActivityHelper {

    public DefaultActivityHelper(ActivityCallbacks callbacks) {
        super(callbacks);
    }
}
