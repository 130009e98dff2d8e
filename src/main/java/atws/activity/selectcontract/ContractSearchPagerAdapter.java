/*
 * Pages a set of contract search result lists, where each page is a RecyclerView whose adapter is
 * one of the QueryContractBaseAdapter instances passed to updatePages. The map keys become page
 * titles in insertion order. When a page is bound, its adapter receives the neighbouring titles as
 * previous and next labels. A CompanySearchAdapter also receives the current highlight pattern.
 */
package atws.activity.selectcontract;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public class ContractSearchPagerAdapter extends RecyclerView.Adapter<ContractSearchPagerAdapter.PageHolder> {

    public final List<QueryContractBaseAdapter> pages = new ArrayList<>();
    public String[] titles;
    public Pattern highlightPattern;

    public void updatePages(LinkedHashMap<String, QueryContractBaseAdapter> pages, Pattern highlightPattern) {
        this.pages.clear();
        this.pages.addAll(pages.values());
        // Titles come from the same map as pages, so titles[i] names pages.get(i) and both have
        // the same length.
        titles = pages.keySet().toArray(new String[0]);
        this.highlightPattern = highlightPattern;
        // Every page is rebound after a replacement, since no per-page difference is computed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout's root must be a RecyclerView, because PageHolder casts the inflated view to
        // one.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_search_list, parent, false);
        return new PageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        bindPage(holder, position);
    }

    public void bindPage(@NonNull PageHolder holder, int position) {
        holder.attachAdapter(pages.get(position), position, highlightPattern);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public class PageHolder extends RecyclerView.ViewHolder {

        public final RecyclerView list;

        public PageHolder(View itemView) {
            super(itemView);
            list = ((RecyclerView) itemView);
        }

        public void attachAdapter(QueryContractBaseAdapter adapter, int position, Pattern highlightPattern) {
            // Labels are only assigned where a neighbour exists and are never reset here. With
            // titles [A, B, C], position 0 gets next B, position 1 gets prev A and next C, and
            // position 2 gets prev B. The footer hides a button whose label is null.
            if (position > 0) {
                adapter.setPrevText(titles[position -1]);
            }
            if (position < titles.length -1) {
                adapter.setNextText(titles[position +1]);
            }
            list.setAdapter(adapter);
            // The pattern is set after the adapter is attached; CompanySearchAdapter reads it only
            // when its rows are bound.
            if (adapter instanceof CompanySearchAdapter) {
                ((CompanySearchAdapter) adapter).setHighlightPattern(highlightPattern);
            }
        }
    }
}
