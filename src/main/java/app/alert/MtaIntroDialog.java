/*
 * A message dialog that introduces a feature with three buttons. The top button records the intro
 * as shown, tracks an event and starts the app's root activity. The middle button has no action.
 * The bottom button and a cancel both defer the intro with showLater.
 */
package app.alert;

import android.app.Activity;
import android.content.Intent;

import atws.shared.persistent.AppConfig;
import atws.shared.persistent.FeatureIntro;

import app.navigation.NavigationHub;

import app.resources2.ResourceStrings;

import resources.StringIds;

import ui.dialog.MessageDialog;

public class MtaIntroDialog extends MessageDialog {

  public final Runnable openPortfolioRunnable = new Runnable() {
    @Override
    public void run() {
      // The shown flag is set before navigating, so the intro is marked shown even if starting the
      // activity fails.
      AppConfig.instance.setMtaShown(true);
      NavigationHub.trackEvent(MtaIntroDialog.this.getActivity());
      MtaIntroDialog.this.getContext().startActivity(new Intent(MtaIntroDialog.this.getContext(), NavigationHub.getLaunchIntents().getRootActivityClass()));
    }
  };

  public final Runnable showLaterRunnable = new Runnable() {
    @Override
    public void run() {
      FeatureIntro.MTA.showLater();
    }
  };

  public MtaIntroDialog(Activity a) {
    super(a, 55, false, false, ResourceStrings.getString(StringIds.mta_intro_title));
    // The cancel handler and the bottom button share showLaterRunnable, so dismissing the dialog
    // and pressing cancel act the same.
    setOnCancelRunnable(showLaterRunnable);
    setMessage(StringIds.mta_intro_message);
    String topButtonStr = ResourceStrings.getString(StringIds.mta_intro_top_button);
    setTopButton(topButtonStr, openPortfolioRunnable);
    String middleButtonStr = ResourceStrings.getString(StringIds.mta_intro_middle_button);
    setMiddleButton(middleButtonStr, null);
    final String cancelStr = ResourceStrings.getString(StringIds.mta_intro_cancel);
    setBottomButton(cancelStr, showLaterRunnable);
    // build is called after every setter above, so the title, message, buttons and cancel handler
    // it uses are already set.
    build();
  }
}
