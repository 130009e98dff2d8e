/*
 * Edits a choice-type study parameter with a standard Spinner. The constructor inflates the editor
 * layout into the row's container, fills the spinner with the choices for the current value and
 * preselects that value. release writes the selected string back into the model.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import resources.LayoutIds;
import resources.ViewIds;

import app.study.StudyParameter;

/**
 * A view to allow edit String values using handy Spinner that is handled by StudyParamsWrapper.
 */
public class ChartSpinnerEditor extends StudyRowHolder {
    public final StudyParameter.StudyParameterChoice model;
    public final Spinner spinner;
    public ArrayAdapter adapter;

    public ChartSpinnerEditor(View parent, StudyParameter.StudyParameterChoice model, StudyParamsWrapper wrapper) {
        super(parent, model, wrapper);
        this.model = model;
        Context context = parent.getContext();
        ViewGroup editorContainer = (ViewGroup) getView().findViewById(ViewIds.editor_container);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View root = inflater.inflate(LayoutIds.study_choice_editor, editorContainer, false);
        attachTo(editorContainer, root);

        spinner = (Spinner) root.findViewById(ViewIds.spinner);
        String currentValue = getTitle();
        // The choice list comes from choicesFor with the current title, so the options offered can
        // depend on the value already set.
        List<String> values = Arrays.asList(model.choicesFor(currentValue).values());
        spinner.setAdapter(adapter = new ArrayAdapter(context, LayoutIds.spinner_item, values));
        int currentValueIndex = model.indexOf(currentValue);
        // A value not found among the choices (-1) falls back to the first item.
        spinner.setSelection(currentValueIndex != -1 ? currentValueIndex : 0);
    }

    @Override
    public void release() {
        // The cast to String holds because the adapter was built from a List of Strings.
        String selected = (String) spinner.getSelectedItem();
        model.setValue(selected);
    }
}
