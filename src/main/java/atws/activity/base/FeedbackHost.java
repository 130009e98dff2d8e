/*
 * Extends IFeedbackProvider with listener setup and a flag for showing the feedback button.
 */
package atws.activity.base;

public interface FeedbackHost extends IFeedbackProvider {

    void setupFeedbackListeners();

    boolean showFeedbackButton();
}
