/*
 * Builds the launch intent for a lens settings page and creates its fragment from the intent
 * extras.
 */
package atws.activity.melneno.restapiwebapp.lens.settings;

import android.content.Context;
import android.content.Intent;

import atws.shared.web.Lens;
import atws.shared.web.WebAppParams;

public class LensSettingsWebAppActivity extends BaseLensSettingsWebAppActivity<LensSettingsWebAppFragment> {
    @Override
    public LensSettingsWebAppFragment createFragment() {
        return LensSettingsWebAppFragment.getInstance(getIntent().getExtras());
    }

    public static Intent getStartIntent(Context context, Lens lens) {
        Intent intent = new Intent(context, LensSettingsWebAppActivity.class);
        // The params carry the lens's settings URL, its title and its code name; the fragment
        // later turns the code name back into a lens through getCurrentLens.
        WebAppParams webAppParams = new WebAppParams()
                .setRelativeUrl(lens.settingsRelativeURL())
                .setTitle(lens.settingsTitle())
                .setLensCodeName(lens.codeName());
        intent.putExtra("atws.activity.webapp.url.data", webAppParams);
        return intent;
    }
}
