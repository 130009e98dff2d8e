/*
 * Lets demo login code start a demo login with credentials and a UI provider, and obtain a
 * Context.
 */
package atws.shared.activity.login;

import android.content.Context;

import login.UserCredentialsForDemoEmail;

public interface DemoLoginHost {

    boolean startDemoLogin(UserCredentialsForDemoEmail sa, DemoLoginLogic.DemoLoginUiProvider uiProvider);

    Context context();

}
