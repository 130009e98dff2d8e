/*
 * Provides a debug screen that loads an option chain in two steps and shows the results in two
 * lists. requestExpirations builds an OptionChainDataModel from the typed text and, once it loads,
 * fills the expirations list. Tapping a row picks the expiration and the page at the same index,
 * and requestContracts then loads that page's contracts into the second list. The two adapters
 * read m_expirations and m_contracts when they bind, so each load replaces the field and calls
 * notifyDataSetChanged. Callback results reach fields and views only through runOnUiThread.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import optionchain.OptionChainCallback;
import optionchain.OptionChainDataModel;
import optionchain.OptionChainPage;
import optionchain.OptionContract;
import optionchain.OptionExpiration;

import app.contracts.SecType;

import text.StringUtils;

import utils.Logger2;

import java.util.ArrayList;
import java.util.List;

public class ChainTestFragment extends BaseFragment {

    /**
     * Backing list of the contracts adapter; replaced as a whole on selection and on each load.
     */
    private List<OptionContract> m_contracts = new ArrayList<>();
    /**
     * Backing list of the expirations adapter, replaced by the model's list after each successful
     * load.
     */
    private List<OptionExpiration> m_expirations = new ArrayList<>();
    private RecyclerView m_contractsList;
    private RecyclerView m_expirationsList;
    /**
     * Recreated on each expirations request; onExpirationSelected indexes its pages with the same
     * position as m_expirations.
     */
    private OptionChainDataModel m_optionChainDataModel;
    private TextView m_loadedContractsTv;
    /**
     * Disabled until an expiration is selected, because requestContracts needs m_selectedPage.
     */
    private View m_requestContractsBtn;
    private OptionExpiration m_selectedExpiration;
    /**
     * Page whose contracts are shown; the load callback compares against it to drop results for a
     * page that is no longer selected.
     */
    private OptionChainPage m_selectedPage;

    /**
     * Refreshes the contracts list and the count label after m_contracts has been replaced.
     */
    private void onContractsLoaded() {
        m_contractsList.getAdapter().notifyDataSetChanged();
        m_loadedContractsTv.setText("loaded " + m_contracts.size() + " contracts");
    }

    /**
     * Assumes getPages() and m_expirations line up by index: tapping row 2 shows expiration 2 and
     * the contracts of page 2. A page with no contracts yet gives an empty list, so getItemCount
     * can still call size.
     */
    private void onExpirationSelected(int position) {
        m_selectedExpiration = m_expirations.get(position);
        ((TextView) rootView().findViewById(R.id.selected)).setText(m_selectedExpiration.getId());
        m_selectedPage = m_optionChainDataModel.getPages().get(position);
        m_contracts = m_selectedPage.getContracts();
        if (m_contracts == null) {
            m_contracts = new ArrayList<>();
        }
        m_contractsList.getAdapter().notifyDataSetChanged();
        m_loadedContractsTv.setText("");
        m_requestContractsBtn.setEnabled(true);
    }

    private void onExpirationsLoaded() {
        ((TextView) rootView().findViewById(R.id.loaded_expirations)).setText("loaded " + m_expirations.size() + " expirations");
        m_expirationsList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Does nothing until a page is selected. The page is captured in a final local so the callback
     * can tell whether the selection changed during loading.
     */
    private void requestContracts() {
        if (m_selectedPage != null) {
            m_loadedContractsTv.setText("loading contracts...");
            final OptionChainPage page = m_selectedPage;
            m_selectedPage.loadContracts(new OptionChainCallback() {

                private void onUiLoaded() {
                    if (page == m_selectedPage) {
                        m_contracts = page.getContracts();
                        onContractsLoaded();
                    }
                }

                @Override
                public void onError(String err) {
                    // Errors go only to the log; the label keeps showing the loading text.
                    Logger2.log("fail: " + err);
                }

                @Override
                public void onSuccess() {
                    // The list is assigned and the view updated on the UI thread, only if the
                    // page is still the selected one.
                    List<OptionContract> contracts = page.getContracts();
                    Logger2.log("loaded " + contracts.size() + " contracts: " + contracts);
                    runOnUiThread(this::onUiLoaded);
                }
            });
        }
    }

    /**
     * Empty or whitespace-only input is ignored; otherwise the trimmed text becomes the model's
     * first argument.
     */
    private void requestExpirations() {
        EditText conid = rootView().findViewById(R.id.conidex);
        String txt = conid.getText().toString().trim();
        if (!StringUtils.isBlank(txt)) {
            ((TextView) rootView().findViewById(R.id.loaded_expirations)).setText("loading expirations...");
            // The success callback reads this field rather than a captured copy, so it sees
            // whichever model was created most recently.
            m_optionChainDataModel = new OptionChainDataModel(txt, null, SecType.OPTIONS.getCode(), null);
            m_optionChainDataModel.load(false, new OptionChainCallback() {

                @Override
                public void onError(String err) {
                    Logger2.log("fail: " + err);
                }

                @Override
                public void onSuccess() {
                    List<OptionExpiration> expirations = m_optionChainDataModel.getExpirations();
                    Logger2.log("loaded " + expirations.size() + " expirations: " + expirations);
                    // The list is read before posting, so the UI thread assigns exactly the list
                    // that was logged.
                    runOnUiThread(() -> onUiLoaded(expirations));
                }

                public final void onUiLoaded(List<OptionExpiration> expirations) {
                    m_expirations = expirations;
                    onExpirationsLoaded();
                }
            });
        }
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both RecyclerViews get a vertical LinearLayoutManager and an adapter here, before any
        // data exists, so each later load only needs notifyDataSetChanged.
        View root = inflater.inflate(R.layout.chain_test, container, false);
        root.findViewById(R.id.request_expirations).setOnClickListener(view -> requestExpirations());
        m_requestContractsBtn = root.findViewById(R.id.request_contracts);
        m_requestContractsBtn.setOnClickListener(view -> requestContracts());
        // Stays disabled until onExpirationSelected enables it.
        m_requestContractsBtn.setEnabled(false);
        m_loadedContractsTv = root.findViewById(R.id.loaded_contracts);

        m_expirationsList = root.findViewById(R.id.expirations);
        m_expirationsList.setLayoutManager(new LinearLayoutManager(getContext()));
        m_expirationsList.setAdapter(new ExpirationAdapter());
        m_contractsList = root.findViewById(R.id.contracts);
        m_contractsList.setLayoutManager(new LinearLayoutManager(getContext()));
        m_contractsList.setAdapter(new ContractAdapter());

        return root;
    }

    @Override
    public String toString() {
        return "Chain";
    }

    /**
     * Raw RecyclerView.Adapter, so onBindViewHolder casts the holder. It reads m_contracts at call
     * time, so replacing the field and calling notifyDataSetChanged refreshes the list.
     */
    public class ContractAdapter extends RecyclerView.Adapter {
        public void bindHolder(ContractViewHolder holder, int position) {
            holder.bindContract(position);
        }

        @Override
        public ContractViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chain_test_contract_row, parent, false);
            return new ContractViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return m_contracts.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindHolder((ContractViewHolder) viewHolder, position);
        }

        public class ContractViewHolder extends RecyclerView.ViewHolder {
            public final TextView callText;
            public final TextView putText;
            public final TextView strikeText;

            public ContractViewHolder(View itemView) {
                super(itemView);
                strikeText = itemView.findViewById(R.id.strike);
                callText = itemView.findViewById(R.id.call);
                putText = itemView.findViewById(R.id.put);
            }

            /**
             * Reads the current m_contracts; the position stays below its size because every
             * replacement is followed by notifyDataSetChanged.
             */
            public final void bindContract(int position) {
                OptionContract contract = m_contracts.get(position);
                strikeText.setText(contract.getStrike());
                callText.setText(contract.getCall());
                putText.setText(contract.getPut());
            }
        }
    }

    /**
     * Follows the same pattern as ContractAdapter over m_expirations; each row click passes the
     * row's bound position to onExpirationSelected.
     */
    public class ExpirationAdapter extends RecyclerView.Adapter {
        public void bindHolder(ExpirationViewHolder holder, int position) {
            holder.bindExpiration(position);
        }

        @Override
        public ExpirationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chain_test_expiration_row, parent, false);
            return new ExpirationViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return m_expirations.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindHolder((ExpirationViewHolder) viewHolder, position);
        }

        public class ExpirationViewHolder extends RecyclerView.ViewHolder {
            public final TextView dateText;
            public final TextView idText;
            public final TextView regularText;
            public final TextView tradingClassText;
            /**
             * Last bound adapter position, updated on every rebind so that a recycled row reports
             * its new index when clicked.
             */
            public int position;

            public ExpirationViewHolder(View itemView) {
                super(itemView);
                idText = itemView.findViewById(R.id.id);
                dateText = itemView.findViewById(R.id.date);
                regularText = itemView.findViewById(R.id.regular);
                tradingClassText = itemView.findViewById(R.id.tradingClass);
                itemView.setOnClickListener(clickedView -> onRowClicked(clickedView));
            }

            private void onRowClicked(View view) {
                onExpirationSelected(position);
            }

            /**
             * Stores the position before filling the texts, so a click refers to the expiration
             * this row currently shows.
             */
            private void bindExpiration(int position) {
                this.position = position;
                OptionExpiration expiration = m_expirations.get(position);
                idText.setText(expiration.getId());
                dateText.setText(expiration.getDate());
                regularText.setText("regular=" + expiration.getRegular());
                tradingClassText.setText(expiration.getTradingClass());
            }
        }
    }
}
