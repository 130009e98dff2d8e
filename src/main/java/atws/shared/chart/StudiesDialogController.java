/*
 * Builds the body of the studies settings dialog, with one StudyWrapper row per study in
 * StudyRegistry inside the studiesContainer of an inflated layout, and keeps the user-study config
 * saved in AppConfig in step with the registry. selectItem toggles a row's content so that at most
 * one row is open, and closing or switching a row saves through saveConfig, which also notifies
 * listener. The add button opens a lazily created AddStudyDialog. When that dialog is dismissed,
 * the controller compares the registry's config with the saved one; if they differ, it turns on
 * the owner's extra switch, rebuilds the rows and opens the last one. resetState collapses every
 * row, clears the selection and saves.
 */
package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.study.StudyRegistry;
import app.study.StudySettings;

import atws.shared.persistent.AppConfig;

import resources.LayoutIds;
import resources.ViewIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.Logger2;

public class StudiesDialogController {
    public final List items = new ArrayList();
    public final String title;
    public ChartSettingsDialog owner;
    /**
     * saveConfig calls onSaved on it each time, so it has to be non-null.
     */
    public ChartSettingsSaver.ChartSettingsListener listener;
    public AddStudyDialog addDialog;
    public final ViewGroup contentView;
    /**
     * The row last marked as selected; deselectItem resets it and clears the field.
     */
    public StudyWrapper selectedItem;

    public StudiesDialogController(ChartSettingsDialog owner, String title, ChartSettingsSaver.ChartSettingsListener listener) {
        this.owner = owner;
        this.title = title;
        this.listener = listener;

        Context context = owner.getContext();
        // Inflated without a parent; getContentView hands it out.
        contentView = (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.studiesDialog, null);
        rebuildItems(context);
        contentView.findViewById(ViewIds.addStudyButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // new item could be added
                        deselectItem();
                        showAddDialog(StudiesDialogController.this.owner.getOwnerActivity());
                    }
                });
    }

    public void deselectItem() {
        if (null != selectedItem) {
            selectedItem.reset();
            selectedItem = null;
        }
    }

    public Dialog getDialog() {
        return owner;
    }

    /**
     * Closing the add dialog here makes a later showAddDialog build a new one; each row is then
     * refreshed before everything is collapsed and saved.
     */
    public void dismiss() {
        if (null != addDialog) {
            addDialog.dismiss();
            addDialog = null;
        }
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            ((StudyWrapper) i.next()).refresh();
        }
        resetState();
    }

    public final void showAddDialog(Activity activity) {
        // Created once and reused until dismiss clears it.
        if (addDialog == null) {
            addDialog = new AddStudyDialog(activity, title, owner.isCompactMode());
            // The owner activity is the settings dialog's, whatever activity was passed in.
            addDialog.setOwnerActivity(owner.getOwnerActivity());
            addDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // Compared before resetState, because resetState saves the registry config
                    // into AppConfig and would make the two equal.
                    boolean configChanged = !StudyRegistry.getUserStudiesConfig().equals(
                            AppConfig.instance.getChartUserStudiesConfig());
                    resetState();
                    if (configChanged) {
                        if (!owner.isExtraSwitchChecked()) {
                            owner.setExtraSwitchChecked(true);
                        }
                        rebuildItems(contentView.getContext());
                        int cnt = items.size();
                        if (cnt > 0) {
                            selectItem((StudyWrapper) items.get(cnt - 1)); // select newly added study
                        }
                    }
                }
            });
        }
        addDialog.show();
    }

    public void applyStudy(StudySettings study) {
        StudyRegistry.updateStudy(study);
        // Rebuilding drops the old rows, so the selection is cleared directly without resetting
        // the old wrapper; resetState then saves.
        rebuildItems(contentView.getContext());
        selectedItem = null;
        resetState();
    }

    /**
     * Opening a row while none is open saves nothing. Closing the open row, or opening one while
     * another is open (the other is then closed), clears the selection and saves the config.
     */
    public void selectItem(StudyWrapper selItem) {
        boolean hadSelection = false;
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            StudyWrapper item = (StudyWrapper) i.next();
            if (item == selItem) {
                if (!item.hasContent()) {
                    item.setContentVisible(true);
                } else {
                    item.setContentVisible(false);
                    hadSelection = true;
                }
            } else if (item.hasContent()) {
                item.setContentVisible(false);
                hadSelection = true;
            }
        }
        if (hadSelection) {
            deselectItem();
            saveConfig();
        }
    }

    public void refresh() {
        rebuildItems(owner.getContext());
    }

    public void updateItems() {
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            ((StudyWrapper) i.next()).updateCheckBoxEnabled();
        }
    }

    /**
     * Rows follow the order of StudyRegistry.getStudies; old views and wrappers are discarded, so
     * earlier StudyWrapper references are no longer in items.
     */
    public void rebuildItems(Context context) {
        ViewGroup itemContainer = (ViewGroup) contentView.findViewById(ViewIds.studiesContainer);
        itemContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        items.clear();
        for (Iterator i = StudyRegistry.getStudies().iterator(); i.hasNext(); ) {
            StudySettings study = (StudySettings) i.next();
            View item = inflater.inflate(LayoutIds.studyItem, itemContainer, false);
            StudyWrapper wrapper = new StudyWrapper(item, study, this);
            items.add(wrapper);
            itemContainer.addView(item);
        }
    }

    public View getContentView() {
        return contentView;
    }

    public void resetState() {
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            StudyWrapper item = (StudyWrapper) i.next();
            item.setContentVisible(false);
        }
        deselectItem();
        saveConfig();
    }

    /**
     * Every resetState and every closing selection ends here, writing the registry's user-study
     * config to AppConfig before notifying listener.
     */
    public final void saveConfig() {
        String conf = StudyRegistry.getUserStudiesConfig();
        Logger2.log("save last user selected studies config: " + conf, true);
        AppConfig.instance.setChartUserStudiesConfig(conf);
        listener.onSaved();
    }

    public String getTitle() {
        return title;
    }

    public void setSelectedItem(StudyWrapper selectedItem) {
        this.selectedItem = selectedItem;
    }

}
