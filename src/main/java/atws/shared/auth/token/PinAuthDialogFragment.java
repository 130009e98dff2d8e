/*
 * Confirms the user with the device lock-screen credential and reports the result to the
 * controller's callback. On first creation, the fragment launches the system confirm screen. Its
 * activity result reports success or failure and always dismisses the dialog. A device without a
 * secure keyguard fails at once. No view is returned.
 */
package atws.shared.auth.token;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.util.RequestCodes;

import fingerprint.AuthCallback;

import app.resources2.ResourceStrings;

import resources.StringIds;

import utils.Logger2;

public class PinAuthDialogFragment extends TstBaseFragment {

    private void authSucceedWithPin() {
        // Uses the controller's callback directly rather than the overridable callback().
        AuthCallback callback = tstController().getCallback();
        if (callback != null) {
            callback.authSucceedWithPin(callId());
        } else {
            Logger2.logWarning("PinAuthDialogFragment.authSucceedWithPin ignored since callback is missing");
        }
    }

    private void authenticate() {
        KeyguardManager kgm = (KeyguardManager) getActivity().getSystemService(Activity.KEYGUARD_SERVICE);
        // Without a secure lock screen there is no credential to confirm, so the failure is
        // reported with logout and the dialog is closed.
        if (kgm.isKeyguardSecure()) {
            Intent i = kgm.createConfirmDeviceCredentialIntent(ResourceStrings.getString(StringIds.confirmCredentialTitle), ResourceStrings.formatString(StringIds.confirmCredentialDescription, "${mobileTws}"));
            startActivityForResult(i, RequestCodes.confirmDeviceCredential);
            log("Started");
        } else {
            authFailed(ResourceStrings.getString(StringIds.keyguardNotSecure));
            log("Failed: Keyguard is not secure");
            dismiss();
        }
    }

    @Override
    public String logPrefix() {
        return "Pin fragment";
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // A different request code or any result other than RESULT_OK counts as a failure with
        // logout.
        if (requestCode == RequestCodes.confirmDeviceCredential && resultCode == Activity.RESULT_OK) {
            log("Succeed");
            authSucceedWithPin();
        } else {
            log("Failed");
            authFailed(ResourceStrings.getString(StringIds.authenticationFailed));
        }
        dismiss();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only on first creation, so a recreated fragment does not open a second confirm screen.
        if (savedInstanceState == null) {
            authenticate();
        }
        setCancelable(false);
        return null;
    }
}
