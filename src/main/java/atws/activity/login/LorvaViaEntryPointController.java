package atws.activity.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import atws.activity.base.FragmentLogic;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.AppFlags;

import control.ConnectionController;

/**
 * Keeps the authenticator entry point of a login or welcome screen: its holder is shown only where
 * the authenticator is supported, and is checked again on every resume.
 */
public class LorvaViaEntryPointController {

    private final Context m_context;

    private FragmentManager m_fragmentManager;

    private final int m_holderId;

    public LorvaViaEntryPointController(Bundle savedInstanceState, Context context, FragmentManager fragmentManager, int holderId) {
        m_context = context;
        m_fragmentManager = fragmentManager;
        m_holderId = holderId;
    }

    public void onResume() {
        if (m_fragmentManager == null || !FragmentLogic.isManagerSafe(m_fragmentManager)) {
            return;
        }
        if (m_context instanceof Activity) {
            View holder = ((Activity) m_context).findViewById(m_holderId);
            if (holder != null) {
                holder.setVisibility(AppFlags.isLorvaViaSupported() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Lets go of the screen; later calls do nothing.
     */
    public void release() {
        m_fragmentManager = null;
    }

    /**
     * The debug menu entry that shows the authenticator state; only in debug builds.
     */
    public static PageConfigContext createDebugEntry(final Activity activity) {
        if (!ConnectionController.isDebugBuild()) {
            return null;
        }
        return new PageConfigContext("Authenticator: " + (AppFlags.isLorvaViaSupported() ? "supported" : "not supported"),
            PageConfigContext.PageConfigType.ACTION, () -> { }, null, "LorvaViaDebug");
    }
}
