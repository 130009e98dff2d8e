/*
 * A selection dialog that covers several message items at once. Its message id joins the items
 * with the order list separator. The constructor fills the list layout with one row per item,
 * showing its caption and, when given, a link and a detail line. A selection is read from the
 * first item that has a stored value and saved to every item. The dialog is satisfied only when
 * each item has a non-empty stored value.
 */
package ui.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import orders.OrderRecord;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.Logger2;

import java.util.Iterator;
import java.util.List;

public class MessageListDialog extends SelectionDialog {

    public final List items;


    public MessageListDialog(Activity activity, int dialogId, List items, boolean clickable, boolean checked, int layout, List captions, List links, List details, List urls) {
        super(activity, dialogId, Logger2.buildMessageId(items, OrderRecord.LIST_SEPARATOR), clickable, checked, layout, urls, false);
        this.items = items;
        
        // Rows take captions by index, so captions must hold at least as many entries as items.
        // Links and details may be shorter or null.
        final ViewGroup llayout = (ViewGroup) getContentView().findViewById(ViewIds.ll);
        llayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < items.size(); i++) {
            View text = inflater.inflate(LayoutIds.h1, null);
            llayout.addView(text);
            TextView textView = (TextView) text.findViewById(ViewIds.Kc);

            String caption = (String) captions.get(i);
            // An empty caption leaves the row blank and skips its link and detail as well.
            if (!StringUtils.isEmpty(caption)) {
                textView.setText(BaseUIUtil.htmlToSpanned(caption), TextView.BufferType.SPANNABLE);
                String link = Logger2.isNullOrEmpty(links) || i >= links.size() ? null : (String) links.get(i);
                if (StringUtils.isNotEmpty(StringUtils.nullToEmpty(link).trim())) {
                    TextView linkTv = (TextView) text.findViewById(ViewIds.ea);
                    // The link is wrapped in an anchor split across the two format arguments. For
                    // example, link u gives <a href="u"> and </a> around the text of StringIds.Be.
                    linkTv.setText(BaseUIUtil.htmlToSpanned(ResourceStrings.getFormattedString(StringIds.Be, "<a href=\"" + link + "\">", "</a>")), TextView.BufferType.SPANNABLE);
                    linkTv.setVisibility(View.VISIBLE);
                }
                String det = Logger2.isNullOrEmpty(details) || i >= details.size() ? null : (String) details.get(i);
                if (StringUtils.isNotEmpty(StringUtils.nullToEmpty(det).trim())) {
                    TextView detailsTv = (TextView) text.findViewById(ViewIds.kb);
                    detailsTv.setText(det);
                    detailsTv.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public String getSelection() {
        String selection = null;
        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            String item = (String) iterator.next();
            // Items without a stored value are skipped. If none has one, the last lookup's null or
            // empty result is returned.
            selection = lookupValue(item);
            if (!StringUtils.isEmpty(selection)) {
                break;
            }
        }
        
        return selection;
    }

    @Override
    public void saveSelection(String selection) {
        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            String item = (String) iterator.next();
            persistValue(item, selection);
        }
        
    }

    @Override
    public boolean isSatisfied() {
        // An empty item list passes this loop and counts as satisfied.
        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            String item = (String) iterator.next();
            Object selection = lookupValue(item);
            if (selection == null || StringUtils.isEmpty(selection.toString())) {
                return false;
            }
        }
        return true;
    }
}
