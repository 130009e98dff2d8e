/*
 * A fragment that shows a single line naming its section number. newInstance stores the number in
 * the argument bundle, and onCreateView reads it back to set the label, falling back to 1 when
 * there are no arguments.
 */
package atws.shared.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import resources.LayoutIds;
import resources.ViewIds;

public class PlaceHolderFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    public static PlaceHolderFragment newInstance(int sectionNumber) {
        PlaceHolderFragment fragment = new PlaceHolderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        View rootView = inflater.inflate(LayoutIds.placeholder_fragment, container, false);
        TextView textView = (TextView) rootView.findViewById(ViewIds.section_label);
        // Section 3 gives "Hello world from section: 3"; a bundle without the key gives 0, since
        // getInt defaults to 0.
        textView.setText("Hello world from section: " + ((getArguments() != null) ? getArguments().getInt(ARG_SECTION_NUMBER) : 1));
        return rootView;
    }
}
