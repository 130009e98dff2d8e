/*
 * Adds a percent sign to each value's text and strips every sign from typed text before parsing,
 * so "25%" and "25" both give position 24.
 */
package atws.shared.ui.editor;

import android.content.Context;

/**
 * Whole percents from 1 to 100.
 */
public class PercentEditorAdapter extends NumberRangeAdapter {

    public PercentEditorAdapter(Context context) {
        super(context, 1, 100);
    }

    @Override
    public CharSequence getItemText(int position) {
        return super.getItemText(position) + "%";
    }

    @Override
    public int positionOf(CharSequence input) {
        return super.positionOf(input.toString().replace("%", ""));
    }
}
