package atws.shared.activity.orders;

/**
 * A parameter row of the order entry, as the entry marks its rows: a changed row's value counts as the user's edit.
 */
public interface OrderParamController {
    void markChanged(boolean changed);
}
