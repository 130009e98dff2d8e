/*
 * Reloads study definitions from the stored app configuration into StudyRegistry. It then sets the
 * first-study-preselected flag when any study is active.
 */
package atws.shared.chart;

import app.study.StudyRegistry;

import atws.shared.persistent.AppConfig;

public abstract class ChartSettingsSaver {

    public static void saveChartSettings() {
        StudyRegistry.loadStudies(AppConfig.instance.getChartStudyGroupConfig(), AppConfig.instance.getChartStudyConfig());
        StudyRegistry.loadUserStudies(AppConfig.instance.getChartUserStudiesConfig());
        ensureStudyFlag();
    }

    public static void ensureStudyFlag() {
        // The flag is only ever switched on here, never cleared, so a later empty registry leaves
        // it set.
        if (!AppConfig.instance.isFirstChartStudyPreselected() &&
                StudyRegistry.hasActiveStudies()) {
            AppConfig.instance.setFirstChartStudyPreselected(true);
        }
    }

    public interface ChartSettingsListener {
        void onSaved();
    }
}
