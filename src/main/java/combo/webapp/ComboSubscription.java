package combo.webapp;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.options.OptionsUtils;

/**
 * The subscription of the option chain web app: the start parameters it was opened with (a new start reconfigures
 * them), whether the page is ready, and whether a combo is being built in it (the screen then keeps the user from
 * leaving it by back).
 */
public class ComboSubscription extends WebDrivenSubscription {

    private final MutableLiveData<Boolean> m_ready = new MutableLiveData<>(Boolean.FALSE);
    private volatile OptionsUtils.ComboWebAppStartParams m_startParams;
    private volatile boolean m_comboActive;

    public ComboSubscription(BaseSubscription.SubscriptionKey key, OptionsUtils.ComboWebAppStartParams startParams) {
        super(key);
        m_startParams = startParams;
    }

    /** New start parameters for the next subscribe (the screen was opened again for another contract). */
    public void reconfigure(OptionsUtils.ComboWebAppStartParams startParams) {
        m_startParams = startParams;
        m_comboActive = false;
    }

    public void observeReady(LifecycleOwner owner, Observer<Boolean> observer) {
        m_ready.observe(owner, observer);
    }

    public void setReady(boolean ready) {
        m_ready.postValue(ready);
    }

    public void setComboActive(boolean comboActive) {
        m_comboActive = comboActive;
    }

    public boolean isComboActive() {
        return m_comboActive;
    }

    /** Whether the disclaimer is to be shown: not while a combo is being built. */
    public boolean showDisclaimer2() {
        return !isComboActive();
    }

    /** The web app asks for more room for its content; the answer to send back, or null. Nothing by default. */
    public String maximizeSpaceForContent() {
        return null;
    }

    /** Leaves the screen by back once the content has the room. */
    public void maximizeAndBack(atws.activity.base.BaseActivity<?> activity) {
        activity.onBackPressed();
    }
}
