/*
 * Decides when and how a host BaseActivity offers in-app feedback. scheduleFeedbackCheck registers
 * a layout listener only when the login counter is exactly 5 and feedback was never shown. On the
 * next layout, that listener marks feedback as shown, opens a TaldeTraTooltip in impact builds and
 * removes itself. Clicks on feedback views and recordFeedback both end in showFeedbackSheet, which
 * captures a screenshot of the decor view before opening FeedbackBottomSheet. onCreateFeedback
 * restores a tooltip from a saved bundle, and onResumeFeedback writes its state back.
 */
package app.taldetra;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.SectionFragment;
import atws.activity.feedback.FeedbackBottomSheet;
import atws.shared.app.CounterMgr;
import atws.shared.log.Uploader;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import control.AllowedFeatures;

import java.util.List;

public class FeedbackPrompt {

    public final BaseActivity activity;

    public FeedbackPrompt(BaseActivity activity) {
        this.activity = activity;
    }

    public final boolean feedbackEnabled() {
        return activity.showFeedbackButton();
    }

    public List getFeedbackViews() {
        return activity.getFeedbackViews();
    }

    /**
     * The listener unregisters itself on its first call whether or not the feedback condition
     * held, so it fires at most once per registration.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (activity.showFeedbackButton() && !activity.getFeedbackViews().isEmpty()) {
                PersistentStorage storage = UserPersistentStorage.getInstance();
                storage.setFeedbackShown(true);

                if (AllowedFeatures.isImpactBuild()) {
                    startFeedback();
                }
            }

            activity.contentView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    };

    public final void onFeedbackClicked(View v) {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        // With no user storage the click does nothing: no flag is written and no sheet opens.
        if (storage != null) {
            storage.setFeedbackShown(true);

            String name = getFeedbackSourceName();
            showFeedbackSheet(name);
        }
    }

    public void onCreateFeedback(Bundle savedInstanceState) {
        if (!feedbackEnabled()) {
            return;
        }

        View view = activity.contentView();

        if (AllowedFeatures.isImpactBuild() && TaldeTraTooltip.checkShown(savedInstanceState)) {
            feedback = new TaldeTraTooltip(activity, view);
            feedback.restoreStateAndShow(savedInstanceState, view);
        }
    }

    /**
     * Tooltip created by onCreateFeedback or startFeedback. It stays null until then, and
     * onResumeFeedback skips saving while it is null.
     */
    public TaldeTraTooltip feedback;

    public void onResumeFeedback(Bundle outState) {
        if (!feedbackEnabled()) {
            return;
        }

        if (AllowedFeatures.isImpactBuild() && feedback != null) {
            feedback.saveState(outState);
        }
    }

    /**
     * Example: a BaseSingleFragmentActivity hosting a non-null fragment reports the fragment's
     * simple class name. Any other activity, or one whose fragment is null, reports its own simple
     * class name.
     */
    public final String getFeedbackSourceName() {
        String name = activity.getClass().getSimpleName();
        if (activity instanceof BaseSingleFragmentActivity) {
            SectionFragment fragment = ((BaseSingleFragmentActivity) activity).fragment();
            if (fragment != null) {
                name = fragment.getClass().getSimpleName();
            }
        }

        return name;
    }

    public void attachClickListeners() {
        if (!feedbackEnabled()) {
            return;
        }

        // Each element of the raw list is cast to View, so a non-View entry throws
        // ClassCastException.
        for (Object menuView : getFeedbackViews()) {
            ((View) menuView).setOnClickListener(this::onFeedbackClicked);
        }
    }

    public void scheduleFeedbackCheck() {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        // The equality test arms the check only while the count is exactly 5; at a count of 4 or 6
        // nothing is registered.
        if (storage != null && CounterMgr.countOf(CounterMgr.CounterType.LOGIN) == 5 && !storage.isFeedbackShown()) {
            activity.contentView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public final void startFeedback() {
        feedback = new TaldeTraTooltip(activity, activity.contentView());
        feedback.show();
    }

    public static void recordLoginCounter() {
        CounterMgr.increment(CounterMgr.CounterType.LOGIN);
    }

    /** Asks for feedback on the event once: the first time it happens the feedback sheet opens. */
    public void recordFeedback(String event) {
        // For event "trade" the key is "FEEDBACK_ASKED_trade". The flag is stored before the sheet
        // opens, so a repeat call finds it true and returns.
        String key = "FEEDBACK_ASKED_" + event;
        if (feedbackEnabled() && !atws.shared.persistent.AppConfig.instance.getBoolean(key, false)) {
            atws.shared.persistent.AppConfig.instance.putBoolean(key, true);
            showFeedbackSheet(event);
        }
    }

    public void showFeedbackSheet(String source) {
        Uploader.captureScreenshot(activity.getWindow().getDecorView());
        FeedbackBottomSheet.showFeedback(activity.getSupportFragmentManager(), source);
    }
}
