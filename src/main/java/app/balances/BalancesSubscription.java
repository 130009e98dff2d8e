/*
 * Runs the Balances web app as a subscription. On subscribe it registers a local-broadcast
 * receiver, prepares the subscription, and sends a BALANCES WebDrivenCommand through
 * ConnectionController. It keeps that command so onUnsubscribe can unset the same one before
 * cleaning up the web app. Initial data goes out once the web app reports it has loaded, and a
 * "PortfolioPagesEditorClosed" broadcast reloads the web app. The nested URL logic switches off
 * each optional URL parameter it overrides, while the SSO setting follows WebDrivenHost.
 */
package app.balances;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.ActivityHost;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import utils.CommonUtils;

import control.ConnectionController;

import org.json.JSONObject;

import melneno.CustomDataFiller;
import melneno.RestWebAppType;
import melneno.WebDrivenCommand;

public class BalancesSubscription extends RestWebAppSubscription {

  /**
   * Last command sent; null before the first subscribe and replaced on each one.
   */
  public WebDrivenCommand balancesCommand;

  public BalancesSubscription(BaseSubscription.SubscriptionKey key, WebAppParams i_initData) {
    super(key, i_initData);
    // The receiver is registered at construction, before any subscribe, and again on subscribe if an
    // unbind removed it. It is removed only in unbindActivity.
    registerPortfolioPagesEditorClosedReceiver();
  }

  /**
   * Guards against registering the receiver twice with LocalBroadcastManager; false until the
   * first registration.
   */
  private boolean m_editorClosedReceiverRegistered;

  /**
   * Field initializers run before the constructor body whatever their position, so this receiver
   * exists when the constructor registers it.
   */
  public final BroadcastReceiver portfolioEditorClosedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The intent filter already limits the action; the check repeats it before reloading.
      if (CommonUtils.areEqual(intent.getAction(), "PortfolioPagesEditorClosed")) {
        reloadWebApp(false);
      }
    }
  };

  private void registerPortfolioPagesEditorClosedReceiver() {
    if (m_editorClosedReceiverRegistered) {
      return;
    }
    m_editorClosedReceiverRegistered = true;
    // Registered on the application-wide LocalBroadcastManager instance, so it lives until
    // unbindActivity removes it.
    LocalBroadcastManager.getInstance(TwsApp.instance()).registerReceiver(
        portfolioEditorClosedReceiver,
        new IntentFilter("PortfolioPagesEditorClosed"));
  }

  @Override
  public void onSubscribe() {
    super.onSubscribe();
    registerPortfolioPagesEditorClosedReceiver();
    // The subscription is prepared before the command is built from webAppId and commandParams.
    prepareSubscription();
    sendBalancesCommand();
  }

  private void sendBalancesCommand() {
    WebDrivenCommand webDrivenCommand = new WebDrivenCommand(webAppId(), commandParams(), commandType().type());
    ConnectionController.getInstance().setCommand(webDrivenCommand);
    balancesCommand = webDrivenCommand;
  }

  @Override
  public void onWebAppLoaded() {
    sendInitialData();
  }

  @Override
  public void onUnsubscribe() {
    // Unsets the very command stored by sendBalancesCommand before the web app is cleaned up and
    // the base class unsubscribes.
    ConnectionController.getInstance().unsetCommand(balancesCommand);

    cleanupWebApp();

    super.onUnsubscribe();
  }

  @Override
  public void unbindActivity(ActivityHost i_oActivity) {
    LocalBroadcastManager.getInstance(TwsApp.instance()).unregisterReceiver(portfolioEditorClosedReceiver);
    // Clearing the flag lets the next onSubscribe register the receiver again.
    m_editorClosedReceiverRegistered = false;

    super.unbindActivity(i_oActivity);
  }

  @Override
  public String loggerName() {
    return "BalancesWebAppSubscription";
  }

  @Override
  public WebDrivenCommand.Type commandType() {
    return WebDrivenCommand.Type.BALANCES;
  }

  @Override
  public CustomDataFiller createCustomDataFiller() {
    // The filler leaves the JSON object unchanged, so no extra data goes to the web app.
    return new CustomDataFiller(webAppHost(), null) {
      @Override
      public void fill(JSONObject o) {
        // No custom data
      }
    };
  }

  @Override
  public RestWebAppUrlLogic createUrlLogic() {
    // Passes the subscription itself as the URL callback and initData as the page parameters.
    return new BalancesUrlLogic(this, RestWebAppType.BALANCES, initData);
  }

  @Override
  public String processData(JSONObject jsonObject) {
    return processDataDefault(jsonObject);
  }

  /**
   * WebApp URL Logic for Balances.
   */
  public static class BalancesUrlLogic extends atws.activity.melneno.restapiwebapp.RestWebAppInitLogic {

    /**
     * Each boolean override below returns false, which leaves that parameter out of the Balances
     * URL.
     */
    public BalancesUrlLogic(RestWebAppUrlLogic.UrlLogicCallback callback, RestWebAppType webAppType, WebAppParams paramsPage) {
      super(callback, webAppType, paramsPage);
    }

    @Override
    public boolean includeLocaleParam() {
      return false;
    }

    @Override
    public boolean includeDeviceParam() {
      return false;
    }

    @Override
    public boolean ssoDisallowed() {
      // Unlike the other overrides, this follows a shared host setting rather than a fixed value.
      return WebDrivenHost.isSsoDisallowed();
    }

    @Override
    public boolean includeFontScaleParam() {
      return false;
    }

    @Override
    public boolean includeTimezoneParam() {
      return false;
    }

    @Override
    public boolean includeSessionParam() {
      return false;
    }

    @Override
    public boolean includeAccountParam() {
      return false;
    }

    @Override
    public boolean includeFeatureFlagsParam() {
      return false;
    }

    @Override
    public boolean includeVersionParam() {
      return false;
    }

    @Override
    public boolean includeThemeParam() {
      return false;
    }
  }
}
