package atws.shared.util;

import android.content.Context;

/**
 * Work that waits for a context to go on with: the callback that a switch to full (read-write) access or a login left
 * pending on BaseClient. {@link #run(Context)} hands the context to it.
 */
public final class FullAuthAction {

    private final ResultCallback<Context> m_callback;

    public FullAuthAction(ResultCallback<Context> callback) {
        m_callback = callback;
    }

    public void run(Context context) {
        m_callback.onResult(context);
    }
}
