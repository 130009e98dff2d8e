/*
 * Shows the searchable, multi-select list of symbols and returns the chosen ones to the hosting
 * activity. Its view model gets the fragment arguments as saved state and is scoped to the
 * fragment, so it outlives view recreation. onViewCreatedGuarded wires the list, observer and
 * buttons, then loads the symbols and the description from the arguments. Typing calls the view
 * model's filter, whose LiveData pushes each new list into the adapter. Done serializes the
 * selected symbols into a result intent and finishes the activity; back leaves without setting a
 * result.
 */
package atws.activity.trades.symbolsearch

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.activity.base.BaseFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.RequestCodes
import app.resources2.ResourceStrings

class SymbolSearchFragment : BaseFragment<BaseSubscription>() {

    private lateinit var recyclerView: RecyclerView

    private lateinit var descriptionTextView: TextView

    private var searchEditText: EditText? = null

    private var backButton: ImageView? = null

    private var doneButton: Button? = null

    private var adapter: SymbolSearchAdapter? = null

    private lateinit var viewModel: SymbolSearchViewModel

    /**
     * No data subscription is needed, so the shared null subscription is returned.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription =
        BaseSubscription.NULL_SUBSCRIPTION

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The arguments become the factory's default state; the view model keeps its list and
        // selection across view recreation.
        viewModel =
            ViewModelProvider(this, SavedStateViewModelFactory(requireActivity().application, this, arguments)).get(
                SymbolSearchViewModel::class.java
            )
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.symbol_search_fragment, parent, false)
        recyclerView = view.findViewById(R.id.symbols_recyclerview)
        // Vertical dividers between the rows.
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        descriptionTextView = view.findViewById(R.id.description_textview)
        searchEditText = view.findViewById(R.id.search_edittext)
        backButton = view.findViewById(R.id.back_button_imageview)
        doneButton = view.findViewById(R.id.done_button)
        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        initRecyclerView()
        // Observing with viewLifecycleOwner ties the observer to the view, not to the fragment.
        observeLiveData()
        backButton?.setOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }
        doneButton?.setOnClickListener {
            activity?.let { activity ->
                val data = Intent()
                // The result holds a JSON array of the selected symbols under the same SYMBOLS key
                // used for the input list.
                data.putExtra(SymbolSearchActivity.SYMBOLS, viewModel.serializeSelected())
                activity.setResult(RequestCodes.SYMBOL_SEARCH, data)
                activity.finish()
            }
        }
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every text change; the view model either narrows the shown list or
                // searches the full list again, depending on whether the new text contains the
                // previous one.
                viewModel.filter(s.toString())
            }
        })
        arguments?.let {
            // loadFilters does nothing once the list is filled, so a recreated view keeps the
            // user's ticks instead of the initial selection.
            viewModel.loadFilters(
                it.getString(SymbolSearchActivity.SYMBOLS),
                it.getString(SymbolSearchActivity.SELECTED_SYMBOLS)
            )
            // Capped results get a formatted notice built from the dates text and the count string
            // passed here; otherwise the dates text is shown alone, and a missing DATES value
            // gives an empty text.
            if (it.getBoolean(SymbolSearchActivity.CAPPED)) {
                descriptionTextView.text = ResourceStrings.format(
                    R.string.FIRST_SOME_TRADES,
                    it.getString(
                        SymbolSearchActivity.DATES,
                        ""
                    ), "10000"
                )
            } else {
                descriptionTextView.text = it.getString(SymbolSearchActivity.DATES, "")
            }
        }
    }

    private fun initRecyclerView() {
        adapter = SymbolSearchAdapter()
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    private fun observeLiveData() {
        viewModel.filtersLiveData.observe(viewLifecycleOwner) {
            // setItems copies the list, so the adapter only changes when a new value is posted.
            adapter?.setItems(it!!)
        }
    }

    companion object {
        /**
         * The extras go in unchanged, so the fragment reads the same keys the activity wrote.
         */
        fun create(extras: Bundle?): SymbolSearchFragment {
            return SymbolSearchFragment().also {
                it.arguments = extras
            }
        }
    }
}
