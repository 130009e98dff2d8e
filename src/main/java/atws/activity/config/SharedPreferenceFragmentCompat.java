package atws.activity.config;

import androidx.preference.PreferenceFragmentCompat;

import utils.Logger;
import utils.NamedLogger;

/**
 * Base of the app's preference screens (BasePreferenceFragment, BaseCommonSettingFragment): the
 * library's preference fragment, whose screens the subclasses build, with a logger named after the
 * screen.
 */
public abstract class SharedPreferenceFragmentCompat extends PreferenceFragmentCompat {

    private Logger m_logger;

    /** The name the screen logs under; the class name unless a screen gives its own. */
    public String loggerName() {
        return getClass().getSimpleName();
    }

    public Logger logger() {
        if (m_logger == null) {
            m_logger = new NamedLogger(loggerName());
        }
        return m_logger;
    }
}
