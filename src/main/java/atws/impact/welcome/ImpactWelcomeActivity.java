/*
 * Hosts the impact welcome screen. start launches the activity, and onCreateGuarded places an
 * ImpactWelcomeHostFragment in a plain FrameLayout, passing the launch intent's extras on as the
 * fragment's arguments.
 */
package atws.impact.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * The impact build's welcome screen (ImpactWelcomeHostFragment).
 */
public class ImpactWelcomeActivity extends BaseActivity<BaseSubscription> {

    public static void start(Activity activity, boolean newTask) {
        Intent intent = new Intent(activity, ImpactWelcomeActivity.class);
        if (newTask) {
            // With newTask the welcome screen starts a fresh task and clears the old one, so back
            // cannot return to earlier screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        FrameLayout holder = new FrameLayout(this);
        holder.setId(R.id.fragment_holder);
        setContentView(holder);
        // After recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            ImpactWelcomeHostFragment fragment = new ImpactWelcomeHostFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).commit();
        }
    }
}
