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

    private final Logger m_logger = new NamedLogger(getClass().getSimpleName());

    public Logger logger() {
        return m_logger;
    }
}
