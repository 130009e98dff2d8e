/*
 * Builds the new-password controller from a session ID stored in the fragment arguments.
 * createBundle writes those arguments under the same key that createController reads.
 */
package atws.activity.lorvavia.newpassword;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import ibkeycontroller.LorvaViaNewPasswordController;

import ibkeymodel.LorvaViaHostModel;

public class LorvaViaNewPasswordHostFragment extends LorvaViaHostFragment<LorvaViaNewPasswordController, LorvaViaHostModel> {
    private static final String SESSION_ID = "atws.activity.lorvavia.newpassword.sessionId";

    @Override
    public LorvaViaNewPasswordController createController(Bundle savedInstanceState, int fragmentId) {
        // requireArguments throws if no arguments were set, and the session ID may be null when
        // the activity was not started with a VIEW intent.
        String sessionId = requireArguments().getString(SESSION_ID);
        return new LorvaViaNewPasswordController(savedInstanceState, this, fragmentId, sessionId);
    }

    public static Bundle createBundle(String sessionId) {
        Bundle bundle = new Bundle();
        bundle.putString(SESSION_ID, sessionId);
        return bundle;
    }
}
