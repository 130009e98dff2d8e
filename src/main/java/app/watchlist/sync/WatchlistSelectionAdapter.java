/*
 * Binds WatchlistItem rows into the checkbox list. Labels come from the page name and an optional
 * position. Disabled rows get a colored suffix and cannot be tapped. A new check is undone when
 * the host reports too many watchlists, and any other check change asks the host to re-evaluate
 * its start button.
 */
package app.watchlist.sync;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.util.BaseUIUtil;

import java.util.List;

import app.resources2.ResourceStrings;
import resources.DimenIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import text.StringUtils;

public class WatchlistSelectionAdapter extends CheckableItemAdapter {
    public final WatchlistDialogCallback callback;

    @Override
    public int getItemLayout() {
        return LayoutIds.watchlist_check_item;
    }

    @Override
    public void bindView(View v, CheckItem watchlistItem) {
        bindItemView(v, (WatchlistItem) watchlistItem);
    }

    public WatchlistSelectionAdapter(WatchlistDialogCallback callback, List items) {
        super(items);
        this.callback = callback;
    }

    @Override
    public String getLabel(CheckItem item) {
        return buildLabel((WatchlistItem) item);
    }

    @Override
    public void onItemCheckedChanged(CompoundButton v, CheckItem info) {
        handleCheckChanged(v, (WatchlistItem) info);
    }

    /**
     * The base adapter has already set the label, so the checkbox text is the label. For example,
     * label "Tech" (length 4) gives a span start of 6 after the two spaces, ending at 6 plus the
     * suffix length.
     */
    public void bindItemView(View v, final WatchlistItem item) {
        CheckBox checkBox = (CheckBox) v.findViewById(ViewIds.checkbox);
        if (item.isDisabled()) {
            String limitString = ResourceStrings.getString(StringIds.disabled_suffix);
            SpannableString ss = new SpannableString(checkBox.getText() + "  " + limitString);
            int startColorIndex = checkBox.getText().length() + 2;
            int endColorIndex = startColorIndex + limitString.length();
            ss.setSpan(new ForegroundColorSpan(BaseUIUtil.getColorFromView(checkBox, DimenIds.disabled_text_color)), startColorIndex, endColorIndex, 0);
            checkBox.setText(ss);
        }
        // Disabled boxes ignore direct taps; the base row click listener also skips disabled
        // items.
        checkBox.setClickable(!item.isDisabled());
        checkBox.setChecked(item.isChecked());
    }

    /**
     * With position 2 and count 5, position_of_total is formatted from "2" and "5" and then joined
     * to the name through name_with_position. Without a position, the bare name is returned.
     */
    public String buildLabel(WatchlistItem item) {

        Integer pos = item.getPosition();
        String posString = null;
        if (pos != null) {
            posString = ResourceStrings.formatString(StringIds.position_of_total, String.valueOf(item.getPosition()), String.valueOf(item.getCount()));
            String contractsCount = null;
            if (!StringUtils.isNull(contractsCount)) {
                posString = contractsCount + " " + posString;
            }
        }

        // The item data must be a QuotePagePersistentItem, or this cast fails.
        String name = ((QuotePagePersistentItem) item.getData()).getName();
        if (StringUtils.isNotNull(posString)) {
            return ResourceStrings.formatString(StringIds.name_with_position, name, posString);
        } else {
            return name;
        }
    }

    /**
     * Checked items that are disabled are ignored, so only enabled checked rows count.
     */
    public boolean hasCheckedItems() {
        boolean result = false;
        for (Object watchlistItem : getItems()) {
            WatchlistItem tmp = (WatchlistItem) watchlistItem;
            if (!tmp.isDisabled()) {
                if (tmp.isChecked()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void handleCheckChanged(CompoundButton compoundButton, WatchlistItem watchlistItem) {
        // Only a new check is vetoed. Unchecking the box fires the base listener again, which
        // calls this method with the box unchecked, so the else branch still updates the start
        // button.
        if (compoundButton.isChecked() && callback.numWatchlistsExceeded()) {
            watchlistItem.setChecked(false);
            compoundButton.setChecked(false);
        } else {
            callback.checkMergeStartButtonEnabled();
        }
    }
}
