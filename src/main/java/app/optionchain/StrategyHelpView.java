/*
 * Switches a help line between plain help text, shown while the count is zero or less, and spanned
 * text with a link once the count is positive. A click on the link passes the view to the given
 * listener.
 */
package app.optionchain;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

public class StrategyHelpView {
    public final CharSequence helpText;
    public final CharSequence helpLinkText;
    public final LinkTextView view;
    public boolean showingText;

    public StrategyHelpView(LinkTextView v, final View.OnClickListener listener) {
        helpText = ResourceStrings.getString(R.string.STRATEGY_BUILDER_HELP_1);
        helpLinkText = BaseUIUtil.htmlToSpanned(ResourceStrings.getString(R.string.STRATEGY_BUILDER_HELP_2));
        view = v;
        view.setText(helpText);
        view.linkClickCallback(new Runnable() {
            @Override
            public void run() {
                listener.onClick(view);
            }
        }, true);

        // Matches the text set above, so a first updateCount with a count of 0 or less changes
        // nothing.
        showingText = true;
    }

    public void updateCount(int count) {
        // The view is written only when the state flips: counts 2 and then 3 set the link text
        // once, at 2, and leave the view alone at 3.
        boolean b = count <= 0;
        if (showingText != b) {
            showingText = b;
            if (showingText) {
                view.setText(helpText);
            } else {
                view.setText(helpLinkText, TextView.BufferType.SPANNABLE);
            }
        }
    }
}
