package atws.activity.lorvavia;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources2.ResourceStrings;
import atws.app.R;

import lorvavia.LorvaViaState;

import utils.Logger;
import utils.Logger2;

/**
 * Drives the pages of a LorvaViaHostFragment: it shows one child fragment at a time in the host's
 * root holder, and decides what back does.
 */
public abstract class LorvaViaFragmentController implements LorvaViaAlertFragment.OnLorvaViaAlertFragmentListener {

    /** Key id of the alerts that {@link #showError(String)} shows. */
    public static final int ERROR_ALERT_ID = -1;
    public static final String ALERT_TAG = "alert";
    public static final String PIN_TAG = "pin";
    public static final String PROGRESS_TAG = "progress";

    public final Logger log = new Logger(getClass().getSimpleName());

    /**
     * What a back press did: whether the controller handled it, and whether the host should still
     * go back (leave the screen).
     */
    public static final class BackPressedResult {
        public static final BackPressedResult NOT_HANDLED = new BackPressedResult(false, true);
        public static final BackPressedResult HANDLED_AND_BACK = new BackPressedResult(true, true);
        public static final BackPressedResult HANDLED_AND_NOTBACK = new BackPressedResult(true, false);

        public final boolean m_handled;
        public final boolean m_back;

        private BackPressedResult(boolean handled, boolean back) {
            m_handled = handled;
            m_back = back;
        }
    }

    private final LorvaViaHostFragment<?, ?> m_hostFragment;

    private final int m_rootHolder;

    private final Bundle m_extras;

    public LorvaViaFragmentController(Bundle savedInstanceState, LorvaViaHostFragment<?, ?> hostFragment, int rootHolder) {
        this(savedInstanceState, hostFragment, rootHolder, null);
    }

    public LorvaViaFragmentController(Bundle savedInstanceState, LorvaViaHostFragment<?, ?> hostFragment, int rootHolder, Bundle extras) {
        m_hostFragment = hostFragment;
        m_rootHolder = rootHolder;
        m_extras = extras != null ? extras : (hostFragment.getArguments() != null ? hostFragment.getArguments() : new Bundle());
        if (savedInstanceState != null) {
            // Pages restored by the fragment manager come back to this controller.
            Fragment pin = fragmentManager().findFragmentByTag(PIN_TAG);
            if (pin instanceof LorvaViaPinFragment) {
                ((LorvaViaPinFragment) pin).setController(this);
            }
            Fragment alert = fragmentManager().findFragmentByTag(ALERT_TAG);
            if (alert instanceof LorvaViaAlertFragment) {
                ((LorvaViaAlertFragment) alert).setOnLorvaViaAlertFragmentListener(this);
            }
        }
    }

    public LorvaViaHostFragment<?, ?> getHostFragment() {
        return m_hostFragment;
    }

    public int rootHolder() {
        return m_rootHolder;
    }

    public Bundle getExtras() {
        return m_extras;
    }

    public FragmentManager fragmentManager() {
        return m_hostFragment.getChildFragmentManager();
    }

    /**
     * The page shown in the root holder, or null.
     */
    public Fragment getFragment() {
        return fragmentManager().findFragmentById(m_rootHolder);
    }

    /**
     * Shows the fragment in the root holder in place of the current page.
     */
    public void showFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = fragmentManager();
        if (fragmentManager.isStateSaved()) {
            Logger2.warning(getClass().getSimpleName() + ".showFragment skipped after the state was saved: " + tag);
            return;
        }
        fragmentManager.beginTransaction().replace(m_rootHolder, fragment, tag).commitNow();
        setupTitle();
    }

    /**
     * The title of the screen; none by default.
     */
    public String titleText() {
        return null;
    }

    public void setupSubtitle() {
    }

    public void setupCloseButton() {
    }

    /**
     * Applies the title, subtitle and close button of the page shown.
     */
    public void setupTitle() {
        String title = titleText();
        if (title != null && m_hostFragment.getActivity() != null) {
            m_hostFragment.getActivity().setTitle(title);
        }
        setupSubtitle();
        setupCloseButton();
    }

    /**
     * A back press goes back through the pages put on the back stack; without any the screen goes
     * back.
     */
    public BackPressedResult handleBackPressed() {
        FragmentManager fragmentManager = fragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0 && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStackImmediate();
            return BackPressedResult.HANDLED_AND_NOTBACK;
        }
        return BackPressedResult.NOT_HANDLED;
    }

    public BackPressedResult onBackPressed() {
        return handleBackPressed();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment page = getFragment();
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The host is going away for good.
     */
    public void onDestroy() {
        if (m_presenter != null) {
            unbindModel();
            if (m_hostFragment.getActivity() == null || m_hostFragment.getActivity().isFinishing()) {
                getModelRegistry().remove(getModelKey());
            }
        }
    }

    /**
     * The state the screen starts in; none by default.
     */
    public LorvaViaState startState() {
        return null;
    }

    // ------------------------------------------------------------------ alerts

    /**
     * Shows an alert page; its buttons come back to this controller with the key id.
     */
    public void showAlert(int keyId, String title, String content, int imageResId, int positiveBtnResId, int negativeBtnResId) {
        LorvaViaAlertFragment alert = LorvaViaAlertFragment.createFragment(keyId, title, content, imageResId, positiveBtnResId, negativeBtnResId);
        alert.setOnLorvaViaAlertFragmentListener(this);
        showFragment(alert, ALERT_TAG);
    }

    /**
     * Shows the message as an error alert, with an OK button.
     */
    public void showError(String message) {
        showAlert(ERROR_ALERT_ID, ResourceStrings.getString(R.string.ERROR), message, 0, R.string.OK, 0);
    }

    /**
     * Shows the authenticator error as an error alert: its title and message.
     */
    public void showError(atws.lorvavia.LorvaViaErrorInfo errorInfo) {
        showAlert(ERROR_ALERT_ID, errorInfo.title(), errorInfo.message(), 0, R.string.OK, 0);
    }

    @Override
    public void onAlertPositive(int keyId) {
        onAlertDismissed(keyId);
    }

    @Override
    public void onAlertNegative(int keyId) {
        onAlertDismissed(keyId);
    }

    /**
     * The alert with the key id was closed: by default the screen closes with it.
     */
    public void onAlertDismissed(int keyId) {
        if (m_hostFragment.getActivity() != null) {
            m_hostFragment.getActivity().finish();
        }
    }

    // ------------------------------------------------------------------ PIN and progress

    /**
     * Shows the PIN page; the PIN typed comes back in {@link #onRequestPinResult}.
     *
     * @param requestId given back with the PIN
     * @param numeric   the PIN has digits only
     * @param extra     given back with the PIN
     */
    public void requestPin(int requestId, boolean numeric, int extra, int titleResId, int buttonResId) {
        LorvaViaPinFragment pinFragment = LorvaViaPinFragment.createFragment(requestId, numeric, extra, titleResId, buttonResId);
        pinFragment.setController(this);
        showFragment(pinFragment, PIN_TAG);
    }

    /**
     * The PIN page gave a PIN: it goes to {@link #onRequestPinResult}, then the progress shows
     * until {@link #dismissProgress()}.
     */
    public void onPinEntered(int requestId, int extra, String pin) {
        onRequestPinResult(requestId, extra, pin);
        showProgress();
    }

    public void onRequestPinResult(int requestId, int extra, String pin) {
    }

    public void showProgress() {
        FragmentManager fragmentManager = fragmentManager();
        if (hasNoProgressFragment() && !fragmentManager.isStateSaved()) {
            fragmentManager.beginTransaction().add(m_rootHolder, new LorvaViaProgressFragment(), PROGRESS_TAG).commitNow();
        }
    }

    public void dismissProgress() {
        FragmentManager fragmentManager = fragmentManager();
        Fragment progress = fragmentManager.findFragmentByTag(PROGRESS_TAG);
        if (progress != null && !fragmentManager.isStateSaved()) {
            fragmentManager.beginTransaction().remove(progress).commitNow();
        }
    }

    public boolean hasNoProgressFragment() {
        return fragmentManager().findFragmentByTag(PROGRESS_TAG) == null;
    }

    // ------------------------------------------------------------------ presenter

    private Object m_presenter;

    /** The tag under which the screen's presenter is kept; none by default. */
    public String getModelTag() {
        return null;
    }

    /** The key of this screen's models: the model tag with the host's id. */
    public String getModelKey() {
        return getModelTag() + "#" + m_rootHolder;
    }

    public LorvaViaModelRegistry getModelRegistry() {
        return LorvaViaModelRegistry.instance();
    }

    /** Makes the screen's presenter; none by default. */
    public Object createPresenter() {
        return null;
    }

    /** The presenter, made once by {@link #createPresenter()} and then bound. */
    public Object getPresenter() {
        if (m_presenter == null) {
            m_presenter = createPresenter();
            if (m_presenter != null) {
                bindModel();
            }
        }
        return m_presenter;
    }

    public void bindModel() {
    }

    public void unbindModel() {
    }
}
