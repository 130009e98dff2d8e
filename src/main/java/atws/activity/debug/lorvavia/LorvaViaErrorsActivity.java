/*
 * Opens the debug screen that lists LorvaVia errors, hosting a LorvaViaErrorsHostFragment inside
 * the shared LorvaVia activity shell.
 */
package atws.activity.debug.lorvavia;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;

import strings.AppStrings;

public class LorvaViaErrorsActivity extends LorvaViaActivity<LorvaViaErrorsHostFragment> {

    @Override
    public LorvaViaErrorsHostFragment createHostFragment() {
        return new LorvaViaErrorsHostFragment();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The "${keyApp}" placeholder in the title is substituted before the base creation runs.
        setTitle(AppStrings.substitute(getTitle().toString(), "${keyApp}"));
        super.onCreateGuarded(savedInstanceState);
    }
}
