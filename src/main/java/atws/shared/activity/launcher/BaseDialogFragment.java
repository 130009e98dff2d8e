/*
 * Dialog fragment base that gates its lifecycle callbacks on the hosting activity's state.
 * onCreate, onCreateView, onViewCreated and onActivityResult are final. Each forwards to its
 * Guarded hook only when the activity is an ActivityStateProvider whose mask is valid for init.
 * Otherwise the fragment logs the call, returns an empty View, or dismisses itself on attach.
 * Subclasses override the Guarded hooks and supply logPrefix for every log line.
 */
package atws.shared.activity.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.ActivityStateProvider;

import utils.Logger2;

abstract public class BaseDialogFragment extends DialogFragment {

    /**
     * Set while onActivityResult runs, so a nested call is logged and dropped.
     */
    private boolean m_onActivityResultEntered;

    private ActivityStateMask activityStateMask() {
        FragmentActivity activity = getActivity();
        // Returns null when there is no activity or it is not a state provider, and then every
        // guard in this class fails.
        return activity instanceof ActivityStateProvider ? ((ActivityStateProvider) activity).states() : null;
    }

    private boolean isActivityStateValidForInit() {
        ActivityStateMask mask = activityStateMask();
        return mask != null && mask.isValidForInit();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_onActivityResultEntered) {
            Logger2.err(logPrefix() + ":invalid onActivityResult() call - children of BaseDialogFragment should override onActivityResultGuarded() only");
            return;
        }

        m_onActivityResultEntered = true;

        if (isActivityStateValidForInit()) {
            onActivityResultGuarded(requestCode, resultCode, data);
        } else {
            Log.e("aTws",
                    logPrefix() +
                            String.format(":ignored [requestCode=%s, resultCode=%s, data=%s] since app didn't start yet",
                                    requestCode, resultCode, data)
            );
        }

        // The super call runs in both branches. The flag is cleared only after it, so a call back
        // into this method from super is caught.
        super.onActivityResult(requestCode, resultCode, data);
        m_onActivityResultEntered = false;
    }

    /**
     * Will be called if activity state is valid for init.
     * Descendants should override this method, not {@link BaseDialogFragment#onActivityResult(int, int, Intent)}
     */
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked after super.onAttach, so getActivity refers to the activity being attached.
        if (!isActivityStateValidForInit()) {
            Log.e("aTws",
                    logPrefix() +
                            String.format(":dismissing %s since app didn't start yet", this));

            dismiss();
        }
    }

    /* start DialogFragment stuff */

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Errors from super or from the guarded hook are logged and swallowed instead of
        // propagating.
        try {
            super.onCreate(savedInstanceState);

            if (isActivityStateValidForInit()) {
                onCreateGuarded(savedInstanceState);
            } else {
                Log.w("aTws", logPrefix() + ":not allowed to create " + this);
            }
        } catch (Throwable e) {
            Log.e("aTws", logPrefix() + ":error in onCreate() on " + this + " : " + e, e);
        }
    }

    public void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            if (isActivityStateValidForInit()) {
                view = onCreateViewGuarded(inflater, container, savedInstanceState);
            } else {
                Log.w("aTws", logPrefix() + ":not allowed to onCreateView " + this + "; " + "isActivityInValidStateForInit()  = false ; Returning empty view!");
                // An empty placeholder view is returned when the state is not valid. If
                // onCreateViewGuarded throws, null is returned instead.
                view = new View(getActivity());
            }
        } catch (Throwable e) {
            Logger2.logError("Error in onCreateView() on " + this + " : " + e, e);
        }
        return view;
    }

    /**
     * The default returns null, so the dialog has no content view unless a subclass supplies one.
     */
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isActivityStateValidForInit()) {
            onViewCreatedGuarded(view, savedInstanceState);
        } else {
            Log.w("aTws", logPrefix() + ":not allowed to create isActivityCreatedNotFinished=" + false);
        }
    }

    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {}

    /* end DialogFragment stuff */

    abstract public String logPrefix();
}
