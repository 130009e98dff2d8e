/*
 * Abstract base for LorvaVia screen fragments: it sets the host activity's title, overflow menu
 * and soft keyboard on resume, and hides the menu and drops any pending keyboard request on pause.
 * A title resource id passed through createBundle is read in onCreateGuarded and applied in
 * onResumeGuarded, unless getTitleText returns non-null text. The layout inflater is wrapped in a
 * dark or light theme overlay, except in impact builds, and HTML strings have "{0}" replaced by
 * the theme's link color before parsing. A PIN controller, once a subclass creates it, has its
 * state saved and restored with the fragment. The window-focus listener field is shared by
 * onResumeGuarded, WindowFocusListener and onPauseGuarded, so a listener still waiting for focus
 * is removed when the fragment pauses.
 */
package atws.activity.lorvavia;

import lorvavia.AsciiUsernameFilter;
import lorvavia.UsernameCharFilter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.LorvaViaPinEnterController;
import atws.shared.ui.HtmlListTagHandler;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtil;

import com.google.android.material.textfield.TextInputLayout;

import control.AllowedFeatures;

import validation.ValidationResult;

import java.util.List;

import app.resources2.ResourceStrings;

import utils.Logger2;

import strings.AppStrings;

public abstract class LorvaViaBaseFragment extends BaseFragment {

    /**
     * Stays null until a subclass calls createPinEnterController; state save and restore skip it
     * while null.
     */
    private LorvaViaPinEnterController m_pinEnterController;
    /**
     * Argument key shared by createBundle and onCreateGuarded.
     */
    private static final String TITLE = "LorvaViaBaseFragment.title";
    /**
     * 0 means no title resource, and onResumeGuarded then leaves the activity title unchanged.
     */
    private int m_titleTextResId = 0;

    /**
     * Non-null only while a keyboard request waits for window focus; cleared by the listener
     * itself or by onPauseGuarded.
     */
    private ViewTreeObserver.OnWindowFocusChangeListener m_windowFocusChangeListener;

    /**
     * Shows the soft keyboard once the window gains focus, then unregisters itself.
     */
    public class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                BaseUIUtil.showSoftKeyboard(getActivity().getCurrentFocus());
            }
            // The listener removes itself on the first focus change, gained or lost, so it fires
            // at most once; clearing the field keeps onPauseGuarded from removing it a second
            // time.
            getView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            setWindowFocusChangeListener(LorvaViaBaseFragment.this, null);
        }
    }

    public LorvaViaBaseFragment() {
        super();
    }

    /**
     * Resolves the resource string, then takes the same path as the String overload.
     */
    public void preprocessHtmlAndSetText(TextView aTv, int aTextResId) {
        preprocessHtmlAndSetText(aTv, ResourceStrings.getString(aTextResId));
    }

    public void preprocessHtmlAndSetText(TextView aTv, String aText) {
        // Link colors are substituted before Html.fromHtml parses the text; list tags go to
        // HtmlListTagHandler.
        aTv.setText(Html.fromHtml(preprocessHtml(aText, aTv.getContext()), null, HtmlListTagHandler.forActivity(getActivity())));
    }

    /**
     * Used by WindowFocusListener to drop the fragment's reference once it has fired.
     */
    public static void setWindowFocusChangeListener(LorvaViaBaseFragment aFragment, ViewTreeObserver.OnWindowFocusChangeListener aListener) {
        aFragment.m_windowFocusChangeListener = aListener;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey aKey, Object... aArgs) {
        // These fragments subscribe to no data, so every key gets the shared EMPTY subscription.
        return BaseSubscription.EMPTY;
    }

    public static Bundle createBundle(int titleResId) {
        Bundle bundle = new Bundle();
        // A zero id is left out; onCreateGuarded then reads the getInt default of 0, which has the
        // same meaning.
        if (titleResId != 0) {
            bundle.putInt(TITLE, titleResId);
        }        
        return bundle;
    }

    public LorvaViaActivity getLorvaViaActivity() {
        FragmentActivity activity = getActivity();
        // Returns null when a different activity hosts the fragment, and both lifecycle methods
        // below check for that.
        if (activity instanceof LorvaViaActivity) {
            return (LorvaViaActivity) activity;
        }
        return null;
    }

    public static LorvaViaPinEnterController.PinType defaultEnterPinType() {
        // A config flag chooses a numeric PIN entry; otherwise the entry is alphabetic.
        return AppConfig.PinSettings.isLorvaViaPinNumersOnly() ? LorvaViaPinEnterController.PinType.NUMERIC : LorvaViaPinEnterController.PinType.ALPHABETIC;
    }

    public String keyAppName() {
        return AppStrings.resolve("${keyApp}");
    }

    private String formatColor(Context aContext, int aAttr) {
        return BaseUIUtil.toHexColor(BaseUIUtil.resolveColor(aContext, aAttr));
    }

    private String initLinkColorIfNeeded(Context aContext) {
        // Builds the hex string anew on each call from the attribute given by getLinkColorAttr.
        return formatColor(aContext, getLinkColorAttr());
    }

    /**
     * Override in children fragments to re-theme html links
     */
    public int getLinkColorAttr() {
        return R.attr.colorAccent;
    }

    /**
     * Clear error state when user fixes the problem
     *
     * @param aLayout - view
     */
    public void addClearingTextChangedListener(final TextInputLayout aLayout) {
        // Any edit clears the error, so a validation message shows only until the user types
        // again.
        aLayout.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable aEditable) {
                clearEditTextError(aLayout);
            }
        });
    }

    public void clearEditTextError(TextInputLayout aLayout) {
        aLayout.setError(null);
        aLayout.setErrorEnabled(false);
    }

    public void setEditTextErrorState(TextInputLayout aLayout, ValidationResult result) {
        String error = result.getError();
        // A null error means the input passed validation.
        if (error == null) {
            clearEditTextError(aLayout);
        } else {
            aLayout.setError(error);
        }
    }

    public InputFilter[] createPasswordFilter() {
        // Only an ASCII character filter and no length limit, unlike the username and PIN filters.
        return new InputFilter[]{new AsciiUsernameFilter()};
    }

    public InputFilter[] createUsernameFilter() {
        int length = getResources().getInteger(R.integer.lorvavia_userName_maxLength);
        // Filters run in array order: text is lower-cased, then restricted to allowed characters,
        // then cut to the configured maximum length.
        return new InputFilter[]{new LoginActLogic.LowerCaseInputFilter(), new UsernameCharFilter(), new InputFilter.LengthFilter(length)};
    }

    public InputFilter[] createPinFilter() {
        int length = getResources().getInteger(R.integer.lorvavia_pin_maxLength);
        return new InputFilter[]{new AsciiUsernameFilter(), new InputFilter.LengthFilter(length)};
    }

    /**
     * Override to change the soft keyboard behaviour on resume
     */
    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
    }

    @Override
    public void onAttachGuarded(Context aContext) {
        super.onAttachGuarded(aContext);
        initLinkColorIfNeeded(aContext);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, which means no title resource.
            m_titleTextResId = getArguments().getInt(TITLE);
        }        
    }

    public void createPinEnterController(View rootView, List<LorvaViaPinEnterController.PinEnterListener> listeners) {
        m_pinEnterController = new LorvaViaPinEnterController(rootView, listeners);
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle aSavedInstanceState) {
        LayoutInflater cur = super.onGetLayoutInflater(aSavedInstanceState);
        
        // Impact builds keep the inflater untouched. Other builds wrap it in the dark or light
        // LorvaVia overlay, and an overlay id of 0 means no wrapping.
        if (!AllowedFeatures.isImpactBuild()) {
            int themeOverlay = getThemeOverlayId(cur.getContext());
            if (themeOverlay != 0) {
                // cloneInContext keeps the inflater's settings but resolves theme attributes
                // through the overlay.
                return cur.cloneInContext(new ContextThemeWrapper(cur.getContext(), themeOverlay));
            }            
        }
        return cur;
    }
    
    /**
     * Subclasses may return 0 to skip the overlay wrapping.
     */
    public int getThemeOverlayId(Context context) {
        if (ThemeUtil.isDarkTheme(context)) {
            return R.style.ThemeOverlay_TWS_LorvaVia_Dark;
        } else {
            return R.style.ThemeOverlay_TWS_LorvaVia_Light;
        }
    }

    public int getTitleTextResId() {
        return m_titleTextResId;
    }

    public CharSequence getTitleText() {
        return null;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        LorvaViaActivity activity = getLorvaViaActivity();
        if (activity != null) {
            // Text from getTitleText wins over the resource id; with neither, the title stays as
            // it was.
            CharSequence title = getTitleText();
            if (title != null) {
                activity.setTitle(title);
            } else {
                int titleResId = getTitleTextResId();
                if (titleResId != 0) {
                    activity.setTitle(titleResId);
                }
            }

            // Each resume sets the overflow menu from needOverflowMenu, and onPauseGuarded hides
            // it again.
            activity.show3dot(needOverflowMenu());
            
            switch (getSoftInputMode()) {
                case WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE:
                    // Without window focus, wait for it before showing the keyboard
                    if (getView().hasWindowFocus()) {
                        // Shows the keyboard for whichever view currently holds focus in the
                        // activity.
                        BaseUIUtil.showSoftKeyboard(activity.getCurrentFocus());
                    } else {
                        m_windowFocusChangeListener = new WindowFocusListener();
                        getView().getViewTreeObserver().addOnWindowFocusChangeListener(m_windowFocusChangeListener);
                    }
                    break;
                case WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN:
                    BaseUIUtil.hideSoftKeyboard(activity);
                    break;
                default:
                    // An unrecognised mode is logged and treated like SOFT_INPUT_STATE_HIDDEN.
                    Logger2.err("Unknown softInputMode in IB Key base Fragment: " + getSoftInputMode());
                    BaseUIUtil.hideSoftKeyboard(activity);
                    break;
            }

        }
    }

    /**
     * Whether the activity shows the overflow (3-dot) menu
     */
    public boolean needOverflowMenu() {
        return false;
    }
    
    @Override
    public void onSaveInstanceGuarded(Bundle aOutState) {
        super.onSaveInstanceGuarded(aOutState);

        if (m_pinEnterController != null) {
            // Lets the PIN controller keep the typed digits across recreation.
            m_pinEnterController.saveState(aOutState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (m_pinEnterController != null) {
            // savedInstanceState is null on first creation and is handed to the controller as is.
            m_pinEnterController.restoreState(savedInstanceState);
        }
    }

    /**
     * Override if provide custom settings (like hide 3dot menu)
     */
    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();

        LorvaViaActivity activity = getLorvaViaActivity();        
        if (activity != null) {
            // Hiding the menu here means the next resumed fragment decides whether it shows.
            activity.show3dot(false);
        }

        if (m_windowFocusChangeListener != null) {
            // A listener still waiting for focus is removed so it cannot show the keyboard after
            // the fragment has paused.
            getView().getViewTreeObserver().removeOnWindowFocusChangeListener(m_windowFocusChangeListener);
            m_windowFocusChangeListener = null;
        }
    }

    public String preprocessHtml(String aText, Context aContext) {
        // Each "{0}" in the text becomes the link color string; for example, an anchor's color
        // attribute written as "{0}" takes the getLinkColorAttr color. Text without "{0}" comes
        // back unchanged.
        return aText.replace("{0}", initLinkColorIfNeeded(aContext));
    }
}
