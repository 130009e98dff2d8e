/*
 * Builds alert pages from an arguments bundle made by createFragmentBundle or createFragment, and
 * binds each view from those arguments when the view is created. Zero ids and null strings act as
 * "absent": a zero image or button resource, or a null text, hides that view instead of leaving it
 * empty. Both buttons hand the key id stored in the arguments to the listener field. The lambdas
 * read that field only when a button is clicked, so a listener set after the view exists, as the
 * controller does for a restored alert, still gets the clicks. The id getters decide which views
 * get bound.
 */
package atws.activity.lorvavia;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtil;

import app.resources2.ResourceStrings;

import org.json.JSONException;

/**
 * An alert page of the authenticator screens: an image, a title, an HTML content text, a note and
 * up to two buttons. The buttons report the alert's key id to the listener (the controller that
 * showed the alert).
 */
public class LorvaViaAlertFragment extends LorvaViaBaseFragment {

    /** Image mode of {@link #successImage(int)}: the light theme's image. */
    public static final int IMAGE_MODE_LIGHT = 0;
    /** Image mode of {@link #successImage(int)}: the dark theme's image. */
    public static final int IMAGE_MODE_DARK = 1;

    private static final String KEY_ID = "LorvaViaAlertFragment.keyId";
    private static final String ALERT_TITLE = "LorvaViaAlertFragment.alertTitle";
    private static final String CANCELABLE = "LorvaViaAlertFragment.cancelable";
    private static final String CONTENT = "LorvaViaAlertFragment.content";
    private static final String NOTE = "LorvaViaAlertFragment.note";
    private static final String IMAGE = "LorvaViaAlertFragment.image";
    private static final String IMAGE_TINT = "LorvaViaAlertFragment.imageTint";
    private static final String POSITIVE_BTN = "LorvaViaAlertFragment.positiveBtn";
    private static final String NEGATIVE_BTN = "LorvaViaAlertFragment.negativeBtn";

    /** Told which button of the alert was pressed, with the alert's key id. */
    public interface OnLorvaViaAlertFragmentListener {
        void onAlertPositive(int keyId);

        void onAlertNegative(int keyId);
    }

    private OnLorvaViaAlertFragmentListener m_listener;

    /**
     * The arguments of an alert page. A 0 resource id, a null text or a 0 image leaves that part
     * hidden; imageTintAttr 0 keeps the image's own colours.
     */
    public static Bundle createFragmentBundle(int titleResId, int keyId, String alertTitle, boolean cancelable, String content, String note,
                                              int imageResId, int imageTintAttr, int positiveBtnResId, int negativeBtnResId) {
        // The alert entries go into the same bundle that the base page's createBundle returns,
        // after its title resource entry.
        Bundle bundle = createBundle(titleResId);
        bundle.putInt(KEY_ID, keyId);
        bundle.putString(ALERT_TITLE, alertTitle);
        bundle.putBoolean(CANCELABLE, cancelable);
        bundle.putString(CONTENT, content);
        bundle.putString(NOTE, note);
        bundle.putInt(IMAGE, imageResId);
        bundle.putInt(IMAGE_TINT, imageTintAttr);
        bundle.putInt(POSITIVE_BTN, positiveBtnResId);
        bundle.putInt(NEGATIVE_BTN, negativeBtnResId);
        return bundle;
    }

    /**
     * This is the short form: no page title resource, cancelable, no note and no tint. For
     * example, showError passes image 0, positive OK and negative 0, which gives a page with the
     * image hidden and a single OK button.
     */
    public static LorvaViaAlertFragment createFragment(int keyId, String alertTitle, String content, int imageResId, int positiveBtnResId, int negativeBtnResId) {
        LorvaViaAlertFragment fragment = new LorvaViaAlertFragment();
        fragment.setArguments(createFragmentBundle(0, keyId, alertTitle, true, content, null, imageResId, 0, positiveBtnResId, negativeBtnResId));
        return fragment;
    }

    /** The success image that fits the theme of the context. */
    public static int successImage(Context context) {
        return successImage(ThemeUtil.isDarkTheme(context) ? IMAGE_MODE_DARK : IMAGE_MODE_LIGHT);
    }

    /**
     * Any mode other than IMAGE_MODE_DARK, including unknown values, gives the light image.
     */
    public static int successImage(int imageMode) {
        return imageMode == IMAGE_MODE_DARK ? R.drawable.lorvavia_success_dark : R.drawable.lorvavia_success_light;
    }

    public void setOnLorvaViaAlertFragmentListener(OnLorvaViaAlertFragmentListener listener) {
        m_listener = listener;
    }

    /**
     * Without arguments this returns 0. A stored key id of 0 looks the same, so 0 does not tell
     * whether arguments exist.
     */
    public int keyId() {
        Bundle args = getArguments();
        return args != null ? args.getInt(KEY_ID) : 0;
    }

    /** Whether back may dismiss the alert. */
    public boolean isCancelable() {
        Bundle args = getArguments();
        // Back may dismiss the alert when there are no arguments or the flag was never stored.
        return args == null || args.getBoolean(CANCELABLE, true);
    }

    /**
     * onViewCreatedGuarded finds every view through these getters, so overriding one binds a
     * different view id.
     */
    public int getAlertIvId() {
        return R.id.alert_icon;
    }

    public int getTitleTvId() {
        return R.id.titleTextView;
    }

    public int getContentTvId() {
        return R.id.contentTextView;
    }

    public int getNoteTvId() {
        return R.id.noteTextView;
    }

    public int getPositiveBtnId() {
        return R.id.positiveButton;
    }

    public int getNegativeBtnId() {
        return R.id.negativeButton;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lorvavia_alert_fragment, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // A missing bundle is replaced by an empty one, where every getInt is 0 and every
        // getString is null, so each part ends up hidden.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        ImageView image = view.findViewById(getAlertIvId());
        // A layout without the image view is skipped instead of failing. The same holds for the
        // text and button views in bindText and bindButton.
        if (image != null) {
            int imageResId = args.getInt(IMAGE);
            image.setVisibility(imageResId != 0 ? View.VISIBLE : View.GONE);
            if (imageResId != 0) {
                image.setImageResource(imageResId);
                int tintAttr = args.getInt(IMAGE_TINT);
                if (tintAttr != 0) {
                    // The tint attribute is resolved against the view's context, so the colour
                    // follows the theme in use.
                    image.setColorFilter(BaseUIUtil.resolveColor(view.getContext(), tintAttr));
                }
            }
        }
        bindText(view.findViewById(getTitleTvId()), args.getString(ALERT_TITLE));
        bindText(view.findViewById(getContentTvId()), args.getString(CONTENT));
        bindText(view.findViewById(getNoteTvId()), args.getString(NOTE));

        // The key id is read once here and captured by both lambdas. Changing the arguments later
        // does not change what the buttons report.
        final int keyId = args.getInt(KEY_ID);
        bindButton(view.findViewById(getPositiveBtnId()), args.getInt(POSITIVE_BTN), v -> {
            if (m_listener != null) {
                m_listener.onAlertPositive(keyId);
            }
        });
        bindButton(view.findViewById(getNegativeBtnId()), args.getInt(NEGATIVE_BTN), v -> {
            if (m_listener != null) {
                m_listener.onAlertNegative(keyId);
            }
        });
    }

    private void bindText(TextView textView, String text) {
        if (textView == null) {
            return;
        }
        // Only a null text hides the view. Any other string is shown after going through
        // preprocessHtmlAndSetText.
        textView.setVisibility(text != null ? View.VISIBLE : View.GONE);
        if (text != null) {
            preprocessHtmlAndSetText(textView, text);
        }
    }

    private static void bindButton(View button, int textResId, View.OnClickListener listener) {
        if (button == null) {
            return;
        }
        // With resource 0 the button is hidden and gets no click listener.
        button.setVisibility(textResId != 0 ? View.VISIBLE : View.GONE);
        if (textResId != 0) {
            // The label is set only on TextView subclasses, which includes Button. The string
            // comes from ResourceStrings, not from setText with the resource id.
            if (button instanceof TextView) {
                ((TextView) button).setText(ResourceStrings.getString(textResId));
            }
            button.setOnClickListener(listener);
        }
    }
}
