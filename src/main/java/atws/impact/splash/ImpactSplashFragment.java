/*
 * Builds the splash view in code, without a layout file: a frame holding a single progress
 * indicator.
 */
package atws.impact.splash;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * The impact splash: a progress wheel over the splash background while the platform starts.
 */
public class ImpactSplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // The indicator keeps its own size and sits centered at the bottom of the frame.
        root.addView(new ProgressBar(inflater.getContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        return root;
    }
}
