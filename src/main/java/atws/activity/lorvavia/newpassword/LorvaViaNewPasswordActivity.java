/*
 * Opens the new-password flow from a VIEW intent, taking the session ID from the URI path with one
 * leading slash removed and passing it to the host fragment's arguments. Any other launch logs an
 * error, finishes the activity and still builds the host fragment, with a null session ID. The
 * activity asks to run in a separate task.
 */
package atws.activity.lorvavia.newpassword;

import android.content.Intent;
import android.net.Uri;

import atws.activity.lorvavia.LorvaViaActivity;

import utils.Logger2;

public class LorvaViaNewPasswordActivity extends LorvaViaActivity<LorvaViaNewPasswordHostFragment> {
    @Override
    public LorvaViaNewPasswordHostFragment createHostFragment() {
        String sessionId;
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // The path of the received URI carries the session ID, normally prefixed with "/".
            Uri intentsData = getIntent().getData();
            String path = intentsData.getPath();
            // For example, "/abc123" becomes "abc123"; an empty path or one without a leading
            // slash is kept as it is, with a warning.
            if (!path.isEmpty() && path.charAt(0) == '/') {
                path = path.substring(1);
            } else {
                LOG.warning("LorvaViaNewPasswordActivity is started and received \"path\" (" + path + ") doesn't start with \"/\" character. Use \"path\" as is for \"session ID\".");
            }
            sessionId = path;
        } else {
            Logger2.err("LorvaViaNewPasswordActivity has been started without Intent.ACTION_VIEW.");
            // finish() does not stop this method, so a host fragment is still returned with a null
            // session ID.
            finish();
            sessionId = null;
        }
        LorvaViaNewPasswordHostFragment hostFragment = new LorvaViaNewPasswordHostFragment();
        hostFragment.setArguments(LorvaViaNewPasswordHostFragment.createBundle(sessionId));
        return hostFragment;
    }

    @Override
    public boolean runInSeparateTask() {
        return true;
    }
}
