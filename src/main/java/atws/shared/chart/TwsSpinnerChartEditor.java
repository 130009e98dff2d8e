/*
 * Base for study parameter rows edited with a TwsSpinnerEditor. The constructor inflates the
 * spinner layout into the row's editor container. release passes the spinner's current selection
 * as text to the subclass's applySelection, which decides how to store it.
 */
package atws.shared.chart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.editor.TwsSpinnerEditor;

import resources.LayoutIds;
import resources.ViewIds;

import app.study.StudyParameter;

/**
 * A view holder to display all kind of Spinners per StudyParameter, that must be handled by StudyParamsWrapper.
 */
public abstract class TwsSpinnerChartEditor extends StudyRowHolder {
    public final TwsSpinnerEditor spinner;

    public TwsSpinnerChartEditor(View parent, StudyParameter model, StudyParamsWrapper wrapper) {
        super(parent, model, wrapper);
        ViewGroup editorContainer = (ViewGroup) getView().findViewById(ViewIds.editor_container);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View root = inflater.inflate(LayoutIds.study_spinner_editor, editorContainer, false);
        attachTo(editorContainer, root);
        spinner = (TwsSpinnerEditor) parent.findViewById(ViewIds.spinner);
    }

    @Override
    public void setSummary(String summary) {
        // The summary string is used directly as the spinner selection.
        spinner.setSelection(summary);
    }

    @Override
    public void release() {
        applySelection(getSelectionText());
    }

    /**
     * Receives the selection text, or null when nothing is selected.
     */
    public abstract void applySelection(String selectionText);

    public TwsSpinnerEditor getSpinner() {
        return spinner;
    }

    public String getSelectionText() {
        Object selection = spinner.getSelection();
        // A null selection gives null text rather than the string "null".
        return selection == null ? null : selection.toString();
    }
}
