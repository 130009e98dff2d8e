/*
 * Activity that hosts a news fragment. It picks the Impact or the regular fragment by build type
 * and can go fullscreen from an option flag in the params. Whether it opens in root sets both its
 * title layout and its navigation-root status.
 */
package atws.activity.melneno.restapiwebapp.news2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.impact.melneno.restapiwebapp.news2.ImpactNewsFragment;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppOption;
import atws.shared.web.WebAppParams;

import control.AllowedFeatures;

public class NewsActivity extends RestWebAppActivity<BaseNewsFragment> {

    @Override
    public BaseNewsFragment createFragment() {
        BaseNewsFragment fragment;
        // Impact builds get ImpactNewsFragment; all others get NewsFragment. Both receive the
        // intent extras as arguments.
        if (AllowedFeatures.isImpactBuild()) {
            fragment = new ImpactNewsFragment();
        } else {
            fragment = new NewsFragment();
        }
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public static Intent getStartIntent(Context context, WebAppParams params) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("atws.activity.webapp.url.data", params);
        return intent;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        refreshToolbar();
    }

    @Override
    public boolean showFeedbackButton() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        // The same openInRoot value drives isNavigationRoot: a root screen gets the plain title,
        // any other one gets a back button.
        return openInRoot()
                ? R.layout.window_title_default
                : R.layout.window_title_default_back;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        WebAppParams webAppUrlData = WebHtmlUtil.getWebAppUrlData(getIntent().getExtras());
        // The hideToolbar flag switches to fullscreen before super.onCreateGuarded runs, so the
        // base setup sees the fullscreen feature.
        if (webAppUrlData != null && WebAppOption.containsFlag(WebAppOption.hideToolbar, webAppUrlData.getOptionFlags())) {
            setFeatureFullscreen();
        }
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }
}
