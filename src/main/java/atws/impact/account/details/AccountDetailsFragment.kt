/*
 * Shows account details as one flat RecyclerView list: a header, then for each model section a
 * section header, its visible data rows and, when it has hidden entries, a show-more row.
 * updateModel stores the model and rebuilds the list. toggleHiddenEntries later reads that stored
 * model to insert or remove a section's hidden rows in place, so a model must be set before
 * toggling. When the view is created, the subscription supplies any details it already holds.
 */
package atws.impact.account.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivity
import atws.activity.base.SharedBaseFragment
import atws.app.R
import atws.shared.activity.base.ActivityStateMask
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import java.util.LinkedList

class AccountDetailsFragment : SharedBaseFragment<AccountDetailsSubscription>() {
  private var m_recyclerView: RecyclerView? = null
  /**
   * Read from the recycler view on each access, so it stays null until onViewCreatedGuarded
   * installs an adapter.
   */
  private val adapter get() = m_recyclerView?.adapter as AccountDetailsAdapter?
  private var m_model: AccountDetailsModel? = null

  override fun loggerName(): String = "AccountDetailsFragment"

  override fun getFragment(): Fragment = this

  override fun onCreateGuarded(savedInstanceState: Bundle?) = Unit
  override fun notifyRootContainerIfNeeded() = Unit
  override fun activitySupportsWideScreen(): Boolean = true

  override fun activityStateMask(): ActivityStateMask? = (activity as? BaseActivity<*>)?.states()

  override fun onCreateViewGuarded(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View =
    inflater.inflate(R.layout.impact_account_details, group, false)

  override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
    m_recyclerView = view.findViewById(R.id.recycler)
    m_recyclerView?.let { recycler ->
      recycler.layoutManager = LinearLayoutManager(context)
    }

    // Until a model arrives, the list holds only the header.
    val items = LinkedList<AccountDetailsItem>()
    items.add(AccountDetailsItem.HeaderItem())

    m_recyclerView?.adapter = AccountDetailsAdapter(this, items)
    getOrCreateSubscription().accountDetails()?.let(this::updateModel)
    BaseUIUtil.setEnvironmentLabel(view.findViewById<TextView>(R.id.watermark_text))
  }

  /**
   * When showing, the hidden rows are inserted starting at entryIndex. When hiding, entryIndex is
   * the position just past the last hidden row: with 3 hidden rows and entryIndex 10, rows 7 to 9
   * are removed.
   */
  fun toggleHiddenEntries(isShown: Boolean, sectionIndex: Int, entryIndex: Int) {
    if (isShown) {
      val hiddenEntries = m_model?.sections?.get(sectionIndex)?.hiddenEntries
      val items = hiddenEntries?.map {
        AccountDetailsItem.DataRowItem(it.name, it.value, it.rawValue, it.flags, it.account, false)
      } as Collection<AccountDetailsItem>
      adapter?.apply {
        this.items.addAll(entryIndex, items)
        notifyItemRangeInserted(entryIndex, items.size)
      }
    } else {
      val hiddenEntriesCount = m_model?.sections?.get(sectionIndex)?.hiddenEntries?.size
      if (hiddenEntriesCount != null && hiddenEntriesCount > 0) {
        adapter?.apply {
          // Clearing the subList view removes that range from the adapter's own list.
          items.subList(entryIndex - hiddenEntriesCount, entryIndex).clear()
          notifyItemRangeRemoved(entryIndex - hiddenEntriesCount, hiddenEntriesCount)
        }
      }
    }
  }

  override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): AccountDetailsSubscription =
    AccountDetailsSubscription(key)

  fun updateModel(model: AccountDetailsModel?) {
    // A null model leaves the current list and stored model unchanged.
    if (model == null) return
    m_model = model
    val items = LinkedList<AccountDetailsItem>()
    items.add(AccountDetailsItem.HeaderItem())

    model.sections.forEachIndexed { index, section ->
      items.add(AccountDetailsItem.SectionHeaderItem(section.title))

      val hasHiddenEntries = section.hiddenEntries.isNotEmpty()

      items.addAll(
        section.entries.mapIndexed { i, entry ->
          val isLast = !hasHiddenEntries && i == section.entries.lastIndex
          AccountDetailsItem.DataRowItem(entry.name, entry.value, entry.rawValue, entry.flags, entry.account, isLast)
        }
      )

      if (hasHiddenEntries) {
        // The section index lets toggleHiddenEntries find this section's hidden entries in the
        // stored model.
        items.add(AccountDetailsItem.ShowMoreItem(index))
      }
    }

    adapter?.items = items
    adapter?.notifyDataSetChanged()

  }

  /**
   * Only the header is refreshed when the account changes.
   */
  fun onAccountChanged() {
    adapter?.notifyHeaderChanged()
  }
}
