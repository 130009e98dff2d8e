/*
 * Edits a double study parameter through a number spinner. The signed adapter is used when the
 * minimum is below zero. On release the selected text goes to the model's setValue, and parse
 * failures are logged rather than thrown.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.View;

import atws.shared.ui.editor.SignedTwsSpinnerArrayAdapter;
import atws.shared.ui.editor.TwsSpinnerArrayAdapter;

import app.study.StudyParameter;

import utils.Logger2;

/**
 * A view to allow edit <code>Double</code> values using handy and customizable Spinner and its Adapter. See {@link SignedTwsSpinnerArrayAdapter}.
 */
public class DoubleChartEditor extends TwsSpinnerChartEditor {
    public final StudyParameter.StudyParameterDouble model;

    public DoubleChartEditor(Context context, View parent, StudyParameter.StudyParameterDouble model, StudyParamsWrapper wrapper) {
        super(parent, model, wrapper);
        this.model = model;
        // The spinner starts at the model's default value and the same min/max range.
        double value = model.getDefaultValue();
        double min = model.getMin();
        double max = model.getMax();
        TwsSpinnerArrayAdapter adapter;
        if (min < 0) { // accommodate Number field to contain negative values.
            adapter = new SignedTwsSpinnerArrayAdapter(context, min, max, value, 2);
        } else {
            adapter = new TwsSpinnerArrayAdapter(context, min, max, value, 2);
        }
        getSpinner().setAdapter(adapter);
    }

    @Override
    public void applySelection(String selection) {
        // Catching here keeps one bad entry from escaping release, which the base class calls when
        // the row is released.
        try {
            this.model.setValue(selection);
        } catch (Exception e) {
            Logger2.err("unable to parse Double value '" + selection + "' : " + e, e);
        }
    }
}
