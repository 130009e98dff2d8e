/*
 * Builds the PIN page from the arguments that createFragment stores. The title and button text
 * come from resource ids, and the numeric flag sets the field's input type. A listener forwards
 * each PIN, with the request id and extra, to the controller given by setController. A PIN reaches
 * that listener in two ways: through the PIN enter controller wired to the field, or through the
 * button, which ignores an empty field. The controller is not kept in the arguments, so after the
 * fragment is recreated it stays null until setController is called again.
 */
package atws.activity.lorvavia;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import atws.app.R;
import atws.shared.ui.LorvaViaPinEnterController;

import app.resources2.ResourceStrings;

/**
 * The PIN page of the authenticator screens: a title, the PIN field and a button. The PIN typed
 * goes to the controller that asked for it ({@link LorvaViaFragmentController#requestPin}).
 */
public class LorvaViaPinFragment extends LorvaViaBaseFragment {

    /**
     * Argument keys; the values live in the fragment's Bundle, so they come back with a fragment
     * the system recreates.
     */
    private static final String REQUEST_ID = "LorvaViaPinFragment.requestId";
    private static final String NUMERIC = "LorvaViaPinFragment.numeric";
    private static final String EXTRA = "LorvaViaPinFragment.extra";
    private static final String PIN_TITLE = "LorvaViaPinFragment.pinTitle";
    private static final String BUTTON = "LorvaViaPinFragment.button";

    private LorvaViaFragmentController m_controller;

    public static LorvaViaPinFragment createFragment(int requestId, boolean numeric, int extra, int titleResId, int buttonResId) {
        Bundle args = new Bundle();
        args.putInt(REQUEST_ID, requestId);
        args.putBoolean(NUMERIC, numeric);
        args.putInt(EXTRA, extra);
        args.putInt(PIN_TITLE, titleResId);
        args.putInt(BUTTON, buttonResId);
        LorvaViaPinFragment fragment = new LorvaViaPinFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setController(LorvaViaFragmentController controller) {
        m_controller = controller;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_pin_fragment, container, false);
        // With no arguments every getInt gives 0 and getBoolean false, so the title is cleared,
        // the field takes text and the button reads OK.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        TextView title = view.findViewById(R.id.titleTextView);
        int titleResId = args.getInt(PIN_TITLE);
        // A title id of 0 means no title, not a resource lookup.
        title.setText(titleResId != 0 ? ResourceStrings.getString(titleResId) : null);
        EditText pinField = view.findViewById(R.id.pin_field);
        pinField.setFilters(createPinFilter());
        // Both input types hide the typed characters; the numeric one brings up the number keypad.
        pinField.setInputType(args.getBoolean(NUMERIC)
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Request id and extra are read when a PIN arrives; with no controller set yet the PIN is
        // dropped without notice.
        LorvaViaPinEnterController.PinEnterListener listener = pin -> {
            if (m_controller != null) {
                m_controller.onPinEntered(args.getInt(REQUEST_ID), args.getInt(EXTRA), pin);
            }
        };
        // The field's enter controller and the button share this one listener, so both report the
        // PIN the same way.
        createPinEnterController(pinField, Collections.singletonList(listener));
        TextView button = view.findViewById(R.id.positiveButton);
        int buttonResId = args.getInt(BUTTON);
        button.setText(ResourceStrings.getString(buttonResId != 0 ? buttonResId : R.string.OK));
        button.setOnClickListener(v -> {
            String pin = pinField.getText().toString();
            // Only an empty field is rejected here; length and content are not checked.
            if (!pin.isEmpty()) {
                listener.onPinEntered(pin);
            }
        });
        return view;
    }

    @Override
    public int getSoftInputMode() {
        // The keyboard opens with the page so the PIN can be typed at once.
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }
}
