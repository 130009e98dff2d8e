package atws.activity.image;

import android.os.Bundle;
import android.widget.FrameLayout;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * The welcome screen of the main build: sign up, demo, contact and the way to the login
 * (WelcomeHostFragment).
 */
public class WelcomeActivity extends BaseActivity<BaseSubscription> {

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        FrameLayout holder = new FrameLayout(this);
        holder.setId(R.id.fragment_holder);
        setContentView(holder);
        if (savedInstanceState == null) {
            WelcomeHostFragment fragment = new WelcomeHostFragment();
            fragment.setArguments(WelcomeHostFragment.createBundle());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).commit();
        }
    }
}
