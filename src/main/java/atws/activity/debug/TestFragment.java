/*
 * Test screen for authentication: two buttons open the app's auth and PIN dialogs through
 * AuthDialogController, and a third runs the system biometric prompt, which accepts a strong
 * biometric or the device credential. m_dialogOpened records which app dialog is showing. It is
 * saved with the instance state, and onCreateViewGuarded reopens the same dialog after recreation.
 * The AuthCallback methods receive the dialog results, show a toast and reset the flag to 0. The
 * biometric prompt is built only when the device reports it can authenticate; if nothing is
 * enrolled, the system enrollment screen is started instead.
 */
package atws.activity.debug;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.RequestCodes;

import auth.AuthCallback;

import app.auth.token.AuthDialogController;

import java.util.concurrent.Executor;

import utils.Logger2;

public class TestFragment extends BaseFragment implements AuthCallback {
    /**
     * Bundle key under which m_dialogOpened is saved and read back.
     */
    private static final String AUTH_TYPE = "auth_type";
    /**
     * Stays null unless canAuthenticate returned BIOMETRIC_SUCCESS; while null, the biometric
     * button's click does nothing.
     */
    private BiometricPrompt m_biometricPrompt;
    /**
     * 0 means no app dialog, 1 the auth dialog and 2 the PIN dialog; the biometric prompt never
     * changes it.
     */
    private int m_dialogOpened;
    private Executor m_executor;
    private AuthDialogController m_manager;
    private BiometricPrompt.PromptInfo m_promptInfo;

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.test, container, false);
        // Built anew with each view, with this fragment as callback, so dialog results arrive
        // through the AuthCallback methods below.
        this.m_manager = new AuthDialogController(getActivity().getSupportFragmentManager(), this);
        // Initialize the BiometricManager
        BiometricManager biometricManager = BiometricManager.from(view.getContext());
        // Check if biometric features are available on the device
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
            // Only this result builds the prompt; any result not listed in the switch falls
            // through with nothing done.
            case BiometricManager.BIOMETRIC_SUCCESS:
                setupBiometry();
                Logger2.log("App can authenticate using biometrics.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Logger2.log("No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Logger2.log("Biometric features are currently unavailable.");
                break;
            // Enrollment is started every time the view is created while nothing is enrolled; the
            // prompt is not built in that pass, so the biometric button stays inactive until the
            // view is created again.
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // Prompts the user to create credentials that your app accepts.
                Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                startActivityForResult(enrollIntent, RequestCodes.BIOMETRIC_ENROLL);
                break;
        }
        view.findViewById(R.id.auth).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                TestFragment.this.m_manager.showAuthDialog();
                // Set after showing, so a save at this point records the auth dialog and a
                // recreated view reopens it.
                TestFragment.this.m_dialogOpened = 1;
            }
        });
        view.findViewById(R.id.auth2).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                TestFragment.this.m_manager.showPinDialog();
                TestFragment.this.m_dialogOpened = 2;
            }
        });

        view.findViewById(R.id.authBiometric).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                if (TestFragment.this.m_biometricPrompt != null) {
                    TestFragment.this.m_biometricPrompt.authenticate(TestFragment.this.m_promptInfo);
                }
            }
        });
        // getInt returns 0 when the key is missing, so 0 or any value other than 1 and 2 reopens
        // nothing.
        if (savedInstanceState != null) {
            final int dialogOpened = savedInstanceState.getInt(AUTH_TYPE);
            if (dialogOpened == 1) {
                this.m_manager.showAuthDialog();
            } else if (dialogOpened == 2) {
                this.m_manager.showPinDialog();
            }
            this.m_dialogOpened = dialogOpened;
        }
        return view;
    }

    private void setupBiometry() {
        // The main executor runs the callbacks below on the UI thread, where their toasts are
        // shown.
        this.m_executor = ContextCompat.getMainExecutor(getContext());
        this.m_biometricPrompt = new BiometricPrompt(this, this.m_executor, new BiometricPrompt.AuthenticationCallback() {
            @Override // androidx.biometric.BiometricPrompt.AuthenticationCallback
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(TestFragment.this.getContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override // androidx.biometric.BiometricPrompt.AuthenticationCallback
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(TestFragment.this.getContext(), "Authentication succeeded!", Toast.LENGTH_SHORT).show();
            }

            @Override // androidx.biometric.BiometricPrompt.AuthenticationCallback
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(TestFragment.this.getContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
            }
        });
        // The allowed authenticators match the set checked in onCreateViewGuarded, so the prompt
        // also offers the device credential and takes no negative button text.
        this.m_promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("Biometric login for my app").setSubtitle("Log in using your biometric credential").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL).build();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // After any AuthCallback result the flag is 0 here, so nothing is reopened on restore.
        outState.putInt(AUTH_TYPE, this.m_dialogOpened);
    }

    @Override
    public String toString() {
        return "Authentication";
    }

    @Override
    public long callUid() {
        // Fixed uid of 0; the callbacks below ignore the callUid they receive.
        return 0L;
    }

    @Override
    public void authSucceedWithPin(long callUid) {
        Toast.makeText(getActivity(), "Pin auth succeed", Toast.LENGTH_LONG).show();
        this.m_dialogOpened = 0;
    }

    @Override
    public void authFailed(String message, long callUid, boolean shouldForceRelogin) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        this.m_dialogOpened = 0;
    }

    @Override
    public void authSucceedWithFingerprint(long callUid) {
        Toast.makeText(getActivity(), "Fingerprint auth succeed", Toast.LENGTH_LONG).show();
        this.m_dialogOpened = 0;
    }
}
