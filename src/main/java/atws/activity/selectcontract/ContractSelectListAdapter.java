/*
 * Lists contract search results under a fixed selectors view and a header, followed by an optional
 * show-more row and an optional select-button section. All rows given to setRows are kept in
 * allRows. A Filter keyed by a constraint string decides which of them enter visibleRows: either
 * all of them, or at most minVisibleCount with a preference for a later row carrying a currency.
 * Taps on rows and favourite buttons are stored in selectedRow and, like the select button,
 * reported to ContractSelectListener. The current constraint can be saved to and restored from a
 * Bundle.
 */
package atws.activity.selectcontract;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.contract.select.ContractSearchBase;
import app.resources2.ResourceStrings;
import atws.activity.base.DialogButtonsBar;
import atws.app.R;
import atws.shared.ui.table.FixedColumnTextView;

import app.contracts.ContractDescriptor;

import text.StringUtils;

import utils.Logger2;
import utils.NumberUtils;
import utils.ValueFormatter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContractSelectListAdapter extends RecyclerView.Adapter implements Filterable {

    public final ContractSelectListener listener;
    /**
     * Holds the constraint of the latest filter run. performFiltering writes it, so setRows and
     * saveState reuse whatever showAll or restoreState last asked for.
     */
    public CharSequence filterConstraint;
    public final boolean showFavoriteButton;
    public final List<ContractSearchBase.ContractSearchItem> visibleRows = new ArrayList<>();
    public final List<ContractSearchBase.ContractSearchItem> allRows = new ArrayList<>();
    /**
     * Row limit for the shortened list; the show-less branch trims only when allRows holds more
     * than this.
     */
    public int minVisibleCount = 5;
    /**
     * Last row whose body or favourite button was tapped; it is null if the tapped position was
     * not a row.
     */
    public ContractSearchBase.ContractSearchItem selectedRow;
    public ViewGroup selectorsContainer;
    /**
     * When false, getItemCount adds one last position that getItemViewType reports as
     * BOTTOM_SECTION, holding the select button; when true, no such position exists.
     */
    public boolean showBottomSection = true;
    public final boolean instrumentMode;

    public final Filter contractFilter = new Filter() {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // Android runs performFiltering on a worker thread, so this field is written off the
            // UI thread before the rows are read.
            filterConstraint = constraint;

            FilterResults results = new FilterResults();
            List<ContractSearchBase.ContractSearchItem> filtered = new ArrayList<>();
            List<ContractSearchBase.ContractSearchItem> rows;
            // Copied under the same lock setRows uses, so the code below works on a stable
            // snapshot even while rows are replaced.
            synchronized (allRows) {
                rows = new ArrayList<>(allRows);
            }

            if (StringUtils.equals(filterConstraint, "SHOW_ALL_CONTRACTS")) {
                filtered.addAll(rows);
            } else if (StringUtils.equals(filterConstraint, "SHOW_LESS_CONTRACTS_IF_NEEDED")) {
                // Keeps exactly minVisibleCount rows, given it is at least 1. The first
                // minVisibleCount - 1 rows stay in order. The last slot gets the last later row
                // whose item has a non-empty currency, or the row at index minVisibleCount - 1 if
                // none does. With a limit of 5 and rows r0 to r7 where r6 and r7 have currencies,
                // the result is r0, r1, r2, r3, r7.
                if (rows.size() > minVisibleCount) {
                    // show less
                    for (ContractSearchBase.ContractSearchItem c: rows) {
                        if (filtered.size() < minVisibleCount) {
                            filtered.add(c);
                        } else if (c.getItem() != null && StringUtils.isNotEmpty(c.getItem().getCurrency())) {
                            // currency does exist - replace last
                            int last = filtered.size() -1;
                            filtered.remove(last);
                            filtered.add(last, c);
                        }
                    }
                } else {
                    filtered.addAll(rows);
                }
            } else {
                // Any other constraint shows every row and logs a warning.
                filtered.addAll(rows);
                Logger2.warn("ContractSelectListAdapter.Filter: unknown filter-constraint=" + constraint);
            }

            results.values = filtered;
            results.count = filtered.size();

            return results;
        }

        @SuppressWarnings ({"unchecked", "SuspiciousMethodCalls"})
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, so visibleRows is only replaced here, followed by a full
            // redraw.
            if (results.values != null) {
                visibleRows.clear();
                visibleRows.addAll((Collection<ContractSearchBase.ContractSearchItem>) results.values);
                notifyDataSetChanged();
            }
        }
    };


    /**
     * Filtering is asynchronous, so visibleRows and the item count keep their old values until
     * publishResults runs with the new snapshot.
     */
    public void setRows(List<ContractSearchBase.ContractSearchItem> rows) {
        synchronized (allRows) {
            allRows.clear();
            allRows.addAll(rows);
        }
        getFilter().filter(filterConstraint);
    }

    /**
     * Callbacks for the row, select-button and favourite taps; row and favourite taps pass the row
     * just stored in selectedRow.
     */
    public interface ContractSelectListener {
        void onRowClicked(ContractSearchBase.ContractSearchItem item);
        void onSelectClicked();

        void onFavoriteClicked(ContractSearchBase.ContractSearchItem item);
    }

    public ContractSelectListAdapter(Context ctx, ContractSelectListener listener, boolean showFavoriteButton, boolean instrumentMode) {
        super();
        this.listener = listener;
        // Starts in the shortened mode; showAll or restoreState can change this.
        this.filterConstraint = "SHOW_LESS_CONTRACTS_IF_NEEDED";
        this.showFavoriteButton = showFavoriteButton;
        // Inflated once with no parent, which drops the layout's own root params, so width and
        // height are set explicitly; this single view backs the SELECTORS holder.
        selectorsContainer = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.contract_select_selectors, null);
        selectorsContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        this.instrumentMode = instrumentMode;
    }

    public ContractSearchBase.ContractSearchItem getRowAt(int position) {
        // Visible rows start at adapter position 2, after the selectors and header, so position 2
        // maps to visibleRows index 0; non-row positions give null.
        if (getItemViewType(position) == ViewType.ROW) {
            return visibleRows.get(position - 2);
        }
        return null;
    }

    public ContractSearchBase.ContractSearchItem getSelectedRow() {
        return selectedRow;
    }

    public boolean isAllShown() {
        // True either when the show-all constraint is active or when the filter kept every row,
        // e.g. a shortened list of 3 rows with a limit of 5. In both cases no show-more row is
        // counted.
        return StringUtils.equals(filterConstraint, "SHOW_ALL_CONTRACTS")
                || allRows.size() == visibleRows.size();
    }

    public void setShowBottomSection(boolean showBottomSection) {
        this.showBottomSection = showBottomSection;
    }

    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            // A missing key falls back to the shortened mode; the filter is rerun so visibleRows
            // matches the restored constraint.
            filterConstraint = bundle.getString("SHOW_CONTRACT_CONSTRAINT", "SHOW_LESS_CONTRACTS_IF_NEEDED");
            getFilter().filter(filterConstraint);
        }
    }

    public void saveState(Bundle outState) {
        if (outState != null) {
            // A null constraint is saved as the shortened mode, the same default restoreState
            // uses.
            outState.putString("SHOW_CONTRACT_CONSTRAINT", filterConstraint != null ? filterConstraint.toString() : "SHOW_LESS_CONTRACTS_IF_NEEDED");
        }
    }

    public ViewGroup getSelectorsContainer() {
        return selectorsContainer;
    }

    /**
     * The filter run stores this constraint, so the list stays expanded across later setRows
     * calls, and it is what saveState writes.
     */
    public void showAll() {
        getFilter().filter("SHOW_ALL_CONTRACTS");
    }

    @Override
    public int getItemCount() {
        // Counts selectors and header, then visible rows, then a show-more row if not all are
        // shown, then the BOTTOM_SECTION position when showBottomSection is false. With 3 visible
        // of 8 rows and showBottomSection false: 2 + 3 + 1 + 1 = 7. Position 0 is selectors, 1 the
        // header, 2 to 4 rows, 5 show-more and 6 the bottom section.
        return  (2 + visibleRows.size()) +
                (!isAllShown() ? 1 : 0) +
                (!showBottomSection ? 1 : 0);
    }

    /**
     * Tests positions in the order selectors, header, bottom section, show-more. The show-more row
     * is therefore last when showBottomSection is true and second to last otherwise; every
     * remaining position is a row.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ViewType.SELECTORS;
        } else if(position == 1) {
            return ViewType.HEADER;
        } else if(position == (getItemCount() -1) && !showBottomSection) {
            // bottom section
            return ViewType.BOTTOM_SECTION;
        } else if (
                (position == (getItemCount() -1) && showBottomSection ||
                 position == (getItemCount() -2) && !showBottomSection)
                    && !isAllShown()) {
            return ViewType.SHOW_MORE;
        } else {
            return ViewType.ROW;
        }
    }

    @Override
    public Filter getFilter() {
        return contractFilter;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ViewType.ROW:
                ContractSearchBase.ContractSearchItem contract =  getRowAt(position);
                if (contract != null) {
                    ((ContractRowHolder) holder).bind(contract);
                }
                break;
            case ViewType.HEADER:
                ((HeaderHolder) holder).bindResultsCount(allRows.size());
                break;
            case ViewType.BOTTOM_SECTION:
            case ViewType.SELECTORS:
            case ViewType.SHOW_MORE:
            default:
        }


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case ViewType.ROW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_list_row, parent, false);
                // Row params are replaced with full width and wrapped height for the list.
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new ContractRowHolder(view, showFavoriteButton);

            case ViewType.HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_list_header, parent, false);
                return new HeaderHolder(view, instrumentMode);

            case ViewType.SHOW_MORE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_show_more, parent, false);
                return new ShowMoreHolder(view);

            case ViewType.BOTTOM_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_section, parent, false);
                return new BottomSectionHolder(view);

            case ViewType.SELECTORS:
                // The same selectors view object goes into every holder made for this type;
                // position 0 is the only SELECTORS position.
                return new RecyclerView.ViewHolder(selectorsContainer) {};

            default:
                return null;
        }
    }

    class ViewType {
        /**
         * Distinct view type codes; SELECTORS and HEADER each occur at one fixed position.
         */
        static final int BOTTOM_SECTION = 2;
        static final int SELECTORS = 1;
        static final int HEADER = 4;
        static final int ROW = 0;
        static final int SHOW_MORE = 3;
    }

    public class ContractRowHolder extends RecyclerView.ViewHolder {

        public final View rowView;
        public final FixedColumnTextView descriptionView1;
        public final FixedColumnTextView descriptionView2;
        public final View favoriteButton;
        public final boolean showFavorite;

        public ContractRowHolder(View view, boolean showFavorite) {
            super(view);
            rowView = view;
            descriptionView1 = view.findViewById(R.id.description_1);
            descriptionView2 = view.findViewById(R.id.description_2);
            favoriteButton = view.findViewById(R.id.hearth_button);
            this.showFavorite = showFavorite;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION is skipped, e.g. while the holder is being removed, so such a
                    // tap reaches no listener.
                    int pos = getBindingAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        selectedRow = getRowAt(pos);
                        listener.onRowClicked(selectedRow);
                    }
                }
            });

            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getBindingAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        // Records the row before notifying, as a row tap does, so getSelectedRow
                        // returns the favourited row.
                        selectedRow = getRowAt(pos);
                        listener.onFavoriteClicked(selectedRow);
                    }
                }
            });
        }

        public void bind(ContractSearchBase.ContractSearchItem contract) {
            ContractDescriptor item = contract != null ? contract.getItem() : null;
            // Each branch sets the second line's and the favourite button's visibility, because
            // recycled holders must not keep a previous row's state.
            if (item == null) {
                descriptionView1.setText(ResourceStrings.getString(R.string.NO_DATA));
                descriptionView2.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.GONE);
            } else {

                String exchange = item.getExchange();
                if (StringUtils.isNotEmpty(exchange)) {
                     descriptionView1.setText(item.getPrimaryName() + " " + ValueFormatter.formatValue(exchange));

                    String companyName = item.getSecondaryName();

                    if (StringUtils.isNotEmpty(companyName)) {
                        // The company name goes through ValueFormatter only when the item has a
                        // currency; otherwise it is shown as given.
                        descriptionView2.setText(
                                StringUtils.isNotEmpty(item.getCurrency()) ?
                                        ValueFormatter.formatValue(companyName) :
                                        companyName);
                        descriptionView2.setVisibility(View.VISIBLE);
                    } else {
                        descriptionView2.setVisibility(View.GONE);
                    }
                } else {
                    // Without an exchange, the search item's own toString() becomes the first
                    // line.
                    descriptionView1.setText(contract.toString());
                    descriptionView2.setVisibility(View.GONE);
                }

                if (showFavorite) {
                    favoriteButton.setVisibility(View.VISIBLE);
                } else {
                    favoriteButton.setVisibility(View.GONE);
                }
            }
        }
    }

    public class ShowMoreHolder extends RecyclerView.ViewHolder {

        public ShowMoreHolder(View view) {
            super(view);
            ((Button) view.findViewById(R.id.showMoreButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reruns the filter with the show-all constraint; this row disappears once the
                    // result is published and isAllShown turns true.
                    showAll();
                }
            });
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        public final TextView resultsCaption;

        public HeaderHolder(View view, boolean instrumentMode) {
            super(view);
            ((TextView) view.findViewById(R.id.selectContractTitle)).setText(instrumentMode ? R.string.SELECT_INSTRUMENT : R.string.SELECT_CONTRACT);
            this.resultsCaption = view.findViewById(R.id.resultsQtyCaption);
            // Hidden until bindResultsCount decides, so an unbound header shows no count.
            this.resultsCaption.setVisibility(View.GONE);
        }

        public void bindResultsCount(int resultsCount) {
            // Shown only for more than one result: 0 or 1 hides it, 2 shows it. The number is
            // formatted for NumberUtils.LOCALE, and the text is set even when hidden.
            resultsCaption.setVisibility(resultsCount > 1 ? View.VISIBLE : View.GONE);
            resultsCaption.setText(ResourceStrings.getFormattedString(R.string.RESULTS, NumberFormat.getNumberInstance(NumberUtils.LOCALE).format(resultsCount)));
        }
    }

    public class BottomSectionHolder extends RecyclerView.ViewHolder {

        public BottomSectionHolder(View itemView) {
            super(itemView);
            // DialogButtonsBar receives this view, the upper-cased SELECT label and a callback to
            // listener.onSelectClicked; the bar object is not kept.
            new DialogButtonsBar(
                    itemView,
                    ResourceStrings.getString(R.string.SELECT).toUpperCase(),
                    new Runnable() {
                @Override
                public void run() {
                    listener.onSelectClicked();
                }
            }, null, null);
            itemView.setBackground(null);
        }
    }
}
