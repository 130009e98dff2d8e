package atws.shared.welcome.signup;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import atws.app.R;
import atws.shared.util.LinksUtils;
import welcome.WelcomeListener;

/**
 * The sign-up choice of the welcome screen, as a bottom sheet (tag "TwsSignupBottomSheetDialogFragment"): a new
 * application or the continuation of one that was started. The choice goes to the welcome listener.
 */
public class TwsSignupBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public static final String TAG = "TwsSignupBottomSheetDialogFragment";

    private WelcomeListener m_listener;

    /** The listener that hears the choice; the welcome screen hands it again after a re-creation. */
    public void signupListener(WelcomeListener listener) {
        m_listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        Button signUp = new Button(inflater.getContext());
        signUp.setText(R.string.SIGN_UP);
        signUp.setOnClickListener(v -> choose(LinksUtils.TwsSignupType.Universal));
        root.addView(signUp);

        TextView continueApplication = new TextView(inflater.getContext());
        continueApplication.setText(Html.fromHtml(getString(R.string.LOGIN_ERROR_BS_MSG_CONTINUE_APPLICATION)));
        continueApplication.setPadding(0, pad, 0, 0);
        continueApplication.setOnClickListener(v -> choose(LinksUtils.TwsSignupType.ContinueApplication));
        root.addView(continueApplication);
        return root;
    }

    private void choose(LinksUtils.TwsSignupType type) {
        WelcomeListener listener = m_listener;
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.onSignUpClicked(type);
        }
    }
}
