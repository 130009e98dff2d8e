package dsa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import atws.app.R;
import atws.shared.auth.ADsaManager;
import app.resources2.ResourceStrings;
import text.StringUtils;

/**
 * Stand-in (as atws.shared.auth.ADsaManager) for the hand-over of a second-factor challenge to the broker's companion
 * authenticator app, a sign-in service of another app that is not rebuilt here: the intent carries the challenge for
 * that app; without it ADsaManager never offers the hand-over, and a required secure challenge ends in the error.
 */
public final class DsaIntents {

    public static final String ACTION = "atws.dsa.CHALLENGE";

    private DsaIntents() {
    }

    public static Intent create(String verifierHash, boolean hasTokenList, String verifier, boolean dsaEnabled, Context context) {
        return new Intent(ACTION)
                .putExtra("verifier_hash", verifierHash)
                .putExtra("verifier", verifier)
                .putExtra("has_token_list", hasTokenList)
                .putExtra("dsa_enabled", dsaEnabled)
                .putExtra("package", context.getPackageName());
    }

    /** The challenge could not be handed over: the service's error text, else the app's own. */
    public static void showError(Activity activity) {
        String error = ADsaManager.restErrorMessage();
        Toast.makeText(activity, StringUtils.isNotEmpty(error) ? error : ResourceStrings.getString(R.string.AUTH_NO_DSA_MESSAGE), Toast.LENGTH_LONG).show();
    }
}
