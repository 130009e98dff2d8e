/*
 * Shows the legs of a combination contract: a leg count in the section header, one row per leg and
 * a button that opens the legs watch list. parseLegs splits a description string into legs and
 * words. fillLegs inflates one row per leg, writes the words into the row's text views in order
 * and colours buy and sell words. createView must add the header before onUpdate reads the
 * colours, finds the count view and stores the record's description in lastLegs. initView then
 * draws from lastLegs, and onRecordUpdate redraws only when the description changes.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.text.BidiFormatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;

import control.Record;
import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;
import app.contracts.SymbolInfo;
import app.resources2.ResourceStrings;
import text.StringUtils;
import utils.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LegsSection extends BaseCdSectionWrapper {
    /**
     * The three combo-leg fields this section asks the market-data subscription for.
     */
    public static final IntFlags LEG_FLAGS = new IntFlags(MarketDataField.COMBO_LEGS, MarketDataField.COMBO_LEGS_DESCRIPTION, MarketDataField.COMBO_LEGS_DETAILS);
    public static AppSettings SECTION_CONFIG = AppSettings.LEGS;
    public TextView sumView;
    public int buyColor;
    public int sellColor;
    /**
     * The description last read or drawn. New record values are compared with it, so an unchanged
     * string causes no redraw.
     */
    public String lastLegs;
    public LinearLayout legsContainer;
    public Button watchButton;
    public View headerView;

    public LegsSection(ViewGroup view, ContractDetailsHost host, SymbolInfo symbolInfo) {
        super(
                SECTION_CONFIG.getId(),
                view,
                host,
                symbolInfo,
                R.layout.contract_details_section_legs,
                SECTION_CONFIG.titleResId()
        );
    }

    public static void fillLegs(ViewGroup result, List<List<String>> legs, int buyColor, int sellColor) {
        // A null container or null list leaves the container untouched.
        if (result == null || legs == null) {
            return;
        }
        Context context = result.getContext();
        // Old rows are removed first, so a redraw replaces the rows instead of appending to them.
        result.removeAllViews();
        for (List<String> legComponents : legs) {
            LinearLayout legDetails = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.combo_legs_details, result, false);
            // Words beyond the row's child count are dropped, and children beyond the word count
            // keep their layout visibility. For example, a row with 5 children and the words [Buy,
            // 1, IBM] fills only the first three. Each filled child must be an AdjustableTextView,
            // or the cast fails.
            int componentsCount = Math.min(legDetails.getChildCount(), legComponents.size());
            for (int j = 0; j < componentsCount; j++) {
                AdjustableTextView tv = (AdjustableTextView) legDetails.getChildAt(j);
                String legComponent = legComponents.get(j);
                CharSequence text = legComponent;
                // Both the English word and its localized resource string count as buy or sell;
                // any other word keeps the layout's colour.
                if (Logger2.textEquals(legComponent, "Buy") || Logger2.textEquals(legComponent, ResourceStrings.getString(R.string.BUY))) {
                    tv.setTextColor(buyColor);
                } else if (Logger2.textEquals(legComponent, "Sell") || Logger2.textEquals(legComponent, ResourceStrings.getString(R.string.SELL))) {
                    tv.setTextColor(sellColor);
                }
                // The underlying and index cells are wrapped for bidirectional text, so
                // mixed-direction content keeps its order.
                if (tv.getId() == R.id.legs_underlying) {
                    text = BaseUIUtil.wrapLtr(text);
                } else if (tv.getId() == R.id.legs_index) {
                    text = BidiFormatter.getInstance().unicodeWrap(legComponent);
                }
                tv.setText(text);
                tv.setVisibility(View.VISIBLE);
            }
            result.addView(legDetails);
        }
    }

    // Legs are separated by "<br>", the components of a leg by spaces.
    /** The order screen's name for fillLegs. */
    public static void fill(ViewGroup result, List<List<String>> legs, int buyColor, int sellColor) {
        fillLegs(result, legs, buyColor, sellColor);
    }

    /**
     * Never returns null, and a null string gives an empty list. Each part between "<br>" becomes
     * one list of space-separated words. For example, "Buy 1 IBM<br>Sell 1 MSFT" gives [[Buy, 1,
     * IBM], [Sell, 1, MSFT]]. An empty string gives one leg holding one empty word, so the size is
     * 1. Double spaces give empty words, because split keeps inner empty strings.
     */
    public static List<List<String>> parseLegs(final String legs) {
        List<List<String>> result = new ArrayList<>();
        if (legs != null) {
            String[] splitLegs = legs.split("<br>");
            if (splitLegs != null) {
                for (String leg : splitLegs) {
                    String[] splitLegDescription = leg.split(" ");
                    if (splitLegDescription != null) {
                        List<String> legComponents = new ArrayList<>(Arrays.asList(splitLegDescription));
                        result.add(legComponents);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onRecordUpdate(Record record) {
        String newLegs = record.getLegsDescription();
        // Redraws only after initView has bound the container and the description differs from
        // lastLegs.
        if (legsContainer != null && !StringUtils.areEqual(lastLegs, StringUtils.notNull(newLegs))) {
            // lastLegs is updated even when parsing yields no legs, so the same string is not
            // parsed again on the next update.
            lastLegs = newLegs;
            List<List<String>> legs = parseLegs(newLegs);
            if (legs.size() > 0) {
                showLegs(legs);
            }
        }
    }

    public final void showLegs(List<List<String>> legs) {
        if (legs.size() > 0) {
            if (sumView != null) {
                // The count is the number of parsed legs, for example 2 for "Buy 1 IBM<br>Sell 1
                // MSFT".
                sumView.setText("" + legs.size());
            }
            fillLegs(legsContainer, legs, buyColor, sellColor);
        }
    }

    @Override
    public IntFlags getFlags() {
        return LEG_FLAGS;
    }

    @Override
    public void onUpdate(Object id) {
        // The colours come from the activity theme. Until this method runs, both fields hold 0.
        buyColor = BaseUIUtil.getColorFromAttr(getHost().activity(), R.attr.buy_blue_100);
        sellColor = BaseUIUtil.getColorFromAttr(getHost().activity(), R.attr.common_red_100);
        // headerView must already exist, so createView has to run before this method.
        sumView = headerView.findViewById(R.id.legs_sum);
        // The legs come from the host's record here, and initView draws them from lastLegs.
        lastLegs = getHost().record().getLegsDescription();
        List<List<String>> legs = parseLegs(lastLegs);
        if (legs.size() > 0) {
            if (sumView != null) {
                sumView.setText("" + legs.size());
            }
        }
    }

    /**
     * inflate is given a root here, so it attaches the header to that container and returns the
     * container. headerView is therefore the container, and findViewById on it still reaches the
     * count view.
     */
    @Override public View createView(final String sectionName) {
        View view = super.createView(sectionName);
        ViewGroup headerContainer = view.findViewById(R.id.sectionTitleExtraContainer);
        headerView = LayoutInflater.from(view.getContext()).inflate(R.layout.combo_legs_section_header, headerContainer);
        return view;
    }

    @Override
    public void initView() {
        View section = getSectionView();
        legsContainer = section.findViewById(R.id.legs_details_description);
        watchButton = section.findViewById(R.id.legs_details_button);
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHost().openLegsWatchList();
            }
        });
        // Draws whatever onUpdate stored. A null lastLegs parses to an empty list, so nothing is
        // drawn.
        showLegs(parseLegs(lastLegs));
    }
}
