/*
 * Binds one study row in the chart settings dialog to its StudySettings: a header, a summary, an
 * enable checkbox, an expand/apply action label and a collapsible parameter panel. User actions go
 * through StudiesDialogController, which deselects the current row before selecting this one and
 * is told to reset its state after enable changes. setContentVisible moves the StudyParamsWrapper
 * view into or out of the content container; reset and the action label's expanded flag control
 * whether the next action click expands the row or applies the study.
 */
package atws.shared.chart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.study.StudySettings;

import atws.shared.persistent.AppSettings;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;

import resources.StringIds;
import resources.ViewIds;

public class StudyWrapper {
    public final StudySettings study;
    public final ChevronView chevron;
    public final TextView summary;
    public final CheckBox checkBox;
    public final TextView actionText;
    public final ViewGroup contentContainer;
    public final ViewGroup contentPanel;
    public final View divider;
    public final StudyParamsWrapper settingsPanel;
    /**
     * False shows the collapsed label, so the next action click expands the row; true makes the
     * next click apply the study.
     */
    public boolean expanded = false;

    public StudyWrapper(View view, final StudySettings b, final StudiesDialogController controller) {
        study = b;
        view.findViewById(ViewIds.studyHeader)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Order matters: the previous selection is cleared first, then
                        // setChecked(true) triggers the checkbox listener only if the box was
                        // unchecked, and only after that is this row selected.
                        controller.deselectItem();
                        checkBox.setChecked(true);
                        ((ChartSettingsDialog) controller.getDialog()).setExtraSwitchChecked(true);
                        controller.selectItem(StudyWrapper.this);
                    }
                });
        TextView name = view.findViewById(ViewIds.studyName);
        summary = (TextView) view.findViewById(ViewIds.studySummary);
        name.setText(b.getName());
        summary.setText(b.describeParams());

        checkBox = (CheckBox) view.findViewById(ViewIds.studyCheckBox);
        // Disabled when chart studies are off in AppSettings; updateCheckBoxEnabled re-reads the
        // same setting later.
        checkBox.setEnabled(AppSettings.instance.isChartStudies());
        checkBox.setChecked(b.isEnabled());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                controller.deselectItem();
                b.setEnabled(checked);
                // The study is enabled or disabled first, then the controller resets its state,
                // after any selected row was cleared.
                controller.resetState();
            }
        });
        actionText = (TextView) view.findViewById(ViewIds.studyAction);
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first click switches to the expanded label and selects this row; a click
                // while expanded applies the study through the controller.
                if (!expanded) {
                    controller.deselectItem();
                    actionText.setText(StringIds.studyActionExpanded);
                    expanded = true;
                    controller.setSelectedItem(StudyWrapper.this);
                } else {
                    controller.applyStudy(b);
                }
            }
        });

        contentContainer = (ViewGroup) view.findViewById(ViewIds.studyContentContainer);
        contentPanel = (ViewGroup) view.findViewById(ViewIds.studyContentPanel);
        divider = view.findViewById(ViewIds.studyDivider);

        settingsPanel = new StudyParamsWrapper(controller.getDialog(), b, controller.getTitle());
        chevron = (ChevronView) view.findViewById(ViewIds.studyChevron);
    }

    public void reset() {
        actionText.setText(StringIds.studyActionCollapsed);
        expanded = false;
    }

    public void refresh() {
        settingsPanel.dismissAlert();
    }

    /** returns true when the content panel was shown or hidden */
    public boolean setContentVisible(boolean active) {
        // Hiding happens only when refreshRows returns true; otherwise the panel stays open and
        // false is returned, so callers can keep the row open.
        if (!active) {
            if (settingsPanel.refreshRows()) {
                contentContainer.removeAllViews();
                contentPanel.setVisibility(View.GONE);
                summary.setText(study.describeParams());
                chevron.setDirection(Chevron.Direction.DOWN);
                divider.setVisibility(View.GONE);
                return true;
            }
            return false;
        } else {
            // The params view is added each time the row is shown and removed on hide; hasContent
            // reports whether it is currently attached.
            contentContainer.addView(settingsPanel.getView());
            contentPanel.setVisibility(View.VISIBLE);
            contentPanel.requestFocus();
            // The summary is cleared while the parameters are open and rebuilt from describeParams
            // when the panel closes.
            summary.setText("");
            chevron.setDirection(Chevron.Direction.UP);
            divider.setVisibility(View.VISIBLE);
            return true;
        }
    }

    public boolean hasContent() {
        return contentContainer.getChildCount() != 0;
    }

    public void updateCheckBoxEnabled() {
        checkBox.setEnabled(AppSettings.instance.isChartStudies());
    }

    @Override
    public String toString() {
        return "StudyWrapper[study=" + study + "]";
    }
}
