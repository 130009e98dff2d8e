/*
 * Opens the account screen from the main screen's nav menu. It checks that the click starts
 * AccountActivity and that the opened activity shows the text in Screens.ACCOUNT.
 */
package atws.screens.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.activity.account.AccountActivity;
/** The account screen, from the main screen's nav menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.account", qualifiers = "w360dp-h1800dp")
public class AccountScreenTest extends StandInTest {

    @Test
    public void accountOpensFromTheNavMenuWithTheAccount() throws Exception {
        RootContainerActivity root = openMainScreen();
        // Here clickMenu must return the started intent; a null would make the next line throw
        // NullPointerException instead of failing an assertion.
        Intent intent = Screens.clickMenu(root, "Account");
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        AccountActivity account = open(AccountActivity.class, intent);
        assertTrue(texts(account).toString(), texts(account).contains(Screens.ACCOUNT));
    }
}
