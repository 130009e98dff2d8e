/*
 * Holds the fragment base for reason-list screens, whose static helper fills in one reason row's
 * message text.
 */
package com.lanlazo.misnap.misnapworkflow_UX2.ui.screen;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import layout.ViewIds;

public abstract class ReasonListFragment extends Fragment {
    protected static final String KEY_DOC_CHECKER = "KEY_DOC_CHECKER";
    protected static final int TTS_DELAY_MS = 2000;

    /**
     * Finds the row by the reason id under rootView, then its text child, and sets the string
     * resource. A missing id at either step yields null, and the next call throws
     * NullPointerException.
     */
    public static void setReasonMessage(View rootView, @IdRes int reason, @StringRes int message) {
        final View errorView = rootView.findViewById(reason);
        final TextView messageView = errorView.findViewById(ViewIds.reasonText);
        messageView.setText(message);
    }
}
