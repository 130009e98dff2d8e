package atws.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.bridge.LoginSubscription;
import atws.activity.image.StartupActivity;
import atws.activity.image.WelcomeActivity;
import atws.app.R;
import atws.app.TwsApp;
import devicekeystore.AndroidKeyStoreStandIn;

/**
 * The app starts as a phone starts it: TwsApp from the manifest, then the activity that answers the
 * launcher intent, which hands on to the splash screen; the splash goes on to the welcome or the
 * login screen once the platform start is over (on a new device, the welcome screen).
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (instrumentedPackages differs from the other tests'), so that the app's singletons that
// this start creates stay out of the other tests.
@Config(application = TwsApp.class, instrumentedPackages = "atws.activity.launcher")
public class LauncherActivityTest {

    @BeforeClass
    public static void deviceKeyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void launcherStartsTheSplashWhichGoesOnToWelcomeOrLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(TwsApp.class, app.getClass());
        assertNull("TwsApp.onCreate failed", TwsApp.getInstance().getStartupError());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        main.setClassName(app, launcher.activityInfo.name);
        Activity launched = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();

        Intent splash = shadowOf(launched).getNextStartedActivity();
        assertNotNull("the launcher started nothing", splash);
        assertEquals(StartupActivity.class.getName(), splash.getComponent().getClassName());

        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, splash).setup().get();
        // The splash waits 2 s and for the platform's post init, which runs on the worker thread.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            next = shadowOf(startup).getNextStartedActivity();
        }
        assertNotNull("the splash never went on", next);
        String target = next.getComponent().getClassName();
        assertTrue(target, target.equals(WelcomeActivity.class.getName())
            || target.equals(LoginSubscription.getLoginActivityClass().getName()));

        // A new device has nobody to log in yet: the welcome screen shows the company's logo.
        assertEquals(WelcomeActivity.class.getName(), target);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(welcome.isFinishing());
        assertNotNull("the welcome screen shows no logo", welcome.findViewById(R.id.largeLogo));
    }
}
