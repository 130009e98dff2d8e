package atws.activity.melneno;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.shared.activity.orders.oe2.Oe2KeyboardView;
import atws.shared.util.BaseUIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native number keyboard that a web app asks for ("user_input_on"/"user_input_off"): shown at the bottom of
 * the web app's view, each key goes to the subscription (onKeyboardInput), which sends the text to the web app.
 * Options the web app gives ([{"key", "value"}]) are shown as a row of choices above the keys; a chosen one is
 * sent by its key (sendSelectedOption).
 */
public class WebKeyboardLogic {
    private final View m_root;
    private final RestWebAppSubscription m_subscription;
    private LinearLayout m_panel;
    private LinearLayout m_options;
    private Oe2KeyboardView m_keyboard;

    public WebKeyboardLogic(View root, RestWebAppSubscription subscription) {
        m_root = root;
        m_subscription = subscription;
    }

    /** Shows (userInputOn) or hides the keyboard; the skin class is the web app's own styling and not used here. */
    public void initialize(boolean userInputOn, String skinClass, JSONArray options) {
        if (!userInputOn) {
            BaseUIUtil.setVisibleOrGone(m_panel, false);
            return;
        }
        if (m_panel == null && !createPanel()) {
            return;
        }
        fillOptions(options);
        BaseUIUtil.setVisibleOrGone(m_panel, true);
    }

    private boolean createPanel() {
        if (!(m_root instanceof ViewGroup)) {
            return false;
        }
        m_panel = new LinearLayout(m_root.getContext());
        m_panel.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView scroll = new HorizontalScrollView(m_root.getContext());
        m_options = new LinearLayout(m_root.getContext());
        m_options.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(m_options);
        m_panel.addView(scroll);
        m_keyboard = new Oe2KeyboardView(m_root.getContext());
        m_keyboard.setM_onCharacterClickedListener(m_subscription::onKeyboardInput);
        m_panel.addView(m_keyboard);
        ((ViewGroup) m_root).addView(m_panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return true;
    }

    private void fillOptions(JSONArray options) {
        m_options.removeAllViews();
        int count = options != null ? options.length() : 0;
        for (int i = 0; i < count; i++) {
            JSONObject option = options.optJSONObject(i);
            if (option == null) {
                continue;
            }
            String key = option.optString("key");
            Button button = new Button(m_root.getContext());
            button.setText(option.optString("value", key));
            button.setOnClickListener(v -> m_subscription.sendSelectedOption(key));
            m_options.addView(button);
        }
        BaseUIUtil.setVisibleOrGone(m_options, count > 0);
    }
}
