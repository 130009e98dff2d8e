/*
 * Spinner editor for an integer study parameter: the constructor fills the spinner with a
 * NumberRangeAdapter spanning the parameter's min and max. applySelection writes the chosen entry
 * back into the same parameter.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.View;

import app.study.StudyParameter.StudyParameterInteger;

import atws.shared.ui.editor.NumberRangeAdapter;

public class ChartNumberEditor extends TwsSpinnerChartEditor {

    public final StudyParameterInteger editorModel;

    public ChartNumberEditor(Context ctx, View rootView, StudyParameterInteger paramModel, StudyParamsWrapper wrapper) {
        super(rootView, paramModel, wrapper);
        this.editorModel = paramModel;
        int min = paramModel.getMin();
        int max = paramModel.getMax();
        NumberRangeAdapter numberRangeAdapter = new NumberRangeAdapter(ctx, min, max);
        getSpinner().setAdapter(numberRangeAdapter);
    }

    @Override
    public void applySelection(String text) {
        // Parsing and reformatting stores the plain decimal form, so "007" is saved as "7"; text
        // that is not an integer throws NumberFormatException.
        int value = Integer.parseInt(text);
        editorModel.setValue(Integer.toString(value));
    }
}
