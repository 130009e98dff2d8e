/*
 * Opens the settings web page of one lens. getStartIntent packs the lens's relative settings URL,
 * settings title and code name into WebAppParams under a single extra, and createFragment passes
 * all extras on to ImpactLensSettingsWebAppFragment.
 */
package atws.impact.lens;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppActivity;
import atws.shared.web.Lens;
import atws.shared.web.WebAppParams;

public class ImpactLensSettingsWebAppActivity extends BaseLensSettingsWebAppActivity<ImpactLensSettingsWebAppFragment> {

    @Override
    public ImpactLensSettingsWebAppFragment createFragment() {
        return ImpactLensSettingsWebAppFragment.getInstance(getIntent().getExtras());
    }

    public static Intent getStartIntent(Context context, Lens lens) {
        Intent intent = new Intent(context, ImpactLensSettingsWebAppActivity.class);
        intent.putExtra("atws.activity.webapp.url.data", new WebAppParams().relativeUrl(lens.settingsRelativeURL()).title(lens.settingsTitle()).lensCodeName(lens.codeName()));
        return intent;
    }
}
