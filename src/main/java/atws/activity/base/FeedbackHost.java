package atws.activity.base;

/**
 * allowFeedback comes from FeedbackAware; this interface adds button setup.
 */
public interface FeedbackHost extends FeedbackAware {

    void setupFeedbackListeners();

    boolean showFeedbackButton();
}
