/*
 * Base fragment for preference screens that also serves as the ActivityHost for code that expects
 * one. It adds helpers to find, remove, relabel and hide preferences by key, shows disabled text
 * fields as read-only summaries, and supplies an adapter that adds row dividers and automation
 * tags. Between onResume and onPause it listens to the shared preferences, flushing the log on the
 * extended-log key and passing every changed key to onPreferencesChanged. On large tablets
 * onCreateView wraps the preference list in a max-width layout, and findViewById searches
 * whichever root that step chose.
 */
package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.ActivityHost;
import atws.activity.base.ActivityUiHost;
import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentLogic;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.log.Uploader;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import text.StringUtils;

import utils.LogManager;
import utils.Logger2;
import utils.SettingKeys;

import lang.AppStrings;

/**
 * Because it implements ActivityHost itself, this fragment can be handed to any code that talks to
 * a host; the subscription methods report that there is none.
 */
public abstract class BasePreferenceFragment extends SharedPreferenceFragmentCompat implements ActivityHost {

    /**
     * Created and registered in onResume, then unregistered and cleared in onPause, so it is only
     * live while the fragment is resumed.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener m_prefChangeListener;

    /**
     * Holds either the view from the parent class or the max-width wrapper around it; it is set in
     * onCreateView and is null before that runs.
     */
    private View m_rootView;

    /**
     * Replaces placeholders in the title the preference already has; that title must be non-null,
     * since toString is called on it.
     */
    public void applyWhiteLabeledPreference(Preference preference, String... keyValPairs) {
        preference.setTitle(AppStrings.applyPlaceholders(preference.getTitle().toString(), keyValPairs));
    }

    /**
     * Finds and removes preference recursively
     *
     * @param key - preference key
     * @return 'true' if preference removed successfully
     */
    public boolean removePreference(String key) {
        // A null or empty key returns false without searching, so a preference with an empty key
        // is never removed this way.
        return StringUtils.isNotEmpty(key) && removePreference(key, getPreferenceScreen());
    }

    /**
     * Depth-first walk: each child is compared before its own children are searched, and the first
     * match wins. With a duplicate key, only the earliest one in that order is removed. The result
     * is whatever the group's own removal reports.
     */
    private static boolean removePreference(String key, PreferenceGroup parent) {
        // recursively find the required pref and remove it from "parent" pref parentPref
        for (int i = 0; i < parent.getPreferenceCount(); i++) {
            Preference pref = parent.getPreference(i);
            // Keys go through StringUtils.notNull before the comparison, so equals is never called
            // on a null key.
            if (StringUtils.notNull(pref.getKey()).equals(key)) {
                return parent.removePreference(pref);
            } else if ((pref instanceof PreferenceGroup) && removePreference(key, (PreferenceGroup) pref)) {
                return true;
            }
        }
        return false;
    }

    public void applyWhiteLabeledPreference(CharSequence preferenceKey, String... keyValPairs) {
        Preference preference = findPreference(preferenceKey);
        if (preference != null) {
            applyWhiteLabeledPreference(preference, keyValPairs);
        }
    }

    /**
     * Turns every disabled EditTextPreference in the tree into a read-only row. Its text becomes
     * the summary, the view is not greyed out even though it is disabled, and the row cannot be
     * selected. Nested groups are handled by recursion.
     */
    public static void processReadOnlyTextPrefs(PreferenceGroup preferenceGroup) {
        for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
            Preference preference = preferenceGroup.getPreference(i);
            if ((preference instanceof EditTextPreference) && !preference.isEnabled()) {
                preference.setSummary(((EditTextPreference) preference).getText());
                preference.setShouldDisableView(false);
                preference.setSelectable(false);
            }
            if (preference instanceof PreferenceGroup) {
                processReadOnlyTextPrefs((PreferenceGroup) preference);
            }
        }
    }

    @Override
    public View findViewById(int id) {
        // Searches the root chosen in onCreateView, so on large tablets it also finds views in the
        // wrapper layout; it cannot work before onCreateView has set the field.
        return m_rootView.findViewById(id);
    }

    @Override
    public Activity getActivityIfSafe() {
        return FragmentLogic.getSafeActivity(this);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public BaseSubscription getSubscription() {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    public BaseSubscription locateSubscription() {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    /**
     * Preference screens keep no files, so a change of the storage permissions needs nothing here.
     */
    @Override
    public void storagePermissionsChanged(boolean permissionsAreGranted) {
    }

    /**
     * Keeps the library's binding and adds per-row extras for every item that is not a group.
     */
    @Override
    public RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                Preference preference = getItem(position);
                if (!(preference instanceof PreferenceGroup)) {
                    holder.setDividerAllowedAbove(true);
                    holder.setDividerAllowedBelow(true);

                    // Automation tags are set only in AQA mode or when the host is
                    // LoginOptionsActivity; the tag is looked up in SettingKeys.keyNames by the
                    // row's title text.
                    final boolean isAqaOrImpact = AppConfig.instance.isAqaMode() || getActivity() instanceof LoginOptionsActivity;
                    if (isAqaOrImpact && StringUtils.isNotEmpty(preference.getTitle())) {
                        BaseUIUtil.setAutomationTag(holder.itemView, SettingKeys.keyNames.get(preference.getTitle().toString()));
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        final FragmentActivity activity = getActivity();

        // Wraps the view unless the host is a BaseActivity that reports no wide-screen support;
        // hosts of any other type also get the wrapper on large tablets.
        if (BaseUIUtil.isLargeTablet(getContext()) && !(activity instanceof BaseActivity && !((BaseActivity) activity).supportsWideScreen())) {
            View rootContent = inflater.inflate(R.layout.tws_root_max_width_content, container, false);
            ViewGroup parent = rootContent.findViewById(R.id.content);
            View toReplace = rootContent.findViewById(R.id.contentViewStub);
            ViewGroup.LayoutParams params = toReplace.getLayoutParams();

            // The stub only reserves the spot: its layout params are kept and given to the
            // preference view that takes its place.
            parent.removeView(toReplace);
            parent.addView(view, params);
            m_rootView = rootContent;
        } else {
            m_rootView = view;
        }

        return m_rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both fields are cleared after unregistering, so the next onResume starts with a fresh
        // listener and a fresh preferences reference.
        if (m_prefs != null && m_prefChangeListener != null) {
            m_prefs.unregisterOnSharedPreferenceChangeListener(m_prefChangeListener);
        }
        m_prefChangeListener = null;
        m_prefs = null;
    }

    /**
     * Hook for subclasses, called by the shared-preference listener with the key of each change
     * while the fragment is resumed; it does nothing here.
     */
    public void onPreferencesChanged(String key) {
    }

    @Override
    public boolean onPrepareDialog(int dialogId, Dialog prevDialogInstance, Bundle args) {
        return false;
    }

    /**
     * The shared preferences the listener is registered on; this is non-null only between onResume
     * and onPause.
     */
    private SharedPreferences m_prefs;

    @Override
    public void onResume() {
        super.onResume();

        m_prefs = getPreferenceManager().getSharedPreferences();
        m_prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // For the extended-log key, the log manager is flushed before the subclass hook
                // runs.
                if ("EXTENDED_LOG".equals(key)) {
                    LogManager.getInstance().flush();
                }
                onPreferencesChanged(key);
            }
        };

        m_prefs.registerOnSharedPreferenceChangeListener(m_prefChangeListener);

        final PreferenceScreen prefs = getPreferenceScreen();
        // Runs on every resume, so read-only rows show the current text each time the screen
        // returns.
        processReadOnlyTextPrefs(prefs);

        final Preference uploadTwsLog = findPreference("UPLOAD_LOG");
        Uploader.bindPreferenceClick(uploadTwsLog, getActivity(), false);

        // The page-configuration icon is shown only when this fragment is a ConfigMenuHost whose
        // config item list is not empty.
        if (this instanceof ConfigMenuHost) {
            final View rootView = getActivity().getWindow().getDecorView();
            VerticalEllipsisForConfig.showHidePageConfigurationIcon(rootView, !Logger2.isEmpty(((ConfigMenuHost) this).configItemsList()));
        }
        showHideFeedbackIcon();

        // Tells a RootContainerActivity host which fragment has just resumed.
        if (getActivity() instanceof RootContainerActivity) {
            ((RootContainerActivity) getActivity()).onFragmentResumed(this);
        }
    }

    /**
     * Looks the key up through the preference manager and ignores a key that is not found.
     */
    public void preferenceTitle(String prefKey, String title) {
        final Preference pref = getPreferenceManager().findPreference(prefKey);
        if (pref != null) {
            pref.setTitle(title);
        }
    }

    public void setPreferenceVisible(CharSequence key, boolean visible) {
        findPreference(key).setVisible(visible);
    }

    /**
     * Does nothing in impact builds. Otherwise the feedback icon is shown only when
     * allowFeedback() is true and the host is an ActivityUiHost that wants the button, and its
     * listeners are set up only in that case; in every other case the icon is hidden.
     */
    public void showHideFeedbackIcon() {
        if (!AllowedFeatures.isImpactBuild()) {
            final FragmentActivity activity = getActivity();

            boolean shouldDisplayFeedback = allowFeedback() && activity instanceof ActivityUiHost && ((ActivityUiHost) activity).showFeedbackButton();
            BaseUIUtil.setVisibleOrGone(getActivity().getWindow().getDecorView().findViewById(R.id.impact_feedback_icon), shouldDisplayFeedback);

            if (shouldDisplayFeedback) {
                ((ActivityUiHost) activity).setupFeedbackListeners();
            }
        }
    }
}
