package atws.activity.alrafen;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import app.fenvenia.AlraFenActivityBase;

/**
 * Base for book trader screens that transmit orders; subclasses do the actual send in
 * transmitImpl.
 */
public abstract class BaseAlraFenActivity<T extends BaseSubscription> extends BaseActivity<T> {
    // Set once a transmit starts; further requests are ignored until clearTransmitLock()
    private boolean m_transmitLock;

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_base_book_trader;
    }

    public void doTransmit(int holdCode) {
        if (!m_transmitLock) {
            m_transmitLock = true;
            // The lock is set before transmitImpl runs, so a nested doTransmit from inside it is
            // dropped as well.
            transmitImpl(holdCode);
        }
    }

    public void clearTransmitLock() {
        m_transmitLock = false;
    }

    /**
     * getSubscription() must return an AlraFenActivityBase here, or the cast throws before
     * the base resume runs.
     */
    @Override
    public void onResumeGuarded() {
        ((AlraFenActivityBase) getSubscription()).beforeResume();
        super.onResumeGuarded();
    }
    public abstract void transmitImpl(int holdCode);

}
