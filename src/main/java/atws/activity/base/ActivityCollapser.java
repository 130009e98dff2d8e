/*
 * Finishes activities one after another until one matches a target, optionally running a callback
 * and handing a result to the target. Every collapse entry point goes through collapseInternal. It
 * clears any earlier request, stores the target filter, callback and result in the shared
 * singleton fields, and finishes the calling activity. handleCollapse reads those same fields for
 * the activity it is given. It runs the callback, delivers the result and clears the state when
 * the target is reached, and it returns true while collapsing still has to continue past that
 * activity. The login activity is never finished; if the login activity is reached instead of the
 * target, the user is sent to the root screen.
 */
package atws.activity.base;

import app.bridge.LoginSubscription;

import android.app.Activity;
import android.content.Intent;

import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavigationMenuHandler;

import text.StringUtils;

import utils.Logger2;
import utils.ObjectFilter;

import app.navigation.NavigationHub;

/**
 * Used by an activity to collapse itself to the desired activity.
 * If target activity is already the current one - does nothing and calls onDone callback.
 * ActivityCollapser contains only one pair collapseTo - onDone - we can have only one pending collapse request.
 */
public class ActivityCollapser {

    /**
     * Single process-wide instance; its three fields hold the only pending request.
     */
    public static ActivityCollapser instance = new ActivityCollapser();

    public atws.shared.activity.base.ActivityFinishCallback collapseDoneCallback;
    public ObjectFilter collapseTarget;
    public CollapseResult collapseResult;// data send by collapsed activity to target one

    public static ActivityCollapser getInstance() {
        return instance;
    }

    public void collapseTo(Activity activity, final Class cls) {
        collapseInternal(activity, cls, null, null, null);
    }

    public void collapseToWithCallback(Activity activity, final Class cls, atws.shared.activity.base.ActivityFinishCallback onDone) {
        collapseInternal(activity, cls, onDone, null, null);
    }

    public void collapseToWithResult(Activity activity, final Class cls, atws.shared.activity.base.ActivityFinishCallback onDone, final ActivityCollapser.CollapseResult result) {
        collapseInternal(activity, cls, onDone, result, null);
    }

    public final void collapseInternal(Activity activity, final Class cls, atws.shared.activity.base.ActivityFinishCallback onDone, final ActivityCollapser.CollapseResult result, final ObjectFilter criteria) {
        // Clearing first means a new request always replaces any pending one.
        clearState();
        ObjectFilter collapseTo = new ObjectFilter() {
            @Override
            public boolean accept(Object obj) {
                // The class match is exact, so a subclass of cls does not match. When cls is null,
                // criteria must be supplied.
                if (cls != null) {
                    return obj.getClass().equals(cls);
                } else {
                    return criteria.accept(obj);
                }
            }

            public String toString() {
                return "CollapseToActivity:" + cls + " targetCriteria:" + criteria;
            }
        };

        Logger2.log(collapseTo.toString(), true);

        // collapse to self
        if (collapseTo.accept(activity)) {
            Logger2.log(collapseTo + " click ignored due to already collapsed", true);
            // On a collapse to self the callback runs at once and no state is stored, so
            // isCollapsing stays false.
            if (onDone != null) {
                runDoneCallback(onDone, activity);
            }
            return;
        }
        collapseDoneCallback = onDone;
        collapseResult = result;
        collapseTarget = collapseTo;

        if (collapseResult != null) {
            // The finishing activity also sets the result as its standard Android result, besides
            // the copy kept for handleCollapse.
            activity.setResult(collapseResult.getResultCode(), collapseResult.getData());
        }

        // The login activity is not finished, but the request stays stored.
        if (isActivityOf(activity, LoginSubscription.getLoginActivityClass())) {
            Logger2.err("Attempt to collapse Login Activity!!!");
        } else {
            activity.finish();
        }
    }

    /**
     * Returns true when collapsing goes on past this activity.
     * If the login activity would be reached instead of the target, falls back to the root screen.
     */
    public boolean handleCollapse(Activity activity) {
        // Example: if the target is class X and the activity given is a Y that is neither the
        // target nor accepted by the callback, then handled is true and thisIsRequestedByUs is
        // false, so the method returns true. For an X, the callback runs, the result is passed and
        // the state is cleared, so the method returns false.
        boolean handled = collapseTarget != null;

        // activity in saved state - skip collapsing checks
        if (handled && (activity instanceof BaseActivity) && ((BaseActivity) activity).states().isInSavedState()) {
            Logger2.log("activity in saved state - ignore collapsing checks " + activity, true);
            handled = false;
        }

        // this activity is the collapse target
        boolean thisIsTheTarget = handled && collapseTarget.accept(activity);

        // the finish callback accepts this activity
        boolean thisIsFinisher = collapseDoneCallback != null && collapseDoneCallback.isTargetReached(activity);
        boolean thisIsRequestedByUs = handled && ((thisIsTheTarget) || (thisIsFinisher));
        // Reaching the login activity without matching the request drops the request and opens the
        // root screen instead, flagged with open_in_root.
        if (handled && !thisIsRequestedByUs && StringUtils.areEqual(LoginSubscription.getLoginActivityClass(), activity.getClass())) {
            Logger2.err("Attempt to collapse Login Activity!!! collapseTo:" + collapseTarget + " onDone:" + collapseDoneCallback + " data:" + collapseResult + "\nFalling back to watchlist");
            clearState();
            Intent intent = createRootIntent(activity);
            intent.putExtra("open_in_root", true);
            activity.startActivity(intent);
            handled = false;
        }
        // collapse the activity requested
        if (handled && thisIsRequestedByUs) {
            if (collapseDoneCallback != null) {
                runDoneCallback(collapseDoneCallback, activity);
            }
            if (collapseResult != null) {
                // A BaseActivity that has not yet passed create keeps the whole request stored, so
                // a later call with that activity still sees it. By then the callback has already
                // run once.
                boolean readyForResultUnderOldLogic = !(activity instanceof BaseActivity) || ((BaseActivity) activity).states().passedCreate();
                if (!readyForResultUnderOldLogic) {
                    Logger2.log("activity not yet passed create state - leave collapse data: " + activity, true);
                } else {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).passActivityResult(collapseResult);
                    } else {
                        Logger2.err("Failed to pass result data to non base activity:" + activity);
                    }
                    clearState();
                }
            } else {
                clearState();
            }
        }
        // collapsing still in progress: this activity is not the target
        return handled && !thisIsRequestedByUs;
    }

    /**
     * The callback is told whether this activity is its final target. If it is not, a BaseActivity
     * is told to ignore its next subscribe request.
     */
    public final void runDoneCallback(atws.shared.activity.base.ActivityFinishCallback onDone, Activity activity) {
        boolean reachedLastActivityOnCollapse = onDone.isTargetReached(activity);
        onDone.onCollapseDone(activity, reachedLastActivityOnCollapse);
        ignoreSubscribeIfNotFinal(activity, reachedLastActivityOnCollapse);
    }

    public static void ignoreSubscribeIfNotFinal(Activity activity, boolean reachedLastActivityOnCollapse) {
        if (!reachedLastActivityOnCollapse && (activity instanceof BaseActivity)) {
            Logger2.log("collapse is done; final target is not yet reached; skip subscribe for " + activity, true);
            ((BaseActivity) activity).ignoreSubscribeRequest();
        }
    }

    /**
     * Starts the app again from its launcher, in a fresh task, after an incorrect startup; false when
     * no launcher class is known.
     */
    public static boolean restartIfPossible(Activity activity, Class launcherClass) {
        if (launcherClass == null) {
            return false;
        }
        Intent intent = new Intent(activity, launcherClass);
        // NEW_TASK together with CLEAR_TASK removes every activity of the existing task before the
        // launcher starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        return true;
    }

    public static Intent createRootIntent(Activity activity) {
        Intent intent = new Intent(activity, RootContainerActivity.class);
        // The root screen opens on the portfolio route supplied by NavigationHub.
        intent.putExtra("atws.root.fragment", NavigationHub.getLaunchIntents().getPortfolioRoute());
        return intent;
    }

    public final void clearState() {
        collapseDoneCallback = null;
        collapseResult = null;
        collapseTarget = null;
    }

    static public boolean isActivityOf(Activity activity, Class cls) {
        // The match is by class name, not by Class identity.
        return matchesClassName(activity, cls == null ? null : cls.getName());
    }

    static public boolean matchesClassName(Activity activity, String name) {
        // A null activity never matches.
        return activity != null && StringUtils.areEqualStrings(activity.getClass().getName(), name);
    }

    public boolean isCollapsing() {
        return collapseTarget != null;
    }

    public void collapseToCriteria(Activity activity, final ObjectFilter targetCriteria, atws.shared.activity.base.ActivityFinishCallback onDone) {
        collapseInternal(activity, null, onDone, null, targetCriteria);
    }

    /**
     * The target is the first activity that NavigationMenuHandler reports as navigable.
     */
    public void collapseToNavigationRoot(Activity activity, atws.shared.activity.base.ActivityFinishCallback onDone) {
        ObjectFilter collapseTo = new ObjectFilter() {
            @Override
            public boolean accept(Object obj) {
                return NavigationMenuHandler.isNavigable(obj);
            }

            public String toString() {
                return "Collapse to Navigation root";
            }
        };
        collapseInternal(activity, null, onDone, null, collapseTo);
    }

    /**
     * Immutable holder of the data, request code and result code. The constructor takes
     * requestCode before resultCode, an order that differs from the field order.
     */
    public static class CollapseResult {

        public final Intent data;
        public final int resultCode;
        public final int requestCode;

        public CollapseResult(Intent data, int requestCode, int resultCode) {
            this.data = data;
            this.resultCode = resultCode;
            this.requestCode = requestCode;
        }

        public Intent getData() {
            return data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }
    }
}
