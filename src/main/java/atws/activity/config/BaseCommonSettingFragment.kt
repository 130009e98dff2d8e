/*
 * Base class for preference-based settings fragments. It places the library's preference list
 * inside the subclass layout and, on first creation, hides that list until the next main-loop
 * message. It also removes a preference by key anywhere in the tree. The SettingsHost and
 * SectionFragment members get plain defaults: no dialog handling, no views by id and no
 * subscription.
 */
package atws.activity.config

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.FragmentLogic
import atws.activity.base.SectionFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.config.SettingsHost
import text.StringUtils

abstract class BaseCommonSettingFragment : SharedPreferenceFragmentCompat(), SectionFragment, SettingsHost {

    /**
     * Handler() binds to the Looper of the thread that creates the fragment, which is where the
     * runnable below runs.
     */
    private val m_handler: Handler = Handler()

    /**
     * listView is read only when the runnable runs, so it uses the list view current at that
     * moment.
     */
    private val m_makePreferenceVisible = Runnable { listView.visibility = View.VISIBLE }

    abstract fun layoutResId(): Int

    override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): RecyclerView {
        return super.onCreateRecyclerView(inflater, parent, savedInstanceState).apply {
            overScrollMode = View.OVER_SCROLL_NEVER
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The list view built by the library is cast to ViewGroup before it is placed in the
        // holder.
        val preferenceView = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        return inflater.inflate(layoutResId(), container, false).apply {
            // Every layoutResId() layout must contain a preference_holder ViewGroup to receive the
            // list.
            findViewById<ViewGroup>(R.id.preference_holder).addView(preferenceView)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only a fresh start hides the list. A restored fragment shows it at once.
        if (savedInstanceState == null) {
            //hide list view until the posted runnable shows it
            listView.visibility = View.GONE
            m_handler.post(m_makePreferenceVisible)
        }
    }

    override fun onDestroyView() {
        // Removing the pending runnable stops it from touching listView after the view is gone.
        m_handler.removeCallbacks(m_makePreferenceVisible)
        super.onDestroyView()
    }

    /**
     * Depth-first search that removes only the first preference whose normalized key equals key.
     * For example, "CLOSE_ACCOUNT" inside a category is found by recursing into that category,
     * which returns true and stops the outer loop. If nothing matches, the result is false.
     */
    private fun removePreference(key: String, group: PreferenceGroup): Boolean {
        val n = group.preferenceCount
        for (i in 0 until n) {
            val p = group.getPreference(i)
            if (StringUtils.normalize(p.key) == key) {
                // The result of the group's own removal is returned, and the search stops even if
                // that removal reports false.
                return group.removePreference(p)
            } else if (p is PreferenceGroup) {
                val r = removePreference(key, p)
                if (r) {
                    return true
                }
            }
        }
        return false
    }

    override fun removePreference(key: String): Boolean {
        val group = preferenceScreen
        return removePreference(key, group)
    }

    override fun onPrepareDialog(dialogId: Int, dialog: Dialog?, args: Bundle?): Boolean = false

    open fun hasBulletins() = false

    /**
     * This returns null for every id, so callers using SettingsHost cannot reach views through it.
     */
    override fun findViewById(id: Int): View? = null

    override fun getActivityIfSafe(): Activity? = FragmentLogic.getSafeActivity(this)

    override fun getFragment(): Fragment = this

    open fun onAcctMgmt() {}

    open fun locateSubscription(): BaseSubscription? = null

    override fun getSubscription(): BaseSubscription? = null
}
