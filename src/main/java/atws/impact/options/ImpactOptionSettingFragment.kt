/*
 * Bottom-sheet settings for the option chain. It loads preferences from XML and offers a
 * simple/detailed column choice stored in AppConfig, a hide-weeklies toggle and options-wizard
 * controls. The parent is kept only if it is an ImpactOptionChainFragment, and changes reach it
 * through reloadColumns, reloadTabs and showWizard. The sheet starts hidden and is expanded after
 * view creation; when it becomes hidden again, the callback pops the back stack to remove this
 * fragment.
 */
package atws.impact.options

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.preference.Preference
import app.impact.settings.PrivacyModeConfigItem
import atws.app.R
import atws.impact.setting.BaseImpactSettingFragment
import atws.shared.persistent.AppConfig
import com.google.android.material.bottomsheet.BottomSheetBehavior
import control.ConnectionController
import text.StringUtils

/**
 * Shows additional options on settings bottomsheet: columns, visibility if weeklies etc
 */
class ImpactOptionSettingFragment : BaseImpactSettingFragment() {

    /**
     * Set in onViewCreated; onDestroyView uses it to remove the sheet callback.
     */
    private var m_behavior: BottomSheetBehavior<*>? = null
    /**
     * Null when the parent is another type and after onDetach, so every call on it is null-safe.
     */
    private var m_parent: ImpactOptionChainFragment? = null

    private var m_optionsWizardLink: View? = null
    private var m_optionsWizardHelp: View? = null

    override fun layoutResId(): Int {
        return R.layout.impact_option_settings
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic = PrivacyModeConfigItem(this)
        parentFragment?.let {
            if (it is ImpactOptionChainFragment) m_parent = it
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        addPreferencesFromResource(R.xml.impact_option_settings)
        // This call and the one in onViewCreated split the work: here the wizard views are still
        // null, so only the preference is updated; there the views exist and get shown or hidden.
        setupHideWeeklies()
        setupDefaultToOptionsChain()
    }

    override fun onDestroyView() {
        // Removed here so the sheet no longer calls into this fragment after its view is gone.
        m_behavior?.removeBottomSheetCallback(m_bottomsheetCallback)
        super.onDestroyView()
    }

    private val m_bottomsheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Any move to hidden, by swipe or in code, removes the fragment, unless it is already
            // detached.
            if (newState == BottomSheetBehavior.STATE_HIDDEN && !isDetached) {
                dismiss()
            }
        }
    }

    fun dismiss() {
        // A back-stack pop after the state is saved would throw an IllegalStateException, so
        // dismissal is skipped then.
        if (!parentFragmentManager.isStateSaved)
            parentFragmentManager.popBackStack()
    }

    override fun onDetach() {
        super.onDetach()
        m_parent = null
    }

    override fun onResume() {
        super.onResume()
        view?.let {
            setupColumnsChooser(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        m_behavior = BottomSheetBehavior.from(view)
        m_behavior?.let {
            // The sheet is made hidden with no peek height before the callback is added, so this
            // first hidden state does not dismiss it; skipCollapsed makes hiding go straight from
            // expanded.
            it.state = BottomSheetBehavior.STATE_HIDDEN
            it.peekHeight = 0
            it.skipCollapsed = true
            it.isHideable = true

            it.addBottomSheetCallback(m_bottomsheetCallback)
        }

        m_optionsWizardLink = view.findViewById(R.id.option_wizard_link)
        m_optionsWizardLink?.setOnClickListener {
            m_parent?.showWizard()
        }
        m_optionsWizardHelp = view.findViewById(R.id.option_wizard_help)
        setupDefaultToOptionsChain()
        if (savedInstanceState == null) {
            // A fresh sheet expands from hidden after a 30 ms post; a restored one is expanded at
            // once.
            view.postDelayed({ m_behavior?.state = BottomSheetBehavior.STATE_EXPANDED }, 30)
        } else {
            m_behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }

    }

    private fun setupColumnsChooser(view: View) {
        val simpleColumns = view.findViewById<View>(R.id.simple_columns)
        val detailedColumns = view.findViewById<View>(R.id.detailed_columns)

        // implement radiobutton behavior for settings
        val cbSimple: RadioButton? = simpleColumns?.findViewById(R.id.checkbox)
        val cbDetailed: RadioButton? = detailedColumns?.findViewById(R.id.checkbox)
        // The buttons are not clickable, so taps reach the row listeners, which keep the two rows
        // exclusive like a radio group.
        cbSimple?.isClickable = false
        cbDetailed?.isClickable = false
        val mode = AppConfig.instance.impactOptionsColumnMode
        // An empty stored mode counts as SIMPLE; any other unknown value leaves both rows as they
        // are.
        if (StringUtils.isEmpty(mode) || ColumnMode.SIMPLE.codeName() == mode)
            setupColumnSwitch(simpleColumns, cbSimple, detailedColumns, cbDetailed)
        else if (ColumnMode.DETAILED.codeName() == mode)
            setupColumnSwitch(detailedColumns, cbDetailed, simpleColumns, cbSimple)

        simpleColumns?.let {
            it.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_rows_options_simple)
            it.findViewById<TextView>(R.id.label).setText(R.string.SIMPLE_COLUMNS)
            it.findViewById<TextView>(R.id.description).setText(R.string.SIMPLE_COLUMNS_DESCRIPTION)
            it.setOnClickListener {
                // set the setting and reload table
                val mode = AppConfig.instance.impactOptionsColumnMode
                // Only a change away from DETAILED saves and reloads; tapping the row that is
                // already active does nothing.
                if (ColumnMode.DETAILED.codeName() == mode) {
                    AppConfig.instance.impactOptionsColumnMode = ColumnMode.SIMPLE.codeName()
                    setupColumnSwitch(simpleColumns, cbSimple, detailedColumns, cbDetailed)
                    m_parent?.reloadColumns()
                }
            }
        }
        detailedColumns?.let {
            it.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_rows_options_detailed)
            it.findViewById<TextView>(R.id.label).setText(R.string.DETAILED_COLUMNS)
            it.findViewById<TextView>(R.id.description).setText(R.string.DETAILED_COLUMNS_DESCRIPTION)

            it.setOnClickListener {
                // set the setting and reload table
                val mode = AppConfig.instance.impactOptionsColumnMode
                // An empty mode counts as SIMPLE here too, so the first tap on the detailed row
                // switches modes.
                if (StringUtils.isEmpty(mode) || ColumnMode.SIMPLE.codeName() == mode) {
                    AppConfig.instance.impactOptionsColumnMode = ColumnMode.DETAILED.codeName()
                    setupColumnSwitch(detailedColumns, cbDetailed, simpleColumns, cbSimple)
                    m_parent?.reloadColumns()
                }
            }
        }
    }

    /**
     * Checks and activates one row and clears the other; the caller's argument order chooses the
     * active side.
     */
    private fun setupColumnSwitch(activeColumn: View?, activeCb: RadioButton?, passiveColumn: View?, passiveCb: RadioButton?) {
        activeCb?.isChecked = true
        activeColumn?.isActivated = true

        passiveCb?.isChecked = false
        passiveColumn?.isActivated = false
    }

    /**
     * codeName is the exact string stored in AppConfig and compared against it.
     */
    enum class ColumnMode(private val m_codeName: String) {
        SIMPLE("SIMPLE"),
        DETAILED("DETAILED");

        fun codeName(): String = m_codeName
    }

    private fun setupDefaultToOptionsChain() {
        // The preference and both wizard views are hidden when the subscription manager does not
        // allow the wizard.
        val pref = findPreference<Preference>("DEFAULT_TO_OPTIONS_CHAIN")
        val wizardAllowed = ConnectionController.getInstance().subscriptionManager.isOptionsWizardAllowed()
        pref?.let { it.isVisible = wizardAllowed }
        m_optionsWizardHelp?.let {
            it.visibility = if (wizardAllowed) View.VISIBLE else View.GONE
        }
        m_optionsWizardLink?.let {
            it.visibility = if (wizardAllowed) View.VISIBLE else View.GONE
        }
    }

    private fun setupHideWeeklies() {
        findPreference<Preference>("HIDE_WEEKLIES")?.let {
            it.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                // toggle the stored value instead of using the new one
                AppConfig.instance.isHideWeeklies = !AppConfig.instance.isHideWeeklies
                // Returning true lets the preference keep its new state; the parent then reloads
                // its tabs for the new setting.
                m_parent?.reloadTabs()
                true
            }
        }
    }
}
