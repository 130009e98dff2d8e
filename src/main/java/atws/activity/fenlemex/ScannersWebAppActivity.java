package atws.activity.fenlemex;

import atws.activity.melneno.WebDrivenFragmentActivity;

/**
 * Hosts the scanners library web app, where the navigation menu opens it in place of the native
 * scanners when the scanners web app feature is on.
 */
public class ScannersWebAppActivity extends WebDrivenFragmentActivity<ScannersLibraryWebAppFragment> {

    @Override
    public ScannersLibraryWebAppFragment createFragment() {
        ScannersLibraryWebAppFragment fragment = new ScannersLibraryWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }
}
