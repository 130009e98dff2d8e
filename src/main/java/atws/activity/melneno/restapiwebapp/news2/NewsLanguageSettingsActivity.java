/*
 * Opens the news language settings in a REST web app activity. getStartIntent builds a launch
 * intent that carries empty web app parameters, and createFragment passes that intent's extras to
 * the settings fragment as its arguments.
 */
package atws.activity.melneno.restapiwebapp.news2;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.shared.web.WebAppParams;

/**
 * Hosts the news language settings, opened from the app settings.
 */
public class NewsLanguageSettingsActivity extends RestWebAppActivity<NewsLanguageSettingsFragment> {

    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, NewsLanguageSettingsActivity.class);
        // The parameters go in the extras because createFragment passes those extras on to the
        // fragment.
        intent.putExtra("atws.activity.webapp.url.data", new WebAppParams());
        return intent;
    }

    @Override
    public NewsLanguageSettingsFragment createFragment() {
        NewsLanguageSettingsFragment fragment = new NewsLanguageSettingsFragment();
        // Copying the extras makes the parameters from getStartIntent the fragment's arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
