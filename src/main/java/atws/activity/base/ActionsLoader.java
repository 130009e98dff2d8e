package atws.activity.base;

/**
 * The main build's activity logic as BaseActivity creates it; the same as DefaultActivityHelper.
 */
public class ActionsLoader extends DefaultActivityHelper {

    public ActionsLoader(ActivityCallbacks callbacks) {
        super(callbacks);
    }
}
