/*
 * Wraps the Explore web app fragment in an account-selector container and decides per page whether
 * the Explore search layout applies. m_searchEnabled is computed once from the arguments' relative
 * URL. It switches holder id, layout and toolbar behavior to the search-bar layout with a
 * shrinking toolbar; other pages keep the base behavior. On the root page, tapping the search bar
 * opens symbol search, and the toolbar's expanded state round-trips through "toolbar_expanded".
 * Companion helpers derive the feedback screen name and FYI button visibility from the same
 * arguments.
 */
package atws.impact.explore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector
import atws.shared.util.SearchLauncher
import atws.shared.util.WebHtmlUtil
import impact.toolbar.ImpactActivityHelper
import text.StringUtils

/**
 * Container to keep "Explore" web app. Collapsible toolbar shown only for the Explore root page.
 */
class ExploreContainerFragment : ImpactContainerForWebAppWithAccountSelector<ExploreWebAppFragment>() {

  var m_searchEnabled = false
  var m_toolbarExpanded = true

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    super.onCreateGuarded(savedInstanceState)
    // True only when the relative URL is exactly "explore"; "explore/x" or a missing URL gives
    // false.
    m_searchEnabled = isExploreRoot(arguments)
  }

  override fun createChildWebAppFragment(): ExploreWebAppFragment {
    return ExploreWebAppFragment.create(arguments)
  }

  override fun screenNameForFeedback() = ExploreContainerFragment.screenNameForFeedback(arguments)

  override fun fragmentHolderId() = if (m_searchEnabled) R.id.explore_webapp_container else super.fragmentHolderId()

  override fun layout() = if (m_searchEnabled) R.layout.impact_explore_container_fragment else super.layout()

  override fun toolbarBehavior() =
    if (m_searchEnabled) BaseFragmentActivity.ToolbarBehavior.SHRINK else super.toolbarBehavior()

  /**
   * Returns true unless a saved state restored on the root page says otherwise.
   */
  override fun toolbarExpanded(): Boolean? = m_toolbarExpanded

  override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val rootView = super.onCreateViewGuarded(inflater, container, savedInstanceState)

    // Explore search input bar opens the symbol search
    if (m_searchEnabled) {
      // The click target may be absent from the layout; the safe call then just skips wiring it.
      rootView.findViewById<View>(R.id.search_symbols_click)?.setOnClickListener {
        val intent = SearchLauncher.createBaseIntent(requireActivity())
        startActivity(intent)
      }
      // Restored only for the root page; a bundle without the key yields true.
      savedInstanceState?.let { m_toolbarExpanded = it.getBoolean("toolbar_expanded", true) }
    }
    return rootView
  }

  override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
    super.onViewCreatedGuarded(view, savedInstanceState)
    // Runs after the base view setup, so the account chooser is requested once the view exists.
    ImpactActivityHelper.showAccountChooser(accessor())
  }

  override fun onSaveInstanceGuarded(outState: Bundle) {
    super.onSaveInstanceGuarded(outState)
    // If there is no base activity or no collapser, nothing is written and a restore falls back to
    // true.
    baseActivity?.twsToolbarCollapser?.let { it.isExpanded() }?.let { toolbarExpanded ->
      outState.putBoolean("toolbar_expanded", toolbarExpanded)
    }
  }

  companion object {
    const val ROOT_RELURL = "explore"

    // relative URL of the web app, e.g. "explore" or "explore/.."
    fun getRelativeUrl(arguments: Bundle?) = WebHtmlUtil.getWebAppUrlData(arguments)?.getRelativeUrl()
    fun isExploreRoot(arguments: Bundle?) = StringUtils.areEqual(ROOT_RELURL, getRelativeUrl(arguments)) // no "/" after "explore"

    /** Only the root page is a main screen, with the FYI button in its header. */
    fun showHeaderFyiButton(arguments: Bundle?) = isExploreRoot(arguments)

    /** The root page is "Explore Main"; a subpage goes by its title. */
    fun screenNameForFeedback(arguments: Bundle?) = getExploreTitle(arguments) ?: "Explore Main"

    /**
     * Worked cases: "explore/energy" gives "Explore Industry - energy", "impact_goal/water" gives
     * "Explore Impact - water", and "explore" or null gives null, which screenNameForFeedback
     * turns into "Explore Main".
     */
    fun getExploreTitle(arguments: Bundle?): String? {
      val relurl = getRelativeUrl(arguments)
      return when {
        relurl != null && relurl.startsWith("$ROOT_RELURL/") -> {
          // substringAfter splits at the first slash, so "explore/a/b" yields "a/b".
          val selected = relurl.substringAfter("/")
          "Explore Industry - $selected"
        }

        relurl != null && relurl.startsWith("impact_goal/") -> {
          val selected = relurl.substringAfter("/")
          "Explore Impact - $selected"
        }

        else -> null
      }
    }
  }
}
