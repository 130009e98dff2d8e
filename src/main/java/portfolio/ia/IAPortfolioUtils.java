/*
 * Opens advisor portfolio screens through single sign-on. Both paths build a ServerRequest aimed
 * at OpenIAActivity and pass it to AssoAuthenticator. openInvest also adds a TARGET query that
 * names the model. It runs through a TabPagerAdapter on the current activity's fragment manager.
 */
package portfolio.ia;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.impact.portfolio.ia.OpenIAActivity;

import app.navigation.DialogFactory;

import java.util.HashMap;
import java.util.Map;

import navigation2.AssoAuthenticator;
import navigation2.TabPagerAdapter;

import ssoserver.ServerRequest;

import utils.Logger2;

abstract public class IAPortfolioUtils {

  public static boolean iaPortfolioOpened;

  public static void openIaPortfolio(Context activity) {
    ServerRequest serverRequest = ServerRequest.Companion
        .create()
        .withActivity(OpenIAActivity.class);
    AssoAuthenticator.openSsoByBrowserType(activity, serverRequest);
  }

  /**
   * The current activity must be a FragmentActivity; any other activity, or none, is only logged.
   * Example: model "growth" gives the query TARGET=model:growth.
   */
  public static void openInvest(final String model) {
    final Activity activity = DialogFactory.getCurrentActivity();
    if (activity instanceof FragmentActivity) {
      FragmentActivity fragmentActivity = (FragmentActivity) activity;
      FragmentManager manager = fragmentActivity .getSupportFragmentManager();
      // onExecute builds and opens the request when execute() is called on this adapter. It uses
      // the activity captured above.
      new TabPagerAdapter(manager) {
        @Override
        public void onExecute() {
          Map<String, String> query = new HashMap<>();
          query.put("TARGET", "model:" + model);
          ServerRequest serverRequest = ServerRequest.Companion.create()
              .withActivity(OpenIAActivity.class)
              .withQuery(query);
          AssoAuthenticator.openSsoByBrowserType(activity, serverRequest);
        }
      }.execute();
    } else {
      Logger2.err("IAPortfolioUtils.openInvest(...) is triggered, but topMostActivity is not a FragmentActivity" + activity);
    }

  }
}
