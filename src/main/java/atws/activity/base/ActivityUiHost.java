/*
 * UI-side host contract that adds async toast, wizard and dialog handling, snackbar placement and
 * a subscription key to FeedbackHost. Request ids come from one counter shared by every
 * implementer.
 */
package atws.activity.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.base.BaseSubscription;

import db.UserApplicationContext;
import db.WizardData;

import java.util.concurrent.atomic.AtomicInteger;

public interface ActivityUiHost extends FeedbackHost {

    /**
     * Interface fields are static, so this one counter serves every ActivityUiHost in the process.
     */
    AtomicInteger ID_COUNTER = new AtomicInteger(0);

    /**
     * addAndGet is atomic, so concurrent callers get distinct ids; the first id is 1.
     */
    static int nextRequestId() {
        return ID_COUNTER.addAndGet(1);
    }

    default boolean allowAsyncWizard() {
        return true;
    }

    default boolean allowAsyncToast() {
        return true;
    }

    default boolean allowAsyncDialogRecreate() {
        return true;
    }

    boolean isCollapsing();

    void showAsyncToastSnackbar(UserApplicationContext userApplicationContext);

    void showAsyncWizard(WizardData wizardInfo);

    void onPageConfigMenuClick(View view);

    default void onReconfigure(Intent intent) {
    }

    ViewGroup snackBarView();

    Context getContext();

    BaseSubscription.SubscriptionKey createSubscriptionKey();
}
