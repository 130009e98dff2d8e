package atws.activity.image;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import atws.app.R;

/**
 * The main build's splash screen; it shows a progress wheel on the splash background.
 */
public class StartupActivity extends BaseStartupActivity {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.splash_background);
    }

    @Override
    public Fragment createFragment() {
        return new SplashFragment();
    }

    /**
     * The main build shows the welcome screen only when it has more than the login to offer.
     */
    @Override
    public boolean showWelcome() {
        return super.showWelcome() && WelcomeController.hasExtraFlags();
    }

    public static class SplashFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            ProgressBar progress = new ProgressBar(inflater.getContext());
            root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
            return root;
        }
    }
}
