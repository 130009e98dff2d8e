package atws.shared.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import text.Logger;
import utils.NamedLogger;

/**
 * Base of the app's bottom sheets. Creation runs through the "Guarded" hooks, which are called only
 * while the host activity is alive; a failing hook is logged instead of crashing the host.
 */
public abstract class TwsBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private Logger m_logger;

    private boolean isActivityValid() {
        Activity activity = getActivity();
        return activity != null && !activity.isFinishing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isActivityValid()) {
            try {
                onCreateGuarded(savedInstanceState);
            } catch (Throwable e) {
                logger().err(".onCreate Error in onCreateGuarded() on " + this + " : " + e, e);
            }
        } else {
            logger().warning(".onCreate not allowed to create " + this);
        }
    }

    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!isActivityValid()) {
            logger().warning(".onCreateView activity is not valid for " + this + "; Returning empty view!");
            return new View(inflater.getContext());
        }
        return onCreateViewGuarded(inflater, container, savedInstanceState);
    }

    public abstract View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onResume() {
        super.onResume();
        if (isActivityValid()) {
            onResumeGuarded();
        }
    }

    public void onResumeGuarded() {
    }

    /**
     * The root of the sheet's window, falling back to the fragment's own view.
     */
    public View rootView() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return getView();
    }

    /**
     * A view of the sheet by id; null while the sheet has no view.
     */
    public View findViewById(int viewId) {
        View root = rootView();
        return root == null ? null : root.findViewById(viewId);
    }

    /**
     * True while the soft keyboard is shown over the sheet's window.
     */
    public boolean isKeyboardVisible() {
        View root = rootView();
        if (root == null) {
            return false;
        }
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    public String loggerName() {
        return getClass().getSimpleName();
    }

    public final Logger logger() {
        if (m_logger == null) {
            m_logger = new NamedLogger(loggerName() + "@" + Integer.toHexString(System.identityHashCode(this)));
        }
        return m_logger;
    }
}
