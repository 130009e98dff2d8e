package atws.screens.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import atws.activity.base.MultiFragmentActivity;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.debug.TestFragment;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.login.LoginAbstractActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * On a tablet in landscape, a single-fragment screen (here the login options) hands on to the multi-fragment screen,
 * which, with no page remembered before login, shows the debug page; its PIN button shows the PIN dialog, which asks the device
 * for its credential; on a device without biometrics its biometric button leaves the page as it is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.pages.debug", qualifiers = "w1280dp-h800dp-land")
public class DebugPageTest extends StandInTest {

    @Test
    public void multiFragmentScreenShowsTheDebugPage() throws Exception {
        LoginAbstractActivity login = LauncherActivityTest.openLoginScreen();
        View logo = login.findViewById(R.id.companyName);
        for (int i = 0; i < 5; i++) {
            logo.performClick();
        }
        LoginOptionsActivity options = open(LoginOptionsActivity.class, started(login));
        assertTrue("the login options stayed on a tablet", options.isFinishing());
        Intent intent = started(options);
        assertNotNull("the login options handed on to nothing", intent);
        assertEquals(MultiFragmentActivity.class.getName(), intent.getComponent().getClassName());

        // The device has no biometrics.
        ((ShadowBiometricManager) Shadow.extract(login.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        MultiFragmentActivity multi = open(MultiFragmentActivity.class, intent);
        Fragment page = multi.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(page), page instanceof TestFragment);
        assertTrue(texts(multi).toString(), texts(multi).contains("PIN dialog"));
        // Its biometric button leaves the page as it is.
        multi.findViewById(R.id.authBiometric).performClick();
        assertTrue(String.valueOf(page), page.isResumed());
        KeyguardManager keyguard = (KeyguardManager) multi.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        // The device's settings app, which confirms the credential.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.ConfirmDeviceCredentialActivity");
        IntentFilter confirmFilter = new IntentFilter(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL);
        confirmFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(multi.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(multi.getPackageManager()).addIntentFilterForActivity(settings, confirmFilter);
        multi.findViewById(R.id.auth2).performClick();
        Intent confirm = started(multi);
        assertNotNull("the PIN dialog asked for no device credential", confirm);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
    }
}
