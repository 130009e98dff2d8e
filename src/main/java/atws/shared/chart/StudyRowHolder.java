/*
 * Base row for one study parameter. It puts the parameter's name into the row view, leaves
 * setSummary and release empty, and reads its title from the owning StudyParamsWrapper.
 */
package atws.shared.chart;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.study.StudyParameter;

import app.resources2.ResourceStrings;

import resources.DimenRes;
import resources.ViewIds;

public class StudyRowHolder {
    public View view;
    public final StudyParamsWrapper owner;
    /**
     * Spans the row padding to each side of the origin horizontally and 100 pixels up and down.
     */
    public final Rect bounds = new Rect(-ResourceStrings.getDimensionPixelSize(DimenRes.studyRowPadding), -100,
            ResourceStrings.getDimensionPixelSize(DimenRes.studyRowPadding), 100);

    public StudyRowHolder(View v, StudyParameter par, StudyParamsWrapper owner) {
        view = v;
        this.owner = owner;
        TextView name = (TextView) v.findViewById(ViewIds.studyParamName);
        name.setText(par.getName());
    }

    public View getView() {
        return view;
    }

    /**
     * Does nothing in the base row.
     */
    public void setSummary(String val) {
    }

    public void release() {
    }

    public String getTitle() {
        return owner.getTitle();
    }

    public void attachTo(ViewGroup contentView, View view) {
        contentView.addView(view);
    }

}
