/*
 * Shows a new password passed as a parcelable argument, with a Done button that triggers the
 * activity's back handling. The current encryption key is saved with the state, and on recreation
 * the password is shown only when that saved key equals the current one. A first creation always
 * shows it.
 */
package atws.activity.lorvavia.newpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

import control.ConnectionController;

import ibkeydata.PasswordData;

import java.util.Arrays;

public class LorvaViaNewPasswordFragment extends LorvaViaBaseFragment {
    /**
     * Argument key for the PasswordData given to createFragment.
     */
    private static final String PASSWORD = "password";
    /**
     * State key for the encryption key saved at save time and compared on recreation.
     */
    private static final String SECURITY_SEED = "LorvaViaNewPasswordFragment.securitySeed";

    public static LorvaViaNewPasswordFragment createFragment(PasswordData password) {
        LorvaViaNewPasswordFragment fragment = new LorvaViaNewPasswordFragment();
        Bundle args = new Bundle();
        args.putParcelable(PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_newpassword_fragment, container, false);
        TextView passwordView = (TextView) view.findViewById(R.id.passwordTextView);
        // With saved state, the password is filled in only if the stored key equals the current
        // key; if the key has changed, the text view keeps its layout default.
        if (savedInstanceState == null || Arrays.equals(savedInstanceState.getByteArray(SECURITY_SEED), ConnectionController.getInstance().getEncryptionKey())) {
            PasswordData newPassword = (PasswordData) getArguments().getParcelable(PASSWORD);
            passwordView.setText(newPassword.getPassword());
        }
        view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saves the key that onCreateViewGuarded compares after recreation.
        outState.putByteArray(SECURITY_SEED, ConnectionController.getInstance().getEncryptionKey());
    }
}
