/*
 * A drop-down picker for an order field. It shows the host's adapter rows as a single-choice
 * AlertDialog placed beside an anchor view, keeps the chosen item in selectedItem and writes its
 * formatted text into the host's TextView. The DropDownHost supplies the adapter, formatting,
 * measuring, the text view and the layout parent, and getAdapter asks the host's createAdapter
 * each time it is called. A row tap dismisses the dialog, stores the item, and calls the abstract
 * onSelectionChanged only when the value differs from the old one. The dialog width comes from the
 * widest row, and the window is placed again on every decor layout change and on every mode
 * change.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;
import atws.shared.util.MultiTouchDelegate;
import text.StringUtils;
import res.ColorRes;
import res.DimenRes;
import res.StringIds;
import app.resources2.ResourceStrings;

import java.util.List;

public abstract class AbstractDropDownController extends OrderDialogController {

    /**
     * Measures row text for computeWidth. Its size is set once in the constructor.
     */
    public final TextPaint textPaint = new TextPaint();
    public final DropDownHost host;
    /**
     * The current choice. It is null until something sets it, or it is the item the host returns
     * for " " after an out-of-range selectPosition.
     */
    public Object selectedItem;

    /**
     * A tap on a row of the drop-down list closes it and picks that row.
     */
    public final DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is closed before the selection is handled, so onItemSelected and
            // onSelectionChanged run with the list already gone.
            dismiss();
            onItemSelected(which);
        }
    };

    public AbstractDropDownController(DropDownHost host) {
        super(host);
        this.host = host;
        // Sets the paint to the drop-down text size, so measured widths match the rows as drawn.
        textPaint.setTextSize(ResourceStrings.getDimension(DimenRes.DROPDOWN_TEXT_SIZE));
    }

    public abstract void onSelectionChanged(Object current, Object selected);

    public void clearSelection() {
        host.clearSelection();
    }

    public void dismissDropDown() {
        host.notifyClosed();
    }

    /** The decision maker row's "learn more": the list closes and the host opens the decision maker. */
    public void onDecisionMakerSelected() {
        dismissDropDown();
        host.openDecisionMaker();
    }

    public void rememberOrderTypeHint() {
        FaqUtils.openFaqWithResId("mobile_order_types", StringIds.MOBILE_ORDER_TYPES_FAQ);
    }

    public void refreshState() {
        host.refreshView();
    }

    public void setSelectedItem(Object item) {
        selectedItem = item;
        updateText();
    }

    public void selectPosition(int position) {
        ArrayAdapter adapter = getAdapter();
        // Out-of-range positions fall back to the host's item for a single space. For example,
        // with 3 rows, position 3 or -1 selects host.itemForText(" ") rather than throwing.
        selectedItem = (position >= 0 && position < adapter.getCount())
                ? adapter.getItem(position)
                : host.itemForText(" ");
        updateText();
    }

    public void attachToView() {
        TextView view = host.getTextView();
        // Without a text view, nothing is attached and the stored selection is left as it is.
        if (view != null) {
            setClickListener(view);
            updateText();
        }
    }

    /**
     * The view takes clicks without acting on them, so they don't reach the row beneath it.
     */
    public void setClickableNonInteractive(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public void updateText() {
        TextView view = host.getTextView();
        if (view != null) {
            // A null selection is passed to formatItem unchanged, so the host decides what an
            // empty choice shows.
            view.setText(host.formatItem(selectedItem));
        }
    }

    @Override
    public void setHidden(boolean hide) {
        View view = host.getTextView();
        if (view != null) {
            view.setVisibility(hide ? View.GONE : View.VISIBLE);
            // The click listener is removed while the view is gone and attached again when it is
            // shown, so only a visible field can open the list.
            if (hide) {
                view.setOnClickListener(null);
            } else {
                setClickListener(view);
            }
        }
        super.setHidden(hide);
    }

    @Override
    public MultiTouchDelegate updateTouchDelegate() {
        // The drop-down rectangle is added as an extra touch area for the text view only when the
        // superclass returned a delegate and the view and the rectangle both exist.
        MultiTouchDelegate delegate = super.updateTouchDelegate();
        if (delegate != null) {
            TextView view = host.getTextView();
            if (view != null) {
                Rect rect = host.getDropDownRect();
                if (rect != null) {
                    delegate.addExpandedAreaRect(view, rect);
                }
            }
        }
        return delegate;
    }

    @Override
    public void onItemSelected(int position) {
        // The old value is read before setSelectedItem overwrites it, so the StringUtils.equal
        // comparison sees the previous and new items. Picking the same row again does not fire
        // onSelectionChanged.
        Object current = getSelected();
        ArrayAdapter adapter = getAdapter();
        Object selection = adapter.getItem(position);
        setSelectedItem(selection);
        if (!StringUtils.equal(current, selection)) {
            onSelectionChanged(current, selection);
        }
        // The text is shown in bold or normal according to host.isEnabled, after every pick.
        BaseUIUtil.setBoldOrNormal(host.getTextView(), host.isEnabled());
    }

    @Override
    public void showDropDown(Activity activity, View view) {
        AlertDialog.Builder builder = BaseUIUtil.newAlertDialogBuilder(view.getContext());
        builder.setCancelable(true);
        configureBuilder(builder);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown before its list view is styled, so the dialog's views already exist
        // when padding, fading edge and divider are cleared.
        dialog.show();

        ListView listView = dialog.getListView();
        listView.setPadding(0, 0, 0, 0);
        listView.setFadingEdgeLength(0);
        listView.setDivider(null);

        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the dialog's decor view closes it. Returning false lets the touch
                // continue to the list, so a row tap still reaches itemClickListener.
                dismiss();
                return false;
            }
        };

        View parentView = (View) listView.getParent();
        // Makes the list's parent transparent, so only the rows' own backgrounds show.
        parentView.setBackgroundDrawable(new ColorDrawable(ResourceStrings.getColor(android.R.color.transparent)));

        Window window = dialog.getWindow();
        View decor = window.getDecorView();
        decor.setOnTouchListener(touchListener);

        final AbstractDropDownController self = this;
        // Every relayout of the decor view places the window again through onLayoutChanged. This
        // keeps it next to the anchor when the window size changes.
        decor.addOnLayoutChangeListener((updated, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                self.onLayoutChanged(window, updated, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        // Positions the window near the anchor with the width from computeWidth, relative to the
        // host's parent group and the fixed drop-down offset.
        BaseUIUtil.positionWindowNearView(window, getAnchorView(), computeWidth(), host.getParentGroup(),
                OrderDropDownParamItem.DROPDOWN_OFFSET);
        showDialog(dialog);
    }

    public ArrayAdapter getAdapter() {
        return host.createAdapter();
    }

    // Widest item plus padding, but never narrower than the minimum drop-down width.
    public int computeWidth() {
        // Each row is measured by DropDownAdapter.measureRow when the adapter is one, otherwise by
        // host.measureItem. For example, a widest row of 100 px with 10 px padding gives 100 × 1.2
        // + 40 = 160, then the larger of that and MIN_DROPDOWN_WIDTH. An empty adapter yields the
        // padding alone against the minimum.
        ArrayAdapter adapter = getAdapter();
        float width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            float itemWidth = adapter instanceof DropDownAdapter
                    ? ((DropDownAdapter) adapter).measureRow(textPaint, i)
                    : host.measureItem(textPaint, adapter.getItem(i));
            width = Math.max(width, itemWidth);
        }
        return Math.max((int) (width * 1.2 + ResourceStrings.getDimensionPixels(DimenRes.DROPDOWN_PADDING) * 4),
                OrderDropDownParamItem.MIN_DROPDOWN_WIDTH);
    }

    public void setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
        // A new mode can change the rows, so an open dialog gets a new width and position. With no
        // dialog showing, only the host's mode changes.
        host.setMode(mode);
        Dialog dialog = getDialog();
        if (dialog != null) {
            BaseUIUtil.positionWindowNearView(dialog.getWindow(), getAnchorView(), computeWidth(), host.getParentGroup(),
                    OrderDropDownParamItem.DROPDOWN_OFFSET);
        }
    }

    public void configureBuilder(AlertDialog.Builder builder) {
        ArrayAdapter adapter = getAdapter();
        // ArrayAdapter.getPosition returns -1 for an item not in the adapter, and the dialog then
        // opens with no row checked.
        int selectedIndex = adapter.getPosition(selectedItem);
        builder.setSingleChoiceItems(adapter, selectedIndex, itemClickListener);
    }

    public DropDownHost getHost() {
        return host;
    }

    public String getDisplayText() {
        return host.getTitle();
    }

    public Object getSelected() {
        return selectedItem;
    }

    public int getSelectedPosition() {
        ArrayAdapter adapter = getAdapter();
        // The result is -1 when the selection is null or absent from the adapter returned by this
        // call.
        return adapter.getPosition(selectedItem);
    }

    /**
     * The layout bounds are ignored. The width is recomputed from the rows and the window is
     * placed again as in showDropDown.
     */
    public final void onLayoutChanged(Window window, View updated, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        BaseUIUtil.positionWindowNearView(window, getAnchorView(), computeWidth(), host.getParentGroup(),
                OrderDropDownParamItem.DROPDOWN_OFFSET);
    }

    /**
     * An ArrayAdapter whose row view types come from DropDownRowType, matched on each item's
     * formatted text. The row at the controller's selected position is drawn highlighted.
     */
    public static class DropDownAdapter extends ArrayAdapter {

        public final LayoutInflater inflater;
        public final AbstractDropDownController controller;

        public DropDownAdapter(Context context, int layout, List options, AbstractDropDownController controller) {
            this(context, layout, 0, options, controller);
        }

        public DropDownAdapter(Context context, int layout, int fieldId, List options, AbstractDropDownController controller) {
            super(context, layout, fieldId, options);
            this.controller = controller;
            this.inflater = LayoutInflater.from(context);
        }

        public String getItemText(int position) {
            // Only NORMAL rows give text. Other row types give "", so measureRow reports zero for
            // them and they never set the drop-down width.
            if (getItemViewType(position) == DropDownRowType.NORMAL.id()) {
                return hostOf(controller).formatItem(getItem(position));
            }
            return "";
        }

        public float measureRow(TextPaint paint, int position) {
            return paint.measureText(getItemText(position));
        }

        public LayoutInflater getInflater() {
            return inflater;
        }

        public void styleRow(int position, View row, boolean sanityCheck) {
            // With sanityCheck, rows that are not selected are reset to transparent. This matters
            // because convertView can be a recycled row that was highlighted before.
            int selected = controller.getSelectedPosition();
            if (position == selected) {
                row.setBackgroundColor(ResourceStrings.getColor(ColorRes.DROPDOWN_HIGHLIGHT));
            } else if (sanityCheck) {
                row.setBackgroundColor(ResourceStrings.getColor(android.R.color.transparent));
            }
        }

        public AbstractDropDownController getHost() {
            return controller;
        }

        @Override
        public int getItemViewType(int position) {
            // The row type is looked up by the item's display text, so two items that format the
            // same get the same type.
            DropDownRowType type = DropDownRowType.getByDisplayName(hostOf(controller).formatItem(getItem(position)));
            return type.id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String title = hostOf(controller).formatItem(getItem(position));

            // ArrayAdapter inflates or reuses the row. When the row is a TextView, its text is
            // replaced by the host's formatting instead of the item's toString.
            View row = super.getView(position, convertView, parent);
            if (row instanceof TextView) {
                ((TextView) row).setText(title);
            }

            styleRow(position, row, true);
            return row;
        }

        @Override
        public int getViewTypeCount() {
            // One view type per DropDownRowType constant, so each type id from getItemViewType
            // gets its own recycle pool.
            return DropDownRowType.values().length;
        }
    }

    /**
     * Static access to a controller's host, used by DropDownAdapter to format items.
     */
    public static DropDownHost hostOf(AbstractDropDownController controller) {
        return controller.host;
    }

    /**
     * Callbacks the controller needs from the field that owns the drop-down: the adapter and item
     * formatting and measuring, the text view, the mode, and the close and decision-maker actions.
     */
    public interface DropDownHost extends OrderDialogController.DialogHost {
        void setMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode);
        void notifyClosed();
        float measureItem(TextPaint paint, Object item);
        ArrayAdapter createAdapter();
        Rect getDropDownRect();
        Object itemForText(String text);
        void clearSelection();
        TextView getTextView();
        void refreshView();
        String formatItem(Object item);
        boolean isEnabled();
        String getTitle();
        void openDecisionMaker();
    }
}
