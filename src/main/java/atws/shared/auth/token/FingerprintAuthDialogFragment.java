/*
 * Runs a fingerprint check in a dialog the user cannot close by back or outside taps, and reports
 * the outcome to an AuthCallback. onCreateGuarded builds the handler, the helper and an internal
 * callback. Each onResume posts a delayed start, and onPause cancels the running attempt through
 * its CancellationSignal. The internal callback turns helper events into help text, toasts,
 * authFailed or authSucceedWithFingerprint, and then dismisses. When the hardware is unsupported
 * or the helper is missing, a permission request is made instead, and a grant starts authenticate
 * again.
 */
package atws.shared.auth.token;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.CancellationSignal;

import atws.shared.util.PermissionsManager;

import control.LoginTelemetryManager;

import fingerprint.AuthCallback;
import fingerprint.FingerprintHelper;
import fingerprint.FingerprintUtils;

import javax.crypto.Cipher;

import app.resources2.ResourceStrings;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import utils.Logger2;

/**
 * UI layer of Fingerprint interaction.
 */
public class FingerprintAuthDialogFragment extends TstBaseFragment {

    /**
     * Delay in ms between onResume and the start of an attempt; the posted task checks isResumed
     * again, so a pause inside the delay skips the start.
     */
    public static final int USE_FINGERPRINT_DELAY = 200;
    /**
     * Only one such retry is ever scheduled, because retryCount in the internal callback is never
     * reset.
     */
    public static final int FINGERPRINT_BUSY_RETRY_TIMEOUT = 500; // 0.5 second to redo Fingerprint auth after FINGERPRINT_ERROR_CANCELED
    private static final String FINGERPRINT_PERMISSION = Manifest.permission.USE_FINGERPRINT;

    /**
     * Replaced on each attempt and null until the first one, which cancel() treats as
     * "authentication never started".
     */
    private CancellationSignal m_cancellationSignal;
    /**
     * Set by the Cancel button just before cancel(), so that onAuthenticationError can tell a user
     * cancel from a system cancel (both error 5); cleared once the error is reported.
     */
    private boolean m_canceledByUser = false;
    private TextView m_text;
    /**
     * Created in onCreateGuarded; onResume posts nothing while it is null.
     */
    private Handler m_handler;
    private FingerprintHelper m_fingerPrintManager;
    private FingerprintHelper.Callback m_intCallback;
    /**
     * Optional callback from setFingerprintAuthCallback; when set it wins over the controller's
     * callback.
     */
    private AuthCallback m_callback;

    /**
     * Handles three cases: no hardware support or no helper leads to a permission request; no
     * detected hardware or no enrolled finger reports failure and dismisses; otherwise an attempt
     * starts. An exception while starting reports failure with logout but leaves the dialog open.
     */
    private void authenticate() {
        log("FingerprintAuthDialogFragment.authenticate()");
        Context ctx = getContext();
        if (!FingerprintUtils.isHardwareSupported(ctx) || m_fingerPrintManager == null) {
            requestPermissionForFingerprint();
        } else {
            boolean hardwareDetected = FingerprintUtils.isNativeHardwareDetected(ctx, m_fingerPrintManager);
            boolean enrolledFingerprint = FingerprintUtils.hasNativeEnrolledFingerprint(ctx, m_fingerPrintManager);
            if (!hardwareDetected || !enrolledFingerprint) {
                Logger2.logWarning("unable to start authenticate() nativeHardwareDetected=" + hardwareDetected + "; hasNativeEnrolledFingerprint=" + enrolledFingerprint);
                authFailed("unable to start authenticate");
                dismiss();
            } else {
                try {
                    FingerprintHelper.CryptoWrapper cryptoWrapper = new FingerprintHelper.CryptoWrapper((Cipher) null);
                    // A fresh signal is needed for each attempt, because a CancellationSignal
                    // stays canceled once cancel() has been called.
                    m_cancellationSignal = new CancellationSignal();
                    m_fingerPrintManager.authenticate(cryptoWrapper, 0, m_cancellationSignal, m_intCallback, null);
                    log("Started", true);
                } catch (Exception e) {
                    log().err("Failed!", e);
                    authFailed(ResourceStrings.getString(StringIds.authenticationFailed));
                }
            }
        }
    }

    /**
     * With no attempt started there is nothing to cancel, so failure is reported with logout false
     * instead.
     */
    private void cancel() {
        if (m_cancellationSignal != null) {
            m_cancellationSignal.cancel();
        } else {
            Logger2.logWarning("FingerprintAuthDialogFragment.cancel() is called, but m_cancellationSignal is null. Authentication was not started. Logging out.");
            authFailed(ResourceStrings.getString(StringIds.authenticationNotStarted), false);
        }
    }

    /**
     * The rationale toast appears only when the system asks for it; onRequestPermissionsResult
     * restarts authenticate when the permission is granted.
     */
    private void requestPermissionForFingerprint() {
        if (shouldShowRequestPermissionRationale(FINGERPRINT_PERMISSION)) {
            Toast.makeText(getContext(), ResourceStrings.getString(StringIds.fingerprintPermissionRationale), Toast.LENGTH_LONG).show();
        }
        requestPermissions(new String[] { FINGERPRINT_PERMISSION }, PermissionsManager.generalRequestCode);
    }

    private void showHelpMsg(String msg) {
        // m_text is null until onCreateDialog inflates the view, and help text sent before then is
        // dropped.
        if (m_text != null) {
            m_text.setText(msg);
        }
    }

    @Override
    public AuthCallback callback() {
        // authFailed in the base class also goes through this method, so the explicit callback
        // receives failures as well as successes.
        if (m_callback == null) {
            return super.callback();
        }
        return m_callback;
    }

    @Override
    public String logPrefix() {
        return "Fingerprint fragment";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog hosts the view.
        View view = getActivity().getLayoutInflater().inflate(LayoutIds.fingerprintDialog, null);
        m_text = view.findViewById(ViewIds.fingerprintHelpText);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.fingerprintDialogTitle)
                .setNegativeButton(StringIds.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_canceledByUser = true;
                        cancel();
                    }
                })
                .setView(view)
                .create();
        // Only the Cancel button or a dismiss() call from the outcome handlers closes the dialog.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        Logger2.logInfo("FingerprintAuthDialogFragment.onCreateGuarded()");
        // The no-argument Handler binds to the current thread's looper, so delayed starts and
        // retries run on the thread that created the fragment.
        m_handler = new Handler();
        m_fingerPrintManager = FingerprintHelper.create(getContext());
        m_intCallback = new FingerprintHelper.Callback() {

            // Counts rejected fingers while resumed; error 7 ends login only when this is still
            // zero.
            private int failureCount;
            private int retryCount;

            // Reports every error except error 5 without a user cancel. For example, Cancel tapped
            // gives 5 with the flag set, which is reported with login continuing and the dialog
            // dismissed. A system 5 while the signal is not canceled triggers one retry after 500
            // ms. A 5 caused by cancel() in onPause finds the signal canceled, so nothing is
            // reported and nothing is retried.
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                boolean resumed = isResumed();
                Logger2.logDebug(String.format("FingerprintAuthDialogFragment.intCallback.onAuthenticationError: canceledByUser=%s; cancelSignalCanceled=%s; errMsgId=%s; errString=%s; resumed=%s", m_canceledByUser, m_cancellationSignal.isCanceled(), errMsgId, errString, resumed));
                if (resumed) {
                    showHelpMsg(ResourceStrings.getString(StringIds.fingerprintError));
                }
                // 5 is FINGERPRINT_ERROR_CANCELED
                if (5 != errMsgId || m_canceledByUser) {
                    m_canceledByUser = false;
                    // False only for error 7 before any finger was rejected; for example, 7 after
                    // two rejected fingers (failureCount 2) still continues login.
                    boolean shouldContinueLogin = !(7 == errMsgId && failureCount <= 0);
                    String errMsg = errString != null ? errString.toString() : ResourceStrings.getString(StringIds.fingerprintAuthFailed);
                    authFailed(errMsgId, errMsg, shouldContinueLogin);
                    if (resumed) {
                        if (!shouldContinueLogin) {
                            Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                        }
                        dismiss();
                    }
                    log(String.format("onAuthenticationError msgId=%s , msg=%s, %s", errMsgId, errMsg, shouldContinueLogin ? "Continue login(e.g. with PST)." : "Stop login.") , true);
                }
                // After a user cancel, the flag was cleared just above, so the canceled signal is
                // what blocks a retry here.
                if (5 == errMsgId && !m_canceledByUser && m_cancellationSignal != null && !m_cancellationSignal.isCanceled()) {
                    if (retryCount == 0) {
                        retryCount += 1;
                        log("FINGERPRINT_ERROR_CANCELED, wait a bit and retry...");
                        m_handler.postDelayed(this::retryAuthenticate, FINGERPRINT_BUSY_RETRY_TIMEOUT);
                    }
                }
            }

            // Skipped while paused; the next onResume starts a new attempt anyway.
            private void retryAuthenticate() {
                log("start authenticate() again after delay");
                if (isResumed()) {
                    authenticate();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationFailed()");
                if (isResumed()) {
                    failureCount++;
                    Toast.makeText(getContext(), ResourceStrings.getString(StringIds.fingerprintAuthFailed), Toast.LENGTH_SHORT).show();
                    log("onAuthenticationFailed", true);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationHelp() helpString=" + helpString);
                if (isResumed()) {
                    String msg = helpString != null ? helpString.toString() : "";
                    showHelpMsg(msg);
                    log("Help: " + helpString, true);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintHelper.AuthResult result) {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationSucceeded()");
                if (isResumed()) {
                    AuthCallback callback = callback();
                    if (callback != null) {
                        LoginTelemetryManager.getInstance().setBiometryUsed(true);
                        callback.authSucceedWithFingerprint(callId());
                    } else {
                        Logger2.logWarning("FingerprintAuthDialogFragment.onAuthenticationSucceeded ignored since callback is missing");
                    }
                    log("Succeed", true);
                    dismiss();
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            cancel();
        } catch (Exception e) {
            Logger2.logWarning("FingerPrintAuthDialog hardware issue in cancel");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial with the general code does nothing; any other request code is reported as a
        // failure with logout.
        if (requestCode == PermissionsManager.generalRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                authenticate();
            }
        } else {
            authFailed(ResourceStrings.getString(StringIds.permissionRequestFailed));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_handler != null) {
            m_handler.postDelayed(() -> {
                if (isResumed()) {
                    authenticate();
                }
            }, USE_FINGERPRINT_DELAY);
        }
    }

    /**
     * Read by callback() on every report, so it can be set at any time before the outcome.
     */
    public void setFingerprintAuthCallback(AuthCallback callback) {
        m_callback = callback;
    }
}
