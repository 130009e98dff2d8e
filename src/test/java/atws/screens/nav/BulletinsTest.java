package atws.screens.nav;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.bulletin.BulletinDetailsFragment;
import atws.activity.fyi.NotificationFragment;
import atws.activity.main.HeaderNotificationMgr;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/** The bulletins, from the main screen's notification header: the notifications page on its bulletin tab. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.bulletins")
public class BulletinsTest extends StandInTest {

    @Test
    public void bulletinClickOpensTheBulletinTab() throws Exception {
        RootContainerActivity main = openMainScreen();
        assertTrue(HeaderNotificationMgr.handleNotificationClick(main, HeaderNotificationMgr.ClickSource.Bulletin));
        Intent intent = started(main);
        assertNotNull("the bulletin click opened nothing", intent);
        RootContainerActivity page = open(RootContainerActivity.class, intent);
        NotificationFragment notifications = (NotificationFragment) page.fragment();
        ViewPager2 pager = page.findViewById(R.id.viewpager);
        idle(500);
        Fragment shown = notifications.getChildFragmentManager().findFragmentByTag("f" + pager.getAdapter().getItemId(pager.getCurrentItem()));
        assertTrue(String.valueOf(shown), shown instanceof BulletinDetailsFragment);
        assertNotNull("no bulletin browser", Screens.find(shown.getView(), notifications.getString(R.string.PREVIOUS)));
    }
}
