/*
 * Launches the UserVoice web app as a REST web app screen. prepareStartIntent builds an intent
 * that asks for a transparent activity and carries default WebAppParams. createFragment passes
 * that intent's extras to the fragment as its arguments, and the Impact trade launchpad is turned
 * off here.
 */
package atws.activity.melneno.restapiwebapp.uservoice;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.shared.web.WebAppParams;

public class UserVoiceActivity extends RestWebAppActivity<UserVoiceFragment> {
  @Override
  public UserVoiceFragment createFragment() {
    UserVoiceFragment fragment = new UserVoiceFragment();
    fragment.setArguments(getIntent().getExtras());
    return fragment;
  }

  public static Intent prepareStartIntent(Context context) {
    Intent intent = new Intent(context, UserVoiceActivity.class);
    intent.putExtra("atws.activity.transparent", true);
    intent.putExtra("atws.activity.webapp.url.data", new WebAppParams());
    return intent;
  }

  @Override
  public boolean enableImpactTradeLaunchpad() {
    return false;
  }
}
