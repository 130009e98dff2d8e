package chainsettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.resources2.ResourceStrings;
import atws.app.R;
import atws.shared.persistent.ChainSettingsRowData;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The option chain settings of one underlying (conidex): one choice in each section that the user
 * keeps per underlying (TIME_PERIOD, TRADING_CLASS; the rows of ChainSettingsRowData). The
 * choices start from the ones saved for the underlying (or the defaults), survive recreation
 * through saveState, and are saved on leaving (saveAndExit), which gives the caller RESULT_OK with
 * the conidex. The default section is the one that has the focus.
 */
public class ChainSettingsLogic {

    public static final String STATE_PREFIX = "chainsettings.";

    private static final Map<String, Integer> SECTIONS = new LinkedHashMap<>();

    static {
        SECTIONS.put("TIME_PERIOD", R.string.CHAIN_SETTINGS_TIME_PERIOD);
        SECTIONS.put("TRADING_CLASS", R.string.CHAIN_SETTINGS_TRADING_CLASS);
    }

    private final Activity m_activity;
    private final ViewGroup m_rootView;
    private final String m_conidex;
    private final String m_defaultSection;
    private final Map<String, String> m_choices = new HashMap<>();

    public ChainSettingsLogic(Activity activity, ViewGroup rootView, String conidex, String defaultSection, Bundle savedInstanceState) {
        m_activity = activity;
        m_rootView = rootView;
        m_conidex = conidex;
        m_defaultSection = defaultSection;
        Map saved = savedSettings();
        for (String section : SECTIONS.keySet()) {
            String id = savedInstanceState != null ? savedInstanceState.getString(STATE_PREFIX + section) : null;
            m_choices.put(section, id != null ? id : (String) saved.get(section));
        }
    }

    /** Builds the sections, each with its rows and the chosen row checked. */
    public void initialize(Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(m_activity);
        list.setOrientation(LinearLayout.VERTICAL);
        View focused = null;
        for (Map.Entry<String, Integer> entry : SECTIONS.entrySet()) {
            final String section = entry.getKey();
            TextView title = new TextView(m_activity);
            title.setText(ResourceStrings.getString(entry.getValue()));
            list.addView(title);
            RadioGroup group = new RadioGroup(m_activity);
            for (final ChainSettingsRowData row : ChainSettingsRowData.values()) {
                if (ChainSettingsRowData.findById(section, row.id()) == row) {
                    RadioButton button = new RadioButton(m_activity);
                    button.setId(View.generateViewId());
                    button.setText(row.translatedValue());
                    group.addView(button);
                    button.setChecked(row.id().equals(m_choices.get(section)));
                    button.setOnCheckedChangeListener((b, checked) -> {
                        if (checked) {
                            m_choices.put(section, row.id());
                        }
                    });
                }
            }
            list.addView(group);
            if (section.equals(m_defaultSection)) {
                focused = group;
            }
        }
        ScrollView scroll = new ScrollView(m_activity);
        scroll.addView(list);
        m_rootView.addView(scroll);
        if (focused != null) {
            focused.setFocusable(true);
            focused.requestFocus();
        }
    }

    /** Nothing is subscribed while the screen shows. */
    public void onPause() {
    }

    public void onResume() {
    }

    public void saveState(Bundle outState) {
        for (Map.Entry<String, String> choice : m_choices.entrySet()) {
            outState.putString(STATE_PREFIX + choice.getKey(), choice.getValue());
        }
    }

    /** Saves the choices beside the underlying's other settings (e.g. its exchange) and closes the screen. */
    public void saveAndExit() {
        PersistentStorage store = UserPersistentStorage.getInstance();
        if (store != null && m_conidex != null) {
            Map settings = store.getChainSettingsByUnderlying(m_conidex);
            for (Map.Entry<String, String> choice : m_choices.entrySet()) {
                if (choice.getValue() != null) {
                    settings.put(choice.getKey(), choice.getValue());
                }
            }
            store.saveChainSettings(m_conidex, settings);
        }
        m_activity.setResult(Activity.RESULT_OK, new Intent().putExtra("conidex", m_conidex));
        m_activity.finish();
    }

    private Map savedSettings() {
        PersistentStorage store = UserPersistentStorage.getInstance();
        return store != null && m_conidex != null ? store.getChainSettingsByUnderlying(m_conidex) : new HashMap();
    }
}
