/*
 * Builds the parameter editing view for one study. It inflates the studyParams layout, shows the
 * study's group as a heading, and adds one row per parameter, with the editor class chosen by
 * parameter type. Rows keep this wrapper as their owner, and their getTitle comes from it.
 * refreshRows calls release on each row.
 */
package atws.shared.chart;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.study.StudyParameter;
import app.study.StudySettings;

import resources.LayoutIds;
import resources.ViewIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StudyParamsWrapper {
    public final StudySettings study;
    public final String title;
    public final List rows = new ArrayList();
    public final ViewGroup view;
    public final Dialog dialog;
    /**
     * dismissAlert closes it and clears the field; it does nothing while the field is null.
     */
    public AlertDialog alertDialog;

    public StudyParamsWrapper(Dialog owner, StudySettings study, String title) {
        this.dialog = owner;
        this.study = study;
        this.title = title;
        view = (ViewGroup) LayoutInflater.from(owner.getContext()).inflate(LayoutIds.studyParams, null);
        buildRows(owner.getContext());
        String group = study.getGroup();
        TextView groupTitle = (TextView) view.findViewById(ViewIds.studyGroupTitle);
        groupTitle.setText(group);
    }

    public View getView() {
        return view;
    }

    public boolean refreshRows() {
        // Calls release on each row in order and always returns true.
        for (Iterator it = rows.iterator(); it.hasNext(); ) {
            StudyRowHolder row = (StudyRowHolder) it.next();
            row.release();
        }
        return true;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "StudyParamsWrapper[" + "study=" + study + "]";
    }

    public void dismissAlert() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public void buildRows(Context context) {
        ViewGroup container = (ViewGroup) view.findViewById(ViewIds.studyParamsContainer);
        // Old views are removed before the rows are added again.
        container.removeAllViews();
        for (Iterator i = study.getParameters().iterator(); i.hasNext(); ) {
            StudyParameter param = (StudyParameter) i.next();
            View v = LayoutInflater.from(context).inflate(LayoutIds.studyParamRow, null);

            StudyRowHolder rowHolder = createRow(context, v, param, this);
            // Each row starts with the parameter's current value as its summary.
            rowHolder.setSummary(param.getValue());
            rows.add(rowHolder);
            container.addView(v);
        }
    }

    public final StudyRowHolder createRow(Context context, View rowView, StudyParameter param, StudyParamsWrapper owner) {
        StudyRowHolder rowHolder;
        // The editor is chosen by type code: 2 gets the integer editor, 3 the double editor, and 1
        // and 4 the spinner. Any other code gets the base holder, which only shows the name, and
        // each cast assumes the code matches the parameter's class.
        switch (param.getType()) {
            case 2: // INTEGER
                rowHolder = new ChartNumberEditor(context, rowView, (StudyParameter.StudyParameterInteger) param, owner);
                break;
            case 3: // DOUBLE
                rowHolder = new DoubleChartEditor(context, rowView, (StudyParameter.StudyParameterDouble) param, owner);
                break;
            case 1: // CHOICE
            case 4:
                rowHolder = new ChartSpinnerEditor(rowView, (StudyParameter.StudyParameterChoice) param, owner);
                break;
            default:
                rowHolder = new StudyRowHolder(rowView, param, owner);
        }
        return rowHolder;
    }

}
