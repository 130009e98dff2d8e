package atws.activity.lorvavia;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources2.ResourceStrings;
import atws.app.R;

/**
 * Plain stand-in for the authenticator service, which is a sign-in service this host does
 * not have: the authenticator screens open on a single page saying it is not available here, with
 * the screen's title from the arguments. Back leaves the screen.
 */
public class LorvaViaStandInHostFragment extends LorvaViaHostFragment<LorvaViaStandInHostFragment.Controller, Void> {

    public static final String TITLE_ID = "atws.activity.lorvavia.standin.title";

    @Override
    public Controller createController(Bundle savedInstanceState, int rootHolder) {
        Controller controller = new Controller(savedInstanceState, this, rootHolder);
        if (controller.getFragment() == null) {
            controller.showFragment(new UnavailablePage(), "lorvavia_unavailable");
        }
        return controller;
    }

    public static class Controller extends LorvaViaFragmentController {
        public Controller(Bundle savedInstanceState, LorvaViaHostFragment<?, ?> hostFragment, int rootHolder) {
            super(savedInstanceState, hostFragment, rootHolder);
        }

        @Override
        public String titleText() {
            int titleId = getExtras().getInt(TITLE_ID, 0);
            return titleId != 0 ? ResourceStrings.getString(titleId) : null;
        }
    }

    /** The single page of the stand-in. */
    public static class UnavailablePage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding, padding, padding);
            text.setGravity(Gravity.CENTER);
            text.setText(ResourceStrings.getString(R.string.LORVAVIA_NOT_AVAILABLE));
            return text;
        }
    }
}
