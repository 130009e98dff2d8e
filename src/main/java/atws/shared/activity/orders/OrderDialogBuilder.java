/*
 * Builds a selection dialog for order messages from parallel lists of symbols, names, descriptions
 * and per-symbol flags. The constructor fills those lists once. It resolves each symbol through
 * OrderCancelResult.lookup and falls back to the caller's names at the same index; when names but
 * no symbols are given, the names are copied directly and group mode is turned off.
 * createDialogInternal picks a single-message SelectionDialog or a MessageListDialog by symbol
 * count and adds buttons for codes and altCodes. Subclasses supply the button listener through
 * createDialogCallback, and computeVisibility folds the per-symbol flags into a visible/enabled
 * result.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.res.Configuration;

import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.resources2.ResourceStrings;

import models.DialogSpec;

import orders.OrderRecord;

import resources.LayoutIds;
import resources.StringIds;

import text.StringUtils;

import ui.dialog.DialogSuppressionStore;
import ui.dialog.MessageListDialog;
import ui.dialog.OrderCancelResult;
import ui.dialog.SelectionDialog;

import utils.Logger2;

public abstract class OrderDialogBuilder {

    /**
     * Grouping flag handed to the dialog; forced false when only names, not symbols, are supplied.
     */
    public boolean groupMode;

    public String title;

    public boolean compact;

    /**
     * Symbols in display order; when non-empty, names, descriptions and validFlags are filled
     * index by index against this list.
     */
    public final List symbols = new ArrayList();

    public final List names = new ArrayList();

    public final List descriptions = new ArrayList();

    /**
     * One Boolean per symbol from DialogSuppressionStore.isSuppressed; left empty when the builder
     * is filled from names alone.
     */
    public final List validFlags = new ArrayList();

    /**
     * Button codes, passed both to the dialog constructor and to addButtons.
     */
    public final List codes = new ArrayList();

    /**
     * Null when no alternate codes were given, so addButtons then receives null rather than an
     * empty list.
     */
    public final ArrayList altCodes;

    public List links;


    /**
     * Takes codes, symbols, names, title, flags and links from the spec; descriptions and altCodes
     * are null, so symbols without a lookup entry get no description.
     */
    public OrderDialogBuilder(DialogSpec dialogSpec) {
        this(  dialogSpec.getCodes(), null, dialogSpec.getSymbols(), dialogSpec.getNames(), null, dialogSpec.getTitle(),
                dialogSpec.isGroupMode(), dialogSpec.isCompact(), dialogSpec.getLinks());
    }

    public OrderDialogBuilder(String[] codes, String[] altCodes, List symbols, List names,
            List descriptions, String title, boolean groupMode, boolean compact, List links) {
        // Delegates with includeDescriptions false, so caller descriptions are ignored for symbols
        // that have no OrderCancelResult entry.
        this(codes, altCodes, symbols, names, descriptions, title, groupMode, compact, links, false);
    }

    public OrderDialogBuilder(String[] codes, String[] altCodes, List symbols, List names,
            List descriptions, String title, boolean groupMode, boolean compact, List links, boolean includeDescriptions) {

        Collections.addAll(this.codes, codes);

        if (altCodes != null) {
            this.altCodes = new ArrayList();
            Collections.addAll(this.altCodes, altCodes);
        } else {
            this.altCodes = null;
        }

        validFlags.clear();
        this.symbols.addAll(symbols);

        // Names-only case: with no symbols there is nothing to look up, so names and descriptions
        // are copied as given and validFlags stays empty.
        if (Logger2.isEmpty(this.symbols) && !Logger2.isEmpty(names)) {
            this.groupMode = false;
            this.names.addAll(names);
            if (!Logger2.isEmpty(descriptions)) {
                this.descriptions.addAll(descriptions);
            }
        } else {

            for (int i = 0; i < this.symbols.size(); i++) {

                String symbol = (String) this.symbols.get(i);
                // A lookup entry takes precedence over the caller's name and description at the
                // same index.
                OrderCancelResult.Entry data = OrderCancelResult.lookup(symbol);

                if (data != null) {
                    this.names.add(data.getName());
                    this.descriptions.add(data.getDescription());
                } else {
                    // Symbols beyond the end of names get a null name; the && short-circuit means
                    // descriptions is not read when includeDescriptions is false, so a null list
                    // is accepted then.
                    this.names.add(i < names.size() ? (String) names.get(i) : null);
                    this.descriptions.add(includeDescriptions && i < descriptions.size() ? (String) descriptions.get(i) : null);
                }

                // Added for every symbol, keeping validFlags the same length as symbols.
                validFlags.add(DialogSuppressionStore.isSuppressed(symbol));
            }

            this.groupMode = groupMode;
        }

        this.title = title;
        this.compact = compact;
        this.links = links;
    }

    public List getValidFlags() {
        return validFlags;
    }

    /**
     * Cancelable only with at least one flag and all flags true, e.g. [true, true] gives true
     * while [true, false] or [] give false; the store's satisfied state can still enable the
     * result, and visibility comes straight from the store.
     */
    public int computeVisibility(DialogSuppressionStore store) {
        boolean cancelable = !Logger2.isEmpty(getValidFlags());
        for (Object flag : getValidFlags()) {
            boolean current = (Boolean) flag;
            cancelable = cancelable && current;
        }

        boolean visible = store.isShowing();
        boolean enabled = store.isSatisfied() || cancelable;

        return OrderRecord.buildFlags(visible, enabled);
    }

    public SelectionDialog createDialog(Activity activity, int id, boolean isCancelAllowed) {
        return createDialogInternal(activity, id, isCancelAllowed, false);
    }

    public SelectionDialog createDialogInternal(Activity activity, int id, boolean isCancelAllowed, boolean useFullLayoutForce) {
        // The full layout is used when forced, when compact is set, or in landscape orientation;
        // otherwise the compact one.
        boolean useFullLayout = useFullLayoutForce || compact || activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int layoutId = useFullLayout ? LayoutIds.DIALOG_FULL : LayoutIds.DIALOG_COMPACT;

        SelectionDialog selectionDialog = null;
        // Stays true only while no description is shown; it decides whether the default title is
        // set.
        boolean singles = true;

        // Zero or one symbol: single-message dialog built from the first name, first link and
        // first description; with no symbols the dialog gets a null symbol.
        if (symbols.size() <= 1) {
            selectionDialog = new SelectionDialog(activity, id, symbols.isEmpty() ? null : (String) symbols.get(0), groupMode, isCancelAllowed, layoutId, codes, false);
            selectionDialog.setMessage(BaseUIUtil.htmlToSpanned((String) names.get(0)));
            if (!Logger2.isEmpty(links)) {
                // Wraps the first link in an anchor tag and inserts it into the LINK_LABEL string,
                // with the closing tag as the second argument.
                String link = "<a href=\"" + links.get(0) + "\">";
                String htmlMessage = ResourceStrings.formatString(StringIds.LINK_LABEL, link, "</a>");
                selectionDialog.setHtmlMessage(BaseUIUtil.htmlToSpanned(htmlMessage), true);
            }

            String descr;
            if (!Logger2.isEmpty(descriptions) && !StringUtils.isEmpty((String) descriptions.get(0))) {
                descr = (String) descriptions.get(0);
            } else {
                descr = null;
            }

            if (!StringUtils.isEmpty(descr)) {
                selectionDialog.setDescription(descr);
                singles = false;
            }
        } else {
            // Two or more symbols: the list dialog receives all parallel lists, and any non-empty
            // description clears singles.
            selectionDialog = new MessageListDialog(activity, id, symbols, groupMode, isCancelAllowed, layoutId, names, links, descriptions, codes);
            for (Object o : descriptions) {
                if (!StringUtils.isEmpty((String) o)) {
                    singles = false;
                    break;
                }
            }
        }

        // The DIALOG_TITLE resource is applied only when no description appears.
        if (singles) {
            selectionDialog.setTitle(ResourceStrings.getString(StringIds.DIALOG_TITLE));
        }

        // Buttons are added after the dialog exists because the listener from createDialogCallback
        // is built for this dialog instance.
        selectionDialog.addButtons(codes, altCodes, null, createDialogCallback(selectionDialog));
        return selectionDialog;
    }

    /**
     * Subclass hook returning the listener for the buttons of the given dialog.
     */
    public abstract SelectionDialog.SelectionListener createDialogCallback(SelectionDialog selectionDialog);

    public String getTitle() {
        return title;
    }
}
