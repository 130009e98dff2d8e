package atws.shared.activity.login;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import atws.app.R;
import atws.shared.persistent.MiscUrlStorage;
import login.UserCredentialsForDemoEmail;

/**
 * The demo login popup: the user's email (and a password when the demo asks for one) and the consent to the
 * processing of the data; "Log in" hands them to the host's demo login, which validates them and answers here
 * with a toast when something is missing. The popup closes once the login has started.
 */
public class DemoLoginPopupDialog extends Dialog implements DemoLoginLogic.DemoLoginUiProvider {

    /** The kind of demo login the popup is for (DemoLoginPanel.createDemoEmailArgs puts it in the arguments). */
    public enum DemoLoginType {
        EMAIL_ONLY
    }

    private final DemoLoginHost m_host;
    private final EditText m_email;
    private final EditText m_password;
    private final CheckBox m_consent;

    public DemoLoginPopupDialog(DemoLoginHost host, Bundle args) {
        super(host.context());
        m_host = host;
        setTitle(R.string.demo_login_title);
        int padding = Math.round(16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        m_email = new EditText(getContext());
        m_email.setHint(R.string.email);
        m_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(m_email);

        m_password = new EditText(getContext());
        m_password.setHint(R.string.password);
        m_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(m_password);

        m_consent = new CheckBox(getContext());
        m_consent.setText(R.string.gdpr_consent);
        layout.addView(m_consent);

        Button login = new Button(getContext());
        login.setText(R.string.LOG_IN);
        login.setOnClickListener(v -> onLogin());
        layout.addView(login);

        setContentView(layout);
        prepare(args);
    }

    /**
     * Clears the fields for a new login; the password is asked only when the demo needs one.
     */
    public void prepare(Bundle args) {
        m_email.setText(null);
        m_password.setText(null);
        m_password.setVisibility(MiscUrlStorage.isPasswordDemo() ? View.VISIBLE : View.GONE);
        m_consent.setChecked(false);
    }

    private void onLogin() {
        String password = m_password.getVisibility() == View.VISIBLE ? m_password.getText().toString() : null;
        // An unticked consent counts as not answered.
        Boolean consent = m_consent.isChecked() ? Boolean.TRUE : null;
        UserCredentialsForDemoEmail user = new UserCredentialsForDemoEmail(m_email.getText().toString().trim(), password, null, consent);
        if (m_host.startDemoLogin(user, this)) {
            dismiss();
        }
    }

    @Override
    public void showToast(int stringRes, int duration) {
        Toast.makeText(getContext(), stringRes, duration).show();
    }

    /**
     * Dialogs are opened by the activity that owns the popup; without one nothing opens.
     */
    @Override
    public boolean showDialog(int id, Bundle args) {
        return getOwnerActivity() != null && getOwnerActivity().showDialog(id, args);
    }
}
