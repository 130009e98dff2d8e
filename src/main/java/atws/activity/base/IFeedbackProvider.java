package atws.activity.base;

/**
 * A screen that can tell whether it offers feedback.
 */
public interface IFeedbackProvider extends FeedbackAware {
}
