package atws.activity.melneno.restapiwebapp.discover;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;

/**
 * Shows a Discover container of the navigation menu: the Discover web app for one container id.
 */
public class DiscoverActivity extends RestWebAppActivity<DiscoverFragment> {

    public static Intent createIntent(Context context, String containerId) {
        Intent intent = new Intent(context, DiscoverActivity.class);
        intent.putExtra(DiscoverFragment.CONTAINER_ID, containerId);
        return intent;
    }

    @Override
    public DiscoverFragment createFragment() {
        DiscoverFragment fragment = new DiscoverFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
