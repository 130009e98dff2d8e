/*
 * Builds the welcome screen from a bit mask stored in its arguments. The mask decides whether the
 * sign-up and trade buttons show, how many bottom buttons are inflated and in which slots, and
 * whether the logo is clickable and an entry-point controller is created. Every button forwards to
 * m_listener, which is set after creation and which each click handler null-checks. The
 * entry-point controller is created in onViewCreatedGuarded, resumed in onResumeGuarded, and
 * released on back press or when the view is destroyed, whichever comes first.
 */
package atws.activity.image;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.activity.login.LorvaViaEntryPointController;
import atws.app.R;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.LinksUtils;
import atws.shared.welcome.signup.TwsSignupBottomSheetDialogFragment;

import app.root.UiHelper;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import org.json.JSONException;

import welcome.WelcomeListener;

/**
 * Fragment showing a welcome screen with a header logo,
 * a sub-header text and one or multiple buttons.
 *
 */
public class WelcomeFragment extends LorvaViaBaseFragment {
    /**
     * Flag, whether the Trade button should be shown.
     * The button navigates to the login screen.
     */
    public final static int TRADE = 0x4;

    /**
     * Flag for the sign-up button, which requests the Universal sign-up type.
     */
    public final static int SIGN_UP = 0x2;

    /**
     * Arguments key for the button mask; both onCreateViewGuarded and onViewCreatedGuarded read it
     * and default to 0.
     */
    private final static String BUTTON_FLAGS = "WelcomeFragment.buttonFlags";

    /**
     * Flag that makes the logo clickable and creates the entry-point controller;
     * computeButtonFlags does not set it.
     */
    public final static int IB_KEY = 0x1;

    /**
     * Bottom-panel flag; the panel holds up to three buttons chosen by TRY_DEMO, CONTACT_US and
     * WHY_IB.
     */
    public final static int TRY_DEMO = 0x10;

    public final static int WHY_IB = 0x20;

    public final static int CONTACT_US = 0x8;

    /**
     * Null until setOnWelcomeFragmentListener is called, so every click handler checks it before
     * use.
     */
    private WelcomeListener m_listener;

    /**
     * Non-null only from onViewCreatedGuarded with IB_KEY until the first of onBackPressed or
     * onDestroyViewGuarded.
     */
    private LorvaViaEntryPointController m_lorvaViaEntryPointController;

    /**
     * Creates the bundle for the fragment.
     *
     * @param buttonFlags presented buttons
     */
    public static Bundle createBundle(int buttonFlags) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUTTON_FLAGS, buttonFlags);
        return bundle;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.welcome_fragment, container, false);
        // Debug builds show the mobile brand name and use the motto setting, while other builds
        // show a fixed product name and keep the motto's layout default.
        boolean isWLBrand = ConnectionController.isDebugBuild();

        // A missing key gives 0, which hides sign-up and trade and removes the bottom panel.
        int buttonFlags = getArguments().getInt(BUTTON_FLAGS, 0);
        // The full logo is inflated from a stub, and its company name view may be absent, hence
        // the null checks.
        View companyLogoView = UiHelper.inflateFullLogo((ViewStub) v.findViewById(R.id.companyLogoStub));
        TextView companyNameTxtView = (TextView) companyLogoView.findViewById(R.id.companyName);
        if (!isWLBrand) {
            if (companyNameTxtView != null) {
                companyNameTxtView.setText("IBKR Mobile");
            }
        } else {
            if (companyNameTxtView != null) {
                companyNameTxtView.setText(ConnectionController.getMobileBrand());
            }
            View companyMotto = v.findViewById(R.id.companyMotto);
            boolean visible = getResources().getBoolean(R.bool.show_company_motto_wl);
            UiHelper.setVisibleOrGone(companyMotto, visible);
        }

        if ((buttonFlags & IB_KEY) > 0) {
            companyLogoView.setOnClickListener(v1 -> {
                if (m_listener != null) {
                    m_listener.onLogoClicked();
                }
            });
        }

        // Runs after the brand block so the separator picks up the motto visibility set there.
        v.findViewById(R.id.separatorRectangle).setVisibility(v.findViewById(R.id.companyMotto).getVisibility()); // same as CompanyMotto
        ViewStub bottomButtonPanelStab = (ViewStub) v.findViewById(R.id.bottomButtonsPanel);
        initBottomButtonsPanel(v, bottomButtonPanelStab, buttonFlags);

        View signUpBtn = v.findViewById(R.id.signUpButton);
        if ((buttonFlags & SIGN_UP) > 0) {
            signUpBtn.setVisibility(View.VISIBLE);
            signUpBtn.setOnClickListener(v12 -> {
                if (m_listener != null) {
                    m_listener.onSignUpClicked(LinksUtils.TwsSignupType.Universal);
                }
            });
        } else {
            signUpBtn.setVisibility(View.GONE);
        }

        // A sign-up bottom sheet that survived recreation is found by its tag and given the
        // current listener again.
        TwsSignupBottomSheetDialogFragment dialogFragment =
                (TwsSignupBottomSheetDialogFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("TwsSignupBottomSheetDialogFragment");
        if (dialogFragment != null) {
            dialogFragment.signupListener(m_listener);
        }

        View tradeButton = v.findViewById(R.id.tradeButton);
        if ((buttonFlags & TRADE) > 0) {
            tradeButton.setVisibility(View.VISIBLE);
            tradeButton.setOnClickListener(v13 -> {
                if (m_listener != null) {
                    m_listener.onTradeClicked();
                }
            });
        } else {
            tradeButton.setVisibility(View.GONE);
        }

        TwsToolbar twsToolbar = (TwsToolbar) v.findViewById(R.id.twsToolbar0);
        View settingsBtn = twsToolbar.findViewById(R.id.vertical_ellipsis_icon_id);
        // Opens the options menu only when the host is a BaseActivity, and the tap does nothing
        // for other hosts.
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = getActivity();
                if (act instanceof BaseActivity) {
                    act.onCreateOptionsMenu(null);
                }
            }
        });
        return v;
    }

    @Override
    public int getThemeOverlayId(Context context) {
        return 0;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        int buttonFlags = getArguments().getInt(BUTTON_FLAGS, 0);
        if ((buttonFlags & IB_KEY) > 0) {
            // Created only with IB_KEY, inside the child fragment manager and the
            // lorvaViaEntryPointFragmentHolder container.
            m_lorvaViaEntryPointController = new LorvaViaEntryPointController(savedInstanceState, requireContext(), getChildFragmentManager(), R.id.lorvaViaEntryPointFragmentHolder);
        }
    }

    /**
     * Called from WelcomeController.onBackPressed. Nulling the controller stops
     * onDestroyViewGuarded from releasing it a second time.
     */
    public void onBackPressed() {
        if (m_lorvaViaEntryPointController != null) {
            m_lorvaViaEntryPointController.release();
            m_lorvaViaEntryPointController = null;
        }
    }

    /**
     * Counts the selected bottom buttons to pick a 1-, 2- or 3-button layout, then fills the slots
     * in a fixed order of contact us, try demo and why ib, each taking the next id. Example:
     * TRY_DEMO and WHY_IB give a count of 2 and the 2-button layout, with try demo on firstButton
     * and why ib on secondButton.
     */
    private void initBottomButtonsPanel(ViewGroup root, ViewStub vewStub, int buttonFlags) {
        boolean showContactUs = (buttonFlags & CONTACT_US) > 0;
        boolean showTryDemo = (buttonFlags & TRY_DEMO) > 0;
        boolean showWhyIb = (buttonFlags & WHY_IB) > 0;
        int whichBottomPanel = 0;

        if (showTryDemo) {
            whichBottomPanel++;
        }
        if (showContactUs) {
            whichBottomPanel++;
        }

        if (showWhyIb) {
            whichBottomPanel++;
        }

        int[] ids;

        if (whichBottomPanel != 0) {
            switch (whichBottomPanel) {
                case 1:
                    vewStub.setLayoutResource(R.layout.welcome_fragment_bottom_1btn);
                    ids = new int[]{R.id.firstButton};
                    break;
                case 2:
                    vewStub.setLayoutResource(R.layout.welcome_fragment_bottom_2btn);
                    ids = new int[]{R.id.firstButton, R.id.secondButton};
                    break;
                // The default case covers a count of 3, the largest count the three flags can
                // give.
                default:
                    vewStub.setLayoutResource(R.layout.welcome_fragment_bottom_3btn);
                    ids = new int[]{R.id.firstButton, R.id.secondButton, R.id.thirdIbButton};
                    break;
            }
            // The layout must be chosen with setLayoutResource before the ViewStub is inflated.
            View view = vewStub.inflate();
            int idi = 0;

            if (showContactUs) {
                TextView tv = (TextView) view.findViewById(ids[idi++]);
                tv.setText(R.string.CONTACT_US);
                tv.setOnClickListener(v -> {
                    if (m_listener != null) {
                        m_listener.onContactUsClicked();
                    }
                });
            }

            if (showTryDemo) {
                TextView tv = (TextView) view.findViewById(ids[idi++]);
                // The label depends on whether the last login was a demo login.
                tv.setText(AppConfig.instance.isLastLoginIsDemo() ? R.string.RETURN_TO_THE_DEMO : R.string.TRY_THE_DEMO);
                tv.setOnClickListener(v -> {
                    if (m_listener != null) {
                        m_listener.onTryDemoClicked();
                    }
                });
            }

            if (showWhyIb) {
                // Why ib always fills the last slot, so idi is not advanced.
                TextView tv = (TextView) view.findViewById(ids[idi]);
                tv.setText(ResourceStrings.getFormattedString(R.string.WHY_INTERACTIVE_BROKERS_3, "${companyNameLocal}"));
                tv.setOnClickListener(v -> {
                    if (m_listener != null) {
                        m_listener.onWhyIbClicked();
                    }
                });
            }
        } else {
            // With no bottom buttons, the stub is removed from the root and never inflated.
            root.removeView(vewStub);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_lorvaViaEntryPointController != null) {
            m_lorvaViaEntryPointController.onResume();
        }
    }

    @Override
    public void onDestroyViewGuarded() {
        super.onDestroyViewGuarded();
        if (m_lorvaViaEntryPointController != null) {
            m_lorvaViaEntryPointController.release();
            // Nulled so that a later onBackPressed does not release it again.
            m_lorvaViaEntryPointController = null;
        }
    }

    /**
     * @param listener the logic to be associated with the resulting fragment
     */
    public void setOnWelcomeFragmentListener(WelcomeListener listener) {
        m_listener = listener;
    }
}
