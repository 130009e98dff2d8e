package dsa;

import android.content.Context;

/**
 * What a feature check is made for: the app (its package) that asks.
 */
public final class FeatureContext {

    private final String m_packageName;

    public FeatureContext(Context context) {
        m_packageName = context.getPackageName();
    }

    public String packageName() {
        return m_packageName;
    }
}
