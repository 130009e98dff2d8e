package atws.shared.ui.component;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Values are hidden while the screen is in privacy mode and shown again when it is switched off;
 * accounts are masked but for their last digits; texts marked NORMAL are never hidden.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrivacyModeTextViewTest {

    /** A screen with its own privacy mode, as the app's activities have. */
    public static class PrivacyActivity extends Activity implements PrivacyAware {
        boolean privacyMode;

        @Override
        public boolean privacyMode() {
            return privacyMode;
        }

        @Override
        public void privacyMode(boolean privacyMode) {
            this.privacyMode = privacyMode;
        }
    }

    @Test
    public void valuesFollowThePrivacyModeOfTheScreen() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        PrivacyModeTextView netLiq = new PrivacyModeTextView(activity);
        PrivacyModeTextView label = new PrivacyModeTextView(activity);
        label.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
        TextView account = new PrivacyModeTextView(activity);
        root.addView(netLiq);
        root.addView(label);
        root.addView(account);

        netLiq.setText("12,345.67");
        label.setText("Net Liquidity");
        account.setText("U1234567");
        PrivacyModeTextView.adjustPrivacyModeForAccount(account, "U1234567");
        assertEquals("12,345.67", netLiq.getText().toString());

        activity.privacyMode(true);
        PrivacyModeTextView.sendBroadcast(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(PrivacyDisplayMode.HIDDEN_TEXT, netLiq.getText().toString());
        assertEquals("Net Liquidity", label.getText().toString());
        assertEquals("UXXXXX67", account.getText().toString());

        // A value that arrives while privacy mode is on is hidden at once.
        netLiq.setText("99.00");
        assertEquals(PrivacyDisplayMode.HIDDEN_TEXT, netLiq.getText().toString());

        activity.privacyMode(false);
        PrivacyModeTextView.sendBroadcast(activity);
        ShadowLooper.idleMainLooper();
        assertEquals("99.00", netLiq.getText().toString());
        assertEquals("U1234567", account.getText().toString());
    }
}
