/*
 * A fragment that shows the pending OCA order list and hides itself while the list is empty.
 * newInstance stores the params in the arguments, and createSubscription reads them back to build
 * the view model. Once the view exists, the fragment collects the view model's state while the
 * view is at least STARTED. It hands each state to render, which submits the items to the adapter
 * and sets the visibility of the progress bar and the whole view.
 */
package atws.activity.orders.elvoZoOrderList

import amc.table.ListState
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.elvozo.ElvoZoOrderListFragmentParams
import app.elvozo.ElvoZoOrderListViewModel
import app.elvozo.ElvoZoOrderListViewState

class ElvoZoOrderListFragment : BaseFragment<ElvoZoOrderListViewModel>() {

    private lateinit var rvList: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: ElvoZoOrderListAdapter

    companion object {
        @JvmStatic
        fun newInstance(params: ElvoZoOrderListFragmentParams): ElvoZoOrderListFragment {
            return ElvoZoOrderListFragment().apply {
                arguments = Bundle().apply {
                    // createSubscription reads the params back under this key, so a fragment built
                    // without newInstance has no params and fails there.
                    putParcelable(PENDING_OCA_ORDER_LIST_FRAGMENT_PARAMS, params)
                }
            }
        }

        private const val PENDING_OCA_ORDER_LIST_FRAGMENT_PARAMS = "PENDING_OCA_ORDER_LIST_FRAGMENT_PARAMS"
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): ElvoZoOrderListViewModel {
        // Missing params end in a RuntimeException rather than building a view model with no
        // parameters.
        val fragmentParams = arguments?.getParcelable<ElvoZoOrderListFragmentParams>(PENDING_OCA_ORDER_LIST_FRAGMENT_PARAMS)
            ?: throw RuntimeException("ElvoZoOrderListFragmentParams must be provided")
        return ElvoZoOrderListViewModel(key, fragmentParams)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        rvList = view.findViewById(R.id.rvList)
        progressBar = view.findViewById(R.id.progressBar)

        // The adapter must be assigned before collection starts, because render uses the lateinit
        // adapter.
        adapter = ElvoZoOrderListAdapter()
        rvList.adapter = adapter
        // With no item animator, list changes from submitList appear without item animations.
        rvList.itemAnimator = null
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view lifecycle drops below STARTED and restarts on return,
            // so render only runs while the view is started.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().viewState.collectLatest {
                    render(it)
                }
            }
        }
    }

    private fun render(viewState: ElvoZoOrderListViewState) {
        adapter.submitList(viewState.itemList)
        // The spinner is visible only in the LOADING state and gone in every other state.
        progressBar.visibility = when (viewState.listState) {
            ListState.LOADING -> View.VISIBLE
            else -> View.GONE
        }
        // The whole section is hidden when there are no pending orders
        view?.visibility = when (viewState.listState) {
            ListState.EMPTY -> View.GONE
            else -> View.VISIBLE
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot set to false, because the fragment system attaches the
        // returned view to the container.
        return inflater.inflate(R.layout.fragment_pending_oca_order_list, container, false)
    }
}
